package harness.callgraph.graph;

import harness.callgraph.writer.GraphWriter;
import harness.callgraph.writer.GraphWriterFeedback;
import harness.callgraph.writer.Target;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The calls of one thread. A test node opens a scope; inside it, each call becomes an edge from the
 * current caller to the called node, written as a relation of the scope's test. The value that
 * beforeMethod returns comes back to afterMethod when the call ends: it is the caller to restore,
 * and null closes the scope.
 */
public class CallGraph {

    private final GraphWriter writer;

    /**
     * The node that opened the current test scope, or null outside a scope.
     */
    String test;

    /**
     * The current caller inside the scope.
     */
    String parent;

    /**
     * The scope's distinct sources, counted only while relations per test are capped.
     */
    private final Set<String> sources = new HashSet<>();

    /**
     * Set once the scope's test is written as always run; later calls of the scope are not
     * written.
     */
    private boolean alwaysRun;

    public CallGraph(Target.Resolved target) {
        this.writer = target.writer();
    }

    public String beforeMethod(String node, int threshold) throws IOException {
        if (test == null) {
            if (StackNode.isTest(node)) {
                test = node;
                parent = node;
                sources.clear();
                alwaysRun = false;
                writer.onInitial();
            }
            return null;
        }
        String caller = parent;
        parent = node;
        edge(caller, node, threshold);
        return caller;
    }

    public void afterMethod(String node) {
        if (node == null) {
            test = null;
        }
        parent = node;
    }

    /**
     * Records a relation from the scope's test to the node without making it the caller.
     */
    public void announce(String node) throws IOException {
        if (test != null) {
            edge(parent, node, 0);
        }
    }

    public void alwaysRun() throws IOException {
        if (test != null && !alwaysRun) {
            alwaysRun = true;
            writer.alwaysRun(test);
        }
    }

    /**
     * A threshold above 0 caps the scope's distinct sources; past it, the test is always run.
     */
    private void edge(String from, String to, int threshold) throws IOException {
        if (!alwaysRun && (writer.edge(test, from, to) == GraphWriterFeedback.ALWAYS_RUN
                || threshold > 0 && sources.add(to) && sources.size() > threshold)) {
            alwaysRun();
        }
    }

    public void close() throws IOException {
        writer.close();
    }
}
