package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.graph.StackNode;

import net.bytebuddy.asm.Advice;

/**
 * A test method: opens a test scope, which closes when it returns or throws.
 */
public class TestMethodAdvice {

    @Advice.OnMethodEnter
    public static String enter(@MethodStackNode(StackNode.TEST) String node) {
        return TraceDispatcher.INSTANCE.enter(node);
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.Enter String caller) {
        TraceDispatcher.INSTANCE.exit(caller);
    }
}
