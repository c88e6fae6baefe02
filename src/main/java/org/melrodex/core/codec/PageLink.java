/*
 * An immutable tappable link on a page, made of its type, an id, a url and its rectangle.
 */
package org.melrodex.core.codec;

import android.graphics.RectF;

public class PageLink {

	/**
	 * PageView's switch in icon matches type against these constants by string value.
	 */
	public static final String ARTICOLO = "articolo", FILE = "file", VIDEO = "video", FOTO = "foto", LINK = "link",
			NEWS = "news";

	public final String type, id, url;
	// in page fractions, 0..1
	public final RectF rect;

	public PageLink(String type, String id, String url, RectF rect) {
		this.type = type;
		this.id = id;
		this.url = url;
		this.rect = rect;
	}
}
