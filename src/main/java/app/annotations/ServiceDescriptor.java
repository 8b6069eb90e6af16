/*
 * Runtime type annotation with three string elements: analyzer defaults to "default", while
 * metadata and name default to empty strings.
 */
package app.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceDescriptor {
    String analyzer() default "default";

    String metadata() default "";

    String name() default "";
}
