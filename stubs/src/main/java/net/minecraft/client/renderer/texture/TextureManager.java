// Stand-in for Minecraft's TextureManager: loads assets/<namespace>/<path> images from the classpath
// once each, and fails when one is missing or not an image.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(Identifier id) {
        return this.textures.computeIfAbsent(id, TextureManager::load);
    }

    private static AbstractTexture load(Identifier id) {
        String path = "assets/" + id.namespace() + "/" + id.path();
        try (InputStream stream = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            BufferedImage image = stream == null ? null : ImageIO.read(stream);
            // A missing or unreadable image throws here, whereas Minecraft's TextureManager falls
            // back to its missing-texture image.
            if (image == null) {
                throw new IllegalStateException("Missing texture " + path);
            }
            return new AbstractTexture(id + " " + image.getWidth() + "x" + image.getHeight());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
