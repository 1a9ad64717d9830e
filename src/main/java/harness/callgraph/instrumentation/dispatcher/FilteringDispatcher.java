/*
 * Wraps another TraceDispatcher and drops every callback while the supplied BooleanSupplier
 * reports true, forwarding it unchanged otherwise. The supplier is asked afresh on each call, so
 * filtering can switch on and off while tracing runs.
 */
package harness.callgraph.instrumentation.dispatcher;

import harness.callgraph.boot.TraceDispatcher;

import java.util.function.BooleanSupplier;

public class FilteringDispatcher extends TraceDispatcher {

    private final TraceDispatcher delegate;

    /**
     * Queried once per callback before anything is delegated; true means the event is discarded
     * and the delegate is never reached.
     */
    private final BooleanSupplier filtered;

    public FilteringDispatcher(TraceDispatcher delegate, BooleanSupplier filtered) {
        this.delegate = delegate;
        this.filtered = filtered;
    }

    @Override
    public String enter(String identifier) {
        if (filtered.getAsBoolean()) {
            // Returns null without consulting the delegate, so callers of enter must accept null.
            return null;
        }
        return delegate.enter(identifier);
    }

    @Override
    public void exit(String identifier) {
        if (filtered.getAsBoolean()) {
            return;
        }
        delegate.exit(identifier);
    }

    @Override
    public void resource(String name) {
        if (filtered.getAsBoolean()) {
            return;
        }
        delegate.resource(name);
    }

    @Override
    public void hierarchy(String identifier,
                          String method,
                          String signature,
                          Class<?>[] interfaces) {
        if (filtered.getAsBoolean()) {
            return;
        }
        delegate.hierarchy(identifier, method, signature, interfaces);
    }

    @Override
    public void alwaysRun() {
        if (filtered.getAsBoolean()) {
            return;
        }
        delegate.alwaysRun();
    }
}
