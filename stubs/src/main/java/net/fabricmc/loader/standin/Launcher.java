// Stand-in for Fabric Loader's launcher: reads fabric.mod.json, boots the real Mixin library with
// the mod's mixin configs, loads the game and the mod through a transforming class loader, calls the
// client entrypoints and hands over to the client stand-in (net.minecraft.client.StandInClient).
package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    private static ClassLoader gameLoader;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Class.forName("net.minecraft.client.StandInClient", true, boot()).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Boots once per JVM (Mixin boots once) and returns the game class loader. */
    public static synchronized ClassLoader boot() throws Exception {
        if (gameLoader != null) {
            return gameLoader;
        }
        JsonObject mod;
        try (InputStream stream = Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (stream == null) {
                throw new IllegalStateException("No fabric.mod.json on the classpath");
            }
            mod = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        MixinBootstrap.init();
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        StandInMixinService service = (StandInMixinService) MixinService.getService();
        ClassLoader loader = new GameClassLoader(Launcher.class.getClassLoader(), service.createTransformer());
        StandInMixinService.gameLoader = loader;
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            Class<?> type = Class.forName(entrypoint.getAsString(), true, loader);
            type.getMethod("onInitializeClient").invoke(type.getDeclaredConstructor().newInstance());
        }
        gameLoader = loader;
        return loader;
    }
}
