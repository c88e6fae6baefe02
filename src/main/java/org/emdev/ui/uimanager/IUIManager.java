/*
 * UI hooks for an activity, with a shared default in the instance field. In the default, resume
 * and pause do nothing, and the title counts as visible only when the activity has an action bar
 * that is showing.
 */
package org.emdev.ui.uimanager;

import android.app.ActionBar;
import android.app.Activity;

public interface IUIManager {

	IUIManager instance = new IUIManager() {

		@Override
		public void onResume(Activity activity) {
		}

		@Override
		public void onPause(Activity activity) {
		}

		@Override
		public boolean isTitleVisible(Activity activity) {
			ActionBar bar = activity.getActionBar();
			return bar != null && bar.isShowing();
		}
	};

	void onResume(Activity activity);

	void onPause(Activity activity);

	boolean isTitleVisible(Activity activity);
}
