package harness.callgraph.writer;

import java.io.IOException;
import java.io.Writer;

/**
 * Opens a fresh writer onto one output file for each write.
 */
@FunctionalInterface
public interface WriterGenerator {

    Writer open() throws IOException;
}
