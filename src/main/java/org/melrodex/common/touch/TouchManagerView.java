package org.melrodex.common.touch;

import android.view.View;

import org.melrodex.ui.viewer.ViewerActivityController;

// A view over the page; hidden, nothing in this code shows it.
public class TouchManagerView extends View {

	public TouchManagerView(ViewerActivityController controller) {
		super(controller.getManagedComponent());
		setVisibility(View.GONE);
	}
}
