/*
 * Runs as a JVM shutdown thread that finishes call recording and then closes the graph writer and
 * every log target, in that order, so recorded data is flushed before the outputs go away. Each
 * step has its own error handling so a failure in one does not stop the ones after it.
 */
package harness.callgraph;

import harness.callgraph.graph.CallRecorder;
import harness.callgraph.logger.LogTarget;
import harness.callgraph.logger.Logger;
import harness.callgraph.logger.LoggerFactory;
import harness.callgraph.writer.Target;

import java.io.IOException;
import java.util.List;

public class ShutdownHook extends Thread {

  private final Logger logger;
  private final CallRecorder recorder;
  private final Target.Resolved writeTarget;
  private final List<LogTarget> logTargets;

  public ShutdownHook(LoggerFactory loggerFactory,
                      CallRecorder recorder,
                      List<LogTarget> logTargets,
                      Target.Resolved writeTarget) {
    this.logger = loggerFactory.logger(ShutdownHook.class);
    this.recorder = recorder;
    this.writeTarget = writeTarget;
    this.logTargets = logTargets;
  }

  @Override
  public void run() {
    logger.info("Handling JVM shutdown");
    // Collect data at dispatcher before shutting down.
    try {
      // Linkage errors from the recorder are swallowed here so that the writer and log targets
      // below are still closed.
      recorder.shutdown();
    } catch (NoClassDefFoundError | ExceptionInInitializerError ignored) {
    }
    // Persist data and shut down targets as the last step.
    try {
      writeTarget.close();
    } catch (Exception e) {
      // Standard error is used rather than the logger because the log targets may already be
      // unusable or about to close.
      System.err.println("Error flushing write targets before shutdown: " + e.getMessage());
    }
    // Log targets close last so that the recorder and writer steps above can still log through
    // them.
    for (LogTarget target : logTargets) {
      try {
        target.close();
      } catch (IOException e) {
        System.err.println("Error flushing log before shutdown: " + e.getMessage());
      }
    }
  }
}
