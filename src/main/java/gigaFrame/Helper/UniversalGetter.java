/*
 * Static holder for a global Context and Activity: getters return whatever was last set, and null
 * before any setter runs.
 */
package gigaFrame.Helper;

import android.app.Activity;
import android.content.Context;

public class UniversalGetter {

	private static Context context;
	private static Activity activity;

	public static void setContext(Context c) {
		context = c;
	}

	public static Context getContext() {
		return context;
	}

	// L'activity in primo piano, tenuta da VNPApplication
	public static void setActivity(Activity a) {
		activity = a;
	}

	public static Activity getActivity() {
		return activity;
	}
}
