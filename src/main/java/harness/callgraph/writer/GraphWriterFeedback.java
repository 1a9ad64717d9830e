/*
 * Result of GraphWriter.edge: CONSUMED when recorded, FILTERED when already known, ALWAYS_RUN when
 * queueing failed or the time budget ran out.
 */
package harness.callgraph.writer;

public enum GraphWriterFeedback {

    CONSUMED,

    FILTERED,

    ALWAYS_RUN
}
