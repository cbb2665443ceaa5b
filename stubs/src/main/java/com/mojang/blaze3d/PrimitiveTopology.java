// Stand-in for Blaze3D's PrimitiveTopology (Minecraft's renderer): how vertices group into primitives.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    QUADS(4, 6);

    public final int primitiveVertices;
    public final int primitiveIndices;

    PrimitiveTopology(int primitiveVertices, int primitiveIndices) {
        this.primitiveVertices = primitiveVertices;
        this.primitiveIndices = primitiveIndices;
    }

    public int indexCount(int vertexCount) {
        return vertexCount / this.primitiveVertices * this.primitiveIndices;
    }
}
