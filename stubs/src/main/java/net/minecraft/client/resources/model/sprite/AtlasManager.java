// Stand-in for Minecraft's AtlasManager: handed to SkyRenderer, unused by the mod.
package net.minecraft.client.resources.model.sprite;

public class AtlasManager {
}
