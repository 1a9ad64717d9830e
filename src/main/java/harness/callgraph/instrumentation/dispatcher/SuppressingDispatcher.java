/*
 * Decorator that forwards each callback to a delegate and catches any Throwable it raises, logging
 * a warning instead, so a failure while tracing does not propagate to the caller. When enter
 * fails, null is returned in place of the delegate's result.
 */
package harness.callgraph.instrumentation.dispatcher;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.logger.Logger;
import harness.callgraph.logger.LoggerFactory;

public class SuppressingDispatcher extends TraceDispatcher {

    private final TraceDispatcher delegate;

    private final Logger logger;

    /**
     * When true, failures raised by the logger itself are printed to standard error; when false
     * they are dropped without output.
     */
    private final boolean verbose;

    public SuppressingDispatcher(TraceDispatcher delegate, LoggerFactory factory, boolean verbose) {
        this.delegate = delegate;
        logger = factory.logger(SuppressingDispatcher.class);
        this.verbose = verbose;
    }

    @Override
    public String enter(String identifier) {
        try {
            return delegate.enter(identifier);
        } catch (Throwable t) {
            doLog("enter", t);
            return null;
        }
    }

    @Override
    public void exit(String identifier) {
        try {
            delegate.exit(identifier);
        } catch (Throwable t) {
            doLog("exit", t);
        }
    }

    @Override
    public void resource(String name) {
        try {
            delegate.resource(name);
        } catch (Throwable t) {
            doLog("resource", t);
        }
    }

    @Override
    public void hierarchy(String identifier, String method, String signature, Class<?>[] interfaces) {
        try {
            delegate.hierarchy(identifier, method, signature, interfaces);
        } catch (Throwable t) {
            doLog("hierarchy", t);
        }
    }

    @Override
    public void alwaysRun() {
        try {
            delegate.alwaysRun();
        } catch (Throwable t) {
            doLog("alwaysRun", t);
        }
    }

    /**
     * Logging is itself guarded, so a failing logger cannot turn a suppressed dispatch failure
     * back into an exception.
     */
    private void doLog(String method, Throwable throwable) {
        try {
            logger.warn("Failed to dispatch " + method, throwable);
        } catch (Throwable t) {
            if (verbose) {
                t.printStackTrace();
            }
        }
    }
}
