/*
 * Returns a fresh view ID from the platform's generator.
 */
package gigaFrame.Utils;

import android.view.View;

public class IDUtils {

	public static int getNewID() {
		return View.generateViewId();
	}
}
