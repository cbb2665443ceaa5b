// Stand-in for Minecraft's DebugScreenEntryList: each entry's status, NEVER until set.
package net.minecraft.client.gui.components.debug;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class DebugScreenEntryList {
    private final Map<Identifier, DebugScreenEntryStatus> statuses = new HashMap<>();

    public void setStatus(Identifier id, DebugScreenEntryStatus status) {
        this.statuses.put(id, status);
    }

    public DebugScreenEntryStatus getStatus(Identifier id) {
        return this.statuses.getOrDefault(id, DebugScreenEntryStatus.NEVER);
    }
}
