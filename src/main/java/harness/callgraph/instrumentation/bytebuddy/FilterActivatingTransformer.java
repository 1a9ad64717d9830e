package harness.callgraph.instrumentation.bytebuddy;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import net.bytebuddy.agent.builder.ResettableClassFileTransformer;

/**
 * Holds the thread local at TRUE while the delegate transforms, so that the events which the
 * agent's own work raises on this thread are filtered; the earlier value comes back afterwards.
 * The JVM calls the variant that takes the module.
 */
public class FilterActivatingTransformer extends ResettableClassFileTransformer.WithDelegation {

    private final ThreadLocal<Boolean> filtered;

    public FilterActivatingTransformer(ResettableClassFileTransformer classFileTransformer, ThreadLocal<Boolean> filtered) {
        super(classFileTransformer);
        this.filtered = filtered;
    }

    @Override
    public byte[] transform(Module module,
                            ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {
        Boolean previous = filtered.get();
        filtered.set(Boolean.TRUE);
        try {
            return classFileTransformer.transform(module, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
        } finally {
            filtered.set(previous);
        }
    }
}
