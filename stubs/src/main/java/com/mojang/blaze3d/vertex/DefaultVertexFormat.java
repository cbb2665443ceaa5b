// Stand-in for Blaze3D's DefaultVertexFormat: the two layouts the mod draws with, as the game lays them out.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    private static final VertexFormat.Element POSITION = new VertexFormat.Element("Position", 12);
    private static final VertexFormat.Element UV0 = new VertexFormat.Element("UV0", 8);

    public static final VertexFormat POSITION_TEX = new VertexFormat(List.of(POSITION, UV0));
    /** The normal takes three signed bytes and one byte of padding. */
    public static final VertexFormat POSITION_TEX_COLOR_NORMAL = new VertexFormat(List.of(
        POSITION, UV0, new VertexFormat.Element("Color", 4), new VertexFormat.Element("Normal", 4)));

    private DefaultVertexFormat() {
    }
}
