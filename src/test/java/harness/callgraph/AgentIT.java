/*
 * Runs the packaged agent against the sample tests in a child JVM and checks the log, the console
 * streams and the cg/ output files. Each test picks a fresh output directory and agent options;
 * run builds the command line, waits for the child, requires exit value 0, and returns a Run from
 * which the assertions read.
 */
package harness.callgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Attaches the built agent jar to a child JVM that runs the sample tests with JUnit, the way a user
 * does, and reads what it wrote.
 */
public class AgentIT {

  /**
   * The start of the coverage line for CalculatorTest.adds, cut just after the test object so that
   * each check appends the related object that follows.
   */
  private static final String ADDS = "{\"test\":{\"id\":-1681430380,\"classId\":1429167333,\"package\":\"sample\","
      + "\"class\":\"CalculatorTest\",\"method\":\"adds\",\"params\":\"()\",\"file\":\"CalculatorTest.java\"},";

  /**
   * The fields of the Calculator class object, shared by the method, constructor and hierarchy
   * checks.
   */
  private static final String CALCULATOR = "\"classId\":-200297037,\"package\":\"sample\",\"class\":\"Calculator\"";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A missing file reads as "", so a check fails with its message instead of throwing.
   */
  private static String read(File file) throws IOException {
    return file.isFile() ? new String(Files.readAllBytes(file.toPath())) : "";
  }

  /**
   * The class path entry, directory or jar, that holds the given class in this JVM.
   */
  private static String location(String type) throws ClassNotFoundException {
    return Class.forName(type).getProtectionDomain().getCodeSource().getLocation().getPath();
  }

  /**
   * What one run wrote: standard output and error, the log, and the graph files of cg/ whose
   * names start with a prefix.
   */
  private static class Run {

    final File outDir;

    final String out;

    final String err;

    Run(File outDir, String out, String err) {
      this.outDir = outDir;
      this.out = out;
      this.err = err;
    }

    String log() throws IOException {
      return read(new File(outDir, "harness-agent.log"));
    }

    String graph(String prefix) throws IOException {
      StringBuilder graph = new StringBuilder();
      // listFiles returns null when cg/ does not exist, which the loop turns into no files and an
      // empty graph.
      File[] files = new File(outDir, "cg").listFiles((dir, name) -> name.startsWith(prefix));
      for (File file : files == null ? new File[0] : files) {
        graph.append(read(file));
      }
      return graph.toString();
    }
  }

  /**
   * By default the child loads the sample classes from where this JVM finds them.
   */
  private Run run(File outDir, String config, String... testClasses) throws Exception {
    return run(location("sample.CalculatorTest"), outDir, config, testClasses);
  }

