package dev.sydania;

import net.fabricmc.loader.standin.Launcher;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Boots the stand-in loader once per test run (Mixin boots once per JVM) and has JUnit load the
 * test classes through its game class loader, so the tests reach the mod as the game joins it: the
 * fabric.mod.json entrypoint has run and SkyRendererMixin is applied to SkyRenderer.
 */
public final class GameLauncherSession implements LauncherSessionListener {
	@Override
	public void launcherSessionOpened(LauncherSession session) {
		try {
			Thread.currentThread().setContextClassLoader(Launcher.boot());
		} catch (Exception exception) {
			throw new IllegalStateException("The stand-in loader did not boot", exception);
		}
	}
}
