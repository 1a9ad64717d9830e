package harness.callgraph.instrumentation.bytebuddy;

import java.util.Set;

import net.bytebuddy.matcher.ElementMatcher;

/**
 * Matches a name that starts with any of the given prefixes; an empty set matches nothing.
 */
public class StringSetMatcherStartsWith extends ElementMatcher.Junction.AbstractBase<String> {

    private final Set<String> prefixes;

    public StringSetMatcherStartsWith(Set<String> prefixes) {
        this.prefixes = prefixes;
    }

    @Override
    public boolean matches(String target) {
        for (String prefix : prefixes) {
            if (target.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
