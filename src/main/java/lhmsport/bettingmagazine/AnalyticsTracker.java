/*
 * Logs edition actions at info level as "action: label", adding the current edition's key in
 * brackets once setCurrentEdition has been called with a non-null edition.
 */
package lhmsport.bettingmagazine;

import VNPObjects.Edizione;

import android.util.Log;

/**
 * Nessun SDK di analytics è presente: ogni evento tracciato viene scritto nel log.
 */
public class AnalyticsTracker {

	/**
	 * Action names meant for trackEditionAction's action argument.
	 */
	public static final String OPEN_MULTIMEDIA = "open_multimedia";
	public static final String OPEN_SUMMARY = "open_summary";
	public static final String SHARE_PAGE = "share_page";
	public static final String CHANGE_PAGE = "change_page";
	public static final String ZOOM = "zoom";

	private static final AnalyticsTracker instance = new AnalyticsTracker();
	private Edizione currentEdition;

	public static AnalyticsTracker getInstance() {
		return instance;
	}

	public void setCurrentEdition(Edizione edizione) {
		currentEdition = edizione;
	}

	public void trackEditionAction(String action, String label) {
		Log.i("AnalyticsTracker", action + ": " + label
				+ (currentEdition != null ? " [" + currentEdition.getKey() + "]" : ""));
	}
}
