/*
 * Destination for log output that receives messages and stack traces tagged with an integer level,
 * and can be flushed and closed.
 */
package harness.callgraph.logger;

import java.io.Closeable;
import java.io.IOException;

public interface LogTarget extends Closeable {

    void print(String message, int level) throws IOException;

    void printTrace(Throwable t, int level) throws IOException;

    void flush() throws IOException;
}
