package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

/**
 * Marks the current test as always run: on tests that carry the sdkAlwaysRun annotation, and on
 * the thread and executor methods that alwaysRunDetection instruments.
 */
public class AlwaysRunAdvice {

    @Advice.OnMethodEnter
    public static void enter() {
        TraceDispatcher.INSTANCE.alwaysRun();
    }
}
