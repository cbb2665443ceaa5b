// Stand-in for Fabric API's ClientCommandRegistrationCallback: fired with the client's dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(callbacks -> (dispatcher, context) -> {
        for (ClientCommandRegistrationCallback callback : callbacks) {
            callback.register(dispatcher, context);
        }
    });

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext context);
}
