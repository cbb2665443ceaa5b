// Stand-in for Blaze3D's GpuDevice: buffers live in memory; it keeps the buffers it made and the
// render passes of the current frame, and loads each pipeline's shader sources as the game does.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public class GpuDevice {
    private final List<GpuBuffer> buffers = new ArrayList<>();
    private final List<RenderPass> passes = new ArrayList<>();
    private final Map<RenderPipeline, List<String>> compiledPipelines = new HashMap<>();

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, data);
        this.buffers.add(buffer);
        return buffer;
    }

    /** Every buffer made through createBuffer, closed or not. */
    public List<GpuBuffer> buffers() {
        return this.buffers;
    }

    /** The render passes opened since the frame log was last cleared. */
    public List<RenderPass> passes() {
        return this.passes;
    }

    /** Vertex and fragment sources of the pipeline, loaded once; a missing shader fails. */
    public List<String> compilePipeline(RenderPipeline pipeline) {
        return this.compiledPipelines.computeIfAbsent(pipeline, key -> List.of(
            shaderSource(key.getVertexShader(), ".vsh"),
            shaderSource(key.getFragmentShader(), ".fsh")
        ));
    }

    private static String shaderSource(Identifier shader, String extension) {
        String path = "assets/" + shader.namespace() + "/shaders/" + shader.path() + extension;
        try (InputStream stream = GpuDevice.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing shader " + path);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
