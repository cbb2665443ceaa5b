// Stand-in for Minecraft's Holder: a registry entry with its key, value and tags.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public record Holder<T>(ResourceKey<T> key, T value, Set<TagKey<T>> tags) {
    public boolean is(ResourceKey<T> otherKey) {
        return this.key.equals(otherKey);
    }

    public boolean is(TagKey<T> tag) {
        return this.tags.contains(tag);
    }
}
