// Stand-in for Minecraft's BindGroupLayouts: the bindings each layout asks for.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;

import java.util.List;

public final class BindGroupLayouts {
    public static final BindGroupLayout MATRICES_PROJECTION = new BindGroupLayout(List.of("DynamicTransforms", "Projection"));
    public static final BindGroupLayout SAMPLER0_SAMPLER1 = new BindGroupLayout(List.of("Sampler0", "Sampler1"));

    private BindGroupLayouts() {
    }
}
