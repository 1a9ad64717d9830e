package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

/**
 * Inlined into test methods that carry the sdkHierarchy annotation: announces the loaded classes
 * that implement the interfaces it names.
 */
public class HierarchyAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.Origin("#t") String type,
                             @Advice.Origin("#m") String method,
                             @SimplifiedSignature String signature,
                             @HarnessHierarchy Class<?>[] interfaces) {
        TraceDispatcher.INSTANCE.hierarchy(type, method, signature, interfaces);
    }
}
