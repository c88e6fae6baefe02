/*
 * The document view kinds. The single constant PAGE builds a PageView for the given controller.
 */
package org.melrodex.common.settings.types;

import org.melrodex.ui.viewer.IView;
import org.melrodex.ui.viewer.ViewerActivityController;
import org.melrodex.ui.viewer.views.PageView;

public enum DocumentViewType {
	PAGE;

	public IView create(ViewerActivityController controller) {
		return new PageView(controller);
	}
}
