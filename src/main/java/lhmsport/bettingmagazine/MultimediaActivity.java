/*
 * Shows one page in a JavaScript-enabled web view that fills the activity. If the intent carries
 * an article as JSON, its fields are put into the HTML template from the same intent and the
 * result is loaded as data. Otherwise the intent's url extra is loaded.
 */
package lhmsport.bettingmagazine;

import GUI.VNPWebView;

import android.app.Activity;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mostra un articolo nel template ("jsonArticle") o una pagina multimediale ("url").
 */
public class MultimediaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VNPWebView web = new VNPWebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		setContentView(web);

		String json = getIntent().getStringExtra("jsonArticle");
		if (json != null) {
			try {
				// A null base URL loads the filled HTML as about:blank. Malformed JSON only prints
				// its stack trace, which leaves the view empty.
				web.loadDataWithBaseURL(null, fillTemplate(getIntent().getStringExtra("template"), new JSONObject(json)),
						"text/html", "UTF-8", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			web.loadUrl(getIntent().getStringExtra("url"));
		}
	}

	// Ogni $chiave del template prende il valore dell'articolo
	private static String fillTemplate(String template, JSONObject articolo) throws JSONException {
		String html = template;
		for (Iterator<String> keys = articolo.keys(); keys.hasNext();) {
			String key = keys.next();
			// String.replace is literal and swaps every occurrence of the placeholder. getString
			// turns a number into its text and throws when the key has no value.
			html = html.replace("$" + key, articolo.getString(key));
		}
		return html;
	}
}
