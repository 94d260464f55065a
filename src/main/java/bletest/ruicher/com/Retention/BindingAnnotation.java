/*
 * Runtime-retained meta-annotation that can be placed only on annotation types; InjectView carries
 * it.
 */
package bletest.ruicher.com.Retention;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface BindingAnnotation {
}
