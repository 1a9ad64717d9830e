package harness.callgraph.instrumentation.bytebuddy;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.pool.TypePool;

/**
 * One type pool cache per class loader, held weakly so that a discarded loader's cache goes with
 * it. The bootstrap loader is null, which Caffeine does not take as a key, so it has a field of its
 * own.
 */
public class CaffeineTypePoolCache extends AgentBuilder.PoolStrategy.WithTypePoolCache {

    private final Cache<ClassLoader, TypePool.CacheProvider> cache = Caffeine.newBuilder().weakKeys().build();

    private final TypePool.CacheProvider bootstrap = TypePool.CacheProvider.Simple.withObjectType();

    public CaffeineTypePoolCache() {
        super(TypePool.Default.ReaderMode.FAST);
    }

    @Override
    protected TypePool.CacheProvider locate(ClassLoader classLoader) {
        return classLoader == null
                ? bootstrap
                : cache.get(classLoader, unused -> TypePool.CacheProvider.Simple.withObjectType());
    }
}
