package harness.callgraph.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Appends to the agent's log file inside the output directory. Messages above its level are
 * dropped. Loggers of many threads share it, so every method is synchronized.
 */
public class FileTarget implements LogTarget {

    private final Writer writer;

    private final int level;

    public FileTarget(File outDir, int level) throws IOException {
        this.writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(new File(outDir, "harness-agent.log"), true), StandardCharsets.UTF_8));
        this.level = level;
    }

    @Override
    public synchronized void print(String message, int level) throws IOException {
        if (level <= this.level) {
            writer.write(message);
        }
    }

    @Override
    public synchronized void printTrace(Throwable t, int level) {
        if (level <= this.level) {
            t.printStackTrace(new PrintWriter(writer));
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        writer.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        writer.close();
    }
}
