// Stand-in for Minecraft's DebugScreenEntries: the registry of debug-screen entries.
package net.minecraft.client.gui.components.debug;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class DebugScreenEntries {
    private static final Map<Identifier, DebugScreenEntry> ENTRIES = new LinkedHashMap<>();

    private DebugScreenEntries() {
    }

    public static Identifier register(Identifier id, DebugScreenEntry entry) {
        ENTRIES.put(id, entry);
        return id;
    }

    public static Map<Identifier, DebugScreenEntry> allEntries() {
        return Collections.unmodifiableMap(ENTRIES);
    }
}
