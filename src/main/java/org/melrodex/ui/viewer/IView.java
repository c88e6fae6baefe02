package org.melrodex.ui.viewer;

import android.view.View;

public interface IView {

	View getView();

	void redrawView();

	// the window's FULLSCREEN flag follows the activity's fullscreenOn
	void checkFullScreenMode();

	void goToPage(int documentIndex);
}
