// Stand-in for Fabric API's FabricClientCommandSource: where client commands answer.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    void sendError(Component message);

    /** True when a player typed the command. */
    boolean attended();
}
