/*
 * Maps each output format to a factory that builds GraphWriter instances from the recording
 * settings. resolve returns a Resolved, whose writer() hands out writers and whose close()
 * releases whatever resolve started. When concurrency is above zero, JSON and NATIVE start
 * background handler threads fed through blocking queues and hand out queue-backed writers.
 * Otherwise each writer() call builds a fresh synchronous Singular writer and close does nothing.
 * NONE ignores every setting.
 */
package harness.callgraph.writer;

import harness.callgraph.logger.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Function;

public enum Target {

    NONE {
        @Override
        public Resolved resolve(LoggerFactory loggerFactory,
                                File folder,
                                int concurrency,
                                int preBufferSize,
                                int bufferSize,
                                int postBufferSize,
                                int queueTimeout,
                                boolean queueTimeoutCumulative) {
            // One NoneWriter is created per resolve call, and the same instance is returned by
            // every writer() call.
            GraphWriter writer = new NoneWriter();
            return () -> writer;
        }
    },

    @Deprecated
    COVERAGE_JSON {
        @Override
        public Resolved resolve(LoggerFactory loggerFactory,
                                File folder,
                                int concurrency,
                                int preBufferSize,
                                int bufferSize,
                                int postBufferSize,
                                int queueTimeout,
                                boolean queueTimeoutCumulative) {
            return JSON.resolve(loggerFactory,
                    folder,
                    concurrency,
                    preBufferSize,
                    bufferSize,
                    postBufferSize,
                    queueTimeout,
                    queueTimeoutCumulative);
        }
    },

    JSON {
        @Override
        public Resolved resolve(LoggerFactory loggerFactory,
                                File folder,
                                int concurrency,
                                int preBufferSize,
                                int bufferSize,
                                int postBufferSize,
                                int queueTimeout,
                                boolean queueTimeoutCumulative) {
            if (concurrency > 0) {
                // postBufferSize chooses the consumer. A value of 0 gives a handler that writes
                // each record as it arrives, and any other value gives a buffering handler that
                // takes it as its maximum node count.
                return concurrent(concurrency, preBufferSize, bufferSize, queueTimeout, queueTimeoutCumulative, "json", queue -> postBufferSize == 0
                        ? new JsonGraphWriter.NonBufferingHandlerThread(loggerFactory, folder, queue)
                        : new JsonGraphWriter.BufferingHandlerThread(loggerFactory, folder, queue, postBufferSize));
            } else {
                // A new Singular is built on every writer() call. Here bufferSize is that writer's
                // own buffer size, not a queue capacity.
                return () -> new JsonGraphWriter.Singular(folder, bufferSize);
            }
        }
    },

    NATIVE {
        @Override
        public Resolved resolve(LoggerFactory loggerFactory,
                                File folder,
                                int concurrency,
                                int preBufferSize,
                                int bufferSize,
                                int postBufferSize,
                                int queueTimeout,
                                boolean queueTimeoutCumulative) {
            if (concurrency > 0) {
                return concurrent(concurrency, preBufferSize, bufferSize, queueTimeout, queueTimeoutCumulative, "native", queue -> postBufferSize == 0
                        ? new NativeGraphWriter.NonBufferingHandlerThread(loggerFactory, folder, queue)
                        : new NativeGraphWriter.BufferingHandlerThread(loggerFactory, folder, queue, postBufferSize));
            } else {
                return () -> new NativeGraphWriter.Singular(folder, bufferSize);
            }
        }
    };

    /**
     * The handle that resolve returns. Its default close does nothing, which is what the NONE and
     * non-concurrent cases use.
     */
    public interface Resolved extends AutoCloseable {

        GraphWriter writer();

        @Override
        default void close() throws Exception {
            /* do nothing */
        }
    }

    public abstract Resolved resolve(LoggerFactory loggerFactory,
                                     File folder,
                                     int concurrency,
                                     int preBufferSize,
                                     int bufferSize,
                                     int postBufferSize,
                                     int queueTimeout,
                                     boolean queueTimeoutCumulative);

    /**
     * Starts `concurrency` handler threads, each draining its own ArrayBlockingQueue with capacity
     * bufferSize. bufferSize must be positive, or the queue constructor throws
     * IllegalArgumentException. The threads are daemons, so they do not keep the JVM alive, and
     * each is named by format and index, for example harness-handler-thread-json-0.
     */
    static Resolved concurrent(int concurrency,
                               int preBufferSize,
                               int bufferSize,
                               int queueTimeout,
                               boolean queueTimeoutCumulative,
                               String name,
                               Function<BlockingQueue<Object>, AbstractGraphWriter.HandlerThread> factory) {
        List<BlockingQueue<Object>> queues = new ArrayList<>(concurrency);
        List<AbstractGraphWriter.HandlerThread> handlerThreads = new ArrayList<>();
        for (int index = 0; index < concurrency; index++) {
            BlockingQueue<Object> queue = new ArrayBlockingQueue<>(bufferSize);
            // The factory receives the queue before its thread starts, so each handler is bound to
            // exactly one queue.
            AbstractGraphWriter.HandlerThread handlerThread = factory.apply(queue);
            handlerThread.setDaemon(true);
            handlerThread.setName("harness-handler-thread-" + name + "-" + index);
            handlerThread.start();
            queues.add(queue);
            handlerThreads.add(handlerThread);
        }
        return new Resolved() {
            @Override
            public GraphWriter writer() {
                BlockingQueue<Object> blockingQueue;
                if (concurrency == 1) {
                    blockingQueue = queues.get(0);
                } else {
                    // Producer threads are spread over the queues by thread id modulo concurrency,
                    // so a given thread always lands on the same queue. For example, thread id 17
                    // with concurrency 4 uses queue 1. Thread ids are positive, so the index stays
                    // in range.
                    long threadId = Thread.currentThread().getId();
                    blockingQueue = queues.get((int) (threadId % concurrency));
                }

                // A new writer is built around the chosen queue on every call. With preBufferSize
                // 0, queueTimeoutCumulative picks the cumulative-timeout or the fixed-timeout
                // variant. Otherwise the buffering writer takes preBufferSize instead of a
                // timeout, and queueTimeout is not used.
                if (preBufferSize == 0) {
                    return queueTimeoutCumulative
                            ? new AbstractGraphWriter.Concurrent.WithCumulativeTimeout(blockingQueue, queueTimeout)
                            : new AbstractGraphWriter.Concurrent.WithFixedTimeout(blockingQueue, queueTimeout);
                } else {
                    return new AbstractGraphWriter.ConcurrentBuffering(blockingQueue, preBufferSize);
                }
            }

            @Override
            public void close() throws Exception {
                // Every handler is closed even when an earlier one fails. Because Throwable is
                // caught, Errors are collected too, and all failures are rethrown together as
                // suppressed exceptions of a single Exception.
                List<Throwable> exceptions = new ArrayList<>();
                for (AbstractGraphWriter.HandlerThread handlerThread : handlerThreads) {
                    try {
                        handlerThread.close();
                    } catch (Throwable t) {
                        exceptions.add(t);
                    }
                }
                if (!exceptions.isEmpty()) {
                    Exception exception = new Exception("Failed to shutdown handler");
                    exceptions.forEach(exception::addSuppressed);
                    throw exception;
                }
            }
        };
    }
}
