package utility.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Shadows java.lang.Math wherever this class is imported.
 */
public class Math {
	/**
	 * Rounds half up to scale decimal places.
	 */
	public static Double round(double value, int scale) {
		// valueOf uses the double's shortest decimal form, so 2.675 at scale 2 rounds to 2.68.
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}
}
