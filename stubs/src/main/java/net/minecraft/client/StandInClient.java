// Stand-in for the game's client side of a run: joins a singleplayer world built from the options,
// fires the level-change and client-command events as the game does, renders sky frames through
// SkyRenderer, runs chat commands, and reports chat, the F3 overlay groups and the frame's render log.
// Runs inside the stand-in loader's game class loader (net.fabricmc.loader.standin.Launcher).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

public final class StandInClient implements AutoCloseable {
    private static final Set<String> OPTIONS = Set.of("dimension", "biome", "height", "light", "clock", "moon", "rain",
        "thunder", "world", "frames");

    public final Minecraft minecraft = Minecraft.getInstance();
    public final ClientLevel level;
    public final Camera camera = new Camera();
    public final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    public final ChatSource chat = new ChatSource();
    public final SkyRenderer skyRenderer;
    private final MoonPhase moonPhase;

    /**
     * Options (all optional): dimension (overworld), biome (plains), height of the camera (80), light:
     * block light at and around the camera (0), clock in ticks, which game time starts at (18000,
     * midnight), moon phase 0-7 (from the clock's day), rain and thunder levels 0-1 (0), world name.
     */
    public StandInClient(Map<String, String> options) {
        options.keySet().stream().filter(key -> !OPTIONS.contains(key)).findFirst().ifPresent(key -> {
            throw new IllegalArgumentException("Unknown option " + key + "; options: " + OPTIONS);
        });
        this.level = new ClientLevel(Level.dimension(options.getOrDefault("dimension", "overworld")),
            Biomes.holder(options.getOrDefault("biome", "plains")));
        long clock = Long.parseLong(options.getOrDefault("clock", "18000"));
        this.level.setTimes(clock, clock);
        this.level.setWeather(Float.parseFloat(options.getOrDefault("rain", "0")), Float.parseFloat(options.getOrDefault("thunder", "0")));
        this.moonPhase = options.containsKey("moon") ? MoonPhase.values()[Integer.parseInt(options.get("moon"))] : null;
        double height = Double.parseDouble(options.getOrDefault("height", "80"));
        int light = Integer.parseInt(options.getOrDefault("light", "0"));
        // Loads a fixed nine by nine chunks around the origin; the game loads the chunks the
        // server sends within the view distance.
        for (int chunkX = -4; chunkX <= 4; chunkX++) {
            for (int chunkZ = -4; chunkZ <= 4; chunkZ++) {
                this.level.loadChunk(chunkX, chunkZ);
            }
        }
        for (int x = -32; light > 0 && x <= 32; x++) {
            for (int z = -32; z <= 32; z++) {
                for (int y = -2; y <= 0; y++) {
                    this.level.setBlockLight(new BlockPos(x, (int) Math.floor(height) + y, z), light);
                }
            }
        }
        this.camera.setPosition(new Vec3(0.5, height, 0.5));
        this.minecraft.gameRenderer.setMainCamera(this.camera);
        this.minecraft.setLevel(this.level, new IntegratedServer(options.getOrDefault("world", "New World")));
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(this.minecraft, this.level);
        ClientCommandRegistrationCallback.EVENT.invoker().register(this.dispatcher, new CommandBuildContext());
        this.skyRenderer = new SkyRenderer(new TextureManager(), new AtlasManager(), new RenderTarget("Sky"));
    }

    /** Advances the level one tick and renders the sky as the game does from the level's clock. */
    public void renderFrame() {
        // Each frame advances exactly one tick here; the game ticks twenty times a second whatever
        // the frame rate.
        this.level.tick();
        RenderSystem.getDevice().passes().clear();
        long clock = this.level.getOverworldClockTime();
        double dayFraction = clock / 24000.0 - 0.25 - Math.floor(clock / 24000.0 - 0.25);
        float timeOfDay = (float) (dayFraction * 2.0 + (0.5 - Math.cos(dayFraction * Math.PI) / 2.0)) / 3.0F;
        float angle = timeOfDay * (float) (Math.PI * 2.0);
        float darkness = Math.max(0.0F, Math.min(1.0F, 1.0F - ((float) Math.cos(angle) * 2.0F + 0.25F)));
        MoonPhase phase = this.moonPhase != null ? this.moonPhase : MoonPhase.values()[(int) Math.floorMod(Math.floorDiv(clock, 24000L), 8L)];
        this.skyRenderer.renderSunMoonAndStars(new PoseStack(), angle, angle + (float) Math.PI, angle, phase,
            1.0F - this.level.getRainLevel(1.0F), darkness * darkness * 0.5F);
    }

