/*
 * Resolves each Target into a writer over a fresh temporary folder, writes one edge and one
 * always-run test, closes everything, and compares the resulting files' names and contents. It
 * covers the JSON, native, none and coverage-JSON targets at several concurrency and buffer
 * settings. It also checks that the concurrent writers' fixed and cumulative queue timeouts answer
 * ALWAYS_RUN when an edge cannot be queued.
 */
package harness.callgraph.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.callgraph.graph.StackNode;
import harness.callgraph.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TargetTest {

    /**
     * The null file leaves the "file" key out of the expected JSON, and leaves the last native
     * field empty.
     */
    private static final String TEST = StackNode.ofMethod(StackNode.TEST, "p", "ATest", "t", "()", null);

    private static final String SOURCE = StackNode.ofMethod(StackNode.METHOD, "p", "A", "a", "()", null);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes one edge and one always-run test the way CallGraph and ShutdownHook do, and returns
     * the graph files' names and contents.
     */
    private String write(Target target, int concurrency, int preBufferSize, int postBufferSize, boolean cumulative) throws Exception {
        File directory = folder.newFolder();
        Target.Resolved resolved = target.resolve(new LoggerFactory(0, Collections.emptyList()), directory,
                concurrency, preBufferSize, 100, postBufferSize, 1000, cumulative);
        GraphWriter writer = resolved.writer();
        writer.onInitial();
        // Every mode must accept the edge rather than fall back to always-run.
        assertEquals(GraphWriterFeedback.CONSUMED, writer.edge(TEST, TEST, SOURCE));
        writer.alwaysRun(TEST);
        // The writer and then the resolved target are both closed before the folder is read, so
        // the checks see everything written up to close.
        writer.close();
        resolved.close();
        StringBuilder files = new StringBuilder();
        for (File file : directory.listFiles()) {
            // Strips a dash followed by 36 hex digits and dashes, the length of UUID text, so
            // names such as coverage.json compare without their varying suffix.
            files.append(file.getName().replaceAll("-[0-9a-f-]{36}", "")).append(':')
                    .append(new String(Files.readAllBytes(file.toPath()))).append('|');
        }
        return files.toString();
    }

    @Test
    public void everyWriteModeWritesWhatWasQueuedByClose() throws Exception {
        // Each row is {concurrency, preBufferSize, postBufferSize}; the last row repeats the
        // second with cumulative set, through the index == 4 check.
        int[][] modes = {{0, 0, 0}, {1, 0, 10}, {1, 0, 0}, {2, 5, 10}, {1, 0, 10}};
        for (int index = 0; index < modes.length; index++) {
            int[] mode = modes[index];
            String files = write(Target.JSON, mode[0], mode[1], mode[2], index == 4);
            assertTrue(files, files.contains("coverage.json:{\"test\":{\"id\":-466472005,\"classId\":-1927050872,"
                    + "\"package\":\"p\",\"class\":\"ATest\",\"method\":\"t\",\"params\":\"()\"},\"source\""));
            assertTrue(files, files.contains("\"method\":\"t\",\"params\":\"()\",\"alwaysRun\":true}}\n"));
            // The first column is the same number as the test's classId in the JSON.
            assertTrue(files, files.contains("calls.csv:-1927050872,109526\n"));
        }
    }

    @Test
    public void nativeWritesLinesNoneWritesNothingAndCoverageJsonWritesJson() throws Exception {
        for (int concurrency = 0; concurrency < 2; concurrency++) {
            String files = write(Target.NATIVE, concurrency, 0, 10, false);
            // Native output puts each node on one line of ';'-ended fields led by a letter: T for
            // the test, M for the method, and A for the always-run line checked next.
            assertTrue(files, files.contains("coverage.cg:Tp;ATest;t;();\nMp;A;a;();\n"));
            assertTrue(files, files.contains("Ap;ATest;t;();\n"));
        }
        // NONE leaves the folder empty in both the file names and the contents.
        assertEquals("", write(Target.NONE, 1, 0, 10, false));
        assertTrue(write(Target.COVERAGE_JSON, 0, 0, 10, false).contains("coverage.json:{\"test\":"));
    }

    @Test
    public void anEdgeThatCannotBeQueuedInTimeIsAlwaysRun() throws IOException {
        // With a one-slot queue that nothing drains, even the first edge comes back ALWAYS_RUN
        // after the 10 wait.
        GraphWriter fixed = new AbstractGraphWriter.Concurrent.WithFixedTimeout(new ArrayBlockingQueue<>(1), 10);
        assertEquals(GraphWriterFeedback.ALWAYS_RUN, fixed.edge(TEST, TEST, SOURCE));
        GraphWriter cumulative = new AbstractGraphWriter.Concurrent.WithCumulativeTimeout(new ArrayBlockingQueue<>(2), 50);
        assertEquals(GraphWriterFeedback.CONSUMED, cumulative.edge(TEST, TEST, SOURCE));
        // The second edge finds the two-slot queue still blocked and spends the 50 budget waiting.
        assertEquals(GraphWriterFeedback.ALWAYS_RUN, cumulative.edge(TEST, TEST, SOURCE));
        long start = System.nanoTime();
        assertEquals(GraphWriterFeedback.ALWAYS_RUN, cumulative.edge(TEST, TEST, SOURCE));
        // With the cumulative budget already spent, the third edge fails at once instead of
        // waiting another 50 ms.
        assertTrue(System.nanoTime() - start < 25_000_000L);
        // `onInitial` restores the budget, so the next edge again waits at least 40 ms before
        // giving up.
        cumulative.onInitial();
        long waited = System.nanoTime();
        assertEquals(GraphWriterFeedback.ALWAYS_RUN, cumulative.edge(TEST, TEST, SOURCE));
        assertTrue(System.nanoTime() - waited >= 40_000_000L);
    }
}
