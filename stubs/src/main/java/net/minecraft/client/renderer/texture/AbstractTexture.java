// Stand-in for Minecraft's AbstractTexture: a loaded image's view and sampler.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public class AbstractTexture {
    private final GpuTextureView textureView;
    private final GpuSampler sampler;

    /**
     * Set here at once; Minecraft assigns them later.
     */
    public AbstractTexture(String label) {
        this.textureView = new GpuTextureView(label);
        this.sampler = new GpuSampler(label);
    }

    public GpuTextureView getTextureView() {
        return this.textureView;
    }

    public GpuSampler getSampler() {
        return this.sampler;
    }
}
