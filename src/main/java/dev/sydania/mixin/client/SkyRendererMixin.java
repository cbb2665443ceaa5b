/*
 * Extends the vanilla sky renderer with custom celestial effects and replaces its star drawing.
 * The constructor builds one renderer per effect on the sky render target. At the start of each
 * sun, moon and stars pass, the frame's brightness, rain, star angle and moon phase go into the
 * shared visibility controller, and each singleton controller advances from that state.
 * renderStars then draws the effects from the state captured most recently, and the aurora is
 * drawn when the pass ends. close releases every renderer.
 */
package dev.sydania.mixin.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.sydania.client.aurora.AuroraController;
import dev.sydania.client.aurora.AuroraRenderer;
import dev.sydania.client.comet.CometController;
import dev.sydania.client.meteor.MeteorController;
import dev.sydania.client.meteor.MeteorRenderer;
import dev.sydania.client.meteor.MeteorShowerController;
import dev.sydania.client.meteor.MeteorShowerRenderer;
import dev.sydania.client.planet.PlanetController;
import dev.sydania.client.pulsar.PulsarController;
import dev.sydania.client.render.CometRenderer;
import dev.sydania.client.render.MilkyWayRenderer;
import dev.sydania.client.render.PlanetRenderer;
import dev.sydania.client.render.PulsarRenderer;
import dev.sydania.client.render.StarFieldRenderer;
import dev.sydania.client.sky.SkyVisibilityController;
import dev.sydania.client.sky.SkyVisibilityState;
import dev.sydania.client.sky.StarCatalog;

import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.world.level.MoonPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SkyRenderer.class)
public abstract class SkyRendererMixin {
    @Unique
    private StarFieldRenderer sydaNia$starField;
    @Unique
    private PlanetRenderer sydaNia$planets;
    @Unique
    private MilkyWayRenderer sydaNia$milkyWay;
    @Unique
    private MeteorRenderer sydaNia$meteors;
    @Unique
    private MeteorShowerRenderer sydaNia$meteorShower;
    @Unique
    private AuroraRenderer sydaNia$aurora;
    @Unique
    private CometRenderer sydaNia$comet;
    @Unique
    private PulsarRenderer sydaNia$pulsar;
    /**
     * One shared visibility controller; each injection below reads its state(), so all effects in
     * a frame agree on brightness and activity.
     */
    @Unique
    private final SkyVisibilityController sydaNia$visibility = SkyVisibilityController.instance();

    /**
     * Runs after the vanilla constructor, so the sky target and texture manager it received can be
     * handed to the renderers. The parameter list must match the constructor's for the injection
     * to apply.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void sydaNia$createRenderers(
        TextureManager textureManager,
        AtlasManager atlasManager,
        RenderTarget skyTarget,
        CallbackInfo callback
    ) {
        this.sydaNia$starField = new StarFieldRenderer(skyTarget, StarCatalog.highPreset());
        this.sydaNia$planets = new PlanetRenderer(skyTarget);
        this.sydaNia$milkyWay = new MilkyWayRenderer(skyTarget, textureManager);
        this.sydaNia$meteors = new MeteorRenderer(skyTarget);
        this.sydaNia$meteorShower = new MeteorShowerRenderer(skyTarget);
        this.sydaNia$aurora = new AuroraRenderer(skyTarget);
        this.sydaNia$comet = new CometRenderer(skyTarget);
        this.sydaNia$pulsar = new PulsarRenderer(skyTarget);
    }

    @Inject(method = "renderSunMoonAndStars", at = @At("HEAD"))
    private void sydaNia$captureSkyState(
        PoseStack poseStack,
        float sunAngle,
        float moonAngle,
        float starAngle,
        MoonPhase moonPhase,
        float rainBrightness,
        float starBrightness,
        CallbackInfo callback
    ) {
        // Visibility is updated first because every call after it passes the new state(); moving
        // it later would feed the controllers the previous frame's values.
        this.sydaNia$visibility.updateFrame(starBrightness, rainBrightness, starAngle, moonPhase);
        // The planet controller advances without the visibility state, while the others take it.
        PlanetController.instance().updateFrame();
        CometController.instance().updateFrame(this.sydaNia$visibility.state());
        PulsarController.instance().updateFrame(this.sydaNia$visibility.state());
        MeteorController.instance().tick(this.sydaNia$visibility.state());
        MeteorShowerController.instance().tick(this.sydaNia$visibility.state());
        AuroraController.instance().tick(this.sydaNia$visibility.state());
    }

    /**
     * Injecting at TAIL runs the aurora after the vanilla sun, moon and stars pass has finished.
     */
    @Inject(method = "renderSunMoonAndStars", at = @At("TAIL"))
    private void sydaNia$renderAurora(
        PoseStack poseStack,
        float sunAngle,
        float moonAngle,
        float starAngle,
        MoonPhase moonPhase,
        float rainBrightness,
        float starBrightness,
        CallbackInfo callback
    ) {
        this.sydaNia$aurora.render(this.sydaNia$visibility.state());
    }

    /**
     * Marked cancellable so the vanilla star drawing can be skipped when the custom sky takes
     * over.
     */
    @Inject(method = "renderStars", at = @At("HEAD"), cancellable = true)
    private void sydaNia$renderStars(float starBrightness, PoseStack poseStack, CallbackInfo callback) {
        SkyVisibilityState state = this.sydaNia$visibility.state();
        // When the state is inactive, the method returns without cancelling, so vanilla stars draw
        // as usual.
        if (!state.active()) {
            return;
        }
        // The effects are drawn in this fixed order: Milky Way, stars, planets, comet, meteors,
        // meteor shower, then pulsar.
        this.sydaNia$milkyWay.render(poseStack, state);
        this.sydaNia$starField.render(poseStack, state);
        this.sydaNia$planets.render(poseStack, state, PlanetController.instance().state());
        this.sydaNia$comet.render(poseStack, state, CometController.instance().state());
        this.sydaNia$meteors.render(poseStack, state);
        this.sydaNia$meteorShower.render(state);
        this.sydaNia$pulsar.render(poseStack, state, PulsarController.instance().state());
        // Cancelling stops the vanilla renderStars body, so vanilla stars never draw on top of the
        // custom star field.
        callback.cancel();
    }

    /**
     * Runs after vanilla close and frees each renderer's resources; it relies on the constructor
     * injection having set every field.
     */
    @Inject(method = "close", at = @At("TAIL"))
    private void sydaNia$closeRenderers(CallbackInfo callback) {
        this.sydaNia$starField.close();
        this.sydaNia$planets.close();
        this.sydaNia$milkyWay.close();
        this.sydaNia$meteors.close();
        this.sydaNia$meteorShower.close();
        this.sydaNia$aurora.close();
        this.sydaNia$comet.close();
        this.sydaNia$pulsar.close();
    }
}
