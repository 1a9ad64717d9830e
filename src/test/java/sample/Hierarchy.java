package sample;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Named by sdkHierarchy: the test announces the loaded classes that implement these interfaces.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Hierarchy {

    Class<?>[] value();
}
