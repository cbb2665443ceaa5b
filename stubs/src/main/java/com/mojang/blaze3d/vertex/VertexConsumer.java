// Stand-in for Blaze3D's VertexConsumer: the vertex-writing calls the mod makes.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setNormal(float x, float y, float z);
}
