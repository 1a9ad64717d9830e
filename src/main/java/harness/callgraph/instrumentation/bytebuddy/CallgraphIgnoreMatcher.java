package harness.callgraph.instrumentation.bytebuddy;

import java.util.Arrays;
import java.util.HashSet;

import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * The types that are never instrumented: the agent's own and those of its libraries. JDK types are
 * not ignored, since the resource and always-run advice go into class loaders, threads and
 * executors.
 */
public class CallgraphIgnoreMatcher extends ElementMatcher.Junction.AbstractBase<TypeDescription> {

    private static final ElementMatcher<String> OWN = new StringSetMatcherStartsWith(new HashSet<>(Arrays.asList(
            "harness.callgraph.",
            "net.bytebuddy.",
            "com.github.benmanes.caffeine.",
            "org.jspecify.",
            "com.google.errorprone.")));

    @Override
    public boolean matches(TypeDescription target) {
        return OWN.matches(target.getName());
    }
}
