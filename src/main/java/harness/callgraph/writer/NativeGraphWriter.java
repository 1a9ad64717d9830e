/*
 * Serialises the same call-graph records in a line-based native text format written with the "cg"
 * name. Every node is its raw string on its own line, a relation is two consecutive node lines,
 * and a call is a "from,to" line. The static helpers carry the format, while Singular,
 * BufferingHandlerThread and NonBufferingHandlerThread only decide when to call them. They either
 * loop over collections their superclasses fill or handle one record per callback.
 */
package harness.callgraph.writer;

import harness.callgraph.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;

public abstract class NativeGraphWriter extends AbstractGraphWriter {

    /**
     * An always-run node has its first character replaced by "A" and keeps the rest, so "Xabc"
     * becomes "Aabc". The string must not be empty: for "" the range 1..0 makes append throw
     * IndexOutOfBoundsException. Other nodes are written unchanged.
     */
    static void writeNode(Writer writer, String node, boolean alwaysRun) throws IOException {
        if (alwaysRun) {
            writer.append("A").append(node, 1, node.length());
        } else {
            writer.append(node);
        }
        writer.append("\n");
    }

    /**
     * No separator or tag marks a relation, so readers must pair lines in order. The test line
     * comes first and the source line second, and every relation is exactly two lines.
     */
    static void writeRelation(Writer writer, Relation relation) throws IOException {
        writeNode(writer, relation.test, false);
        writeNode(writer, relation.source, false);
    }

    /**
     * Uses the same "from,to" decimal layout as the JSON writer's call lines.
     */
    static void writeCall(Writer writer, Call call) throws IOException {
        writer
                .append(Integer.toString(call.from))
                .append(",")
                .append(Integer.toString(call.to))
                .append("\n");
    }

    /**
     * An always-run test is a single node line, told apart from other nodes only by its leading
     * "A".
     */
    static void writeAlwaysRun(Writer writer, String test) throws IOException {
        writeNode(writer, test, true);
    }

    public static class Singular extends AbstractGraphWriter.Singular {

        public Singular(File folder, int bufferSize) {
            super(folder, bufferSize, "cg");
        }

        Singular(WriterGenerator relationsGenerator,
                 WriterGenerator callsGenerator,
                 int bufferSize) {
            super(relationsGenerator, callsGenerator, bufferSize);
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
            super(loggerFactory, folder, messages, "cg", maximumNodeCount);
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
         * In the buffering handler, always-run tests come from the inherited nodes collection.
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
            super(loggerFactory, folder, messages, "cg");
        }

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
