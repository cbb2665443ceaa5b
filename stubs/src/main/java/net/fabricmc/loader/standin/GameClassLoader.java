// Stand-in for Fabric Loader's game class loader: defines the game's and the mod's classes itself,
// each passed through Mixin's transformer, and leaves every other class to its parent.
package net.fabricmc.loader.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends ClassLoader {
    private static final List<String> GAME_PACKAGES = List.of("net.minecraft.", "com.mojang.", "net.fabricmc.api.",
        "net.fabricmc.loader.api.", "net.fabricmc.fabric.", "dev.sydania.");

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("game", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Only these fixed prefixes are defined here, the rest going to the parent; Fabric
        // Loader's class loader defines whatever classes its game and mod sources hold.
        if (GAME_PACKAGES.stream().noneMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try {
                    bytes = StandInMixinService.classBytes(name.replace('.', '/'));
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = this.transformer.transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
