/*
 * Converts dp to rounded pixels: 10 dp at density 1.5 gives 15.
 */
package gigaFrame.Utils;

import gigaFrame.Helper.UniversalGetter;

public class UnitUtils {

	public static int dpToPX(float dp) {
		return Math.round(dp * UniversalGetter.getContext().getResources().getDisplayMetrics().density);
	}
}
