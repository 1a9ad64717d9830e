/*
 * Adds diagnostic logging on top of CallRecorder. Before each call is recorded, it checks whether
 * the node's class, and optionally its method, appears in the explained map. If it does, it logs
 * the node with the thread's current test, parent and thread id, then delegates to CallRecorder
 * unchanged.
 */
package harness.callgraph.graph;

import harness.callgraph.logger.Logger;
import harness.callgraph.logger.LoggerFactory;
import harness.callgraph.writer.Target;

import java.util.Map;
import java.util.Set;

public class ExplainingCallRecorder extends CallRecorder {

    /**
     * Fully qualified class name mapped to method names; an empty set stands for every method of
     * that class.
     */
    private final Map<String, Set<String>> explained;

    private final Logger logger;

    public ExplainingCallRecorder(LoggerFactory loggerFactory, Target.Resolved target, int threshold, Map<String, Set<String>> explained) {
        super(loggerFactory, target, threshold);
        this.explained = explained;
        this.logger = loggerFactory.logger(ExplainingCallRecorder.class);
    }

    @Override
    public String beforeMethod(String node) {
        String nodePackage = StackNode.getPackageName(node);
        // Builds the qualified name the map is keyed by, e.g. package "a.b" and class "C" give
        // "a.b.C", and a class with no package gives just "C".
        String nodeName = (nodePackage == null ? "" : nodePackage + ".") + StackNode.getClassName(node);
        Set<String> methods = explained.get(nodeName);
        if (methods != null && (methods.isEmpty() || methods.contains(StackNode.getMethodName(node)))) {
            CallGraph callGraph = current.get();
            // Read before super.beforeMethod runs, so the first test node on a thread logs "no
            // current test scope" because its graph is only created afterwards.
            String test = callGraph == null ? null : callGraph.test;
            String parent = callGraph == null ? null : callGraph.parent;
            long id = Thread.currentThread().getId();
            if (test == null) {
                logger.info("Discovered {} with parent {} in thread {} - no current test scope", node, parent, id);
            } else {
                logger.info("Discovered {} with parent {} in thread {} - current test scope: {}", node, parent, id, test);
            }
        }
        return super.beforeMethod(node);
    }
}
