/*
 * Holds the agent settings with their defaults and fills them from "key: value" lines read from a
 * file path or from an inline string that starts with "@@". read mutates and returns the Config it
 * is given, so successive calls layer settings, with later values winning key by key. Integers are
 * range-checked and booleans format-checked. Unknown keys, lines without a colon and bad values
 * raise IllegalArgumentException. toConfigString renders the current values for the startup log.
 */
package harness.callgraph.config;

import harness.callgraph.writer.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Config {

  public static Config read(String configFile) throws IOException {
    return read(configFile, new Config());
  }

  public static Config read(String configFile, Config config) throws IOException {
    if (configFile == null || configFile.isEmpty()) {
      return config;
    }
    try (BufferedReader reader = new BufferedReader(configFile.startsWith("@@")
        ? new StringReader(configFile.substring(2).replace("@@", "\n"))
        : new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines are trimmed first, so indented "#" comments and whitespace-only lines are skipped
        // as well.
        line = line.trim();
        if (line.startsWith("#")) {
          continue;
        }
        if (line.isEmpty()) {
          continue;
        }
        // Only the first colon separates key from value, so values may contain colons: "outDir:
        // C:\out" gives key outDir and value "C:\out".
        int index = line.indexOf(':');
        if (index == -1)
          throw new IllegalArgumentException("Config file " + configFile + " contains line without ':' - " + line);
        String key = line.substring(0, index).trim();
        String value = line.substring(index + 1).trim();
        // Only the named field changes, and keys absent from this source keep whatever an earlier
        // read or default set. A bad line throws after earlier lines of the same source have
        // already been applied.
        switch (key) {
          case "outDir":
            config.outDir = new File(value);
            break;
          case "logLevel":
            // Levels run from 0 to 6 inclusive; Tracer treats 0 as logging disabled.
            config.logLevel = toInteger(value, "logLevel", 0, 6);
            break;
          case "logConsole":
            config.logConsole = toBoolean(value, "logConsole");
            break;
          case "traceConsole":
            config.traceConsole = toBoolean(value, "traceConsole");
            break;
          case "preBufferSize":
            config.preBufferSize = toInteger(value, "preBufferSize", 0, Integer.MAX_VALUE);
            break;
          case "bufferSize":
            // The main buffer must hold at least one entry, while the pre- and post-buffers may be
            // 0.
            config.bufferSize = toInteger(value, "bufferSize", 1, Integer.MAX_VALUE);
            break;
          case "postBufferSize":
            config.postBufferSize = toInteger(value, "postBufferSize", 0, Integer.MAX_VALUE);
            break;
          case "writeConcurrency":
            // Capped at 1000 inclusive; 0 is accepted.
            config.writeConcurrency = toInteger(value, "writeConcurrency", 0, 1000);
            break;
          case "relationsPerTest":
            config.relationsPerTest = toInteger(value, "relationsPerTest", 0, Integer.MAX_VALUE);
            break;
          case "queueTimeout":
            config.queueTimeout = toInteger(value, "queueTimeout", 0, Integer.MAX_VALUE);
            break;
          case "cumulativeTimeout":
            config.cumulativeTimeout = toBoolean(value, "cumulativeTimeout");
            break;
          case "writeTo":
            try {
              config.writeTo = Target.valueOf(value);
            } catch (Exception t) {
              // Any failure of Target.valueOf, whatever its exception type, is reported as an
              // IllegalArgumentException.
              throw new IllegalArgumentException("Failed to parse" + value + " as Target for " + value);
            }
            break;
          case "instrPackages":
            // List values split on commas without trimming, so "a, b" keeps a leading space on "
            // b". A trailing comma is dropped by split, and Tracer filters empty entries from
            // these lists.
            config.instrPackages = value.split(",");
            break;
          case "testAnnotations":
            config.testAnnotations = value.split(",");
            break;
          case "testAllAnnotations":
            config.testAllAnnotations = value.split(",");
            break;
          case "ignoreAnnotations":
            config.ignoreAnnotations = value.split(",");
            break;
          case "testSpecs":
            config.testSpecs = value.split(",");
            break;
          case "explain":
            config.explain = value.split(",");
            break;
          case "sdkHierarchy":
            // Taken verbatim with no validation; the string is passed on to the instrumentation.
            config.sdkHierarchy = value;
            break;
          case "sdkAlwaysRun":
            config.sdkAlwaysRun = value;
            break;
          case "alwaysRunDetection":
            config.alwaysRunDetection = toBoolean(value, "alwaysRunDetection");
            break;
          case "packageInference":
            config.packageInference = toBoolean(value, "packageInference");
            break;
          default:
            throw new IllegalArgumentException("Config file " + configFile + " specifies unknown key " + key);
        }
      }
    } catch (FileNotFoundException ignored) {
      throw new IllegalArgumentException("Could not locate configuration file: " + configFile);
    }
    return config;
  }

  /**
   * Parses, then checks an inclusive range. Example: logLevel "7" parses but exceeds 6 and throws.
   * A value beyond int range such as "3000000000" fails parsing and is reported as a parse error.
   */
  private static int toInteger(String value, String property, int min, int max) {
    int integer;
    try {
      integer = Integer.parseInt(value);
    } catch (NumberFormatException ignored) {
      throw new IllegalArgumentException("Failed to parse" + value + " as integer for " + property);
    }
    if (integer < min || integer > max) {
      throw new IllegalArgumentException("Property for " + integer
          + " is supposed to be between " + min + " and " + max);
    }
    return integer;
  }

  private static boolean toBoolean(String value, String property) {
    // Only "true" or "false", in any letter case, are accepted. Boolean.parseBoolean alone would
    // silently turn "yes" into false.
    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
      throw new IllegalArgumentException("Failed to parse" + value + " as boolean for " + property);
    }
    return Boolean.parseBoolean(value);
  }

  /**
   * Default output root, used when no outDir key is read; Tracer creates it and its "cg"
   * subdirectory if missing.
   */
  private File outDir = new File("/tmp/callgraph/portal");

  /**
   * Default 0, so with no configuration no log targets are opened.
   */
  private int logLevel = 0;

  private boolean logConsole = false;

  private boolean traceConsole = false;

  private int writeConcurrency = 1;

  private int preBufferSize = 0;

  private int bufferSize = 100_000;

  private int postBufferSize = 50_000;

  private int relationsPerTest = 0;

  private int queueTimeout = 5_000;

  private boolean cumulativeTimeout = false;

  private Target writeTo = Target.JSON;

  /**
   * List settings default to empty arrays rather than null, so callers can stream them without
   * null checks.
   */
  private String[] instrPackages = new String[0];

  private String[] testAnnotations = new String[0];

  private String[] testAllAnnotations = new String[0];

  private String[] ignoreAnnotations = new String[0];

  private String[] testSpecs = new String[0];

  private String[] explain = new String[0];

  /**
   * Default SDK class names, overridable through the sdkHierarchy and sdkAlwaysRun keys.
   */
  private String sdkHierarchy = "io.harness.agent.sdk.HarnessHierarchy";

  private String sdkAlwaysRun = "io.harness.agent.sdk.HarnessAlwaysRun";

  private boolean alwaysRunDetection = false;

  private boolean packageInference = false;

  public File getOutDir() {
    return outDir;
  }

  public int getLogLevel() {
    return logLevel;
  }

  public boolean isLogConsole() {
    return logConsole;
  }

  public boolean isTraceConsole() {
    return traceConsole;
  }

  public int getWriteConcurrency() {
    return writeConcurrency;
  }

  public int getPreBufferSize() {
    return preBufferSize;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public int getPostBufferSize() {
    return postBufferSize;
  }

  public int getRelationsPerTest() {
    return relationsPerTest;
  }

  public int getQueueTimeout() {
    return queueTimeout;
  }

  public boolean isCumulativeTimeout() {
    return cumulativeTimeout;
  }

  public Target getWriteTo() {
    return writeTo;
  }

  public String[] getInstrPackages() {
    return instrPackages;
  }

  public String[] getTestAnnotations() {
    return testAnnotations;
  }

  public String[] getTestAllAnnotations() {
    return testAllAnnotations;
  }

  public String[] getIgnoreAnnotations() {
    return ignoreAnnotations;
  }

  public String[] getTestSpecs() {
    return testSpecs;
  }

  public String[] getExplain() {
    return explain;
  }

  public String getSdkHierarchy() {
    return sdkHierarchy;
  }

  public String getSdkAlwaysRun() {
    return sdkAlwaysRun;
  }

  public boolean isAlwaysRunDetection() {
    return alwaysRunDetection;
  }

  public boolean isPackageInference() {
    return packageInference;
  }

  /**
   * Each value starts on its own new line, so the listing begins below the log message it is
   * appended to. Arrays are shown through Arrays.toString, e.g. "[com.acme]".
   */
  public String toConfigString() {
    return "\noutDir=" + outDir +
        "\nlogLevel=" + logLevel +
        "\nlogConsole=" + logConsole +
        "\ntraceConsole=" + traceConsole +
        "\nwriteConcurrency=" + writeConcurrency +
        "\npreBufferSize=" + preBufferSize +
        "\nbufferSize=" + bufferSize +
        "\npostBufferSize=" + postBufferSize +
        "\nrelationsPerTest=" + relationsPerTest +
        "\nwriteTo=" + writeTo +
        "\ninstrPackages=" + Arrays.toString(instrPackages) +
        "\ntestAnnotations=" + Arrays.toString(testAnnotations) +
        "\ntestAllAnnotations=" + Arrays.toString(testAllAnnotations) +
        "\nignoreAnnotations=" + Arrays.toString(ignoreAnnotations) +
        "\ntestSpecs=" + Arrays.toString(testSpecs) +
        "\nexplain=" + Arrays.toString(explain) +
        "\nsdkHierarchy=" + sdkHierarchy +
        "\nsdkAlwaysRun=" + sdkAlwaysRun +
        "\nalwaysRunDetection=" + alwaysRunDetection +
        "\npackageInference=" + packageInference;
  }
}
