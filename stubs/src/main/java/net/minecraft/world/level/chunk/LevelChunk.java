// Stand-in for Minecraft's LevelChunk: only named as a debug-entry argument.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
