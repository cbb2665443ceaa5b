/*
 * Drives a night-sky Morse beacon once per frame from the client's overworld clock. updateFrame
 * derives a world key and day index, then fetches or rolls that night's decision through the
 * ledger. It turns clock time into signal seconds and passes them to sampleSignal, which finds the
 * current pulse and writes everything into the shared PulsarRenderState. The debug methods change
 * the same fields between frames: they inject a view-centred event, overwrite ledger entries, or
 * warp the signal clock through speed, bias and freeze. restoreNormal undoes these changes, and
 * all state lives in the single instance.
 */
package dev.sydania.client.pulsar;

import dev.sydania.SydaNiaClient;
import dev.sydania.client.sky.SkyVisibilityState;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.Level;

import org.joml.Vector3fc;

public final class PulsarController {
    public static final long TICKS_PER_DAY = 24_000L;
    public static final long NIGHT_START_TICK = 12_000L;
    /**
     * With 0.26 s per unit, a dot lasts 0.26 s and a dash 0.78 s.
     */
    public static final float MORSE_UNIT_SECONDS = 0.26F;
    /**
     * The message first starts this long after the event's anchor; later repeats are spaced only
     * by the repeat pause.
     */
    private static final float INITIAL_SIGNAL_DELAY_SECONDS = 2.0F;
    private static final float TAU = (float) (Math.PI * 2.0D);
    private static final PulsarController INSTANCE = new PulsarController();

    private final PulsarNightLedger ledger = new PulsarNightLedger();
    private final PulsarRenderState state = new PulsarRenderState();
    private ClientLevel trackedLevel;
    private String trackedWorldKey = "unknown";
    /**
     * Long.MIN_VALUE matches no reachable day index, so the first night frame always consults the
     * ledger.
     */
    private long currentNightIndex = Long.MIN_VALUE;
    private PulsarNightLedger.Decision currentDecision;
    private PulsarEvent debugEvent;
    private PulsarMessage selectedDebugMessage;
    private PulseOverride pulseOverride = PulseOverride.AUTO;
    private float debugTimingSpeed = 1.0F;
    private float debugBrightnessScale = 1.0F;
    private float debugSizeScale = 1.0F;
    /**
     * Negative means no fade preview; a value of zero or more replaces the sky's night factor.
     */
    private float debugNightFactor = -1.0F;
    /**
     * Shown signal time is raw seconds times debugTimingSpeed plus this bias; setTimingSpeed and
     * setFrozen re-solve it so the signal does not jump.
     */
    private float signalTimeBias;
    private float frozenSignalSeconds;
    /**
     * Raw seconds since the anchor from the latest frame that had an event; the speed and freeze
     * setters read it between frames.
     */
    private float lastRawSignalSeconds;
    private float lastStarAngleSin;
    /**
     * Sine 0 with cosine 1 is an angle of zero until a frame records real values.
     */
    private float lastStarAngleCos = 1.0F;
    private long lastClockTicks;
    private boolean debugForceNow;
    private boolean signalFrozen;
    /**
     * Starts true outside a development environment, so the overlay is only switched on in
     * development.
     */
    private boolean developmentOverlayInitialized = !FabricLoader.getInstance().isDevelopmentEnvironment();
    /**
     * Set by each debug action that writes the ledger; forcedNightIndex records the entry
     * restoreNormal removes.
     */
    private boolean forcedCurrentDecision;
    private long forcedNightIndex;

    private PulsarController() {
    }

    public static PulsarController instance() {
        return INSTANCE;
    }

    public PulsarRenderState state() {
        return state;
    }

