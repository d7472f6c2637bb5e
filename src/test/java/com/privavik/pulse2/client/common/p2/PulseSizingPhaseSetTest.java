package com.privavik.pulse2.client.common.p2;

import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

class PulseSizingPhaseSetTest {

	/** A set made later does not hand its sizing to an earlier one. */
	@Test
	void eachSetKeepsItsOwnSizing() {
		PulseSizingPhaseSet first = new PulseSizingPhaseSet();
		assertNotSame(new PulseSizingPhaseSet().getSizing(), first.getSizing());
	}
}
