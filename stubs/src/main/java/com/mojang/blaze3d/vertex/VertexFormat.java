// Stand-in for Blaze3D's VertexFormat: named elements laid out one after another.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class VertexFormat {
    private final List<Element> elements;
    private final int vertexSize;

    public VertexFormat(List<Element> elements) {
        this.elements = List.copyOf(elements);
        this.vertexSize = elements.stream().mapToInt(Element::size).sum();
    }

    public int getVertexSize() {
        return this.vertexSize;
    }

    /** Byte offset of the named element in a vertex, or -1 when the format lacks it. */
    public int offsetOf(String name) {
        int offset = 0;
        for (Element element : this.elements) {
            if (element.name().equals(name)) {
                return offset;
            }
            offset += element.size();
        }
        return -1;
    }

    public record Element(String name, int size) {
    }

    public enum IndexType {
        SHORT(2),
        INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }
    }
}
