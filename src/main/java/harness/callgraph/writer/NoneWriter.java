package harness.callgraph.writer;

/**
 * The writer of Target.NONE: it takes every edge and writes nothing.
 */
public class NoneWriter extends AbstractGraphWriter {

    @Override
    public GraphWriterFeedback edge(String test, String from, String to) {
        return GraphWriterFeedback.CONSUMED;
    }

    @Override
    public void alwaysRun(String test) {
        /* do nothing */
    }

    @Override
    public void close() {
        /* do nothing */
    }
}
