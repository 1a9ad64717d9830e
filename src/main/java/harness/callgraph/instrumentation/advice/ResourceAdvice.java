package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

/**
 * Inlined into the getResource* methods of class loaders: a lookup inside a test is a relation.
 */
public class ResourceAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.Argument(0) String name) {
        TraceDispatcher.INSTANCE.resource(name);
    }
}
