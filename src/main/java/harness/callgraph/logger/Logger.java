package harness.callgraph.logger;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

/**
 * Fills "{}" placeholders in order and writes the message to every target. A message goes out when
 * its level is at most the configured one; a Throwable left after the placeholders is printed as a
 * stack trace.
 */
public class Logger {

    private final String name;

    private final int level;

    private final List<LogTarget> targets;

    public Logger(Class<?> type, int level, List<LogTarget> targets) {
        this.name = type.getName();
        this.level = level;
        this.targets = targets;
    }

    public void error(String format, Object... args) {
        log(1, "ERROR", format, args);
    }

    public void warn(String format, Object... args) {
        log(2, "WARN", format, args);
    }

    public void info(String format, Object... args) {
        log(3, "INFO", format, args);
    }

    public void debug(String format, Object... args) {
        log(4, "DEBUG", format, args);
    }

    private void log(int level, String label, String format, Object... args) {
        if (level > this.level) {
            return;
        }
        StringBuilder message = new StringBuilder()
                .append(Instant.now()).append(' ').append(label)
                .append(" [").append(Thread.currentThread().getName()).append("] ")
                .append(name).append(": ");
        int index = 0, start = 0, placeholder;
        while ((placeholder = format.indexOf("{}", start)) != -1 && index < args.length) {
            message.append(format, start, placeholder).append(args[index++]);
            start = placeholder + 2;
        }
        message.append(format, start, format.length()).append('\n');
        Throwable throwable = index < args.length && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1]
                : null;
        for (LogTarget target : targets) {
            try {
                target.print(message.toString(), level);
                if (throwable != null) {
                    target.printTrace(throwable, level);
                }
                target.flush();
            } catch (IOException ignored) {
                // A target that is already closed, at JVM exit, drops the message.
            }
        }
    }
}
