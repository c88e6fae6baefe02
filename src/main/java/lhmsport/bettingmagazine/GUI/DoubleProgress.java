/*
 * A progress bar with a dark grey background that can also paint a line of white status text
 * centred over itself. The constructor's boolean decides once whether any text is drawn.
 * setStatusText stores the string and asks for a redraw. onDraw paints the bar first and the text
 * after it, so the text lies on top.
 */
package lhmsport.bettingmagazine.GUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import gigaFrame.Utils.UnitUtils;

/**
 * Barra di avanzamento orizzontale che scrive anche il suo stato.
 */
public class DoubleProgress extends ProgressBar {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String statusText = "";
	private final boolean mostraTesto;

	public DoubleProgress(Context context, AttributeSet attrs, int defStyle, boolean mostraTesto) {
		super(context, attrs, defStyle);
		this.mostraTesto = mostraTesto;
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(UnitUtils.dpToPX(12));
		setBackgroundColor(Color.DKGRAY);
	}

	public int getContainerHeight() {
		return UnitUtils.dpToPX(20);
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
		// Without invalidate the new text would appear only at the next unrelated redraw.
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// The bar must be drawn before the text, or the bar would cover it.
		super.onDraw(canvas);
		// The baseline y is (height - ascent - descent) / 2, which centres the glyph box
		// vertically because ascent is negative: a height of 40 with ascent -11 and descent 3
		// gives (40 + 11 - 3) / 2 = 24.
		if (mostraTesto)
			canvas.drawText(statusText, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
