/*
 * Boots the call graph agent when the JVM starts. It layers configuration from the
 * HARNESS_AGENT_CONFIG environment variable and then the agent argument, and creates the output
 * and graph directories and the log targets. It builds the graph writer and call recorder and
 * registers a ShutdownHook that closes them. It then gathers the package and annotation sets used
 * to recognise tests, installs a dispatcher chain in TraceDispatcher.INSTANCE and finally starts
 * byte-code instrumentation.
 */
package harness.callgraph;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.config.Config;
import harness.callgraph.graph.CallRecorder;
import harness.callgraph.graph.ExplainingCallRecorder;
import harness.callgraph.instrumentation.bytebuddy.ByteBuddyInstrumentation;
import harness.callgraph.instrumentation.dispatcher.FilteringDispatcher;
import harness.callgraph.instrumentation.dispatcher.RecordingDispatcher;
import harness.callgraph.instrumentation.dispatcher.StackTracingDispatcher;
import harness.callgraph.instrumentation.dispatcher.SuppressingDispatcher;
import harness.callgraph.logger.ConsoleTarget;
import harness.callgraph.logger.FileTarget;
import harness.callgraph.logger.LogTarget;
import harness.callgraph.logger.Logger;
import harness.callgraph.logger.LoggerFactory;
import harness.callgraph.writer.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class Tracer {

  /**
   * This method represents the entry point into this agent. It is started on attaching the agent to
   * a JVM and requires the standard {@code premain} signature to be implemented.
   *
   * @param argument        The agent argument.
   * @param instrumentation A service providing JVM instrumentation.
   */
  public static void premain(String argument, Instrumentation instrumentation) {
    try {
      // Any Throwable from setup is wrapped and printed instead of propagated, so a failed agent
      // setup does not abort the host JVM.
      doPremain(argument, instrumentation);
    } catch (Throwable t) {
      new Throwable("Failed to initialize Harness call graph agent", t).printStackTrace();
    }
  }

  /**
   * Executes initialization of the agent with proper error handling such that warnings can be
   * printed.
   *
   * @param argument        The agent argument.
   * @param instrumentation A service providing JVM instrumentation.
   * @throws IOException If an I/O error occurs.
   */
  private static void doPremain(String argument, Instrumentation instrumentation) throws IOException {
    Config config = new Config();
    // Both reads mutate the same Config, so argument keys override environment keys one by one:
    // env logLevel:3 plus argument logLevel:1 gives 1, while keys only the env sets survive. A
    // null or empty source leaves the config unchanged.
    String defaults = System.getenv("HARNESS_AGENT_CONFIG");
    if (defaults != null) {
      config = Config.read(defaults, config);
    }
    config = Config.read(argument, config);

    Properties properties = new Properties();
    try (InputStream inputStream = Tracer.class.getClassLoader()
        .getResourceAsStream("harness-agent.properties")) {
      // Version and build time come from this bundled resource and fall back to "<unknown>" in the
      // log line below when a key is absent.
      properties.load(inputStream);
    }

    File outDir = config.getOutDir();
    // isDirectory is checked first because mkdirs returns false for a directory that already
    // exists.
    boolean success = outDir.isDirectory() || outDir.mkdirs();
    if (!success) {
      throw new IllegalArgumentException("Cannot find or create output directory: " + outDir);
    }

    List<LogTarget> logTargets = new ArrayList<>();
    // A log level of 0 opens no targets at all, and console output is only added alongside the
    // file target, never on its own.
    if (config.getLogLevel() > 0) {
      logTargets.add(new FileTarget(outDir, config.getLogLevel()));
      if (config.isLogConsole()) {
        logTargets.add(new ConsoleTarget());
      }
    }

    LoggerFactory loggerFactory = new LoggerFactory(config.getLogLevel(), logTargets);
    // Everything after the log targets are opened runs inside this try so that a failure closes
    // them before rethrowing.
    try {
      Logger logger = loggerFactory.logger(Tracer.class);
      logger.info(
          "Initializing Harness call graph agent version {} built at {}: {}",
          properties.getProperty("version", "<unknown>"),
          properties.getProperty("time", "<unknown>"),
          config.toConfigString());

      File graphDir = new File(config.getOutDir(), "cg");
      success = graphDir.isDirectory() || graphDir.mkdirs();
      if (!success) {
        throw new IllegalArgumentException("Cannot find or create graph directory: " + graphDir);
      }

      Target.Resolved writeTarget = config.getWriteTo().resolve(
          loggerFactory,
          graphDir,
          config.getWriteConcurrency(),
          config.getPreBufferSize(),
          config.getBufferSize(),
          config.getPostBufferSize(),
          config.getQueueTimeout(),
          config.isCumulativeTimeout());

      // Each explain entry is "Class" or "Class#method" and entries are grouped by class with
      // their methods merged. Example: ["A#x", "A#y", "B"] becomes {A=[x, y], B=[]}. Only the
      // first two parts of a split are used, so "A#x#z" records method x.
      Map<String, Set<String>> targets = Arrays
          .stream(config.getExplain())
          .map(target -> {
            String[] targetDetail = target.split("#");
            if (targetDetail.length == 1) {
              return new AbstractMap.SimpleEntry<>(target, Collections.<String>emptySet());
            }
            return new AbstractMap.SimpleEntry<>(targetDetail[0], Collections.singleton(targetDetail[1]));
          })
          .collect(Collectors.groupingBy(Map.Entry::getKey,
              Collectors.collectingAndThen(Collectors.toSet(),
                  entrySet -> entrySet
                      .stream()
                      .flatMap(entry -> entry.getValue().stream())
                      .collect(Collectors.toSet()))));

      // The explaining recorder is chosen only when at least one explain entry was parsed;
      // otherwise the plain recorder is used.
      CallRecorder recorder = targets.isEmpty()
          ? new CallRecorder(loggerFactory, writeTarget, config.getRelationsPerTest())
          : new ExplainingCallRecorder(loggerFactory, writeTarget, config.getRelationsPerTest(), targets);

      // The hook shares the recorder, writer and log target list created above, so all of them are
      // closed in order at JVM exit.
      Runtime.getRuntime().addShutdownHook(new ShutdownHook(loggerFactory, recorder, logTargets, writeTarget));

      // Empty entries are dropped and each package becomes a dot-terminated prefix, e.g.
      // "com.acme" becomes "com.acme.".
      Set<String> instrPackages = Arrays
          .stream(config.getInstrPackages())
          .filter(instrPackage -> !instrPackage.isEmpty())
          .map(instrPackage -> instrPackage.endsWith(".") ? instrPackage : instrPackage + ".")
          .collect(Collectors.toSet());
      // JUnit 4, JUnit 5 and TestNG test annotations are built in; configured names are added to
      // them and cannot remove them.
      Set<String> testAnnotations = new HashSet<>(Arrays.asList(
          "org.junit.Test",
          "org.junit.jupiter.api.Test",
          "org.testng.annotations.Test"));
      testAnnotations.addAll(Arrays
          .stream(config.getTestAnnotations())
          .filter(annotation -> !annotation.isEmpty())
          .collect(Collectors.toSet()));
      // Built-in setup and teardown annotations for the same frameworks, again extended rather
      // than replaced by the configuration.
      Set<String> testAllAnnotations = new HashSet<>(Arrays.asList(
          "org.junit.Before",
          "org.junit.BeforeClass",
          "org.junit.After",
          "org.junit.AfterClass",
          "org.junit.jupiter.api.BeforeEach",
          "org.junit.jupiter.api.BeforeAll",
          "org.junit.jupiter.api.AfterEach",
          "org.junit.jupiter.api.AfterAll",
          "org.testng.annotations.BeforeMethod",
          "org.testng.annotations.AfterMethod",
          "org.testng.annotations.BeforeTest",
          "org.testng.annotations.AfterTest",
          "org.testng.annotations.BeforeClass",
          "org.testng.annotations.AfterClass"));
      testAllAnnotations.addAll(Arrays
          .stream(config.getTestAllAnnotations())
          .filter(annotation -> !annotation.isEmpty())
          .collect(Collectors.toSet()));
      Set<String> ignoreAnnotations = new HashSet<>(Arrays.asList(
          "org.junit.Ignore",
          "org.junit.jupiter.api.Disabled",
          "org.testng.annotations.Ignore"));
      ignoreAnnotations.addAll(Arrays
          .stream(config.getIgnoreAnnotations())
          .filter(annotation -> !annotation.isEmpty())
          .collect(Collectors.toSet()));
      // Specs have the form "class/method"; the ScalaTest suite constructor is always included.
      Set<String> testSpecs = new HashSet<>(Collections.singleton("org.scalatest.TestSuite/<init>"));
      testSpecs.addAll(Arrays
          .stream(config.getTestSpecs())
          .filter(testSpec -> !testSpec.isEmpty())
          .collect(Collectors.toSet()));

      // An optional "filter" file in the output directory narrows instrumentation; when it is
      // absent, includes stays null and that null is passed to the instrumentation.
      File filter = new File(config.getOutDir(), "filter");
      Map<String, Set<String>> includes;
      if (filter.isFile()) {
        includes = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filter))) {
          String line;
          while ((line = reader.readLine()) != null) {
            // Each line splits at its last comma into key and value, so "com.a.B,c,run" maps key
            // "com.a.B,c" to "run". A line without a comma maps the whole line to "*". Repeated
            // keys accumulate values in one set.
            int index = line.lastIndexOf(',');
            if (index == -1) {
              includes.computeIfAbsent(line, unused -> new HashSet<>()).add("*");
            } else {
              includes
                  .computeIfAbsent(line.substring(0, index), unused -> new HashSet<>())
                  .add(line.substring(index + 1));
            }
          }
        }
      } else {
        includes = null;
      }

      // The chain is recording innermost, optionally wrapped by stack tracing, then filtering,
      // with suppressing outermost.
      TraceDispatcher dispatcher = new RecordingDispatcher(instrumentation, recorder);
      if (config.isTraceConsole()) {
        dispatcher = new StackTracingDispatcher(dispatcher);
      }
      // This thread-local flag is handed both to the filtering dispatcher and to the
      // instrumentation. An unset value counts as not filtered, because Boolean.TRUE.equals(null)
      // is false.
      ThreadLocal<Boolean> filtered = new ThreadLocal<>();
      // The global dispatcher is assigned before instrumentation is installed.
      TraceDispatcher.INSTANCE = new SuppressingDispatcher(new FilteringDispatcher(dispatcher,
          () -> Boolean.TRUE.equals(filtered.get())), loggerFactory, config.isTraceConsole());

      new ByteBuddyInstrumentation(instrPackages, testAnnotations, testAllAnnotations, ignoreAnnotations,
          testSpecs, config.getSdkHierarchy(), config.getSdkAlwaysRun(), config.isAlwaysRunDetection(),
          config.isPackageInference(), includes)
          .instrument(filtered, loggerFactory, instrumentation);
    } catch (Throwable t) {
      // Close failures are attached to the original error as suppressed exceptions, and that error
      // is then rethrown so premain prints it.
      logTargets.forEach((target) -> {
        try {
          target.close();
        } catch (Throwable suppressed) {
          t.addSuppressed(suppressed);
        }
      });
      throw t;
    }
  }
}
