/*
 * Drives a CallRecorder through `beforeMethod`, `afterMethod`, `announce`, `alwaysRun` and
 * `shutdown`, and checks the exact sequence of callbacks that reach a RecordingWriter. The writer
 * logs each callback as a short string. A scope opens when a test node enters `beforeMethod` and
 * closes on `afterMethod(null)`; inside a scope, `beforeMethod` returns the current caller, and
 * each call becomes an edge. Between scopes, `beforeMethod` returns null and nothing is written.
 */
package harness.callgraph.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import harness.callgraph.logger.LoggerFactory;
import harness.callgraph.writer.GraphWriter;
import harness.callgraph.writer.GraphWriterFeedback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CallRecorderTest {

    /**
     * Being of kind `StackNode.TEST`, this node opens a scope when it enters `beforeMethod`.
     */
    private static final String TEST = StackNode.ofMethod(StackNode.TEST, "p", "ATest", "t", "()", "ATest.java");

    private static String method(String name) {
        return StackNode.ofMethod(StackNode.METHOD, "p", "A", name, "()", "A.java");
    }

    /**
     * Writes down what the graph hands it, and answers every edge with the given feedback.
     */
    private static class RecordingWriter implements GraphWriter {

        final List<String> written = new ArrayList<>();

        GraphWriterFeedback feedback = GraphWriterFeedback.CONSUMED;

        @Override
        public void onInitial() {
            written.add("initial");
        }

        @Override
        public GraphWriterFeedback edge(String test, String from, String to) {
            // Logs "test:from>to", naming a resource by its file, so announcing r.txt inside a's
            // frame reads "t:a>r.txt".
            written.add(StackNode.getMethodName(test) + ":" + StackNode.getMethodName(from) + ">"
                    + (StackNode.isResource(to) ? StackNode.getFileName(to) : StackNode.getMethodName(to)));
            // Mutable so a test can switch to ALWAYS_RUN in the middle of a scope.
            return feedback;
        }

        @Override
        public void alwaysRun(String test) {
            written.add("alwaysRun " + StackNode.getMethodName(test));
        }

        @Override
        public void close() {
            written.add("close");
        }
    }

    private final RecordingWriter writer = new RecordingWriter();

    private CallRecorder recorder(int threshold) {
        // The supplier hands back the same writer every time, so every scope's callbacks land in
        // one list.
        return new CallRecorder(new LoggerFactory(0, Collections.emptyList()), () -> writer, threshold);
    }

    @Test
    public void aTestScopeRecordsTheCallsInsideIt() {
        CallRecorder recorder = recorder(0);
        // No scope is open yet, so the result is null and no edge is written.
        assertNull(recorder.beforeMethod(method("before")));
        assertNull(recorder.beforeMethod(TEST));
        String a = method("a");
        assertEquals(TEST, recorder.beforeMethod(a));
        assertEquals(a, recorder.beforeMethod(method("b")));
        // Once b returns, a is the caller again, which is why both the resource and c are
        // attributed to a.
        recorder.afterMethod(a);
        recorder.announce(StackNode.ofResource("r.txt"));
        assertEquals(a, recorder.beforeMethod(method("c")));
        recorder.afterMethod(a);
        recorder.afterMethod(TEST);
        // Closing the scope with null means the later call to "after" is neither answered with a
        // caller nor written.
        recorder.afterMethod(null);
        assertNull(recorder.beforeMethod(method("after")));
        recorder.shutdown();
        assertEquals(Arrays.asList("initial", "t:t>a", "t:a>b", "t:a>r.txt", "t:a>c", "close"), writer.written);
    }

    @Test
    public void aTestIsAlwaysRunOnceOnFeedbackOrRequestAndTheNextScopeStartsAfresh() {
        CallRecorder recorder = recorder(0);
        recorder.beforeMethod(TEST);
        // The edge t>a is answered with ALWAYS_RUN; from then on b's edge and the explicit
        // `alwaysRun()` add nothing beyond a single "alwaysRun t".
        writer.feedback = GraphWriterFeedback.ALWAYS_RUN;
        recorder.beforeMethod(method("a"));
        recorder.beforeMethod(method("b"));
        recorder.alwaysRun();
        recorder.afterMethod(null);
        // Outside any scope, this call writes nothing.
        recorder.alwaysRun();
        writer.feedback = GraphWriterFeedback.CONSUMED;
        // The new scope starts with "initial" again and records edges normally.
        recorder.beforeMethod(TEST);
        recorder.beforeMethod(method("c"));
        assertEquals(Arrays.asList("initial", "t:t>a", "alwaysRun t", "initial", "t:t>c"), writer.written);
    }

    @Test
    public void aTestPastRelationsPerTestIsAlwaysRun() {
        // With threshold 2, the expected list shows all four edges, repeats included, followed by
        // one "alwaysRun t".
        CallRecorder recorder = recorder(2);
        recorder.beforeMethod(TEST);
        for (String name : new String[]{"a", "a", "b", "c"}) {
            recorder.beforeMethod(method(name));
            // Returning to the test frame makes t the caller of every call in the loop.
            recorder.afterMethod(TEST);
        }
        assertEquals(Arrays.asList("initial", "t:t>a", "t:t>a", "t:t>b", "t:t>c", "alwaysRun t"), writer.written);
    }
}
