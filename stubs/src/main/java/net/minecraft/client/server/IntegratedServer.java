// Stand-in for Minecraft's IntegratedServer: the singleplayer world's data.
package net.minecraft.client.server;

import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
    private final WorldData worldData;

    public IntegratedServer(String levelName) {
        this.worldData = new WorldData(levelName);
    }

    public WorldData getWorldData() {
        return this.worldData;
    }
}
