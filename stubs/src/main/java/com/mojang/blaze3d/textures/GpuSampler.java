// Stand-in for Blaze3D's GpuSampler: a named sampler, nothing behind it.
package com.mojang.blaze3d.textures;

public record GpuSampler(String label) {
}
