/* Stand-in for MPAndroidChart 1.x's Utils (no jar of that API to be had): number formatting only. */
package com.github.mikephil.charting.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Utils {
	public static String formatNumber(float number, int digits, boolean separateThousands) {
		DecimalFormat format = new DecimalFormat(separateThousands ? "#,##0" : "0",
				DecimalFormatSymbols.getInstance(Locale.US));
		format.setMinimumFractionDigits(digits);
		format.setMaximumFractionDigits(digits);
		return format.format(new BigDecimal(Float.toString(number)).setScale(digits, RoundingMode.HALF_UP));
	}
}
