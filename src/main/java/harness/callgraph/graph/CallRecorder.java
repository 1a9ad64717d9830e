/*
 * Records calls into one CallGraph per thread. beforeMethod creates a graph for the calling thread
 * only when the node is a test according to StackNode.isTest, and the later hooks on that thread
 * go to that graph. Each graph created is also kept in a shared concurrent set, so shutdown can
 * close all of them, including graphs of threads that have ended. Hook failures are logged and
 * swallowed so the instrumented code keeps running.
 */
package harness.callgraph.graph;

import harness.callgraph.logger.Logger;
import harness.callgraph.logger.LoggerFactory;
import harness.callgraph.writer.Target;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CallRecorder {

    private final Logger logger;

    private final Target.Resolved target;

    private final int threshold;

    /**
     * Package-visible so ExplainingCallRecorder can read the calling thread's graph; each thread
     * sees only the graph it created.
     */
    final ThreadLocal<CallGraph> current = new ThreadLocal<>();

    /**
     * Concurrent set because threads add graphs while shutdown may iterate over them; a
     * ThreadLocal alone would give shutdown no way to reach other threads' graphs.
     */
    private final Set<CallGraph> graphs = ConcurrentHashMap.newKeySet();

    public CallRecorder(LoggerFactory loggerFactory, Target.Resolved target, int threshold) {
        this.logger = loggerFactory.logger(CallRecorder.class);
        this.target = target;
        this.threshold = threshold;
    }

    /**
     * Returns what CallGraph.beforeMethod returns, or null when no test has started on this thread
     * or the hook failed.
     */
    public String beforeMethod(String node) {
        try {
            CallGraph callGraph = current.get();
            if (callGraph == null) {
                // Calls made on a thread before any test node are dropped, so no graph exists for
                // threads that never enter a test.
                if (!StackNode.isTest(node)) {
                    return null;
                }
                callGraph = new CallGraph(target);
                current.set(callGraph);
                graphs.add(callGraph);
            }
            // The threshold given to the constructor is passed on unchanged with every call.
            return callGraph.beforeMethod(node, threshold);
        } catch (Throwable e) {
            logger.error("Failed to invoke before-method", e);
            return null;
        }
    }

    public void afterMethod(String node) {
        try {
            CallGraph graph = current.get();
            if (graph != null) {
                graph.afterMethod(node);
            }
        } catch (Throwable e) {
            logger.error("Failed to invoke after-method", e);
        }
    }

    public void announce(String node) {
        try {
            CallGraph graph = current.get();
            if (graph != null) {
                graph.announce(node);
            }
        } catch (Throwable e) {
            logger.error("Failed to announce", e);
        }
    }

    public void alwaysRun() {
        try {
            CallGraph graph = current.get();
            if (graph != null) {
                graph.alwaysRun();
            }
        } catch (Throwable e) {
            logger.error("Error in afterMethod", e);
        }
    }

    /**
     * Runs over all threads' graphs, not just the caller's; a failing close is logged and the loop
     * carries on with the remaining graphs.
     */
    public void shutdown() {
        for (CallGraph graph : graphs) {
            try {
                graph.close();
            } catch (Throwable e) {
                logger.error("Error shutting down call graph {}", graph, e);
            }
        }
    }
}
