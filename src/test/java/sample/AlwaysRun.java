package sample;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Named by sdkAlwaysRun: the test is written as always run.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AlwaysRun {
}
