// Stand-in for Minecraft's SkyRenderer, the target of SkyRendererMixin: the signatures its handlers
// take; the vanilla star pass draws nothing and is recorded in the frame log as "Vanilla stars".
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.world.level.MoonPhase;

public class SkyRenderer implements AutoCloseable {
    private final RenderTarget skyTarget;

    public SkyRenderer(TextureManager textureManager, AtlasManager atlasManager, RenderTarget skyTarget) {
        this.skyTarget = skyTarget;
    }

    /**
     * Only the stars are handled, and their pass opens and closes an empty render pass;
     * Minecraft's SkyRenderer also draws the sun, the moon and the stars themselves.
     */
    public void renderSunMoonAndStars(PoseStack poseStack, float sunAngle, float moonAngle, float starAngle,
                                      MoonPhase moonPhase, float rainBrightness, float starBrightness) {
        if (starBrightness > 0.0F) {
            this.renderStars(starBrightness, poseStack);
        }
    }

    private void renderStars(float starBrightness, PoseStack poseStack) {
        RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Vanilla stars",
            this.skyTarget.getColorTextureView(), Optional.empty(), this.skyTarget.getDepthTextureView(), OptionalDouble.empty());
        pass.close();
    }

    @Override
    public void close() {
    }
}
