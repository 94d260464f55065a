/*
 * Runtime-visible annotation, itself marked with BindingAnnotation, for fields, parameters and
 * methods, carrying an int id and a string tag.
 */
package bletest.ruicher.com.Retention;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface InjectView {

    int value() default -1;

    String tag() default "";
}
