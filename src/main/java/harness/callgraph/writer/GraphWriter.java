/*
 * Sink for coverage data: edge records a test reaching a node through a call, alwaysRun marks a
 * test, and onInitial is a start hook.
 */
package harness.callgraph.writer;

import java.io.Closeable;
import java.io.IOException;

public interface GraphWriter extends Closeable {

    void onInitial();

    GraphWriterFeedback edge(String test, String from, String to) throws IOException;

    void alwaysRun(String test) throws IOException;
}
