package org.melrodex.core.models;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

// The PDF block shown. PdfRenderer allows one open page at a time, so each call opens and closes its page.
public class DocumentModel {

	private PdfRenderer renderer;
	// the last rendered pages by index and size; cleared when another file is opened
	private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > 4;
		}
	};

	public void open(String path) {
		close();
		try {
			renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void close() {
		cache.clear();
		if (renderer != null) {
			renderer.close();
			renderer = null;
		}
	}

	public int getPageCount() {
		return renderer.getPageCount();
	}

	public RectF getPageSize(int index) {
		try (PdfRenderer.Page page = renderer.openPage(index)) {
			return new RectF(0, 0, page.getWidth(), page.getHeight());
		}
	}

	public Bitmap render(int index, int width, int height) {
		String key = index + ":" + width + "x" + height;
		Bitmap bmp = cache.get(key);
		if (bmp == null) {
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(Color.WHITE);
			try (PdfRenderer.Page page = renderer.openPage(index)) {
				page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			}
			cache.put(key, bmp);
		}
		return bmp;
	}

	// the first page from fromIndex on, wrapping round, whose text holds text; -1 if none
	public int search(String text, int fromIndex) {
		int count = getPageCount();
		for (int k = 0; k < count; k++) {
			int i = (fromIndex + k) % count;
			try (PdfRenderer.Page page = renderer.openPage(i)) {
				if (!page.searchText(text).isEmpty()) {
					return i;
				}
			}
		}
		return -1;
	}
}