  private Run run(String classes, File outDir, String config, String... testClasses) throws Exception {
    // Options are "@@key:value" pairs appended after '='; config must be empty or start with "@@".
    // instrPackages:sample is always given, so tests override it by repeating the key.
    List<String> command = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar") + "=@@outDir:" + outDir + "@@instrPackages:sample" + config,
        "-cp", String.join(File.pathSeparator, classes, location("org.junit.Test"),
            location("org.hamcrest.Matcher")),
        "org.junit.runner.JUnitCore"));
    command.addAll(Arrays.asList(testClasses));
    File out = folder.newFile();
    File err = folder.newFile();
    // Output goes to files, so the child never waits on a full pipe while this side waits for it.
    Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
    // The check fails if the child runs past 60 seconds.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    Run run = new Run(outDir, read(out), read(err));
    // JUnitCore exits with 0 only when every test passed; on failure, both streams become the
    // assertion message.
    assertEquals(run.out + run.err, 0, process.exitValue());
    return run;
  }

  @Test
  public void startsAndRecordsTheCallsOfATest() throws Exception {
    // Level 3 is INFO in Logger, so INFO lines are written and DEBUG lines are not.
    Run run = run(folder.newFolder(), "@@logLevel:3", "sample.CalculatorTest");
    assertTrue(run.out, run.out.contains("OK (2 tests)"));
    assertTrue(run.log(), run.log().matches(
        "(?s).* INFO \\[main] harness.callgraph.Tracer: Initializing Harness call graph agent version \\d\\S* built at \\d{4}-.*"));
    assertFalse(run.log(), run.log().contains(" DEBUG "));
    assertTrue(run.graph("coverage-"), run.graph("coverage-").contains(ADDS + "\"source\":{\"id\":1397652349,"
        + CALCULATOR + ",\"method\":\"add\",\"params\":\"(int,int)\",\"file\":\"Calculator.java\"}}\n"));
    // The calls line pairs the classId of CalculatorTest, from ADDS, with that of Calculator, from
    // CALCULATOR.
    assertTrue(run.graph("calls-"), run.graph("calls-").contains("1429167333,-200297037\n"));
  }

  @Test
  public void packageInferenceTracesClassesLoadedFromADirectoryWhosePathHasASpace() throws Exception {
    File classes = folder.newFolder("test classes");
    File sample = new File(classes, "sample");
    assertTrue(sample.mkdir());
    for (File file : new File(location("sample.CalculatorTest"), "sample").listFiles()) {
      Files.copy(file.toPath(), new File(sample, file.getName()).toPath());
    }
    // With instrPackages set to none, only package inference can pick up the sample package loaded
    // from a path that contains a space.
    String coverage = run(classes.getPath(), folder.newFolder(), "@@instrPackages:none@@packageInference:true",
        "sample.CalculatorTest").graph("coverage-");
    assertTrue(coverage, coverage.contains(ADDS + "\"source\":{\"id\":1397652349," + CALCULATOR));
  }

  @Test
  public void aBadConfigIsReportedAndTheTestsStillRun() throws Exception {
    // An unknown key is reported on standard error, yet both tests still pass.
    Run run = run(folder.newFolder(), "@@colour:blue", "sample.CalculatorTest");
    assertTrue(run.err, run.err.contains("specifies unknown key colour"));
    assertTrue(run.out, run.out.contains("OK (2 tests)"));
  }

  @Test
  public void beforeAndTestAllMethodsRecordAScopeOfTheirClass() throws Exception {
    String coverage = run(folder.newFolder(), "@@testAllAnnotations:sample.Prepare", "sample.CalculatorTest",
        "sample.FeaturesTest").graph("coverage-");
    String init = ",\"source\":{\"id\":1485240034," + CALCULATOR + ",\"method\":\"<init>\"";
    // A scope of the whole class has only package and class, and its id equals its classId; the
    // Calculator constructor is recorded for each of the two test classes.
    assertTrue(coverage, coverage.contains("{\"test\":{\"id\":1429167333,\"classId\":1429167333,\"package\":\"sample\","
        + "\"class\":\"CalculatorTest\"}" + init));
    assertTrue(coverage, coverage.contains("{\"test\":{\"id\":925014240,\"classId\":925014240,\"package\":\"sample\","
        + "\"class\":\"FeaturesTest\"}" + init));
  }

  @Test
  public void aResourceLookupInATestIsARelation() throws Exception {
    String coverage = run(folder.newFolder(), "", "sample.FeaturesTest").graph("coverage-");
    // The resource's file part is the looked-up name; its id and classId are equal.
    assertTrue(coverage, coverage.contains("\"method\":\"readsResource\",\"params\":\"()\",\"file\":\"FeaturesTest.java\"},"
        + "\"resource\":{\"id\":-1109552783,\"classId\":-1109552783,\"file\":\"sample/Calculator.class\"}}\n"));
  }

  @Test
  public void aHierarchyTestAnnouncesTheLoadedImplementations() throws Exception {
    String coverage = run(folder.newFolder(), "@@sdkHierarchy:sample.Hierarchy", "sample.FeaturesTest").graph("coverage-");
    // An announced class carries only the Calculator class fields, with no method.
    assertTrue(coverage, coverage.contains("\"method\":\"findsOperations\",\"params\":\"()\",\"file\":\"FeaturesTest.java\"},"
        + "\"source\":{\"id\":-200297037," + CALCULATOR + "}}\n"));
  }

  @Test
  public void annotatedLargeAndThreadingTestsAreAlwaysRun() throws Exception {
    // With relationsPerTest at 1, the relation cap is active alongside the annotation and the
    // thread and executor detection; the four named tests must be marked as always run, and
    // readsResource must not be.
    String coverage = run(folder.newFolder(), "@@sdkAlwaysRun:sample.AlwaysRun@@alwaysRunDetection:true@@relationsPerTest:1",
        "sample.FeaturesTest").graph("coverage-");
    for (String test : new String[]{"alwaysRuns", "findsOperations", "startsThread", "submitsToExecutor"}) {
      assertTrue(test + coverage, coverage.contains("\"method\":\"" + test + "\",\"params\":\"()\","
          + "\"file\":\"FeaturesTest.java\",\"alwaysRun\":true}}\n"));
    }
    assertFalse(coverage, coverage.contains("\"readsResource\",\"params\":\"()\",\"file\":\"FeaturesTest.java\",\"alwaysRun\""));
  }

  @Test
  public void testsLeftOutOfTheFilterAreIgnored() throws Exception {
    File outDir = folder.newFolder();
    // One line per test, "class,method"; only adds runs, so the output shows a single '.' followed
    // by six 'I' marks for the ignored tests.
    Files.write(new File(outDir, "filter").toPath(), "sample.CalculatorTest,adds\n".getBytes());
    Run run = run(outDir, "", "sample.CalculatorTest", "sample.FeaturesTest");
    assertTrue(run.out, run.out.contains("\n.IIIIII\n") && run.out.contains("OK (1 test)"));
    assertTrue(run.graph("coverage-"), run.graph("coverage-").contains(ADDS));
  }

  @Test
  public void diagnosticsGoToTheConsoleAndTheLog() throws Exception {
    // explain names Calculator#add only, so enter traces for add reach standard error, and the log
    // mentions add but never multiply.
    Run run = run(folder.newFolder(), "@@logLevel:3@@logConsole:true@@traceConsole:true@@explain:sample.Calculator#add",
        "sample.CalculatorTest");
    assertTrue(run.out, run.out.contains("harness.callgraph.Tracer: Initializing Harness call graph agent"));
    assertTrue(run.err, run.err.contains("java.lang.Throwable: HARNESS/Enter: Msample;Calculator;add;(int,int);Calculator.java\n"
        + "\tat harness.callgraph.instrumentation.dispatcher.StackTracingDispatcher.enter"));
    assertTrue(run.log(), run.log().matches("(?s).*Discovered Msample;Calculator;add;\\(int,int\\);Calculator.java with parent "
        + "Tsample;CalculatorTest;adds;\\(\\);CalculatorTest.java in thread \\d+ - current test scope: Tsample;CalculatorTest;adds.*"));
    assertFalse(run.log(), run.log().contains("Discovered Msample;Calculator;multiply"));
  }
}
