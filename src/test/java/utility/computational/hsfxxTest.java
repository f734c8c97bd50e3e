/*
 * Checks three hsfxx results, for construction argument 1200 and inputs 1108, 565 and 535, against
 * fixed expected figures.
 */
package utility.computational;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class hsfxxTest {
	@Test
	void builtInFigures() {
		hsfxx hsfxx = new hsfxx(1200);
		// The comparison allows 1e-12 because the expected value is itself a floating-point
		// expression.
		assertEquals(9.77 / (30 + 0.27 * 0.27 / 19.62), hsfxx.getσ(0, 1108, 565, 535), 1e-12);
		assertEquals(640, hsfxx.getKvValue(1108, 565, 535));
		assertEquals(0.27, hsfxx.getV(1108));
	}
}
