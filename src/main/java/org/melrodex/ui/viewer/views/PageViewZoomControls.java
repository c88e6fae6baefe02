/*
 * A horizontal row of two buttons wired straight to the zoom model passed in. Out divides the zoom
 * by the model's step and in multiplies it, and the model clamps the result and informs its
 * listener, so this control keeps no zoom state of its own.
 */
package org.melrodex.ui.viewer.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import lhmsport.bettingmagazine.R;

import org.melrodex.core.models.ZoomModel;

// Zoom out and zoom in buttons on the zoom model; hidden at first.
public class PageViewZoomControls extends LinearLayout {

	public PageViewZoomControls(Context context, final ZoomModel zoomModel) {
		super(context);
		setVisibility(View.GONE);
		Button zoomOut = new Button(context);
		zoomOut.setText(R.string.zoom_out);
		zoomOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// At zoom 1 this press changes nothing and no listener is called.
				zoomModel.zoomOut();
			}
		});
		addView(zoomOut);
		Button zoomIn = new Button(context);
		zoomIn.setText(R.string.zoom_in);
		zoomIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// At zoom 4 this press changes nothing and no listener is called.
				zoomModel.zoomIn();
			}
		});
		addView(zoomIn);
	}
}