    public void updateFrame(SkyVisibilityState skyState) {
        Minecraft minecraft = Minecraft.getInstance();
        this.initializeDevelopmentOverlay(minecraft);
        ClientLevel level = minecraft.level;
        // Clearing trackedLevel here makes the next overworld frame recompute the world key and
        // drop the cached decision.
        if (level == null || !Level.OVERWORLD.equals(level.dimension())) {
            this.trackedLevel = null;
            this.state.update(null, 0.0F, 0.0F, this.debugBrightnessScale, this.debugSizeScale,
                    0.0F, 0.0F, -1.0F, -1.0F, -1.0F, '\0', '\0', -1, false);
            return;
        }
        if (level != this.trackedLevel) {
            this.trackedLevel = level;
            this.trackedWorldKey = worldKey(minecraft);
            this.currentNightIndex = Long.MIN_VALUE;
            this.currentDecision = null;
        }

        long clockTicks = level.getOverworldClockTime();
        this.lastClockTicks = clockTicks;
        this.lastStarAngleSin = skyState.starAngleSin();
        this.lastStarAngleCos = skyState.starAngleCos();
        // floorMod and floorDiv stay correct for negative clocks. For example, clock 36500 gives
        // day index 1 and day tick 12500, which is night.
        long dayTick = Math.floorMod(clockTicks, TICKS_PER_DAY);
        long nightIndex = Math.floorDiv(clockTicks, TICKS_PER_DAY);
        boolean naturalNight = dayTick >= NIGHT_START_TICK;

        PulsarEvent event;
        if (this.debugForceNow && this.debugEvent != null) {
            event = this.debugEvent;
        } else if (naturalNight) {
            // The ledger is checked first, so a night keeps its first roll, and a new roll is
            // stored at once. The roll gets the star angle estimated for day tick 18000, three
            // quarters through the day.
            if (nightIndex != this.currentNightIndex || this.currentDecision == null) {
                this.currentNightIndex = nightIndex;
                this.currentDecision = this.ledger.find(this.trackedWorldKey, nightIndex);
                if (this.currentDecision == null) {
                    float midnightAngle = this.estimatedTargetAngle(skyState, dayTick, TICKS_PER_DAY * 3L / 4L);
                    this.currentDecision = PulsarEventRoller.roll(this.trackedWorldKey, nightIndex, midnightAngle);
                    this.ledger.put(this.trackedWorldKey, nightIndex, this.currentDecision);
                }
            }
            event = this.currentDecision.event();
        } else {
            // By day nothing shows and nothing is rolled, so a night enters the ledger only once
            // it is reached.
            event = null;
        }

        // The sky's night factor is still passed on while no event shows.
        if (event == null) {
            this.state.update(null, 0.0F, skyState.nightFactor(), this.debugBrightnessScale,
                    this.debugSizeScale, 0.0F, 0.0F, -1.0F, -1.0F, -1.0F, '\0', '\0', -1, false);
            return;
        }

        // Uses 20 ticks per second; anchor 12000 with clock 12100 gives 5 s.
        float rawSignalSeconds = (clockTicks - event.signalAnchorTicks()) / 20.0F;
        this.lastRawSignalSeconds = rawSignalSeconds;
        float signalSeconds = this.signalFrozen ? this.frozenSignalSeconds
                : rawSignalSeconds * this.debugTimingSpeed + this.signalTimeBias;
        // A fade preview wins over force-now's full visibility, which wins over the sky's own
        // factor.
        float alpha = this.debugNightFactor >= 0.0F ? this.debugNightFactor
                : this.debugForceNow ? 1.0F : skyState.nightFactor();
        this.sampleSignal(event, signalSeconds, alpha);
    }

