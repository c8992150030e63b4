/*
 * Converts dp and sp sizes to whole screen pixels through the context's display metrics, rounding
 * to the nearest pixel.
 */
package nl.jalsatia.social;

import android.content.Context;
import android.util.TypedValue;

public class ViewHelper {

	public static int scaleDPtoPixel(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static int scaleSPtoPixel(Context context, int sp) {
		// Unlike dp, sp also follows the user's font size setting.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
	}
}
