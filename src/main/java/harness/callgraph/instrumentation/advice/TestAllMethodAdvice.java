package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.graph.StackNode;

import net.bytebuddy.asm.Advice;

/**
 * A before or after method: opens a scope whose calls belong to every test of its class.
 */
public class TestAllMethodAdvice {

    @Advice.OnMethodEnter
    public static String enter(@MethodStackNode(StackNode.TEST_CLASS) String node) {
        return TraceDispatcher.INSTANCE.enter(node);
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.Enter String caller) {
        TraceDispatcher.INSTANCE.exit(caller);
    }
}
