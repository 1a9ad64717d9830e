/*
 * Hands its one level and target list to every Logger it creates, so all loggers from one factory
 * share the same targets.
 */
package harness.callgraph.logger;

import java.util.List;

public class LoggerFactory {

    private final int level;
    private final List<LogTarget> targets;

    public LoggerFactory(int level, List<LogTarget> targets) {
        this.level = level;
        this.targets = targets;
    }

    public Logger logger(Class<?> type) {
        return new Logger(type, level, targets);
    }
}
