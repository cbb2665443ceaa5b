/*
 * Remembers each night's pulsar decision in a HashMap keyed by world key and night index together,
 * so the same night in two worlds gets separate entries, and put on an existing key replaces the
 * earlier decision.
 */
package dev.sydania.client.pulsar;

import java.util.HashMap;
import java.util.Map;

public final class PulsarNightLedger {
	private final Map<NightKey, Decision> decisions = new HashMap<>();

	public Decision find(String worldKey, long nightIndex) {
		return this.decisions.get(new NightKey(worldKey, nightIndex));
	}

	public void put(String worldKey, long nightIndex, Decision decision) {
		this.decisions.put(new NightKey(worldKey, nightIndex), decision);
	}

	public void remove(String worldKey, long nightIndex) {
		this.decisions.remove(new NightKey(worldKey, nightIndex));
	}

	public int size() {
		return this.decisions.size();
	}

	/**
	 * A decision with a null event means the night was settled with no pulsar, which is different
	 * from find returning null because nothing is stored yet.
	 */
	public record Decision(PulsarEvent event) {
		public static Decision absent() {
			return new Decision(null);
		}

		public boolean active() {
			return this.event != null;
		}
	}

	private record NightKey(String worldKey, long nightIndex) {
	}
}
