// Stand-in for Blaze3D's GpuTextureView: a named view, nothing behind it.
package com.mojang.blaze3d.textures;

public record GpuTextureView(String label) {
}
