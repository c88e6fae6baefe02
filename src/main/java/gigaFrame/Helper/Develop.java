/*
 * Writes debug-level log lines tagged with the class's simple name.
 */
package gigaFrame.Helper;

import android.util.Log;

public class Develop {

	public static void log(Class<?> c, String message) {
		Log.d(c.getSimpleName(), message);
	}
}
