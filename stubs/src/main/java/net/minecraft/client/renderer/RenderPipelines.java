// Stand-in for Minecraft's RenderPipelines: the registry of render pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = new RenderPipeline.Snippet(List.of(new BindGroupLayout(List.of("Globals"))));
    private static final List<RenderPipeline> REGISTERED = new ArrayList<>();

    private RenderPipelines() {
    }

    public static RenderPipeline register(RenderPipeline pipeline) {
        // Duplicates are kept here; Minecraft keys pipelines by location in a map.
        REGISTERED.add(pipeline);
        return pipeline;
    }

    public static List<RenderPipeline> getStaticPipelines() {
        return Collections.unmodifiableList(REGISTERED);
    }
}
