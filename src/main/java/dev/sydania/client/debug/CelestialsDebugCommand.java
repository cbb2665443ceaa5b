/*
 * Registers a client-only chat command tree under "celestials debug" that inspects and overrides
 * the sky effects: aurora, meteors, comets, planets, pulsar, biome sky and visibility. Each leaf
 * command reads its arguments as plain words. It normalizes and validates them here, calls the
 * matching controller singleton, and replies with one chat line. Validation helpers report their
 * own error and return null, so callers only turn that null into a 0 result. Every command returns
 * 1 through feedback on success and 0 through error or a failed parse. Each reply carries the same
 * prefix, so debug output is easy to spot in chat.
 */
package dev.sydania.client.debug;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.sydania.SydaNiaClient;
import dev.sydania.client.aurora.AuroraController;
import dev.sydania.client.aurora.AuroraTuning;
import dev.sydania.client.aurora.AuroraType;
import dev.sydania.client.comet.CometClass;
import dev.sydania.client.comet.CometController;
import dev.sydania.client.comet.CometRenderState;
import dev.sydania.client.meteor.MeteorController;
import dev.sydania.client.meteor.MeteorShowerController;
import dev.sydania.client.planet.PlanetController;
import dev.sydania.client.planet.PlanetRenderState;
import dev.sydania.client.pulsar.PulsarController;
import dev.sydania.client.pulsar.PulsarMessage;
import dev.sydania.client.pulsar.PulsarRenderState;
import dev.sydania.client.sky.BiomeSkyController;
import dev.sydania.client.sky.BiomeSkyProfile;
import dev.sydania.client.sky.SkyVisibilityController;
import dev.sydania.client.sky.SkyVisibilityState;

