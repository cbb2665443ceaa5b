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
    private ServerData currentServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public IntegratedServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return this.currentServer;
    }

    /** Joins a world: a singleplayer one when server is set, else the multiplayer serverData. */
    public void setLevel(ClientLevel level, IntegratedServer server, ServerData serverData) {
        this.level = level;
        this.singleplayerServer = server;
        this.currentServer = serverData;
    }
}
