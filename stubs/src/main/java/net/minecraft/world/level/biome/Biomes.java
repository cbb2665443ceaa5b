// Stand-in for Minecraft's Biomes: the keys the mod names plus plains and meadow, with the game's
// base temperatures and their memberships in the tags of BiomeTags.
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;

public final class Biomes {
    private static final Map<ResourceKey<Biome>, Holder<Biome>> HOLDERS = new LinkedHashMap<>();
    private static final Set<TagKey<Biome>> SNOWY = Set.of(BiomeTags.SPAWNS_COLD_VARIANT_FROGS,
        BiomeTags.SPAWNS_COLD_VARIANT_FARM_ANIMALS, BiomeTags.SPAWNS_WHITE_RABBITS, BiomeTags.SPAWNS_SNOW_FOXES);
    private static final Set<TagKey<Biome>> SNOWY_MOUNTAIN = Set.of(BiomeTags.IS_MOUNTAIN, BiomeTags.SPAWNS_COLD_VARIANT_FROGS,
        BiomeTags.SPAWNS_COLD_VARIANT_FARM_ANIMALS, BiomeTags.SPAWNS_WHITE_RABBITS, BiomeTags.SPAWNS_SNOW_FOXES);

    public static final ResourceKey<Biome> PLAINS = register("plains", 0.8F, Set.of());
    public static final ResourceKey<Biome> MEADOW = register("meadow", 0.5F, Set.of(BiomeTags.IS_MOUNTAIN));
    public static final ResourceKey<Biome> ICE_SPIKES = register("ice_spikes", 0.0F, SNOWY);
    public static final ResourceKey<Biome> GROVE = register("grove", -0.2F, SNOWY);
    public static final ResourceKey<Biome> SNOWY_SLOPES = register("snowy_slopes", -0.3F, SNOWY_MOUNTAIN);
    public static final ResourceKey<Biome> FROZEN_PEAKS = register("frozen_peaks", -0.7F, SNOWY_MOUNTAIN);
    public static final ResourceKey<Biome> JAGGED_PEAKS = register("jagged_peaks", -0.7F, SNOWY_MOUNTAIN);
    public static final ResourceKey<Biome> STONY_PEAKS = register("stony_peaks", 1.0F, Set.of(BiomeTags.IS_MOUNTAIN));

    private Biomes() {
    }

    /** The registered biome with this id ("frozen_peaks" or "minecraft:frozen_peaks"). */
    public static Holder<Biome> holder(String id) {
        Identifier location = Identifier.parse(id);
        return HOLDERS.values().stream().filter(holder -> holder.key().location().equals(location)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown biome " + id + "; known: "
                + HOLDERS.keySet().stream().map(key -> key.location().path()).toList()));
    }

    /**
     * Minecraft's Biomes only creates the key, and the biome and its tags come from data; here
     * both are fixed in code and kept in HOLDERS.
     */
    private static ResourceKey<Biome> register(String path, float temperature, Set<TagKey<Biome>> tags) {
        ResourceKey<Biome> key = ResourceKey.create(Identifier.parse("worldgen/biome"), Identifier.parse(path));
        HOLDERS.put(key, new Holder<>(key, new Biome(temperature), tags));
        return key;
    }
}
