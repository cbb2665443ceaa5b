// Stand-in for Minecraft's DebugScreenEntryStatus.
package net.minecraft.client.gui.components.debug;

public enum DebugScreenEntryStatus {
    ALWAYS_ON,
    IN_OVERLAY,
    NEVER
}
