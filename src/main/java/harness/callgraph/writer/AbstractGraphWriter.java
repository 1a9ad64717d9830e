/*
 * Base types for graph writers that record which test reached which node and which node called
 * which. Buffering keeps unique relations and calls in memory and passes them to flush hooks in
 * batches; Singular writes those batches to a coverage file and a calls file named with a
 * per-instance UUID. Concurrent writers instead put each item on a shared BlockingQueue, and a
 * HandlerThread takes items off that queue and writes them, immediately or in batches. Shutting
 * down needs HandlerThread.close, which queues SIGNAL and waits until the thread has written what
 * it holds.
 */
package harness.callgraph.writer;

import harness.callgraph.graph.StackNode;
import harness.callgraph.logger.Logger;
import harness.callgraph.logger.LoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class AbstractGraphWriter implements GraphWriter {

    /**
     * No-op by default; WithCumulativeTimeout overrides it to reset its time budget.
     */
    @Override
    public void onInitial() {
        /* do nothing */
    }

    /**
     * Pairs a reached node with the test that reached it; equality on both strings lets sets drop
     * repeats, and edge fills source with the call's target node, not its origin.
     */
    protected static class Relation {

        protected final String source;

        protected final String test;

        protected Relation(String source, String test) {
            this.source = source;
            this.test = test;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Relation relation = (Relation) o;

            if (!source.equals(relation.source)) return false;
            return test.equals(relation.test);

        }

        @Override
        public int hashCode() {
            int result = source.hashCode();
            result = 31 * result + test.hashCode();
            return result;
        }
    }

    /**
     * An edge between two nodes identified only by StackNode.domainHashCode values, so two nodes
     * with equal hashes map to the same Call.
     */
    protected static class Call {

        final int from;

        final int to;

        protected Call(int from, int to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Call call = (Call) o;

            if (from != call.from) return false;
            return to == call.to;
        }

        @Override
        public int hashCode() {
            int result = from;
            result = 31 * result + to;
            return result;
        }
    }

    /**
     * Holds unique relations, calls and always-run tests, handing each collection to its flush
     * hook when it reaches the buffer size and emptying it afterwards; close flushes whatever is
     * left.
     */
    protected abstract static class Buffering extends AbstractGraphWriter {

        private final int buffer;

        protected final Set<Relation> relations = new HashSet<>();

        protected final Set<Call> calls = new HashSet<>();

        protected final Collection<String> alwaysRun = new ArrayList<>();

        protected Buffering(int buffer) {
            this.buffer = buffer;
        }

        @Override
        public GraphWriterFeedback edge(String test, String from, String to) throws IOException {
            boolean newRelations;
            // Flushes only when a newly added element brings the size to exactly buffer, e.g. with
            // buffer 3 the third distinct relation triggers a flush and clear, while a duplicate
            // neither counts nor triggers; a buffer of 0 or less never matches, leaving everything
            // to close.
            if ((newRelations = relations.add(new Relation(to, test))) && relations.size() == buffer) {
                onFlushRelations();
                relations.clear();
            }
            boolean newCalls;
            if ((newCalls = calls.add(new Call(StackNode.domainHashCode(from, false),
                    StackNode.domainHashCode(to, false)))) && calls.size() == buffer) {
                onFlushCalls();
                calls.clear();
            }
            // CONSUMED if either the relation or the call was new, FILTERED only when both were
            // already buffered; since sets are cleared on flush, a repeat after a flush counts as
            // new again.
            return newRelations || newCalls ? GraphWriterFeedback.CONSUMED : GraphWriterFeedback.FILTERED;
        }

        @Override
        public void alwaysRun(String test) throws IOException {
            // alwaysRun is a list, so add always returns true and repeated tests are kept and
            // counted toward the buffer.
            if (alwaysRun.add(test) && alwaysRun.size() == buffer) {
                onFlushAlwaysRun();
                alwaysRun.clear();
            }
        }

        /**
         * Only non-empty collections are flushed, and the collections are not cleared here.
         */
        @Override
        public void close() throws IOException {
            if (!relations.isEmpty()) {
                onFlushRelations();
            }
            if (!calls.isEmpty()) {
                onFlushCalls();
            }
            if (!alwaysRun.isEmpty()) {
                onFlushAlwaysRun();
            }
        }

        protected abstract void onFlushRelations() throws IOException;

        protected abstract void onFlushCalls() throws IOException;

        protected abstract void onFlushAlwaysRun() throws IOException;
    }

    /**
     * Opens a writer only for the length of one flush and closes it afterwards; always-run tests
     * are written to the same file as relations.
     */
    protected abstract static class Singular extends Buffering {

        private final WriterGenerator relationsGenerator;

        private final WriterGenerator callsGenerator;

        protected Singular(File directory, int buffer, String suffix) {
            super(buffer);
            // A random UUID per instance gives each writer its own pair of files in the directory,
            // and the files are opened in append mode so successive flushes add to them rather
            // than replace them.
            UUID uid = UUID.randomUUID();
            File relations = new File(directory, "coverage-" + uid + "." + suffix);
            relationsGenerator = () -> new BufferedWriter(new OutputStreamWriter(new FileOutputStream(relations, true),
                    StandardCharsets.UTF_8));
            File calls = new File(directory, "calls-" + uid + ".csv");
            callsGenerator = () -> new BufferedWriter(new OutputStreamWriter(new FileOutputStream(calls, true),
                    StandardCharsets.UTF_8));
        }

        /**
         * Takes writer factories directly instead of deriving file paths, so output can go to any
         * Writer source.
         */
        protected Singular(WriterGenerator relationsGenerator, WriterGenerator callsGenerator, int buffer) {
            super(buffer);
            this.relationsGenerator = relationsGenerator;
            this.callsGenerator = callsGenerator;
        }

        @Override
        protected void onFlushRelations() throws IOException {
            // try-with-resources closes the writer after each batch, which also flushes the
            // BufferedWriter.
            try (Writer writer = relationsGenerator.open()) {
                onFlushRelations(writer);
            }
        }

        @Override
        protected void onFlushCalls() throws IOException {
            try (Writer writer = callsGenerator.open()) {
                onFlushCalls(writer);
            }
        }

        @Override
        protected void onFlushAlwaysRun() throws IOException {
            try (Writer writer = relationsGenerator.open()) {
                onFlushAlwaysRun(writer);
            }
        }

        protected abstract void onFlushRelations(Writer writer) throws IOException;

        protected abstract void onFlushCalls(Writer writer) throws IOException;

        protected abstract void onFlushAlwaysRun(Writer writer) throws IOException;
    }

    /**
     * Writes nothing itself: each item goes onto a shared BlockingQueue for a consumer thread, and
     * the item's type (Relation, Call or String) tells the consumer how to write it.
     */
    public abstract static class Concurrent extends AbstractGraphWriter {

        private final BlockingQueue<Object> queue;

        final int timeout;

        protected Concurrent(BlockingQueue<Object> queue, int timeout) {
            this.queue = queue;
            this.timeout = timeout;
        }

        /**
         * Queues the relation first and the call only if that succeeded; if either put times out
         * or is interrupted the result is ALWAYS_RUN, and a relation already queued stays on the
         * queue.
         */
        GraphWriterFeedback edge(String test, String from, String to, int timeout) {
            if (addToQueue(queue, new Relation(to, test), timeout) && addToQueue(queue, new Call(StackNode.domainHashCode(from, false), StackNode.domainHashCode(to, false)), timeout))  {
                return GraphWriterFeedback.CONSUMED;
            } else {
                return GraphWriterFeedback.ALWAYS_RUN;
            }
        }

        @Override
        public void alwaysRun(String test) throws IOException {
            // A timeout of 0 means a blocking put, so always-run markers wait for queue space
            // rather than being dropped; the boolean result is ignored.
            addToQueue(queue, test, 0);
        }

        @Override
        public void close() {
            /* do nothing */
        }

        /**
         * A timeout of 0 blocks on put without limit; any other value waits up to that many
         * milliseconds with offer and returns false if the queue stays full. On interruption the
         * thread's interrupt flag is restored and false is returned, so callers further up can
         * still see the interrupt.
         */
        private static boolean addToQueue(BlockingQueue<Object> queue, Object value, int timeout) {
            boolean interrupted = false;
            try {
                if (timeout == 0) {
                    queue.put(value);
                } else if (!queue.offer(value, timeout, TimeUnit.MILLISECONDS)) {
                    return false;
                }
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
            return true;
        }

        /**
         * Gives every edge the same full timeout, independent of earlier edges.
         */
        public static class WithFixedTimeout extends Concurrent {

            public WithFixedTimeout(BlockingQueue<Object> queue, int timeout) {
                super(queue, timeout);
            }

            @Override
            public GraphWriterFeedback edge(String test, String from, String to) {
                return edge(test, from, to, timeout);
            }
        }

        /**
         * Shares one timeout budget across all edges since the last onInitial; once the time spent
         * queueing reaches the budget, further edges return ALWAYS_RUN without touching the queue.
         */
        public static class WithCumulativeTimeout extends Concurrent {

            private int accumulated;

            protected WithCumulativeTimeout(BlockingQueue<Object> queue, int timeout) {
                super(queue, timeout);
            }

            @Override
            public void onInitial() {
                accumulated = 0;
            }

            @Override
            public GraphWriterFeedback edge(String test, String from, String to) {
                // Example: timeout 100 with 70 ms already spent leaves 30 ms for this offer; at
                // 100 ms or more, remaining is not positive and the else branch is taken.
                int remaining = timeout - accumulated;
                if (remaining > 0) {
                    long time = System.nanoTime();
                    GraphWriterFeedback feedback = edge(test, from, to, remaining);
                    // the timeout is in milliseconds, as used for the queue offer
                    accumulated = (int) (accumulated + (System.nanoTime() - time) / 1000000L);
                    return feedback;
                } else {
                    return GraphWriterFeedback.ALWAYS_RUN;
                }
            }
        }
    }

    /**
     * Deduplicates locally like Buffering, then on each flush pushes the whole collection onto the
     * queue with blocking puts, so the consumer receives items in batches; relations and calls
     * come from the sets, always-run tests from the list.
     */
    public static class ConcurrentBuffering extends Buffering {

        private final BlockingQueue<Object> queue;

        public ConcurrentBuffering(BlockingQueue<Object> queue, int buffer) {
            super(buffer);
            this.queue = queue;
        }

        @Override
        protected void onFlushRelations() {
            for (Relation relation : relations) {
                Concurrent.addToQueue(queue, relation, 0);
            }
        }

        @Override
        protected void onFlushCalls() {
            for (Call call : calls) {
                Concurrent.addToQueue(queue, call, 0);
            }
        }

        @Override
        protected void onFlushAlwaysRun() {
            for (String node : alwaysRun) {
                Concurrent.addToQueue(queue, node, 0);
            }
        }
    }

    /**
     * Consumer thread that takes items off the queue and writes them to its own coverage and calls
     * files. close queues SIGNAL and blocks until run counts down the completed latch, so close
     * must be called only after the thread has started or it waits forever.
     */
    protected abstract static class HandlerThread extends Thread implements AutoCloseable {

        /**
         * Sentinel compared by identity; only this exact object ends the run loop.
         */
        protected static final Object SIGNAL = new Object();

        protected final Logger logger;

        protected final WriterGenerator relationsGenerator, callsGenerator;

        protected final BlockingQueue<Object> queue;

        protected final CountDownLatch completed = new CountDownLatch(1);

        protected HandlerThread(LoggerFactory loggerFactory, File directory, BlockingQueue<Object> queue, String suffix) {
            // getClass() gives the concrete subclass, so log entries name the actual handler type.
            logger = loggerFactory.logger(getClass());
            UUID uid = UUID.randomUUID();
            File relations = new File(directory, "coverage-" + uid + "." + suffix);
            relationsGenerator = () -> new BufferedWriter(new OutputStreamWriter(new FileOutputStream(relations, true),
                    StandardCharsets.UTF_8));
            File calls = new File(directory, "calls-" + uid + ".csv");
            callsGenerator = () -> new BufferedWriter(new OutputStreamWriter(new FileOutputStream(calls, true),
                    StandardCharsets.UTF_8));
            this.queue = queue;
        }

        @Override
        public void close() throws InterruptedException {
            // SIGNAL goes behind any items already queued, so with a FIFO queue those items are
            // handled before the thread stops.
            queue.put(SIGNAL);
            completed.await();
        }
    }

    /**
     * Collects unique relations, calls and always-run tests on the consumer thread and writes a
     * batch when a set reaches the buffer size; after SIGNAL ends the loop it writes whatever
     * remains.
     */
    protected abstract static class BufferingHandlerThread extends HandlerThread {

        private final int buffer;

        protected final Set<Relation> relations = new HashSet<>();

        protected final Set<Call> calls = new HashSet<>();

        protected final Set<String> nodes = new HashSet<>();

        protected BufferingHandlerThread(LoggerFactory loggerFactory,
                                         File directory,
                                         BlockingQueue<Object> queue,
                                         String suffix,
                                         int buffer) {
            super(loggerFactory, directory, queue, suffix);
            this.buffer = buffer;
        }

        @Override
        public void run() {
            // The loop also ends if the interrupt flag is set, which Thread.interrupted clears. An
            // interrupt that arrives while blocked in take raises InterruptedException, which the
            // catch below logs; that exception clears the flag, so the loop continues.
            while (!Thread.interrupted()) {
                try {
                    Object value = queue.take();
                    if (value instanceof Relation) {
                        // Same threshold rule as Buffering: only a new element bringing the size
                        // to exactly buffer triggers the write, after which the set is emptied.
                        if (relations.add((Relation) value) && relations.size() == buffer) {
                            try (Writer writer = relationsGenerator.open()) {
                                onFlushRelations(writer);
                            }
                            relations.clear();
                        }
                    } else if (value instanceof Call) {
                        if (calls.add((Call) value) && calls.size() == buffer) {
                            try (Writer writer = callsGenerator.open()) {
                                onFlushCalls(writer);
                            }
                            calls.clear();
                        }
                    } else if (value instanceof String) {
                        // Always-run tests are deduplicated here, unlike in Buffering, and written
                        // to the relations file.
                        if (nodes.add((String) value) && nodes.size() == buffer) {
                            try (Writer writer = relationsGenerator.open()) {
                                onFlushTestNodeAlwaysRun(writer);
                            }
                            nodes.clear();
                        }
                    } else if (value != SIGNAL) {
                        logger.error("Unexpected element on queue: %s", value);
                    } else {
                        break;
                    }
                } catch (Throwable t) {
                    logger.error("Error during concurrent JSON data write", t);
                }
            }
            logger.info("Completed call graph writer thread - flushing remaining nodes");
            // Leftovers are written once the loop has ended, and the latch is counted down in
            // finally so close returns even if this write fails.
            try {
                if (!relations.isEmpty()) {
                    try (Writer writer = relationsGenerator.open()) {
                        onFlushRelations(writer);
                    }
                }
                if (!calls.isEmpty()) {
                    try (Writer writer = callsGenerator.open()) {
                        onFlushCalls(writer);
                    }
                }
                if (!nodes.isEmpty()) {
                    try (Writer writer = relationsGenerator.open()) {
                        onFlushTestNodeAlwaysRun(writer);
                    }
                }
            } catch (Throwable t) {
                logger.error("Error during concurrent JSON data write", t);
            } finally {
                completed.countDown();
            }
            logger.info("Completed call graph writer thread - remaining nodes are flushed");
        }

        protected abstract void onFlushRelations(Writer writer) throws IOException;

        protected abstract void onFlushCalls(Writer writer) throws IOException;

        protected abstract void onFlushTestNodeAlwaysRun(Writer writer) throws IOException;
    }

    /**
     * Writes each item as soon as it is taken from the queue, with no batching or deduplication.
     */
    protected abstract static class NonBufferingHandlerThread extends HandlerThread {

        protected NonBufferingHandlerThread(LoggerFactory loggerFactory,
                                            File directory,
                                            BlockingQueue<Object> queue,
                                            String suffix) {
            super(loggerFactory, directory, queue, suffix);
        }

        @Override
        public void run() {
            while (!Thread.interrupted()) {
                try {
                    // Both writers are opened before take and closed after each single item, so
                    // every element costs one open and close of both files, and the files stay
                    // open while the thread waits for the next item.
                    try (Writer relations = relationsGenerator.open(); Writer calls = callsGenerator.open()) {
                        Object value = queue.take();
                        if (value instanceof Relation) {
                            onFlushRelation(relations, (Relation) value);
                        } else if (value instanceof Call)  {
                            onFlushCall(calls, (Call) value);
                        } else if (value instanceof String) {
                            onFlushAlwaysRun(relations, (String) value);
                        } else if (value != SIGNAL) {
                            logger.error("Unexpected element on queue: %s", value);
                        } else {
                            break;
                        }
                    }
                } catch (Throwable t) {
                    logger.error("Error during concurrent JSON data write", t);
                }
            }
            // Releases any thread blocked in close once the loop has ended.
            completed.countDown();
            logger.info("Completed call graph writer thread");
        }

        protected abstract void onFlushRelation(Writer writer, Relation relation) throws IOException;

        protected abstract void onFlushCall(Writer writer, Call call) throws IOException;

        protected abstract void onFlushAlwaysRun(Writer writer, String test) throws IOException;
    }
}
