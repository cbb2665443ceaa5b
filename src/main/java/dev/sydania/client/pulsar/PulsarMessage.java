/*
 * Three fixed messages, each holding its display text and a MorseTimeline compiled once from that
 * text in the enum constant's constructor.
 */
package dev.sydania.client.pulsar;

public enum PulsarMessage {
	NE_SUSHCHESTVUET("НЕ СУЩЕСТВУЕТ"),
	VY_TOZHE_ETO_VIDITE("ВЫ ТОЖЕ ЭТО ВИДИТЕ?"),
	NUMBER_47569713("47569713");

	private final String text;
	private final MorseTimeline timeline;

	PulsarMessage(String text) {
		this.text = text;
		this.timeline = MorseTimeline.compile(text);
	}

	public String text() {
		return this.text;
	}

	public MorseTimeline timeline() {
		return this.timeline;
	}
}
