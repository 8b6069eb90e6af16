/*
 * Runtime annotation for types and other annotations that names a Jackson PropertyNamingStrategy
 * class. It defaults to the base PropertyNamingStrategy class itself.
 */
package app.serialize;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultSerializedWith {
    Class<? extends PropertyNamingStrategy>  value() default PropertyNamingStrategy.class;

}
