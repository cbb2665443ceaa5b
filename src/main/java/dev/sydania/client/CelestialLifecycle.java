package dev.sydania.client;

import dev.sydania.client.aurora.AuroraController;
import dev.sydania.client.debug.CelestialsDebugOverrides;
import dev.sydania.client.meteor.MeteorController;
import dev.sydania.client.meteor.MeteorShowerController;
import dev.sydania.client.sky.SkyVisibilityController;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;

/**
 * Binds client celestial state to level transitions so local weather/time do not bleed into another
 * dimension or singleplayer world.
 */
public final class CelestialLifecycle {
	private CelestialLifecycle() {
	}

	public static void register() {
		// Every client level change clears the transient celestial state, so events, schedules and
		// debug tuning from the old level never carry into the new one.
		ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> resetTransientState());
	}

	private static void resetTransientState() {
		SkyVisibilityController.instance().resetForLevelChange();
		MeteorController.instance().resetForLevelChange();
		MeteorShowerController.instance().resetForWorldChange();
		AuroraController.instance().resetForLevelChange();
		// Debug overrides are cleared as well, so dev tuning ends with the level it was applied
		// in.
		CelestialsDebugOverrides.resetAll();
	}
}
