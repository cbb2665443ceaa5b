// Stand-in for Minecraft's DynamicUniforms: writes the DynamicTransforms block (std140: ModelViewMat,
// ColorModulator, ModelOffset, TextureMat) into a uniform buffer and returns its slice.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public class DynamicUniforms {
    public static final int TRANSFORM_SIZE = 160;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
        ByteBuffer data = ByteBuffer.allocateDirect(TRANSFORM_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        modelView.get(0, data);
        colorModulator.get(64, data);
        modelOffset.get(80, data);
        textureMatrix.get(96, data);
        return new GpuBuffer("Dynamic transforms", GpuBuffer.USAGE_UNIFORM, data).slice();
    }
}
