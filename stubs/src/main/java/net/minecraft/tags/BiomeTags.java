// Stand-in for Minecraft's BiomeTags: the tags the mod reads; members are set in Biomes.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> IS_MOUNTAIN = tag("is_mountain");
    public static final TagKey<Biome> SPAWNS_COLD_VARIANT_FROGS = tag("spawns_cold_variant_frogs");
    public static final TagKey<Biome> SPAWNS_COLD_VARIANT_FARM_ANIMALS = tag("spawns_cold_variant_farm_animals");
    public static final TagKey<Biome> SPAWNS_WHITE_RABBITS = tag("spawns_white_rabbits");
    public static final TagKey<Biome> SPAWNS_SNOW_FOXES = tag("spawns_snow_foxes");

    private BiomeTags() {
    }

    private static TagKey<Biome> tag(String path) {
        // Built directly here, while Minecraft interns tag keys through TagKey.create.
        return new TagKey<>(Identifier.parse("worldgen/biome"), Identifier.parse(path));
    }
}