    /** Runs a typed chat command; an unknown one answers with the dispatcher's error and 0. */
    public int command(String line) {
        try {
            return this.dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, this.chat);
        } catch (CommandSyntaxException exception) {
            // Every syntax error ends here; Fabric API instead passes unknown client commands on
            // to the server.
            this.chat.sendError(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /** The groups of the entries shown while the F3 overlay is open. */
    public List<String> debugScreen() {
        Map<Identifier, List<String>> groups = new LinkedHashMap<>();
        DebugScreenDisplayer displayer = (group, lines) -> groups.computeIfAbsent(group, key -> new ArrayList<>()).addAll(lines);
        DebugScreenEntries.allEntries().forEach((id, entry) -> {
            DebugScreenEntryStatus status = this.minecraft.debugEntries.getStatus(id);
            if (status == DebugScreenEntryStatus.ALWAYS_ON || status == DebugScreenEntryStatus.IN_OVERLAY) {
                entry.display(displayer, this.level, null, null);
            }
        });
        List<String> lines = new ArrayList<>();
        groups.forEach((group, groupLines) -> groupLines.forEach(line -> lines.add("[F3 " + group + "] " + line)));
        return lines;
    }

    /** Each draw of the last frame: pass label, pipeline location and indices drawn. */
    public List<String> renderLog() {
        List<String> lines = new ArrayList<>();
        for (RenderPass pass : RenderSystem.getDevice().passes()) {
            if (pass.draws().isEmpty()) {
                lines.add("[render] " + pass.label() + " | - | 0 indices");
            }
            pass.draws().forEach(draw -> lines.add("[render] " + pass.label() + " | " + draw.pipeline() + " | " + draw.indexCount() + " indices"));
        }
        return lines;
    }

    @Override
    public void close() {
        this.skyRenderer.close();
    }

    /** Arguments: key=value options, then chat commands ("/..."); frames (3) render first and after each command. */
    public static void main(String[] args) {
        Map<String, String> options = new LinkedHashMap<>();
        List<String> commands = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("/")) {
                commands.add(arg);
            } else if (arg.indexOf('=') > 0 && commands.isEmpty()) {
                options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else {
                throw new IllegalArgumentException("Expected key=value options, then /commands: " + arg);
            }
        }
        int frames = Integer.parseInt(options.getOrDefault("frames", "3"));
        try (StandInClient client = new StandInClient(options)) {
            client.renderFrames(frames);
            for (String command : commands) {
                int before = client.chat.lines().size();
                System.out.println("> " + command);
                client.command(command);
                client.chat.lines().subList(before, client.chat.lines().size()).forEach(System.out::println);
                client.renderFrames(frames);
            }
            client.debugScreen().forEach(System.out::println);
            client.renderLog().forEach(System.out::println);
        }
    }

    private void renderFrames(int frames) {
        for (int frame = 0; frame < frames; frame++) {
            renderFrame();
        }
    }

    /** A player's chat: feedback and errors kept as lines. */
    public static final class ChatSource implements FabricClientCommandSource {
        private final List<String> lines = new ArrayList<>();

        @Override
        public void sendFeedback(Component message) {
            this.lines.add("[chat] " + message.getString());
        }

        @Override
        public void sendError(Component message) {
            this.lines.add("[chat error] " + message.getString());
        }

        @Override
        public boolean attended() {
            return true;
        }

        public List<String> lines() {
            return this.lines;
        }
    }
}
