package harness.callgraph.graph;

/**
 * A node of the call graph held as one string: a kind character, then its parts separated by ';'.
 * A method has package, class, method, signature and file; a class has package and class; a
 * resource has only its name. An empty part reads as null.
 */
public final class StackNode {

    public static final char METHOD = 'M';

    public static final char TEST = 'T';

    public static final char CLASS = 'C';

    /**
     * A test scope of a whole class, such as a before or after method: its calls belong to every
     * test of the class.
     */
    public static final char TEST_CLASS = 'S';

    public static final char RESOURCE = 'R';

    private static final char SEPARATOR = ';';

    private StackNode() {
    }

    public static String ofMethod(char kind, String packageName, String className, String methodName, String signature, String fileName) {
        return kind + (packageName == null ? "" : packageName) + SEPARATOR + className + SEPARATOR + methodName
                + SEPARATOR + signature + SEPARATOR + (fileName == null ? "" : fileName);
    }

    public static String ofClass(String packageName, String className, boolean test) {
        return (test ? TEST_CLASS : CLASS) + (packageName == null ? "" : packageName) + SEPARATOR + className;
    }

    public static String ofResource(String name) {
        return RESOURCE + name;
    }

    public static boolean isTest(String node) {
        return node.charAt(0) == TEST || node.charAt(0) == TEST_CLASS;
    }

    public static boolean isResource(String node) {
        return node.charAt(0) == RESOURCE;
    }

    public static String getPackageName(String node) {
        return part(node, 0);
    }

    public static String getClassName(String node) {
        return part(node, 1);
    }

    public static String getMethodName(String node) {
        return part(node, 2);
    }

    public static String getSignature(String node) {
        return part(node, 3);
    }

    /**
     * The source file of a method, or the name of a resource.
     */
    public static String getFileName(String node) {
        return isResource(node) ? node.substring(1) : part(node, 4);
    }

    /**
     * A hash that ignores the kind and the file, so a test and a call of the same method agree.
     * With member false it covers package and class only; with true, method and signature too. A
     * resource hashes its name either way. String hashes are the same in every JVM.
     */
    public static int domainHashCode(String node, boolean member) {
        if (isResource(node)) {
            return node.substring(1).hashCode();
        }
        return node.substring(1, end(node, member ? 3 : 1)).hashCode();
    }

    /**
     * The index after the given part, or the node's length where it has fewer parts.
     */
    private static int end(String node, int index) {
        int end = 0;
        for (int part = 0; part <= index; part++) {
            end = node.indexOf(SEPARATOR, end + 1);
            if (end == -1) {
                return node.length();
            }
        }
        return end;
    }

    private static String part(String node, int index) {
        if (isResource(node)) {
            return null;
        }
        int start = index == 0 ? 1 : end(node, index - 1) + 1;
        if (start > node.length()) {
            return null;
        }
        int end = end(node, index);
        return start >= end ? null : node.substring(start, end);
    }
}
