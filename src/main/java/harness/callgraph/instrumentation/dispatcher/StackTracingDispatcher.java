/*
 * Debugging decorator that prints a stack trace to standard error for every callback, labelled
 * with the event kind and its arguments, and then forwards the call unchanged to the wrapped
 * dispatcher. The printed trace shows which code path triggered each event.
 */
package harness.callgraph.instrumentation.dispatcher;

import harness.callgraph.boot.TraceDispatcher;

import java.util.Arrays;

public class StackTracingDispatcher extends TraceDispatcher {

    private final TraceDispatcher dispatcher;

    public StackTracingDispatcher(TraceDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public String enter(String identifier) {
        // The Throwable is created only to capture the current stack and is never thrown; printing
        // comes before delegation, so the trace appears even if the delegate then fails.
        new Throwable("HARNESS/Enter: " + identifier).printStackTrace();
        return dispatcher.enter(identifier);
    }

    @Override
    public void exit(String identifier) {
        new Throwable("HARNESS/Exit: " + identifier).printStackTrace();
        dispatcher.exit(identifier);
    }

    @Override
    public void resource(String name) {
        new Throwable("HARNESS/Resource: " + name).printStackTrace();
        dispatcher.resource(name);
    }

    @Override
    public void hierarchy(String identifier, String method, String signature, Class<?>[] interfaces) {
        new Throwable("HARNESS/Hierarchy: " + identifier + "." + method + signature + " -> " + Arrays.toString(interfaces))
                .printStackTrace();
        dispatcher.hierarchy(identifier, method, signature, interfaces);
    }

    @Override
    public void alwaysRun() {
        new Throwable("HARNESS/AlwaysRun").printStackTrace();
        dispatcher.alwaysRun();
    }
}
