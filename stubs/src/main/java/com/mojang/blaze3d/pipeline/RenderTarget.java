// Stand-in for Blaze3D's RenderTarget: a colour and a depth texture view, nothing behind them.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    private final GpuTextureView colorTextureView;
    private final GpuTextureView depthTextureView;

    public RenderTarget(String label) {
        this.colorTextureView = new GpuTextureView(label + " colour");
        this.depthTextureView = new GpuTextureView(label + " depth");
    }

    public GpuTextureView getColorTextureView() {
        return this.colorTextureView;
    }

    public GpuTextureView getDepthTextureView() {
        return this.depthTextureView;
    }
}
