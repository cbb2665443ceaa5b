/*
 * Keeps a running count of orbital days for the overworld, advanced by elapsed game ticks scaled
 * by a debug speed. Each frame it publishes that count and the debug settings into one shared
 * PlanetRenderState. Outside the overworld, updateFrame marks the state inactive with game time 0
 * but keeps the last day count. The debug setters clamp their inputs, and resetDebug restores the
 * defaults and resyncs the day count to game time.
 */
package dev.sydania.client.planet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

/** Client-side orbital clock for the overworld planets, plus their debug overrides. */
public final class PlanetController {
    /**
     * A game time of 36,000 ticks therefore gives 1.5 orbital days.
     */
    private static final double TICKS_PER_MINECRAFT_DAY = 24_000.0;
    private static final PlanetController INSTANCE = new PlanetController();

    private final PlanetRenderState state = new PlanetRenderState();
    /**
     * Compared by identity to detect a new level; cleared whenever the overworld is inactive, so
     * re-entering resyncs from game time.
     */
    private ClientLevel trackedLevel;
    private long lastGameTime;
    private double orbitalDays;

    private float debugOrbitSpeed = 1.0f;
    private float debugBrightnessScale = 1.0f;
    private float debugSizeScale = 1.0f;
    private boolean debugForceVisible;
    private boolean debugShowIds;

    private PlanetController() {
    }

    public static PlanetController instance() {
        return INSTANCE;
    }

    public PlanetRenderState state() {
        return state;
    }

    public void updateFrame() {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        boolean active = level != null && Level.OVERWORLD.equals(level.dimension());
        if (!active) {
            trackedLevel = null;
            state.update(orbitalDays, 0L, debugOrbitSpeed, debugBrightnessScale, debugSizeScale,
                    debugForceVisible, debugShowIds, false);
            return;
        }

        long gameTime = level.getGameTime();
        // On a new level the count jumps straight to game time in days, without applying the debug
        // speed to past ticks.
        if (level != trackedLevel) {
            trackedLevel = level;
            lastGameTime = gameTime;
            orbitalDays = gameTime / TICKS_PER_MINECRAFT_DAY;
        } else {
            long elapsedTicks = gameTime - lastGameTime;
            lastGameTime = gameTime;
            // A backwards step in game time resyncs from game time instead of subtracting days.
            if (elapsedTicks < 0L) {
                orbitalDays = gameTime / TICKS_PER_MINECRAFT_DAY;
            } else if (elapsedTicks > 0L) {
                // At speed 1 this tracks gameTime / 24,000; at speed 100, 240 elapsed ticks add
                // exactly 1 day, and the count stays ahead of game time until the next resync.
                orbitalDays += elapsedTicks * debugOrbitSpeed / TICKS_PER_MINECRAFT_DAY;
            }
        }

        state.update(orbitalDays, gameTime, debugOrbitSpeed, debugBrightnessScale, debugSizeScale,
                debugForceVisible, debugShowIds, true);
    }

    public void setDebugOrbitSpeed(float speed) {
        // Clamped to 1–10,000, so the orbit can only speed up, never slow down or reverse.
        debugOrbitSpeed = Math.max(1.0f, Math.min(10_000.0f, speed));
    }

    public void setDebugBrightnessScale(float scale) {
        debugBrightnessScale = Math.max(0.25f, Math.min(4.0f, scale));
    }

    public void setDebugSizeScale(float scale) {
        debugSizeScale = Math.max(0.25f, Math.min(8.0f, scale));
    }

    public void setDebugForceVisible(boolean forceVisible) {
        debugForceVisible = forceVisible;
    }

    public void setDebugShowIds(boolean showIds) {
        debugShowIds = showIds;
    }

    public void resetDebug() {
        debugOrbitSpeed = 1.0f;
        debugBrightnessScale = 1.0f;
        debugSizeScale = 1.0f;
        debugForceVisible = false;
        debugShowIds = false;
        // Discards any accumulated speed-up by resyncing to the tracked level's game time; with no
        // tracked level the day count is left unchanged.
        if (trackedLevel != null) {
            lastGameTime = trackedLevel.getGameTime();
            orbitalDays = lastGameTime / TICKS_PER_MINECRAFT_DAY;
        }
    }

    public boolean debugOverridesActive() {
        return debugOrbitSpeed != 1.0f || debugBrightnessScale != 1.0f || debugSizeScale != 1.0f
                || debugForceVisible || debugShowIds;
    }
}
