// Stand-in for Minecraft's TagKey: a named tag within a registry.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier registry, Identifier location) {
}
