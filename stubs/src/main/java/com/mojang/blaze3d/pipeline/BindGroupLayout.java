// Stand-in for Blaze3D's bind group layouts: the uniform and sampler names a pipeline needs bound.
package com.mojang.blaze3d.pipeline;

import java.util.List;

public record BindGroupLayout(List<String> bindings) {
}
