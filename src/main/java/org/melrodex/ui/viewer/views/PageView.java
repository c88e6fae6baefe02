/*
 * Touches go first to the pinch detector and then to the gesture detector. A tap opens the overlay
 * links under it, or is passed on as a plain tap. A horizontal fling turns pages only at zoom 1, a
 * scroll pans only when zoomed, and a pinch scales the zoom model, whose listener redraws. Layout
 * is rebuilt from the controller's current index on every draw and tap. The pan offsets are stored
 * on the activity and clamped to its limited area.
 */
package org.melrodex.ui.viewer.views;

import GUI.PaperView;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.melrodex.core.codec.PageLink;
import org.melrodex.core.models.DocumentModel;
import org.melrodex.ui.viewer.IView;
import org.melrodex.ui.viewer.ViewerActivity;
import org.melrodex.ui.viewer.ViewerActivityController;

// The current page fitted to the view (two side by side in landscape), zoomed and panned, with its overlay icons.
public class PageView extends View implements IView {

	private final ViewerActivityController controller;
	private final ViewerActivity activity;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaler;

	public PageView(ViewerActivityController controller) {
		super(controller.getManagedComponent());
		this.controller = controller;
		activity = controller.getManagedComponent();
		gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Links are found with the same layout used for drawing, so the tap targets match
				// the icons on screen.
				List<PageLink> links = getLinksAt(e.getX(), e.getY());
				if (links.isEmpty()) {
					activity.singleTapReceived();
				} else if (links.size() == 1) {
					activity.overlayTapped(links.get(0));
				} else {
					activity.overlayTapped(links);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The fling is ignored unless zoom is exactly 1 and the motion is more horizontal
				// than vertical.
				if (activity.currentZoom != 1 || Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				int step = isLandscape() ? 2 : 1;
				int current = PaperView.getInstance().getCurrentPage();
				// A leftward fling gives negative velocity and turns forward. In landscape, from
				// edition page 6 it moves to 8.
				activity.moveToPage(velocityX < 0 ? current + step : current - step);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// There is no panning at zoom 1 or while a pinch is in progress, so two-finger
				// moves only zoom.
				if (activity.currentZoom <= 1 || scaler.isInProgress()) {
					return false;
				}
				// The detector's distance is the previous position minus the new one, so
				// subtracting it makes the page follow the finger.
				activity.currentScrollX = clamp(activity.currentScrollX - distanceX);
				activity.currentScrollY = clamp(activity.currentScrollY - distanceY);
				invalidate();
				return true;
			}
		});
		scaler = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale factor of this pinch step multiplies the current zoom. The model
				// clamps it to 1..4 and notifies its listener.
				controller.getZoomModel().setZoom(controller.getZoomModel().getZoom() * detector.getScaleFactor());
				return true;
			}
		});
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void redrawView() {
		invalidate();
	}

	@Override
	public void checkFullScreenMode() {
		// The mask limits setFlags to the fullscreen bit, so every other window flag is kept.
		activity.getWindow().setFlags(activity.fullscreenOn ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void goToPage(int documentIndex) {
		// Each new page starts without panning.
		activity.currentScrollX = 0;
		activity.currentScrollY = 0;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event. Returning true keeps the rest of the gesture coming to
		// this view.
		scaler.onTouchEvent(event);
		gestures.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.DKGRAY);
		Map<Integer, RectF> pages = layoutPages();
		// past zoom 2 the page is drawn from a bitmap of zoom 2, so a bitmap stays within twice the view
		float quality = Math.min(1, 2 / activity.currentZoom);
		for (Map.Entry<Integer, RectF> page : pages.entrySet()) {
			RectF r = page.getValue();
			// At zoom 4 the quality is 0.5, so a 2000 by 2800 rectangle renders at 1000 by 1400
			// and is stretched. Each new size is a new cache key, and the model keeps only four
			// bitmaps.
			Bitmap bitmap = controller.getDocumentModel().render(page.getKey(), Math.round(r.width() * quality),
					Math.round(r.height() * quality));
			canvas.drawBitmap(bitmap, null, r, paint);
		}
		for (Map.Entry<PageLink, RectF> link : linkRects(pages).entrySet()) {
			Bitmap icon = icon(link.getKey().type);
			// A link of another type gets no icon but can still be tapped through getLinksAt.
			if (icon != null) {
				canvas.drawBitmap(icon, null, link.getValue(), paint);
			}
		}
	}

	// the overlay links under the point; empty when the overlays are off
	public List<PageLink> getLinksAt(float x, float y) {
		List<PageLink> links = new ArrayList<PageLink>();
		for (Map.Entry<PageLink, RectF> link : linkRects(layoutPages()).entrySet()) {
			if (link.getValue().contains(x, y)) {
				links.add(link.getKey());
			}
		}
		return links;
	}

	// document index to its rectangle on the view
	private Map<Integer, RectF> layoutPages() {
		Map<Integer, RectF> pages = new LinkedHashMap<Integer, RectF>();
		int index = controller.getCurrentIndex();
		// Before the first jump or before layout the map is empty, so only the background is drawn
		// and taps find no links.
		if (index < 0 || getWidth() == 0 || getHeight() == 0) {
			return pages;
		}
		DocumentModel document = controller.getDocumentModel();
		List<RectF> sizes = new ArrayList<RectF>();
		sizes.add(document.getPageSize(index));
		// In landscape the following page is added when it exists, so the last page of the block
		// is shown alone.
		if (isLandscape() && index + 1 < document.getPageCount()) {
			sizes.add(document.getPageSize(index + 1));
		}
		// Side-by-side pages add up their widths and take the taller height.
		float width = 0, height = 0;
		for (RectF size : sizes) {
			width += size.width();
			height = Math.max(height, size.height());
		}
		// fitted, then zoomed about the centre and panned when zoomed
		float scale = Math.min(getWidth() / width, getHeight() / height) * activity.currentZoom;
		boolean zoomed = activity.currentZoom > 1;
		// The stored offset is clamped again here, so it stays bounded even if the limited area
		// has shrunk since it was set.
		float x = (getWidth() - width * scale) / 2 + (zoomed ? clamp(activity.currentScrollX) : 0);
		float y = (getHeight() - height * scale) / 2 + (zoomed ? clamp(activity.currentScrollY) : 0);
		for (RectF size : sizes) {
			// index + pages.size() numbers the entries index and index + 1, in left-to-right
			// order.
			pages.put(index + pages.size(), new RectF(x, y, x + size.width() * scale, y + size.height() * scale));
			x += size.width() * scale;
		}
		return pages;
	}

	// each link of the shown pages to its rectangle on the view; none when the overlays are off
	private Map<PageLink, RectF> linkRects(Map<Integer, RectF> pages) {
		Map<PageLink, RectF> rects = new LinkedHashMap<PageLink, RectF>();
		if (!activity.isOverlaysOn()) {
			return rects;
		}
		PaperView paper = PaperView.getInstance();
		for (Map.Entry<Integer, RectF> page : pages.entrySet()) {
			// Overlays are keyed by edition page, which is the block offset plus the document
			// index.
			List<PageLink> links = paper.getCurrentEdition().getMultimediaOverlays()
					.get(paper.getCurrentBlock() * PaperView.BLOCK_SIZE + page.getKey());
			if (links == null) {
				continue;
			}
			RectF p = page.getValue();
			for (PageLink link : links) {
				// Fractions are scaled onto the page rectangle. A page at left 100 and 500 wide
				// puts a link with left 0.2 at x = 200.
				rects.put(link, new RectF(p.left + link.rect.left * p.width(), p.top + link.rect.top * p.height(), p.left
						+ link.rect.right * p.width(), p.top + link.rect.bottom * p.height()));
			}
		}
		return rects;
	}

	private Bitmap icon(String type) {
		switch (type) {
			case PageLink.VIDEO:
				return activity.overlayVideo;
			case PageLink.FOTO:
				return activity.overlayFoto;
			case PageLink.LINK:
				return activity.overlayLink;
			case PageLink.NEWS:
				return activity.overlayNews;
			case PageLink.ARTICOLO:
				return activity.overlayArticle;
			case PageLink.FILE:
				return activity.overlayFile;
			default:
				return null;
		}
	}

	private float clamp(float scroll) {
		// The activity's limited area bounds the pan to plus or minus that value on each axis.
		float limit = activity.getLimitedArea();
		return Math.max(-limit, Math.min(limit, scroll));
	}

	private boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
