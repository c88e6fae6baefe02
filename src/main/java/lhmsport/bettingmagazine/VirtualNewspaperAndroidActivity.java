/*
 * The start-up screen. It shows a centred status text and asks ContentCenter to download the
 * catalogue as text from the urlEdizioni setting. When the download ends it stores the parsed JSON
 * and picks the latest edition of the main directory's heading. It then hands that edition to
 * PaperView, opened at its last page index. Any exception in that callback only replaces the
 * status with the catalogue error message.
 */
package lhmsport.bettingmagazine;

import GUI.PaperView;

import VNPObjects.Edizione;
import VNPObjects.Testata;

import VirtualNewsPaper.VNPDatabaseCenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import gigaFrame.ContentCenter.ContentCenter;
import gigaFrame.ContentCenter.ContentRequest;
import gigaFrame.ContentCenter.Listeners.ContentRequestTextCallback;
import gigaFrame.ContentCenter.MIME;

import org.json.JSONObject;

/**
 * L'avvio: scarica il catalogo, lo salva e mostra l'edizione più recente della testata principale.
 */
public class VirtualNewspaperAndroidActivity extends Activity {

	private static VirtualNewspaperAndroidActivity instance = null;

	public static VirtualNewspaperAndroidActivity getInstance() {
		return instance;
	}

	private TextView stato;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getInstance returns this activity from here on, and null before any activity has been
		// created.
		instance = this;
		stato = new TextView(this);
		stato.setGravity(Gravity.CENTER);
		setContentView(stato);

		final VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
		ContentRequest request = new ContentRequest();
		request.url = db.getSetting("urlEdizioni").toString();
		request.mime = MIME.TEXT;
		request.downloadCallback = new ContentRequestTextCallback() {

			@Override
			public void onDownloadFinished(String json) {
				try {
					db.storeCatalogue(new JSONObject(json));
					Edizione edizione = db.getLatestEdition(Testata.getWrappedTestata(db.getMainDirectory()));
					// The edition opens at the index returned by getLastPageIndex, not at its
					// first page.
					pushShowEdition(edizione, edizione.getLastPageIndex());
				} catch (Exception e) {
					// This one catch covers JSON parsing, storing, the edition lookup and
					// pushShowEdition alike.
					stato.setText(R.string.catalogo_errore);
				}
			}
		};
		ContentCenter.getInstance().newRequest(request);
	}

	public void pushShowEdition(Edizione edizione, int pagina) {
		// The status reads as the heading label, a dash, then the edition label.
		stato.setText(edizione.getHeading().getLabel() + " - " + edizione.getLabel());
		PaperView.getInstance().showEdition(edizione, pagina);
	}
}
