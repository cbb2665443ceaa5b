// Stand-in for Blaze3D's CommandEncoder: opens recorded render passes and copies bytes into buffers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;

public class CommandEncoder {
    private final GpuDevice device;

    CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    /**
     * Ignores the clear values, so nothing is cleared; Blaze3D clears the targets when a clear
     * value is given.
     */
    public RenderPass createRenderPass(
        Supplier<String> label,
        GpuTextureView colorTexture,
        Optional<Vector4fc> clearColor,
        GpuTextureView depthTexture,
        OptionalDouble clearDepth
    ) {
        RenderPass pass = new RenderPass(label.get(), this.device);
        this.device.passes().add(pass);
        return pass;
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (data.remaining() > slice.length()) {
            throw new IllegalArgumentException("Write of " + data.remaining() + " bytes exceeds a slice of " + slice.length());
        }
        slice.buffer().data().put(slice.offset(), data, data.position(), data.remaining());
    }
}
