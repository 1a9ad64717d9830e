/*
 * Serialises call-graph records as text for the JSON output format: relations and always-run tests
 * become one JSON object per line, and calls become comma-separated id pairs. The static helpers
 * do all the formatting, and the three nested writers differ only in how they feed them. Singular
 * and BufferingHandlerThread loop over collections their superclasses fill, while
 * NonBufferingHandlerThread formats one record per callback. Each passes "json" to its superclass
 * constructor along with the output folder.
 */
package harness.callgraph.writer;

import harness.callgraph.graph.StackNode;
import harness.callgraph.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;

public abstract class JsonGraphWriter extends AbstractGraphWriter {

    /**
     * Writes one node as a single JSON object with no trailing newline, so callers supply the line
     * structure. classId always comes from domainHashCode(target, false); id reuses that value for
     * resource targets and otherwise uses domainHashCode(target, true), so a resource's id equals
     * its classId. The package, class, method, params and file fields are each left out when their
     * getter returns null, and alwaysRun is written only when set, never as false.
     */
    static void writeNode(Writer writer, String target, boolean alwaysRun) throws IOException {
        int classIdentifier = StackNode.domainHashCode(target, false);
        writer.append("{\"id\":").append(Integer.toString(StackNode.isResource(target)
                ? classIdentifier
                : StackNode.domainHashCode(target, true)));
        writer.append(",\"classId\":").append(Integer.toString(classIdentifier));
        String packageName = StackNode.getPackageName(target);
        if (packageName != null) {
            writer.append(",\"package\":\"").append(packageName).append("\"");
        }
        String typeName = StackNode.getClassName(target);
        if (typeName != null) {
            writer.append(",\"class\":\"").append(typeName).append("\"");
        }
        String methodName = StackNode.getMethodName(target);
        if (methodName != null) {
            writer.append(",\"method\":\"").append(methodName).append("\"");
        }
        String parameterTypeNames = StackNode.getSignature(target);
        if (parameterTypeNames != null) {
            writer.append(",\"params\":\"").append(parameterTypeNames).append("\"");
        }
        String fileName = StackNode.getFileName(target);
        if (fileName != null) {
            writer.append(",\"file\":\"").append(fileName).append("\"");
        }
        if (alwaysRun) {
            writer.append(",\"alwaysRun\":true");
        }
        writer.append("}");
    }

    /**
     * Emits one JSON line pairing the test node with the covered node. The second key is
     * "resource" or "source" depending on StackNode.isResource, so readers must accept either key.
     */
    static void writeRelation(Writer writer, Relation relation) throws IOException {
        writer.append("{\"test\":");
        writeNode(writer, relation.test, false);
        writer.append(",\"").append(StackNode.isResource(relation.source) ? "resource" : "source").append("\":");
        writeNode(writer, relation.source, false);
        writer.append("}\n");
    }

    /**
     * Call lines are not JSON: each is "from,to" as two decimal integers, so from 12 and to -5
     * give "12,-5".
     */
    static void writeCall(Writer writer, Call call) throws IOException {
        writer
                .append(Integer.toString(call.from))
                .append(",")
                .append(Integer.toString(call.to))
                .append("\n");
    }

    /**
     * Marks a test as always run by writing its node with the alwaysRun flag inside a {"test":...}
     * line.
     */
    static void writeAlwaysRun(Writer writer, String test) throws IOException {
        writer.append("{\"test\":");
        writeNode(writer, test, true);
        writer.append("}\n");
    }

    public static class Singular extends AbstractGraphWriter.Singular {

        public Singular(File folder, int bufferSize) {
            super(folder, bufferSize, "json");
        }

        Singular(WriterGenerator relationsGenerator,
                 WriterGenerator callsGenerator,
                 int bufferSize) {
            super(relationsGenerator, callsGenerator, bufferSize);
        }

        /**
         * Walks the relations collection inherited from AbstractGraphWriter.Singular in its
         * iteration order and writes one line per relation.
         */
        @Override
        protected void onFlushRelations(Writer writer) throws IOException {
            for (Relation relation : relations) {
                writeRelation(writer, relation);
            }
        }

        @Override
        protected void onFlushCalls(Writer writer) throws IOException {
            for (Call call : calls) {
                writeCall(writer, call);
            }
        }

        @Override
        protected void onFlushAlwaysRun(Writer writer) throws IOException {
            for (String test : alwaysRun) {
                writeAlwaysRun(writer, test);
            }
        }
    }

    public static class BufferingHandlerThread extends AbstractGraphWriter.BufferingHandlerThread {

        public BufferingHandlerThread(LoggerFactory loggerFactory,
                                      File folder,
                                      BlockingQueue<Object> messages,
                                      int maximumNodeCount) {
            super(loggerFactory, folder, messages, "json", maximumNodeCount);
        }

        @Override
        protected void onFlushRelations(Writer writer) throws IOException {
            for (Relation relation : relations) {
                writeRelation(writer, relation);
            }
        }

        @Override
        protected void onFlushCalls(Writer writer) throws IOException {
            for (Call call : calls) {
                writeCall(writer, call);
            }
        }

        /**
         * In the buffering handler, always-run tests are kept in the inherited nodes collection
         * rather than an alwaysRun one, so this hook has a different name from Singular's.
         */
        @Override
        protected void onFlushTestNodeAlwaysRun(Writer writer) throws IOException {
            for (String node : nodes) {
                writeAlwaysRun(writer, node);
            }
        }
    }

    public static class NonBufferingHandlerThread extends AbstractGraphWriter.NonBufferingHandlerThread {

        public NonBufferingHandlerThread(LoggerFactory loggerFactory,
                                         File folder,
                                         BlockingQueue<Object> messages) {
            super(loggerFactory, folder, messages, "json");
        }

        /**
         * Called once per relation rather than once per batch, so each record is formatted as it
         * arrives without an intermediate collection.
         */
        @Override
        protected void onFlushRelation(Writer writer, Relation relation) throws IOException {
            writeRelation(writer, relation);
        }

        @Override
        protected void onFlushCall(Writer writer, Call call) throws IOException {
            writeCall(writer, call);
        }

        @Override
        protected void onFlushAlwaysRun(Writer writer, String test) throws IOException {
            writeAlwaysRun(writer, test);
        }
    }
}
