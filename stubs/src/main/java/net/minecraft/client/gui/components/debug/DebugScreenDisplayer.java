// Stand-in for Minecraft's DebugScreenDisplayer: collects the lines entries show, by group.
package net.minecraft.client.gui.components.debug;

import java.util.Collection;

import net.minecraft.resources.Identifier;

public interface DebugScreenDisplayer {
    void addToGroup(Identifier group, Collection<String> lines);
}