import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public final class CelestialsDebugCommand {
    /**
     * Only static members exist, so the constructor is private to prevent instances.
     */
    private CelestialsDebugCommand() {}

    /**
     * Must be called once during client setup; the tree is only added when the callback fires.
     * Calling it twice would register the same literal nodes a second time.
     */
    public static void register() {
        // The root is gated by FabricClientCommandSource::attended. A bare "debug" with no
        // subcommand runs the same help text as "debug help". The visibility branch is read-only:
        // its only action is "status".
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) ->
                dispatcher.register(ClientCommands.literal("celestials").requires(FabricClientCommandSource::attended)
                        .then(ClientCommands.literal("debug")
                                .executes(context -> help(context.getSource()))
                                .then(ClientCommands.literal("help").executes(context -> help(context.getSource())))
                                .then(ClientCommands.literal("list").executes(context -> list(context.getSource())))
                                .then(ClientCommands.literal("status")
                                        .executes(context -> globalStatus(context.getSource())))
                                .then(ClientCommands.literal("reset")
                                        .executes(context -> globalReset(context.getSource())))
                                .then(auroraNode()).then(meteorNode()).then(cometNode())
                                .then(planetsNode()).then(pulsarNode()).then(skyNode())
                                .then(ClientCommands.literal("visibility")
                                        .then(ClientCommands.literal("status")
                                                .executes(context -> visibilityStatus(context.getSource())))))));
    }

    /**
     * "start" begins a polar aurora at intensity 2, the same as the "medium" preset. "stop" ends
     * only the debug event, while "reset" also clears tuning.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> auroraNode() {
        return ClientCommands.literal("aurora")
                .then(ClientCommands.literal("status").executes(context -> auroraStatus(context.getSource())))
                .then(ClientCommands.literal("start")
                        .executes(context -> startAurora(context.getSource(), AuroraType.POLAR, 2)))
                .then(ClientCommands.literal("stop")
                        .executes(context -> stopAurora(context.getSource())))
                .then(ClientCommands.literal("reset")
                        .executes(context -> resetAurora(context.getSource())))
                .then(ClientCommands.literal("preset")
                        .then(ClientCommands.argument("preset", StringArgumentType.word())
                                .executes(context -> auroraPreset(context.getSource(),
                                        StringArgumentType.getString(context, "preset")))))
                .then(setNode((source, parameter, value) -> setAurora(source, parameter, value)));
    }

    /**
     * Both "stop" and "reset" map to stopMeteorDebug, so there is no separate tuning reset for
     * meteors. "start" spawns one ordinary meteor rather than a shower.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> meteorNode() {
        return ClientCommands.literal("meteor")
                .then(ClientCommands.literal("status").executes(context -> meteorStatus(context.getSource())))
                .then(ClientCommands.literal("start")
                        .executes(context -> spawnSingleMeteor(context.getSource(), false)))
                .then(ClientCommands.literal("stop")
                        .executes(context -> stopMeteorDebug(context.getSource())))
                .then(ClientCommands.literal("reset")
                        .executes(context -> stopMeteorDebug(context.getSource())))
                .then(ClientCommands.literal("preset")
                        .then(ClientCommands.argument("preset", StringArgumentType.word())
                                .executes(context -> meteorPreset(context.getSource(),
                                        StringArgumentType.getString(context, "preset")))))
                .then(setNode((source, parameter, value) -> setMeteor(source, parameter, value)));
    }

    /**
     * "stop" and "reset" both restore the normal comet system. "start" spawns a common-class comet
     * without jumping to its peak.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> cometNode() {
        return ClientCommands.literal("comet")
                .then(ClientCommands.literal("status").executes(context -> cometStatus(context.getSource())))
                .then(ClientCommands.literal("start")
                        .executes(context -> spawnComet(context.getSource(), CometClass.COMMON, false)))
                .then(ClientCommands.literal("stop")
                        .executes(context -> resetComet(context.getSource())))
                .then(ClientCommands.literal("reset")
                        .executes(context -> resetComet(context.getSource())))
                .then(ClientCommands.literal("preset")
                        .then(ClientCommands.argument("preset", StringArgumentType.word())
                                .executes(context -> cometPreset(context.getSource(),
                                        StringArgumentType.getString(context, "preset")))))
                .then(setNode((source, parameter, value) -> setComet(source, parameter, value)));
    }

    /**
     * Here "start" and "stop" only force visibility on or off. "reset" is the branch that clears
     * the other planet overrides.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> planetsNode() {
        return ClientCommands.literal("planets")
                .then(ClientCommands.literal("status").executes(context -> planetsStatus(context.getSource())))
                .then(ClientCommands.literal("start")
                        .executes(context -> setPlanetsVisible(context.getSource(), true)))
                .then(ClientCommands.literal("stop")
                        .executes(context -> setPlanetsVisible(context.getSource(), false)))
                .then(ClientCommands.literal("reset")
                        .executes(context -> resetPlanets(context.getSource())))
                .then(ClientCommands.literal("preset")
                        .then(ClientCommands.argument("preset", StringArgumentType.word())
                                .executes(context -> planetsPreset(context.getSource(),
                                        StringArgumentType.getString(context, "preset")))))
                .then(setNode((source, parameter, value) -> setPlanets(source, parameter, value)));
    }

    /**
     * "start" forces a pulsar immediately. "stop" and "reset" both hand control back to the normal
     * schedule.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> pulsarNode() {
        return ClientCommands.literal("pulsar")
                .then(ClientCommands.literal("status").executes(context -> pulsarStatus(context.getSource())))
                .then(ClientCommands.literal("start")
                        .executes(context -> startPulsar(context.getSource())))
                .then(ClientCommands.literal("stop")
                        .executes(context -> resetPulsar(context.getSource())))
                .then(ClientCommands.literal("reset")
                        .executes(context -> resetPulsar(context.getSource())))
                .then(ClientCommands.literal("preset")
                        .then(ClientCommands.argument("preset", StringArgumentType.word())
                                .executes(context -> pulsarPreset(context.getSource(),
                                        StringArgumentType.getString(context, "preset")))))
                .then(setNode((source, parameter, value) -> setPulsar(source, parameter, value)));
    }

    /**
     * The sky has no start or stop; its overrides are changed only through preset, set and reset.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> skyNode() {
        return ClientCommands.literal("sky")
                .then(ClientCommands.literal("status").executes(context -> skyStatus(context.getSource())))
                .then(ClientCommands.literal("reset").executes(context -> resetSky(context.getSource())))
                .then(ClientCommands.literal("preset")
                        .then(ClientCommands.argument("preset", StringArgumentType.word())
                                .executes(context -> skyPreset(context.getSource(),
                                        StringArgumentType.getString(context, "preset")))))
                .then(setNode((source, parameter, value) -> setSky(source, parameter, value)));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> setNode(SetHandler handler) {
        return ClientCommands.literal("set")
                .then(ClientCommands.argument("parameter", StringArgumentType.word())
                        .then(ClientCommands.argument("value", StringArgumentType.word())
                                .executes(context -> handler.apply(context.getSource(),
                                        StringArgumentType.getString(context, "parameter"),
                                        StringArgumentType.getString(context, "value")))));
    }

    private static int help(FabricClientCommandSource source) {
        return feedback(source, "use list/status/reset or <system> status|start|stop|reset|preset|set");
    }

    private static int list(FabricClientCommandSource source) {
        return feedback(source, "systems: aurora, meteor, comet, planets, pulsar, sky, visibility");
    }

    /**
     * The summary text comes entirely from CelestialsDebugOverrides; this method adds only the
     * prefix.
     */
    private static int globalStatus(FabricClientCommandSource source) {
        return feedback(source, "active overrides: " + CelestialsDebugOverrides.activeSummary());
    }

    /**
     * Clears overrides across all systems in one call, then always reports success.
     */
    private static int globalReset(FabricClientCommandSource source) {
        CelestialsDebugOverrides.resetAll();
        return feedback(source, "all debug overrides reset");
    }

    /**
     * Shared by start, presets and "set intensity/type". A false return from startDebugEvent,
     * given the current sky visibility state, is reported as needing an Overworld. Example: preset
     * "strong" arrives here as type POLAR, intensity 3 and replies "aurora polar intensity 3
     * started".
     */
    private static int startAurora(FabricClientCommandSource source, AuroraType type, int intensity) {
        if (!AuroraController.instance().startDebugEvent(SkyVisibilityController.instance().state(),
                type, intensity)) return error(source, "enter an Overworld first");
        return feedback(source, "aurora " + type.name().toLowerCase(Locale.ROOT)
                + " intensity " + intensity + " started");
    }

    /**
     * Guarded by debugEvent(), so a natural aurora in progress is left running. The reply is the
     * same whether or not anything was stopped.
     */
    private static int stopAurora(FabricClientCommandSource source) {
        AuroraController aurora = AuroraController.instance();
        if (aurora.debugEvent()) aurora.stopDebugEvent();
        return feedback(source, "aurora debug event stopped");
    }

    /**
     * Stops a debug event first, then clears tuning, so a naturally running aurora keeps going
     * with default tuning.
     */
    private static int resetAurora(FabricClientCommandSource source) {
        AuroraController aurora = AuroraController.instance();
        if (aurora.debugEvent()) aurora.stopDebugEvent();
        aurora.resetDebugTuning();
        return feedback(source, "aurora overrides reset");
    }

    /**
     * All three presets are polar and differ only in intensity: quiet 1, medium 2, strong 3.
     */
    private static int auroraPreset(FabricClientCommandSource source, String preset) {
        return switch (normalize(preset)) {
            case "quiet" -> startAurora(source, AuroraType.POLAR, 1);
            case "medium" -> startAurora(source, AuroraType.POLAR, 2);
            case "strong" -> startAurora(source, AuroraType.POLAR, 3);
            default -> error(source, "aurora presets: quiet, medium, strong");
        };
    }

    /**
     * Intensity and type both restart the debug event through startAurora. The remaining
     * parameters adjust the running effect in place.
     */
    private static int setAurora(FabricClientCommandSource source, String parameter, String value) {
        AuroraController aurora = AuroraController.instance();
        return switch (normalize(parameter)) {
            case "intensity" -> {
                // Intensity accepts only the integers 1 to 3. A bad value has already been
                // reported, so the branch yields 0 without starting anything.
                Integer number = integerValue(source, value, 1, 3, "intensity");
                yield number == null ? 0 : startAurora(source, aurora.type(), number);
            }
            case "type" -> {
                yield switch (normalize(value)) {
                    // The current intensity is raised to at least 1. Switching type therefore
                    // still starts an event when the controller reports 0, for example "set type
                    // global" while inactive starts global at intensity 1.
                    case "polar" -> startAurora(source, AuroraType.POLAR, Math.max(1, aurora.intensity()));
                    case "global" -> startAurora(source, AuroraType.GLOBAL, Math.max(1, aurora.intensity()));
                    default -> error(source, "aurora type: polar or global");
                };
            }
            // Activity and phase accept -1 to 1, and the word "auto" is also allowed for them
            // through setAuroraFloat.
            case "activity" -> setAuroraFloat(source, value, -1.0F, 1.0F, "activity",
                    aurora::setDebugActivity);
            case "phase" -> setAuroraFloat(source, value, -1.0F, 1.0F, "phase",
                    aurora::setDebugPhase);
            case "curtains" -> {
                // Curtain count is limited to 0..MAX_CURTAINS. It is applied without restarting the
                // event, unlike intensity and type.
                Integer curtains = integerValue(source, value, 0, AuroraTuning.MAX_CURTAINS, "curtains");
                if (curtains != null) aurora.setDebugCurtainCount(curtains);
                yield curtains == null ? 0 : feedback(source, "aurora curtains " + curtains);
            }
            case "speed" -> setAuroraFloat(source, value, 0.05F, 4.0F, "speed",
                    aurora::setDebugAnimationSpeed);
            case "brightness" -> setAuroraFloat(source, value, 0.05F, 2.0F, "brightness",
                    aurora::setDebugBrightness);
            // Any value booleanValue rejects produces its error and a 0 result, with no change
            // applied.
            case "corona" -> {
                Boolean corona = booleanValue(source, value, "corona");
                if (corona != null) aurora.setDebugCorona(corona);
                yield corona == null ? 0 : feedback(source, "aurora corona " + corona);
            }
            default -> error(source, "aurora parameters: intensity, type, activity, phase, "
                    + "curtains, speed, brightness, corona");
        };
    }

    /**
     * Like setFloat, but it also accepts "auto" for activity and phase only. For those two names
     * "auto" becomes the -1 sentinel. For any other name autoValue stays NaN, so "auto" goes to
     * floatValue and fails as "must be a number".
     */
    private static int setAuroraFloat(FabricClientCommandSource source, String text,
            float min, float max, String name, FloatSetter setter) {
        String value = normalize(text);
        // NaN marks names without an auto form. Because NaN is compared with isNaN on the next
        // line, a plain equality test would never match it.
        float autoValue = name.equals("activity") || name.equals("phase") ? -1.0F : Float.NaN;
        Float number = value.equals("auto") && !Float.isNaN(autoValue)
                ? Float.valueOf(autoValue) : floatValue(source, text, min, max, name);
        if (number == null) return 0;
        setter.set(number);
        // Any negative stored value is printed as "auto", which is how the -1 sentinel reads back,
        // e.g. "set activity auto" replies "aurora activity auto". Speed and brightness have
        // positive minimums, so they always print as a number.
        return feedback(source, "aurora " + name + " "
                + (number < 0.0F ? "auto" : format(number)));
    }

    /**
     * The "phase" figure printed is the controller's progress(). Nothing beyond "inactive" is
     * shown when no event is active.
     */
    private static int auroraStatus(FabricClientCommandSource source) {
        AuroraController aurora = AuroraController.instance();
        if (!aurora.eventActive()) return feedback(source, "aurora inactive");
        return feedback(source, String.format(Locale.ROOT,
                "aurora %s I%d activity %.2f phase %.2f curtains %d",
                aurora.type().name().toLowerCase(Locale.ROOT), aurora.intensity(),
                aurora.activity(), aurora.progress(), aurora.curtainCount()));
    }

    /**
     * Both kinds of meteor depend on the current visibility state, and a false return is reported
     * as needing a visible Overworld night.
     */
    private static int spawnSingleMeteor(FabricClientCommandSource source, boolean prismatic) {
        SkyVisibilityState state = SkyVisibilityController.instance().state();
        boolean ok = prismatic ? MeteorController.instance().spawnDebugPrismatic(state)
                : MeteorController.instance().spawnDebugSingle(state);
        return ok ? feedback(source, prismatic ? "prismatic meteor spawned" : "meteor spawned")
                : error(source, "requires a visible Overworld night");
    }

    /**
     * The shower is prismatic or plain according to the flag. Failure is reported with the same
     * night-visibility message used for single meteors. Example: "preset shower2" replies "meteor
     * shower I2 started".
     */
    private static int startMeteorShower(FabricClientCommandSource source, int intensity,
            boolean prismatic) {
        SkyVisibilityState state = SkyVisibilityController.instance().state();
        MeteorShowerController shower = MeteorShowerController.instance();
        boolean ok = prismatic ? shower.startDebugPrismaticEvent(state, intensity)
                : shower.startDebugEvent(state, intensity);
        return ok ? feedback(source, (prismatic ? "prismatic " : "")
                + "meteor shower I" + intensity + " started")
                : error(source, "requires a visible Overworld night");
    }

    /**
     * First clears individually spawned debug meteors, then stops a shower only if it is a debug
     * one. Natural showers are left alone.
     */
    private static int stopMeteorDebug(FabricClientCommandSource source) {
        MeteorController.instance().clearDebugMeteors();
        MeteorShowerController shower = MeteorShowerController.instance();
        if (shower.debugEvent()) shower.stopDebugEvent();
        return feedback(source, "meteor debug events stopped");
    }

    /**
     * The "prismatic" preset is a full intensity-3 shower. There is no preset for a single
     * prismatic meteor, although spawnSingleMeteor supports one.
     */
    private static int meteorPreset(FabricClientCommandSource source, String preset) {
        return switch (normalize(preset)) {
            case "single" -> spawnSingleMeteor(source, false);
            case "shower1" -> startMeteorShower(source, 1, false);
            case "shower2" -> startMeteorShower(source, 2, false);
            case "shower3" -> startMeteorShower(source, 3, false);
            case "prismatic" -> startMeteorShower(source, 3, true);
            default -> error(source, "meteor presets: single, shower1, shower2, shower3, prismatic");
        };
    }

    /**
     * Intensity is the only settable meteor parameter. Setting it starts a new shower, with the
     * intensity limited to 1 to 3.
     */
    private static int setMeteor(FabricClientCommandSource source, String parameter, String value) {
        if (!normalize(parameter).equals("intensity")) {
            return error(source, "meteor parameter: intensity");
        }
        Integer intensity = integerValue(source, value, 1, 3, "intensity");
        if (intensity == null) return 0;
        // Keeps whatever prismatic flag the current shower reports, so re-setting intensity on a
        // prismatic shower keeps it prismatic.
        return startMeteorShower(source, intensity,
                MeteorShowerController.instance().prismaticEvent());
    }

    /**
     * When no shower runs, the count of isolated meteors is still shown. Otherwise the reply shows
     * whether the shower is debug or natural, its prismatic flag, intensity and active count.
     */
    private static int meteorStatus(FabricClientCommandSource source) {
        MeteorShowerController shower = MeteorShowerController.instance();
        if (!shower.eventActive()) return feedback(source, "meteor shower inactive; isolated "
                + MeteorController.instance().activeCount());
        return feedback(source, (shower.debugEvent() ? "debug " : "natural ")
                + (shower.prismaticEvent() ? "prismatic " : "") + "shower I" + shower.intensity()
                + " active " + shower.activeCount());
    }

    /**
     * The peak progress of 0.55 is applied only after spawnDebug succeeds, so a failed spawn
     * leaves the stored progress untouched.
     */
    private static int spawnComet(FabricClientCommandSource source, CometClass cometClass, boolean peak) {
        CometController comet = CometController.instance();
        if (!comet.spawnDebug(cometClass)) return error(source, "enter an Overworld first");
        if (peak) comet.setDebugProgress(0.55F);
        return feedback(source, "comet " + cometClass.name().toLowerCase(Locale.ROOT)
                + (peak ? " at peak" : "") + " started");
    }

    /**
     * restoreNormalSystem is the single call behind both stop and reset.
     */
    private static int resetComet(FabricClientCommandSource source) {
        CometController.instance().restoreNormalSystem();
        return feedback(source, "comet overrides reset");
    }

    /**
     * Presets select the comet class. Only "great_peak" also jumps to peak progress, and normalize
     * lets "great-peak" match too.
     */
    private static int cometPreset(FabricClientCommandSource source, String preset) {
        return switch (normalize(preset)) {
            case "common" -> spawnComet(source, CometClass.COMMON, false);
            case "bright" -> spawnComet(source, CometClass.BRIGHT, false);
            case "great" -> spawnComet(source, CometClass.GREAT, false);
            case "great_peak" -> spawnComet(source, CometClass.GREAT, true);
            default -> error(source, "comet presets: common, bright, great, great_peak");
        };
    }

    /**
     * Progress is limited to 0 to 1, orbit speed to 0 to 10000 and brightness to 0.1 to 8. Tail
     * and ion take auto/on/off through triState.
     */
    private static int setComet(FabricClientCommandSource source, String parameter, String value) {
        CometController comet = CometController.instance();
        return switch (normalize(parameter)) {
            case "progress" -> setFloat(source, value, 0.0F, 1.0F, "comet progress", comet::setDebugProgress);
            // "speed" is an alias of "orbit_speed". Both feed the same setter and range.
            case "orbit_speed", "speed" -> setFloat(source, value, 0.0F, 10000.0F, "comet orbit speed",
                    comet::setDebugOrbitSpeed);
            case "brightness" -> setFloat(source, value, 0.1F, 8.0F, "comet brightness",
                    comet::setDebugBrightnessScale);
            // The tri-state value goes straight to the tail override: 0 for auto, 1 for on and -1
            // for off. The reply echoes the normalized word the user typed.
            case "tail" -> {
                Integer state = triState(source, value, "tail");
                if (state != null) comet.setDebugTailOverride(state);
                yield state == null ? 0 : feedback(source, "comet tail " + normalize(value));
            }
            case "ion" -> {
                Integer state = triState(source, value, "ion");
                if (state != null) comet.setDebugIonOverride(state < 0 ? 0 : state > 0 ? 1 : -1);
                yield state == null ? 0 : feedback(source, "comet ion " + normalize(value));
            }
            default -> error(source, "comet parameters: progress, orbit_speed, brightness, tail, ion");
        };
    }

    private static int cometStatus(FabricClientCommandSource source) {
        CometController comet = CometController.instance();
        CometRenderState state = comet.state();
        // When no comet is active, the class slot reads "inactive" and the progress shown is the
        // stored debug progress instead of the lifecycle progress.
        return feedback(source, String.format(Locale.ROOT,
                "comet %s %s progress %.2f orbit x%.1f brightness x%.2f",
                state.active() ? state.cometClass().name().toLowerCase(Locale.ROOT) : "inactive",
                comet.debugMode() ? "debug" : "natural",
                state.active() ? state.lifecycleProgress() : comet.debugProgress(),
                comet.debugOrbitSpeed(), comet.debugBrightnessScale()));
    }

    /**
     * Passing false records an override of false through the setter; it does not reset the planet
     * overrides. That is left to resetPlanets.
     */
    private static int setPlanetsVisible(FabricClientCommandSource source, boolean visible) {
        PlanetController.instance().setDebugForceVisible(visible);
        return feedback(source, "planets forced visible " + visible);
    }

    /**
     * Also turns the planet debug-screen entry off, so it matches the ids override cleared by
     * resetDebug.
     */
    private static int resetPlanets(FabricClientCommandSource source) {
        PlanetController.instance().resetDebug();
        setPlanetIds(false);
        return feedback(source, "planet overrides reset");
    }

    /**
     * "normal" is a full reset. "fast" forces visibility and sets an orbit speed of 500, the same
     * as "set speed 500" plus "set visible on".
     */
    private static int planetsPreset(FabricClientCommandSource source, String preset) {
        PlanetController planets = PlanetController.instance();
        return switch (normalize(preset)) {
            case "normal" -> resetPlanets(source);
            case "visible" -> setPlanetsVisible(source, true);
            case "fast" -> {
                planets.setDebugForceVisible(true);
                planets.setDebugOrbitSpeed(500.0F);
                yield feedback(source, "planet fast preview enabled");
            }
            default -> error(source, "planet presets: normal, visible, fast");
        };
    }

    /**
     * Ranges: speed 1 to 10000, size 0.25 to 8, brightness 0.25 to 4. "visible" reuses
     * setPlanetsVisible, so its reply matches the start and stop commands.
     */
    private static int setPlanets(FabricClientCommandSource source, String parameter, String value) {
        PlanetController planets = PlanetController.instance();
        return switch (normalize(parameter)) {
            case "speed" -> setFloat(source, value, 1.0F, 10000.0F, "planet speed", planets::setDebugOrbitSpeed);
            case "size" -> setFloat(source, value, 0.25F, 8.0F, "planet size", planets::setDebugSizeScale);
            case "brightness" -> setFloat(source, value, 0.25F, 4.0F, "planet brightness",
                    planets::setDebugBrightnessScale);
            case "visible" -> {
                Boolean visible = booleanValue(source, value, "visible");
                yield visible == null ? 0 : setPlanetsVisible(source, visible);
            }
            // The controller flag and the debug-screen entry are changed together, so the label
            // setting and the screen entry stay in sync.
            case "ids" -> {
                Boolean show = booleanValue(source, value, "ids");
                if (show != null) {
                    planets.setDebugShowIds(show);
                    setPlanetIds(show);
                }
                yield show == null ? 0 : feedback(source, "planet ids " + show);
            }
            default -> error(source, "planet parameters: speed, size, brightness, visible, ids");
        };
    }

    /**
     * ALWAYS_ON or NEVER pins the planets entry regardless of the user's own debug-screen choice.
     * Nothing is changed while minecraft.debugEntries is null.
     */
    private static void setPlanetIds(boolean visible) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.debugEntries != null) {
            minecraft.debugEntries.setStatus(SydaNiaClient.PLANETS_DEBUG,
                    visible ? DebugScreenEntryStatus.ALWAYS_ON : DebugScreenEntryStatus.NEVER);
        }
    }

    /**
     * Every figure comes from the render state, so the reply shows the values in effect, including
     * the forced-visible and ids flags.
     */
    private static int planetsStatus(FabricClientCommandSource source) {
        PlanetRenderState state = PlanetController.instance().state();
        return feedback(source, String.format(Locale.ROOT,
                "planets day %.2f speed x%.1f size x%.2f brightness x%.2f visible %s ids %s",
                state.preciseOrbitalDays(), state.orbitSpeed(), state.sizeScale(),
                state.brightnessScale(), state.forceVisible(), state.showIds()));
    }

    /**
     * Success depends entirely on forceNow's return value. False is reported as needing an
     * Overworld.
     */
    private static int startPulsar(FabricClientCommandSource source) {
        return PulsarController.instance().forceNow()
                ? feedback(source, "pulsar forced now")
                : error(source, "enter an Overworld first");
    }

    /**
     * restoreNormal is the single call behind both stop and reset.
     */
    private static int resetPulsar(FabricClientCommandSource source) {
        PulsarController.instance().restoreNormal();
        return feedback(source, "pulsar overrides reset");
    }

    /**
     * "default" forces a pulsar with no chosen message. The three numbered presets choose one of
     * the three messages instead.
     */
    private static int pulsarPreset(FabricClientCommandSource source, String preset) {
        return switch (normalize(preset)) {
            case "default" -> startPulsar(source);
            case "message1" -> forcePulsarMessage(source, PulsarMessage.NE_SUSHCHESTVUET);
            case "message2" -> forcePulsarMessage(source, PulsarMessage.VY_TOZHE_ETO_VIDITE);
            case "message3" -> forcePulsarMessage(source, PulsarMessage.NUMBER_47569713);
            default -> error(source, "pulsar presets: default, message1, message2, message3");
        };
    }

    /**
     * Unlike startPulsar, this checks the dimension itself before touching the controller, so
     * outside the Overworld nothing is reset.
     */
    private static int forcePulsarMessage(FabricClientCommandSource source, PulsarMessage message) {
        if (!inOverworld()) return error(source, "enter an Overworld first");
        PulsarController pulsar = PulsarController.instance();
        // Clears earlier pulsar overrides before selecting the message, so the message is applied
        // on a fresh state.
        pulsar.restoreNormal();
        pulsar.selectMessage(message);
        return feedback(source, "pulsar message " + message.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Ranges: speed 0.05 to 64, size 0.25 to 4, brightness 0.1 to 6. Message, pulse and fade
     * accept fixed word lists.
     */
    private static int setPulsar(FabricClientCommandSource source, String parameter, String value) {
        PulsarController pulsar = PulsarController.instance();
        return switch (normalize(parameter)) {
            case "speed" -> setFloat(source, value, 0.05F, 64.0F, "pulsar speed", pulsar::setTimingSpeed);
            case "size" -> setFloat(source, value, 0.25F, 4.0F, "pulsar size", pulsar::setSizeScale);
            case "brightness" -> setFloat(source, value, 0.1F, 6.0F, "pulsar brightness",
                    pulsar::setBrightnessScale);
            case "freeze" -> {
                Boolean frozen = booleanValue(source, value, "freeze");
                if (frozen != null) pulsar.setFrozen(frozen);
                yield frozen == null ? 0 : feedback(source, "pulsar freeze " + frozen);
            }
            // Accepts both "messageN" and the bare digit, e.g. "set message 2" and "preset
            // message2" reach the same call.
            case "message" -> switch (normalize(value)) {
                case "message1", "1" -> forcePulsarMessage(source, PulsarMessage.NE_SUSHCHESTVUET);
                case "message2", "2" -> forcePulsarMessage(source, PulsarMessage.VY_TOZHE_ETO_VIDITE);
                case "message3", "3" -> forcePulsarMessage(source, PulsarMessage.NUMBER_47569713);
                default -> error(source, "pulsar message: message1, message2, message3");
            };
            case "pulse" -> {
                // An unknown word maps to null, which the next line turns into an error before any
                // setter runs.
                PulsarController.PulseOverride pulse = switch (normalize(value)) {
                    case "auto" -> PulsarController.PulseOverride.AUTO;
                    case "rest" -> PulsarController.PulseOverride.REST;
                    case "dot" -> PulsarController.PulseOverride.DOT;
                    case "dash" -> PulsarController.PulseOverride.DASH;
                    default -> null;
                };
                if (pulse == null) yield error(source, "pulsar pulse: auto, rest, dot, dash");
                pulsar.setPulseOverride(pulse);
                yield feedback(source, "pulsar pulse " + normalize(value));
            }
            // "in" and "out" map to the FADE_IN and FADE_OUT previews, and "auto" maps to AUTO.
            // Anything else is rejected like an unknown pulse.
            case "fade" -> {
                PulsarController.FadePreview fade = switch (normalize(value)) {
                    case "auto" -> PulsarController.FadePreview.AUTO;
                    case "in" -> PulsarController.FadePreview.FADE_IN;
                    case "out" -> PulsarController.FadePreview.FADE_OUT;
                    default -> null;
                };
                if (fade == null) yield error(source, "pulsar fade: auto, in, out");
                pulsar.setFadePreview(fade);
                yield feedback(source, "pulsar fade " + normalize(value));
            }
            default -> error(source, "pulsar parameters: speed, size, brightness, freeze, message, "
                    + "pulse, fade");
        };
    }

    /**
     * The state word is "forced" or "natural" for an active pulsar and "inactive" otherwise. A
     * missing message prints "-". The frozen marker appears only while the signal is frozen.
     */
    private static int pulsarStatus(FabricClientCommandSource source) {
        PulsarController pulsar = PulsarController.instance();
        PulsarRenderState state = pulsar.state();
        return feedback(source, String.format(Locale.ROOT,
                "pulsar %s message %s pulse %.2f speed x%.2f%s size x%.2f brightness x%.2f",
                state.active() ? state.developmentForced() ? "forced" : "natural" : "inactive",
                state.message() == null ? "-" : state.message().name().toLowerCase(Locale.ROOT),
                state.pulse(), pulsar.timingSpeed(), pulsar.signalFrozen() ? " frozen" : "",
                pulsar.sizeScale(), pulsar.brightnessScale()));
    }

    /**
     * clearDebugOverrides is the same call that each sky preset runs first.
     */
    private static int resetSky(FabricClientCommandSource source) {
        BiomeSkyController.instance().clearDebugOverrides();
        return feedback(source, "sky overrides reset");
    }

    /**
     * Overrides are cleared before the preset name is checked, so even an unknown preset drops
     * earlier overrides. Mountain and frozen also pin the altitude to 168, e.g. "preset alpine"
     * gives the FROZEN_ALPINE profile at 168.
     */
    private static int skyPreset(FabricClientCommandSource source, String preset) {
        BiomeSkyController sky = BiomeSkyController.instance();
        sky.clearDebugOverrides();
        return switch (normalize(preset)) {
            case "normal" -> {
                sky.setDebugProfile(BiomeSkyProfile.NORMAL);
                yield feedback(source, "sky preset normal");
            }
            case "mountain" -> {
                sky.setDebugProfile(BiomeSkyProfile.MOUNTAIN);
                sky.setDebugAltitude(168.0F);
                yield feedback(source, "sky preset mountain");
            }
            case "frozen", "alpine" -> {
                sky.setDebugProfile(BiomeSkyProfile.FROZEN_ALPINE);
                sky.setDebugAltitude(168.0F);
                yield feedback(source, "sky preset frozen");
            }
            default -> error(source, "sky presets: normal, mountain, frozen");
        };
    }

    /**
     * Profile, altitude and Milky Way blend can each go back to "auto" on its own, unlike reset,
     * which clears them all together.
     */
    private static int setSky(FabricClientCommandSource source, String parameter, String value) {
        BiomeSkyController sky = BiomeSkyController.instance();
        return switch (normalize(parameter)) {
            case "profile" -> switch (normalize(value)) {
                case "auto" -> {
                    sky.clearDebugProfile();
                    yield feedback(source, "sky profile auto");
                }
                case "normal" -> setSkyProfile(source, BiomeSkyProfile.NORMAL);
                case "mountain" -> setSkyProfile(source, BiomeSkyProfile.MOUNTAIN);
                case "frozen", "alpine" -> setSkyProfile(source, BiomeSkyProfile.FROZEN_ALPINE);
                default -> error(source, "sky profile: auto, normal, mountain, frozen");
            };
            case "altitude" -> {
                // "auto" is checked before parsing, because floatValue would reject it as not a
                // number.
                if (normalize(value).equals("auto")) {
                    sky.clearDebugAltitude();
                    yield feedback(source, "sky altitude auto");
                }
                // Altitude must be between -64 and 512 inclusive. A rejected value leaves the
                // existing override in place.
                Float altitude = floatValue(source, value, -64.0F, 512.0F, "altitude");
                if (altitude != null) sky.setDebugAltitude(altitude);
                yield altitude == null ? 0 : feedback(source, "sky altitude " + format(altitude));
            }
            case "milkyway", "milky_way" -> {
                if (normalize(value).equals("auto")) {
                    sky.clearDebugMilkyWayBlend();
                    yield feedback(source, "Milky Way blend auto");
                }
                // The blend is a fraction from 0 to 1. "milkyway" and "milky_way" are accepted as
                // the same parameter.
                Float blend = floatValue(source, value, 0.0F, 1.0F, "Milky Way blend");
                if (blend != null) sky.setDebugMilkyWayBlend(blend);
                yield blend == null ? 0 : feedback(source, "Milky Way blend " + format(blend));
            }
            default -> error(source, "sky parameters: profile, altitude, milkyway");
        };
    }

    private static int setSkyProfile(FabricClientCommandSource source, BiomeSkyProfile profile) {
        BiomeSkyController.instance().setDebugProfile(profile);
        return feedback(source, "sky profile " + profile.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Reports the values the visibility state actually holds, with "override" appended while any
     * sky debug override is set. The altitude is printed as a whole number.
     */
    private static int skyStatus(FabricClientCommandSource source) {
        SkyVisibilityState state = SkyVisibilityController.instance().state();
        return feedback(source, String.format(Locale.ROOT,
                "sky %s y %.0f mountain %.2f alpine %.2f MW %.2f%s",
                state.biomeSkyProfile().displayName(), state.sampledAltitude(),
                state.mountainInfluence(), state.frozenAlpineInfluence(),
                state.alpineMilkyWayBlend(),
                BiomeSkyController.instance().debugOverridesActive() ? " override" : ""));
    }

    /**
     * Read-only snapshot of the visibility factors, each printed with two decimals.
     */
    private static int visibilityStatus(FabricClientCommandSource source) {
        SkyVisibilityState state = SkyVisibilityController.instance().state();
        return feedback(source, String.format(Locale.ROOT,
                "visibility local %.2f regional %.2f combined %.2f moon %.2f weather %.2f night %.2f",
                state.localExposure(), state.regionalPollution(), state.combinedPollution(),
                state.moonWash(), state.weatherVisibility(), state.nightFactor()));
    }

    /**
     * The name is used both in range errors and as the reply prefix, e.g. "planet size 2.00".
     */
    private static int setFloat(FabricClientCommandSource source, String text, float min, float max,
            String name, FloatSetter setter) {
        Float value = floatValue(source, text, min, max, name);
        if (value == null) return 0;
        setter.set(value);
        return feedback(source, name + " " + format(value));
    }

    /**
     * Reports its own error and returns null, so callers only need a null check. The bounds are
     * inclusive.
     */
    private static Float floatValue(FabricClientCommandSource source, String text,
            float min, float max, String name) {
        try {
            float value = Float.parseFloat(text);
            // parseFloat accepts "NaN" and "Infinity", and NaN fails both range comparisons, so
            // without isFinite "NaN" would pass. Example: "Infinity" is refused with the range
            // message.
            if (!Float.isFinite(value) || value < min || value > max) {
                error(source, name + " must be in [" + format(min) + ", " + format(max) + "]");
                return null;
            }
            return value;
        } catch (NumberFormatException exception) {
            error(source, name + " must be a number");
            return null;
        }
    }

    /**
     * parseInt refuses decimals, so "2.0" gets the "must be an integer" error rather than the
     * range error. The bounds are inclusive.
     */
    private static Integer integerValue(FabricClientCommandSource source, String text,
            int min, int max, String name) {
        try {
            int value = Integer.parseInt(text);
            if (value < min || value > max) {
                error(source, name + " must be in [" + min + ", " + max + "]");
                return null;
            }
            return value;
        } catch (NumberFormatException exception) {
            error(source, name + " must be an integer");
            return null;
        }
    }

    /**
     * The accepted words are true/on/1 and false/off/0, in any case. Anything else is reported as
     * needing on/off, and null is returned.
     */
    private static Boolean booleanValue(FabricClientCommandSource source, String text, String name) {
        return switch (normalize(text)) {
            case "true", "on", "1" -> true;
            case "false", "off", "0" -> false;
            default -> {
                error(source, name + " must be on/off");
                yield null;
            }
        };
    }

    /**
     * Returns 0 for auto, 1 for on and -1 for off. "0" means auto here, whereas booleanValue reads
     * "0" as false.
     */
    private static Integer triState(FabricClientCommandSource source, String text, String name) {
        return switch (normalize(text)) {
            case "auto", "0" -> 0;
            case "on", "true", "1" -> 1;
            case "off", "false", "-1" -> -1;
            default -> {
                error(source, name + " must be auto/on/off");
                yield null;
            }
        };
    }

    /**
     * False when no level is loaded, so callers can run it before joining a world.
     */
    private static boolean inOverworld() {
        return Minecraft.getInstance().level != null
                && Level.OVERWORLD.equals(Minecraft.getInstance().level.dimension());
    }

    /**
     * Root-locale lowercasing avoids locale-specific case rules. Turning hyphens into underscores
     * lets "great-peak" and "milky-way" match the underscore cases.
     */
    private static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * Uses two decimals with a point separator regardless of the system locale, e.g. 0.5 becomes
     * "0.50".
     */
    private static String format(float value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Returns 1 as the success value that every command passes back.
     */
    private static int feedback(FabricClientCommandSource source, String text) {
        source.sendFeedback(Component.literal("Pok's Celestials DEV: " + text));
        return 1;
    }

    /**
     * Returns 0, so an error line can be returned directly as a command result.
     */
    private static int error(FabricClientCommandSource source, String text) {
        source.sendError(Component.literal("Pok's Celestials DEV: " + text));
        return 0;
    }

    /**
     * Lets each system's set handler plug into the shared setNode builder.
     */
    @FunctionalInterface
    private interface SetHandler {
        int apply(FabricClientCommandSource source, String parameter, String value);
    }

    /**
     * Primitive float setter that controller method references such as comet::setDebugProgress
     * fit.
     */
    @FunctionalInterface
    private interface FloatSetter {
        void set(float value);
    }
}
