/*
 * A visible view becomes gone; a view in any other state becomes visible.
 */
package org.melrodex.ui.viewer.views;

import android.view.View;

public class ViewEffects {

	public static void toggleControls(View view) {
		view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
