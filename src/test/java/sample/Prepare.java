package sample;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Named by testAllAnnotations: the method's calls belong to every test of its class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Prepare {
}
