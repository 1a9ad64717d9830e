package harness.callgraph.boot;

/**
 * The receiver of every event that the inlined advice raises. It is loaded from the bootstrap class
 * path, so that advice inlined into JDK types can reach it; Tracer publishes the dispatcher chain
 * through INSTANCE before any type is instrumented.
 */
public abstract class TraceDispatcher {

    public static TraceDispatcher INSTANCE;

    /**
     * Returns the caller that was current before this call, which the exit advice hands back to
     * exit, or null when the call is not recorded or opens a test scope.
     */
    public abstract String enter(String identifier);

    public abstract void exit(String identifier);

    public abstract void resource(String name);

    public abstract void hierarchy(String identifier, String method, String signature, Class<?>[] interfaces);

    public abstract void alwaysRun();
}
