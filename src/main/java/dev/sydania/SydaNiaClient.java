/*
 * Sets up the client side of the celestial features when the client starts. It bootstraps the
 * render pipelines and registers the level-change reset hook. Only in a development environment
 * does it also add three debug-screen entries and a debug command. It then builds the high-preset
 * star catalog and logs its star and halo counts, its seed and the planet count at debug level.
 */
package dev.sydania;

import dev.sydania.client.CelestialLifecycle;
import dev.sydania.client.debug.CelestialsDebugCommand;
import dev.sydania.client.planet.PlanetDebugEntry;
import dev.sydania.client.planet.PlanetDefinitions;
import dev.sydania.client.pulsar.PulsarDebugEntry;
import dev.sydania.client.render.CelestialRenderPipelines;
import dev.sydania.client.sky.SkyVisibilityDebugEntry;
import dev.sydania.client.sky.StarCatalog;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SydaNiaClient implements ClientModInitializer {
	public static final String MOD_ID = "poks_celestials";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	public static final Identifier SKY_VISIBILITY_DEBUG = id("sky_visibility");
	public static final Identifier PLANETS_DEBUG = id("planets");
	public static final Identifier PULSAR_DEBUG = id("pulsar_dev");

	@Override
	public void onInitializeClient() {
		CelestialRenderPipelines.bootstrap();
		CelestialLifecycle.register();

		// Fabric reports a development environment only outside normal play, so regular clients
		// never register these entries or the command.
		if (FabricLoader.getInstance().isDevelopmentEnvironment()) {
			DebugScreenEntries.register(SKY_VISIBILITY_DEBUG, new SkyVisibilityDebugEntry());
			DebugScreenEntries.register(PLANETS_DEBUG, new PlanetDebugEntry());
			DebugScreenEntries.register(PULSAR_DEBUG, new PulsarDebugEntry());
			CelestialsDebugCommand.register();
		}

		// The catalog is held only in this local and used here just for its counts.
		StarCatalog catalog = StarCatalog.highPreset();
		LOGGER.debug("Initialized High star catalog: {} stars ({} halos), deterministic seed {}",
				catalog.size(), catalog.haloCount(), StarCatalog.CATALOG_SEED);
		LOGGER.debug("Initialized permanent planet catalog: {} planets", PlanetDefinitions.planets().size());
	}

	/**
	 * For example, id("planets") gives the identifier poks_celestials:planets, which places every
	 * debug key under the same namespace.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
