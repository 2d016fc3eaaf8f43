// Stand-in for Fabric Loader's Mixin service (not the real loader): hands the real Mixin library its classes and bytes.
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

public final class MixinServiceKnot implements IMixinService, IClassProvider, IClassBytecodeProvider, IClassTracker {
    static IMixinTransformer transformer;
    private final ReEntranceLock lock = new ReEntranceLock(1);

    @Override public String getName() { return "Knot"; }
    @Override public boolean isValid() { return true; }
    @Override public void prepare() { }
    @Override public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.PREINIT; }
    @Override public void init() { }
    @Override public void beginPhase() { }
    @Override public void checkEnv(Object bootSource) { }
    @Override public ReEntranceLock getReEntranceLock() { return lock; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault"); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    @Override public InputStream getResourceAsStream(String name) { return Knot.LOADER.getResourceAsStream(name); }
    /**
     * This stub always reports CLIENT, while Fabric Loader reports the side the game was launched
     * as.
     */
    @Override public String getSideName() { return "CLIENT"; }
    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_8; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_25; }
    @Override public ILogger getLogger(String name) { return new Logger(name); }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) {
            transformer = factory.createTransformer();
        }
    }

    @Override public URL[] getClassPath() { return Knot.LOADER.getURLs(); }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, Knot.LOADER); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, Knot.LOADER); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, Knot.class.getClassLoader()); }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        byte[] bytes = Knot.LOADER.getClassBytes(name.replace('/', '.'));
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    @Override public void registerInvalidClass(String className) { }
    @Override public boolean isClassLoaded(String className) { return Knot.LOADER.isClassLoaded(className); }
    @Override public String getClassRestrictions(String className) { return ""; }

    /** Prints WARN and above to standard error. */
    private static final class Logger extends LoggerAdapterAbstract {
        Logger(String id) { super(id); }
        @Override public String getType() { return "Knot"; }
        @Override public void catching(Level level, Throwable t) { log(level, "Catching", t); }
        @Override public void log(Level level, String message, Throwable t) { log(level, message, new Object[]{t}); }
        @Override public <T extends Throwable> T throwing(T t) { return t; }

        @Override
        public void log(Level level, String message, Object... params) {
            if (level.compareTo(Level.WARN) > 0) return;
            FormattedMessage formatted = new FormattedMessage(message, params);
            System.err.println("[" + getId() + "/" + level + "] " + formatted.getMessage());
            if (formatted.hasThrowable()) formatted.getThrowable().printStackTrace();
        }
    }
}
