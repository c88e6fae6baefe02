/*
 * Zoom factor kept between 1 and 4, with a listener that hears each real change. zoomIn multiplies
 * the factor by 1.5 and zoomOut divides it by 1.5.
 */
package org.melrodex.core.models;

public class ZoomModel {

	public static final float MAX_ZOOM = 4, STEP = 1.5f;

	public interface ZoomListener {
		void zoomChanged(float zoom);
	}

	private final ZoomListener listener;
	private float zoom = 1;

	public ZoomModel(ZoomListener listener) {
		this.listener = listener;
	}

	public float getZoom() {
		return zoom;
	}

	// clamped to 1..MAX_ZOOM; the listener hears of a change only
	public void setZoom(float value) {
		value = Math.max(1, Math.min(MAX_ZOOM, value));
		if (value != zoom) {
			zoom = value;
			listener.zoomChanged(zoom);
		}
	}

	public void zoomIn() {
		// From 1 the steps give 1.5, 2.25 and 3.375, and the next would be 5.06, clamped to 4.
		setZoom(zoom * STEP);
	}

	public void zoomOut() {
		// From 4 this gives 2.67. At 1 the value clamps back to 1, so the listener is not called.
		setZoom(zoom / STEP);
	}
}
