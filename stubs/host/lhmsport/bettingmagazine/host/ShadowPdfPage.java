// Stands in for the platform's PDF page renderer under Robolectric; on a device android.graphics.pdf.PdfRenderer.Page does this work.
package lhmsport.bettingmagazine.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.models.PageMatchBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {

	private int index;
	private ShadowPdfRenderer.PageData data;

	@Implementation
	protected void __constructor__(PdfRenderer renderer, int index) {
		this.index = index;
		this.data = ((ShadowPdfRenderer) Shadow.extract(renderer)).pages.get(index);
	}

	@Implementation
	protected int getIndex() {
		return index;
	}

	@Implementation
	protected int getWidth() {
		return (int) data.box.width();
	}

	@Implementation
	protected int getHeight() {
		return (int) data.box.height();
	}

	/**
	 * renderMode is ignored here and no check is made, unlike the platform's Page.render, which
	 * throws IllegalArgumentException for modes other than display or print.
	 */
	@Implementation
	protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
		Canvas canvas = new Canvas(destination);
		if (destClip != null) {
			canvas.clipRect(destClip);
		}
		canvas.drawColor(Color.WHITE);
		if (transform != null) {
			canvas.concat(transform);
		} else {
			canvas.scale(destination.getWidth() / data.box.width(), destination.getHeight() / data.box.height());
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		for (Object[] line : data.lines) {
			paint.setTextSize((Float) line[0]);
			canvas.drawText((String) line[3], (Float) line[1] - data.box.left, data.box.bottom - (Float) line[2], paint);
		}
	}

	@Implementation
	protected List<PageMatchBounds> searchText(String text) {
		List<PageMatchBounds> found = new ArrayList<>();
		for (Object[] line : data.lines) {
			int start = ((String) line[3]).toLowerCase().indexOf(text.toLowerCase());
			if (start >= 0) {
				float x = (Float) line[1] - data.box.left, y = data.box.bottom - (Float) line[2];
				List<RectF> bounds = Collections.singletonList(new RectF(x, y - (Float) line[0], data.box.width(), y));
				found.add(new PageMatchBounds(bounds, start));
			}
		}
		return found;
	}

	/**
	 * Does nothing here, while the platform's Page.close releases the page, and later calls on it
	 * throw IllegalStateException.
	 */
	@Implementation
	protected void close() {
	}
}
