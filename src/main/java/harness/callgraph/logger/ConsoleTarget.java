/*
 * LogTarget that writes to the console: levels above 2 go to standard output, levels 2 and below
 * to standard error, and flush and close leave both streams untouched.
 */
package harness.callgraph.logger;

public class ConsoleTarget implements LogTarget {

    @Override
    public void print(String message, int level) {
        if (level > 2) {
            System.out.print(message);
        } else {
            System.err.print(message);
        }
    }

    @Override
    public void printTrace(Throwable t, int level) {
        if (level > 2) {
            t.printStackTrace(System.out);
        } else {
            t.printStackTrace(System.err);
        }
    }

    @Override
    public void flush() {
        /* do nothing */
    }

    @Override
    public void close() {
        /* do nothing */
    }
}
