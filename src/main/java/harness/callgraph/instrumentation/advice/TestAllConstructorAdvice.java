package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.graph.StackNode;

import net.bytebuddy.asm.Advice;

/**
 * A before or after constructor: opens a scope whose calls belong to every test of its class.
 */
public class TestAllConstructorAdvice {

    @Advice.OnMethodEnter
    public static String enter(@MethodStackNode(StackNode.TEST_CLASS) String node) {
        return TraceDispatcher.INSTANCE.enter(node);
    }

    @Advice.OnMethodExit
    public static void exit(@Advice.Enter String caller) {
        TraceDispatcher.INSTANCE.exit(caller);
    }
}
