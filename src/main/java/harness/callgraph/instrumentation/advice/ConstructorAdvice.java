package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

/**
 * A plain constructor call. Exit advice of a constructor cannot catch throwables.
 */
public class ConstructorAdvice {

    @Advice.OnMethodEnter
    public static String enter(@MethodStackNode String node) {
        return TraceDispatcher.INSTANCE.enter(node);
    }

    @Advice.OnMethodExit
    public static void exit(@Advice.Enter String caller) {
        TraceDispatcher.INSTANCE.exit(caller);
    }
}
