// Stand-in for Blaze3D's BlendFunction: names the blend a colour target uses.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction OVERLAY = new BlendFunction("overlay");
}
