package org.emdev.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class LayoutUtils {

	public static void fillInParent(View parent, View child) {
		int m = ViewGroup.LayoutParams.MATCH_PARENT;
		ViewGroup.LayoutParams params;
		if (parent instanceof FrameLayout) {
			params = new FrameLayout.LayoutParams(m, m);
		} else if (parent instanceof LinearLayout) {
			params = new LinearLayout.LayoutParams(m, m);
		} else if (parent instanceof RelativeLayout) {
			params = new RelativeLayout.LayoutParams(m, m);
		} else {
			params = new ViewGroup.LayoutParams(m, m);
		}
		child.setLayoutParams(params);
	}
}
