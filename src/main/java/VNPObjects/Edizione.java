/*
 * Holds one edition of a section as loaded by VNPDatabaseCenter. Its identity fields are fixed,
 * while page count, reading position, downloaded block count and flags can change. Multimedia
 * overlays are parsed from the stored JSON on first request, cached, and keyed by 0-based page.
 */
package VNPObjects;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.melrodex.core.codec.PageLink;

public class Edizione {

	/**
	 * The edition key together with the heading's directory identifies the edition's database row.
	 */
	private final String key, label, date, multimedia;
	private final Testata heading;
	private int lastPage, lastPageIndex, pdfBlocksCount;
	private boolean owned, articlesAvailable;
	private String jsonAvailableSections;
	private Map<Integer, List<PageLink>> overlays;

	public Edizione(String key, String label, String date, Testata heading, String multimedia) {
		this.key = key;
		this.label = label;
		this.date = date;
		this.heading = heading;
		this.multimedia = multimedia;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public Testata getHeading() {
		return heading;
	}

	// Numero di pagine dell'edizione
	public int getLastPage() {
		return lastPage;
	}

	public void setLastPage(int lastPage) {
		this.lastPage = lastPage;
	}

	// Ultima pagina letta
	public int getLastPageIndex() {
		return lastPageIndex;
	}

	public void setLastPageIndex(int lastPageIndex) {
		this.lastPageIndex = lastPageIndex;
	}

	// Blocchi PDF scaricati
	public int getPdfBlocksCount() {
		return pdfBlocksCount;
	}

	public void setPdfBlocksCount(int pdfBlocksCount) {
		this.pdfBlocksCount = pdfBlocksCount;
	}

	public boolean isOwned() {
		return owned;
	}

	public void setOwned(boolean owned) {
		this.owned = owned;
	}

	public boolean isArticlesAvailable() {
		return articlesAvailable;
	}

	public void setArticlesAvailable(boolean articlesAvailable) {
		this.articlesAvailable = articlesAvailable;
	}

	public String getJsonAvailableSections() {
		return jsonAvailableSections;
	}

	public void setJsonAvailableSections(String jsonAvailableSections) {
		this.jsonAvailableSections = jsonAvailableSections;
	}

	// Overlays per pagina (0-based), letti dal JSON multimedia: page, type, id, url, x, y, w, h
	public Map<Integer, List<PageLink>> getMultimediaOverlays() {
		// Parsed only once: later calls return the same map, even after a parse error.
		if (overlays == null) {
			overlays = new HashMap<Integer, List<PageLink>>();
			try {
				// Null multimedia JSON gives an empty map.
				JSONArray array = new JSONArray(multimedia == null ? "[]" : multimedia);
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					float x = (float) o.getDouble("x"), y = (float) o.getDouble("y");
					PageLink link = new PageLink(o.getString("type"), o.getString("id"), o.getString("url"),
							new RectF(x, y, x + (float) o.getDouble("w"), y + (float) o.getDouble("h")));
					if (!overlays.containsKey(o.getInt("page")))
						overlays.put(o.getInt("page"), new ArrayList<PageLink>());
					overlays.get(o.getInt("page")).add(link);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return overlays;
	}

	// pagina 1-based; in landscape conta anche la pagina accanto
	public boolean isMultimediaAvailable(String pagina, boolean landscape) {
		// "3" becomes key 2, and in landscape key 3 also counts. A non-numeric string throws
		// NumberFormatException.
		int page = Integer.parseInt(pagina) - 1;
		return getMultimediaOverlays().containsKey(page)
				|| (landscape && getMultimediaOverlays().containsKey(page + 1));
	}
}
