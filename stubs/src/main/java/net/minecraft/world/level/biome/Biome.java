// Stand-in for Minecraft's Biome: its base temperature; snow falls below 0.15.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final float baseTemperature;

    public Biome(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() {
        return this.baseTemperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return this.baseTemperature < 0.15F;
    }
}
