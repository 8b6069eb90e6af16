/*
 * Runtime annotation, readable through reflection, that names a required ValueSerializer class for
 * the annotated type or annotation.
 */
package app.serialize;

import app.codec.ValueSerializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SerializedWith {
    Class<? extends ValueSerializer>  value();
}
