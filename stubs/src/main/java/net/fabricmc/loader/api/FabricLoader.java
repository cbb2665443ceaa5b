// Stand-in for Fabric Loader's FabricLoader: a development environment when the system property
// fabric.development is "true"; the config directory is config/ under the game (working) directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