    /**
     * A cycle is the message length in seconds plus the repeat pause; 7 units and a 6 s pause give
     * 7.82 s. At signalSeconds 12 the phase is 10 and the cycle position 2.18 s, or 8.38 units.
     * That is past the last pulse, so the beacon is dark in the pause.
     */
    private void sampleSignal(PulsarEvent event, float signalSeconds, float nightFactor) {
        MorseTimeline timeline = event.message().timeline();
        float repeatPause = event.repeatPauseSeconds();
        float cycleSeconds = timeline.messageUnits() * MORSE_UNIT_SECONDS + repeatPause;
        float phaseSeconds = signalSeconds - INITIAL_SIGNAL_DELAY_SECONDS;
        // Before the initial delay, cycle stays negative, so no branch lights a pulse and the
        // reported position is negative.
        float cycle = phaseSeconds < 0.0F ? phaseSeconds : positiveModulo(phaseSeconds, cycleSeconds);
        float pulse = 0.0F;
        char symbol = '\0';
        char letter = '\0';
        int letterIndex = -1;
        float shockAge0 = -1.0F;
        float shockAge1 = -1.0F;
        float shockAge2 = -1.0F;

        if (this.pulseOverride == PulseOverride.REST) {
            cycle = 0.0F;
        } else if (this.pulseOverride == PulseOverride.DOT || this.pulseOverride == PulseOverride.DASH) {
            float durationUnits = this.pulseOverride == PulseOverride.DOT ? 1.0F : 3.0F;
            float previewUnits = positiveModulo(signalSeconds / MORSE_UNIT_SECONDS, durationUnits + 3.0F);
            symbol = this.pulseOverride == PulseOverride.DOT ? '.' : '-';
            shockAge0 = previewUnits * MORSE_UNIT_SECONDS;
            if (previewUnits < durationUnits) {
                pulse = envelope(previewUnits, durationUnits);
            }
        } else if (cycle >= 0.0F) {
            float units = cycle / MORSE_UNIT_SECONDS;
            int pulseIndex = timeline.pulseIndexAt(units);
            // Gives the ages in seconds of the three latest pulse starts, which keep growing
            // through gaps and the pause; -1 marks a missing earlier pulse.
            int latestPulseIndex = timeline.latestPulseIndexAtOrBefore(units);
            if (latestPulseIndex >= 0) {
                shockAge0 = (units - timeline.pulse(latestPulseIndex).startUnits()) * MORSE_UNIT_SECONDS;
            }
            if (latestPulseIndex >= 1) {
                shockAge1 = (units - timeline.pulse(latestPulseIndex - 1).startUnits()) * MORSE_UNIT_SECONDS;
            }
            if (latestPulseIndex >= 2) {
                shockAge2 = (units - timeline.pulse(latestPulseIndex - 2).startUnits()) * MORSE_UNIT_SECONDS;
            }
            if (pulseIndex >= 0) {
                MorseTimeline.Pulse current = timeline.pulse(pulseIndex);
                pulse = envelope(units - current.startUnits(), current.durationUnits());
                symbol = current.symbol();
                letter = current.letter();
                letterIndex = current.letterIndex();
            }
        }

        this.state.update(event, pulse, clamp01(nightFactor), this.debugBrightnessScale,
                this.debugSizeScale, cycleSeconds, cycle, shockAge0, shockAge1, shockAge2,
                symbol, letter, letterIndex, true);
    }

