// Stand-in for Minecraft's Level: answers from values set on it (biome, block light per position,
// loaded chunks, clocks, rain and thunder); tick() advances both clocks.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    public static final ResourceKey<Level> NETHER = dimension("the_nether");

    private final ResourceKey<Level> dimension;
    private final Holder<Biome> biome;
    private final Map<Long, Integer> blockLight = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private long gameTime;
    private long clockTime;
    private float rainLevel;
    private float thunderLevel;

    public Level(ResourceKey<Level> dimension, Holder<Biome> biome) {
        this.dimension = dimension;
        this.biome = biome;
    }

    public static ResourceKey<Level> dimension(String id) {
        return ResourceKey.create(Identifier.parse("dimension"), Identifier.parse(id));
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public long getGameTime() {
        return this.gameTime;
    }

    public long getOverworldClockTime() {
        return this.clockTime;
    }

    /**
     * partialTick is ignored, while Minecraft interpolates between the previous and current level
     * with it.
     */
    public float getRainLevel(float partialTick) {
        return this.rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return this.thunderLevel;
    }

    /**
     * pos is ignored and the constructor's biome is returned, while Minecraft looks the biome up
     * by position.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return this.biome;
    }

    /**
     * The value is fixed for every dimension, while Minecraft's Nether, for one, has a different
     * sea level.
     */
    public int getSeaLevel() {
        return 63;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return this.loadedChunks.contains(chunkKey(chunkX, chunkZ));
    }

    /** Block light set at the position; sky light is full everywhere. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? 15 : this.blockLight.getOrDefault(pos.asLong(), 0);
    }

    public void setBlockLight(BlockPos pos, int light) {
        this.blockLight.put(pos.asLong(), light);
    }

    public void loadChunk(int chunkX, int chunkZ) {
        this.loadedChunks.add(chunkKey(chunkX, chunkZ));
    }

    public void setTimes(long gameTime, long clockTime) {
        this.gameTime = gameTime;
        this.clockTime = clockTime;
    }

    public void setWeather(float rainLevel, float thunderLevel) {
        this.rainLevel = rainLevel;
        this.thunderLevel = thunderLevel;
    }

    public void tick() {
        this.gameTime++;
        this.clockTime++;
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }
}
