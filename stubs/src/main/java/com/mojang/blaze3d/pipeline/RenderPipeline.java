// Stand-in for Blaze3D's RenderPipeline: keeps the location, shader ids, vertex format and bind groups.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final VertexFormat vertexFormat;
    private final List<BindGroupLayout> bindGroupLayouts;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.vertexFormat = builder.vertexFormat;
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.bindGroupLayouts.addAll(snippet.bindGroupLayouts());
        }
        return builder;
    }

    public Identifier getLocation() {
        return this.location;
    }

    public Identifier getVertexShader() {
        return this.vertexShader;
    }

    public Identifier getFragmentShader() {
        return this.fragmentShader;
    }

    public VertexFormat getVertexFormat() {
        return this.vertexFormat;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return this.bindGroupLayouts;
    }

    public record Snippet(List<BindGroupLayout> bindGroupLayouts) {
    }

    public static final class Builder {
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private VertexFormat vertexFormat;

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        /**
         * This, withPrimitiveTopology and withCull discard their argument in this stub; Blaze3D's
         * builder stores each setting in the pipeline.
         */
        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        /**
         * Builds without checks, while Blaze3D's build throws when the location, a shader or the
         * vertex format is unset.
         */
        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