    /**
     * Replaces the current day's decision with a forced event anchored at that day's night start,
     * so it shows only while the clock is at night. It also cancels force-now so the natural path
     * takes over again.
     */
    public boolean forceTonight() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || !Level.OVERWORLD.equals(level.dimension())) {
            return false;
        }
        this.ensureWorldTracking(minecraft, level);
        long clockTicks = level.getOverworldClockTime();
        long nightIndex = Math.floorDiv(clockTicks, TICKS_PER_DAY);
        long dayTick = Math.floorMod(clockTicks, TICKS_PER_DAY);
        // No sky state is passed here, so the angle comes from the values the last frame stored.
        float targetAngle = this.estimatedTargetAngle(dayTick, TICKS_PER_DAY * 3L / 4L);
        PulsarEvent event = PulsarEventRoller.forced(this.trackedWorldKey, nightIndex,
                nightIndex * TICKS_PER_DAY + NIGHT_START_TICK, targetAngle, this.selectedDebugMessage, true);
        this.currentNightIndex = nightIndex;
        this.currentDecision = new PulsarNightLedger.Decision(event);
        this.ledger.put(this.trackedWorldKey, nightIndex, this.currentDecision);
        this.forcedCurrentDecision = true;
        this.forcedNightIndex = nightIndex;
        this.debugForceNow = false;
        return true;
    }

    /**
     * Anchors a debug event at the current clock and sets force-now, which shows it even by day.
     * Bias and freeze are reset so the message starts after the initial delay at the current
     * speed.
     */
    public boolean forceNow() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || !Level.OVERWORLD.equals(level.dimension())) {
            return false;
        }
        this.ensureWorldTracking(minecraft, level);
        long clockTicks = level.getOverworldClockTime();
        long nightIndex = Math.floorDiv(clockTicks, TICKS_PER_DAY);
        this.debugEvent = this.createViewCenteredDebugEvent(minecraft, nightIndex, clockTicks);
        this.debugForceNow = true;
        this.signalFrozen = false;
        this.signalTimeBias = 0.0F;
        return true;
    }

    /**
     * Stores an empty decision for the day of the last seen clock so that night stays dark, and
     * marks it forced so restoreNormal can remove it.
     */
    public void disableCurrent() {
        this.debugForceNow = false;
        this.debugEvent = null;
        if (this.trackedLevel != null) {
            long nightIndex = Math.floorDiv(this.lastClockTicks, TICKS_PER_DAY);
            this.currentNightIndex = nightIndex;
            this.currentDecision = PulsarNightLedger.Decision.absent();
            this.ledger.put(this.trackedWorldKey, nightIndex, this.currentDecision);
            this.forcedCurrentDecision = true;
            this.forcedNightIndex = nightIndex;
        }
    }

    /**
     * Changes the message on the force-now event if there is one. Otherwise it changes the active
     * natural decision, rewrites it in the ledger and marks it forced. With nothing showing, it
     * starts force-now.
     */
    public void selectMessage(PulsarMessage message) {
        this.selectedDebugMessage = message;
        if (this.debugEvent != null) {
            this.debugEvent = this.debugEvent.withMessage(message);
        } else if (this.state.active() && this.currentDecision != null
                && this.currentDecision.active()) {
            PulsarEvent replacement = this.currentDecision.event().withMessage(message);
            this.currentDecision = new PulsarNightLedger.Decision(replacement);
            this.ledger.put(this.trackedWorldKey, this.currentNightIndex, this.currentDecision);
            this.forcedCurrentDecision = true;
            this.forcedNightIndex = this.currentNightIndex;
        } else {
            this.forceNow();
        }
    }

    /**
     * Clamps speed to [0.05, 64] and solves the bias so displayed time stays continuous. With raw
     * 10, speed 1 and bias 0, the time reads 10; switching to speed 2 sets bias to -10, so the
     * next frame still reads 10 and then advances twice as fast.
     */
    public void setTimingSpeed(float speed) {
        float current = this.signalFrozen ? this.frozenSignalSeconds
                : this.lastRawSignalSeconds * this.debugTimingSpeed + this.signalTimeBias;
        this.debugTimingSpeed = Math.max(0.05F, Math.min(64.0F, speed));
        this.signalTimeBias = current - this.lastRawSignalSeconds * this.debugTimingSpeed;
        if (this.signalFrozen) {
            this.frozenSignalSeconds = current;
        }
    }

    /**
     * Freezing captures the current signal time; thawing solves the bias so time resumes from the
     * frozen value without a jump.
     */
    public void setFrozen(boolean frozen) {
        if (frozen == this.signalFrozen) {
            return;
        }
        if (frozen) {
            this.frozenSignalSeconds = this.lastRawSignalSeconds * this.debugTimingSpeed + this.signalTimeBias;
        } else {
            this.signalTimeBias = this.frozenSignalSeconds - this.lastRawSignalSeconds * this.debugTimingSpeed;
        }
        this.signalFrozen = frozen;
    }

    /**
     * A non-AUTO override with nothing showing starts force-now so the preview is visible.
     */
    public void setPulseOverride(PulseOverride override) {
        this.pulseOverride = override;
        if (override != PulseOverride.AUTO && !this.state.active()) {
            this.forceNow();
        }
    }

    public void setBrightnessScale(float scale) {
        this.debugBrightnessScale = Math.max(0.1F, Math.min(6.0F, scale));
    }

    public void setSizeScale(float scale) {
        this.debugSizeScale = Math.max(0.25F, Math.min(4.0F, scale));
    }

    public void setFadePreview(FadePreview preview) {
        // FADE_IN and FADE_OUT pin the night factor to fixed low values; AUTO's -1 returns control
        // to the sky's factor.
        this.debugNightFactor = switch (preview) {
            case AUTO -> -1.0F;
            case FADE_IN -> 0.16F;
            case FADE_OUT -> 0.075F;
        };
        if (preview != FadePreview.AUTO && !this.state.active()) {
            this.forceNow();
        }
    }

    /**
     * Resets each debug field to its default. Only the entry at forcedNightIndex, the last forced
     * night, leaves the ledger. Clearing currentDecision makes the next night frame look up or
     * roll again.
     */
    public void restoreNormal() {
        this.debugForceNow = false;
        this.debugEvent = null;
        this.selectedDebugMessage = null;
        this.pulseOverride = PulseOverride.AUTO;
        this.debugTimingSpeed = 1.0F;
        this.debugBrightnessScale = 1.0F;
        this.debugSizeScale = 1.0F;
        this.debugNightFactor = -1.0F;
        this.signalFrozen = false;
        this.signalTimeBias = 0.0F;
        if (this.forcedCurrentDecision) {
            this.ledger.remove(this.trackedWorldKey, this.forcedNightIndex);
            this.currentDecision = null;
        }
        this.forcedCurrentDecision = false;
    }

    public float timingSpeed() {
        return this.debugTimingSpeed;
    }

    public float brightnessScale() {
        return this.debugBrightnessScale;
    }

    public float sizeScale() {
        return this.debugSizeScale;
    }

    public PulseOverride pulseOverride() {
        return this.pulseOverride;
    }

    public boolean signalFrozen() {
        return this.signalFrozen;
    }

    public boolean debugForceNow() {
        return this.debugForceNow;
    }

    /**
     * Compares exactly against default values, so any setter that leaves a non-default value
     * counts.
     */
    public boolean debugOverridesActive() {
        return this.debugForceNow || this.debugEvent != null || this.selectedDebugMessage != null
                || this.pulseOverride != PulseOverride.AUTO || this.debugTimingSpeed != 1.0F
                || this.debugBrightnessScale != 1.0F || this.debugSizeScale != 1.0F
                || this.debugNightFactor >= 0.0F || this.signalFrozen || this.forcedCurrentDecision;
    }

    public long currentNightIndex() {
        return this.currentNightIndex;
    }

    public int consideredNightCount() {
        return this.ledger.size();
    }

    /**
     * Flattens the camera's forward vector to horizontal, falling back to -Z when looking straight
     * up or down, and raises it to 55 degrees. The result is rotated about the X axis by the last
     * recorded star angle, leaving X unchanged. The roller supplies only the message and the
     * pause.
     */
    private PulsarEvent createViewCenteredDebugEvent(Minecraft minecraft, long nightIndex, long clockTicks) {
        Vector3fc forward = minecraft.gameRenderer.mainCamera().forwardVector();
        float horizontalLength = (float) Math.sqrt(forward.x() * forward.x() + forward.z() * forward.z());
        float horizontalX = horizontalLength > 0.0001F ? forward.x() / horizontalLength : 0.0F;
        float horizontalZ = horizontalLength > 0.0001F ? forward.z() / horizontalLength : -1.0F;
        float elevation = (float) Math.toRadians(55.0D);
        float worldX = horizontalX * (float) Math.cos(elevation);
        float worldY = (float) Math.sin(elevation);
        float worldZ = horizontalZ * (float) Math.cos(elevation);
        float starSin = this.lastStarAngleSin;
        float starCos = this.lastStarAngleCos;
        float localY = worldY * starCos + worldZ * starSin;
        float localZ = -worldY * starSin + worldZ * starCos;
        PulsarEvent generated = PulsarEventRoller.forced(this.trackedWorldKey, nightIndex, clockTicks, 0.0F,
                this.selectedDebugMessage, true);
        return new PulsarEvent(nightIndex, clockTicks, generated.message(),
                worldX, localY, localZ, generated.repeatPauseSeconds(), true);
    }

    /**
     * Repeats updateFrame's level check for debug calls that may run before any frame has tracked
     * this level.
     */
    private void ensureWorldTracking(Minecraft minecraft, ClientLevel level) {
        if (level != this.trackedLevel) {
            this.trackedLevel = level;
            this.trackedWorldKey = worldKey(minecraft);
            this.currentNightIndex = Long.MIN_VALUE;
            this.currentDecision = null;
        }
    }

    /**
     * Adds the share of a full turn left until targetTick to the current star angle, assuming one
     * turn per day; past the target nothing is added. Day tick 12000 with target 18000 adds π/2.
     */
    private float estimatedTargetAngle(SkyVisibilityState state, long dayTick, long targetTick) {
        float current = (float) Math.atan2(state.starAngleSin(), state.starAngleCos());
        long remaining = Math.max(0L, targetTick - dayTick);
        return current + remaining * TAU / TICKS_PER_DAY;
    }

    private float estimatedTargetAngle(long dayTick, long targetTick) {
        float current = (float) Math.atan2(this.lastStarAngleSin, this.lastStarAngleCos);
        long remaining = Math.max(0L, targetTick - dayTick);
        return current + remaining * TAU / TICKS_PER_DAY;
    }

    /**
     * Runs once debugEntries exists, to put the pulsar entry into the overlay.
     */
    private void initializeDevelopmentOverlay(Minecraft minecraft) {
        if (!this.developmentOverlayInitialized && minecraft.debugEntries != null) {
            minecraft.debugEntries.setStatus(SydaNiaClient.PULSAR_DEBUG, DebugScreenEntryStatus.IN_OVERLAY);
            this.developmentOverlayInitialized = true;
        }
    }

    /**
     * Keys singleplayer on the level name and multiplayer on the server address, with
     * "server:unknown" when there is no server data. The identity is hashed into a name-based
     * UUID, so equal identities share ledger entries.
     */
    private static String worldKey(Minecraft minecraft) {
        IntegratedServer integratedServer = minecraft.getSingleplayerServer();
        String identity;
        if (integratedServer != null) {
            identity = "single:" + integratedServer.getWorldData().getLevelName();
        } else {
            ServerData serverData = minecraft.getCurrentServer();
            identity = "server:" + (serverData == null ? "unknown" : serverData.ip);
        }
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Rises over the first 0.18 units and falls over the last 0.20, with the fall never starting
     * before 0.18. A dot fades in over 0 to 0.18 and out over 0.8 to 1.0.
     */
    private static float envelope(float elapsedUnits, float durationUnits) {
        float attack = smoothstep(0.0F, 0.18F, elapsedUnits);
        float release = 1.0F - smoothstep(Math.max(0.18F, durationUnits - 0.20F), durationUnits, elapsedUnits);
        return clamp01(attack * release);
    }

    /**
     * Hermite curve 3x² − 2x³ on x clamped to [0, 1].
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float x = clamp01((value - edge0) / (edge1 - edge0));
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Java's % keeps the dividend's sign, so -1 modulo 7.82 gives -1 and is shifted to 6.82.
     */
    private static float positiveModulo(float value, float modulus) {
        float result = value % modulus;
        return result < 0.0F ? result + modulus : result;
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * AUTO follows the message timeline; REST pins darkness, and DOT and DASH loop one symbol.
     */
    public enum PulseOverride {
        AUTO,
        REST,
        DOT,
        DASH
    }

    public enum FadePreview {
        AUTO,
        FADE_IN,
        FADE_OUT
    }
}
