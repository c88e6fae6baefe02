/*
 * Draws the viewer's black bottom bar as five equal-width buttons, each forwarding its click to
 * the ViewerActivity current at click time. The multimedia button is kept in a field so it can be
 * shown or hidden. The tween methods read and write the bar's layout height so a tween engine can
 * animate it; the tween type is ignored.
 */
package GUI;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import aurelienribon.tweenengine.Tweenable;

import lhmsport.bettingmagazine.R;

import org.melrodex.ui.viewer.ViewerActivity;

/**
 * La barra in basso del visore; la sua altezza (tipo 0) si anima.
 */
public class SfoglioTabBar extends LinearLayout implements Tweenable {

	private final Button multimedia;

	public SfoglioTabBar(Context context, PaperView paperView) {
		super(context);
		setBackgroundColor(Color.BLACK);
		addButton(R.string.tab_pagine, new Runnable() {
			public void run() {
				viewer().toggleSelectPagine();
			}
		});
		addButton(R.string.tab_sommario, new Runnable() {
			public void run() {
				viewer().toggleSelectSommarioMagazine();
			}
		});
		addButton(R.string.tab_articoli, new Runnable() {
			public void run() {
				viewer().showArticoli();
			}
		});
		multimedia = addButton(R.string.tab_multimedia, new Runnable() {
			public void run() {
				viewer().showMultimedia();
			}
		});
		addButton(R.string.tab_plus, new Runnable() {
			public void run() {
				viewer().showTabPlus(new PlusSelector(getContext()), new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			}
		});
	}

	private ViewerActivity viewer() {
		return ViewerActivity.getInstance();
	}

	private Button addButton(int testo, final Runnable azione) {
		Button button = new Button(getContext());
		button.setText(testo);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				azione.run();
			}
		});
		// Zero width with weight 1 splits the bar evenly among visible buttons, and a button set
		// to GONE gives up its share.
		addView(button, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		return button;
	}

	public void showMultimediaButton() {
		multimedia.setVisibility(View.VISIBLE);
	}

	public void hideMultimediaButton() {
		multimedia.setVisibility(View.GONE);
	}

	@Override
	public int getTweenValues(int tweenType, float[] returnValues) {
		// Needs the bar's layout params, so the bar must be in a parent before tweening; one value
		// is reported.
		returnValues[0] = getLayoutParams().height;
		return 1;
	}

	@Override
	public void onTweenUpdated(int tweenType, float[] newValues) {
		getLayoutParams().height = (int) newValues[0];
		// Changing the params alone does not resize the view; requestLayout applies the new
		// height.
		requestLayout();
	}
}
