/*
 * Sky profiles the biome controller chooses between, each carrying a human-readable display name.
 */
package dev.sydania.client.sky;

public enum BiomeSkyProfile {
	NORMAL("Normal"),
	MOUNTAIN("Mountain"),
	FROZEN_ALPINE("Frozen Alpine");

	private final String displayName;

	BiomeSkyProfile(String displayName) {
		this.displayName = displayName;
	}

	public String displayName() {
		return this.displayName;
	}
}
