// Stand-in for Minecraft's client singleton: the current level, renderer, debug entries and server.
package net.minecraft.client;

import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    private IntegratedServer singleplayerServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public IntegratedServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    /** The stand-in joins singleplayer worlds only. */
    public ServerData getCurrentServer() {
        return null;
    }

    /**
     * Only stores both; Minecraft's own setLevel takes no server and also updates the level
     * renderer.
     */
    public void setLevel(ClientLevel level, IntegratedServer server) {
        this.level = level;
        this.singleplayerServer = server;
    }
}
