package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

/**
 * A plain call: recorded as an edge inside a test scope.
 */
public class MethodAdvice {

    @Advice.OnMethodEnter
    public static String enter(@MethodStackNode String node) {
        return TraceDispatcher.INSTANCE.enter(node);
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.Enter String caller) {
        TraceDispatcher.INSTANCE.exit(caller);
    }
}
