/*
 * A plain WebView subclass with only the context constructor.
 */
package GUI;

import android.content.Context;
import android.webkit.WebView;

public class VNPWebView extends WebView {

	public VNPWebView(Context context) {
		super(context);
	}
}
