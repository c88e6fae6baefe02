/*
 * Controller kept across the viewer activity's re-creations. It owns the PDF model for the block
 * PaperView reports and the zoom model, and the activity calls its before and after hooks around
 * its lifecycle. Zoom changes are copied into the activity's fields and redraw the overlays.
 * jumpToPage records the shown index, resets the view and updates the page label from the edition
 * and block. Key presses turn pages or run the zoom actions.
 */
package org.melrodex.ui.viewer;

import GUI.PaperView;

import VNPObjects.Edizione;

import android.content.res.Configuration;
import android.view.KeyEvent;

import lhmsport.bettingmagazine.R;

import org.emdev.ui.actions.ActionController;
import org.melrodex.core.models.DocumentModel;
import org.melrodex.core.models.ZoomModel;

public class ViewerActivityController extends ActionController<ViewerActivity> {

	private final DocumentModel documentModel = new DocumentModel();
	private final ZoomModel zoomModel;
	// the document index shown, -1 before the first jump
	private int currentIndex = -1;

	public ViewerActivityController(ViewerActivity activity) {
		super(activity);
		zoomModel = new ZoomModel(new ZoomModel.ZoomListener() {

			@Override
			public void zoomChanged(float zoom) {
				ViewerActivity a = getManagedComponent();
				// The activity's currentZoom and zoomOn mirror the model, and PageView reads them
				// when it lays out and handles gestures.
				a.currentZoom = zoom;
				a.zoomOn = zoom > 1;
				a.zoomChanged(zoom);
				a.redrawOverlays();
			}
		});
	}

	public void beforeCreate(ViewerActivity activity) {
		// a retained controller serves the new activity
		managedComponent = activity;
	}

	public void afterCreate() {
		// Opening closes any open file first and empties the render cache. Resetting the index to
		// -1 makes the next jumpToPage run even for an index shown before a re-creation.
		documentModel.open(PaperView.getInstance().getBlockPath());
		currentIndex = -1;
		// the activity may start zoomed (INITIAL_ZOOM)
		zoomModel.setZoom(getManagedComponent().currentZoom);
	}

	public void beforePostCreate() {
	}

	public void afterPostCreate() {
		ViewerActivity a = getManagedComponent();
		// Without the extra the viewer starts at document index 0.
		a.gotoPage(a.getIntent().getIntExtra("INITIAL_PAGE_INDEX", 0), false);
	}

	public void beforeResume() {
	}

	public void afterResume() {
	}

	public void beforePause() {
	}

	public void afterPause() {
	}

	public void beforeDestroy() {
	}

	public void afterDestroy(boolean finishing) {
		// On a configuration change the retained controller keeps the renderer open for the new
		// activity. Only when the activity is finishing is it closed.
		if (finishing) {
			documentModel.close();
		}
	}

	public DocumentModel getDocumentModel() {
		return documentModel;
	}

	public ZoomModel getZoomModel() {
		return zoomModel;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void jumpToPage(int index, float offsetX, float offsetY, boolean addToHistory) {
		// A jump to the page already shown does nothing, and this check also ends the call that
		// gotoPage below makes back into this method.
		if (index == currentIndex) {
			return;
		}
		// set first: the calls below come back here with the same index
		currentIndex = index;
		ViewerActivity a = getManagedComponent();
		a.view.goToPage(index);
		Edizione edition = PaperView.getInstance().getCurrentEdition();
		// The label turns the block-local index into a 1-based edition page. For example, index 0
		// of block 0 reads "1/" followed by the edition's last page.
		int editionPage = PaperView.getInstance().getCurrentBlock() * PaperView.BLOCK_SIZE + index;
		a.currentPageChanged((editionPage + 1) + "/" + edition.getLastPage(),
				edition.getHeading().getLabel() + " " + edition.getLabel());
		a.gotoPage(index, false);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down is handled. Returning false on other actions leaves the event to the rest
		// of the dispatch chain.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		ViewerActivity a = getManagedComponent();
		// Landscape shows two pages at once, so the arrows move two pages there.
		int step = a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// moveToPage receives an edition page number taken from PaperView, and the range
				// is not checked here.
				a.moveToPage(PaperView.getInstance().getCurrentPage() - step);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				a.moveToPage(PaperView.getInstance().getCurrentPage() + step);
				return true;
			case KeyEvent.KEYCODE_ZOOM_IN:
				// The action is run by reflection on the activity, with the zoom controls passed
				// as its "view" parameter.
				getOrCreateAction(R.id.actions_zoomIn).putValue("view", a.getZoomControls()).run();
				return true;
			case KeyEvent.KEYCODE_ZOOM_OUT:
				getOrCreateAction(R.id.actions_zoomOut).putValue("view", a.getZoomControls()).run();
				return true;
			default:
				return false;
		}
	}
}
