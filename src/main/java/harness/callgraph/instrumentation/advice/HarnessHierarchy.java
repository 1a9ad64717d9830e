package harness.callgraph.instrumentation.advice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds the interfaces named by the instrumented method's sdkHierarchy annotation, as a Class<?>[]
 * (HierarchyBaseBinding).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface HarnessHierarchy {
}
