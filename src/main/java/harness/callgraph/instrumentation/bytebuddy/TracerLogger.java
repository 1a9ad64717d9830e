/*
 * Logs Byte Buddy agent events through the harness logger. Transformations are logged at info, and
 * discovery, ignore and completion at debug, so normal runs record only what was actually
 * rewritten. Errors are split by kind: an unresolved type gets a short info line with only its
 * message, and any other failure is logged at error with the throwable itself.
 */
package harness.callgraph.instrumentation.bytebuddy;

import harness.callgraph.logger.Logger;
import harness.callgraph.logger.LoggerFactory;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.JavaModule;

class TracerLogger implements AgentBuilder.Listener {

    private final Logger logger;

    TracerLogger(LoggerFactory loggerFactory) {
        this.logger = loggerFactory.logger(TracerLogger.class);
    }

    @Override
    public void onDiscovery(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
        logger.debug("onDiscovery: {}, {}, {}, {}", typeName, classLoader, module, loaded);
    }

    @Override
    public void onTransformation(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded, DynamicType dynamicType) {
        // Info level, so every rewritten type shows up without enabling debug.
        logger.info("onTransformation: {}, {}, {}, {}", typeDescription, classLoader, module, loaded);
    }

    @Override
    public void onIgnored(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded) {
        logger.debug("onIgnored: {}, {}, {}, {}", typeDescription, classLoader, module, loaded);
    }

    @Override
    public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
        // Raised when a type cannot be resolved from the type pool; only the message is logged, at
        // info, since the type is left unchanged.
        if (throwable instanceof TypePool.Resolution.NoSuchTypeException) {
            logger.info("onError: {}, {}, {}, {}: {}", typeName, classLoader, module, loaded, throwable.getMessage());
        } else {
            // The throwable itself is passed as the last argument, not just its message.
            logger.error("onError: {}, {}, {}, {}", typeName, classLoader, module, loaded, throwable);
        }
    }

    @Override
    public void onComplete(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
        logger.debug("onComplete: {}, {}, {}, {}", typeName, classLoader, module, loaded);
    }
}
