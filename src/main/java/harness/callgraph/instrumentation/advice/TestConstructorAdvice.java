package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.graph.StackNode;

import net.bytebuddy.asm.Advice;

/**
 * A test constructor: opens a test scope. Exit advice of a constructor cannot catch throwables.
 */
public class TestConstructorAdvice {

    @Advice.OnMethodEnter
    public static String enter(@MethodStackNode(StackNode.TEST) String node) {
        return TraceDispatcher.INSTANCE.enter(node);
    }

    @Advice.OnMethodExit
    public static void exit(@Advice.Enter String caller) {
        TraceDispatcher.INSTANCE.exit(caller);
    }
}
