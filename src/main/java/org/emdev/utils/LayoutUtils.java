/*
 * Makes a child fill a FrameLayout parent by giving it match-parent frame layout parameters in
 * both directions.
 */
package org.emdev.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class LayoutUtils {

	// the parent is a FrameLayout
	public static void fillInParent(View parent, View child) {
		child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
