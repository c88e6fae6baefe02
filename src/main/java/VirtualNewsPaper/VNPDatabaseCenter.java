/*
 * Keeps the app's SQLite store of settings, sections (testate) and editions, and turns rows into
 * Testata and Edizione objects. Settings are seeded from the settings.json asset when the database
 * is created and read with fallbacks from ConfigsWithDefaults. storeCatalogue writes catalogue
 * JSON in one transaction. setPdfBlocksCount and setLastPageIndex update both the object and its
 * row. The singleton is rebuilt whenever UniversalGetter holds a different Context.
 */
package VirtualNewsPaper;

import Configs.ConfigsWithDefaults;

import GUI.PaperView;

import VNPObjects.Edizione;
import VNPObjects.Testata;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gigaFrame.Helper.UniversalGetter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VNPDatabaseCenter extends SQLiteOpenHelper {

	private static VNPDatabaseCenter instance = null;

	public static synchronized VNPDatabaseCenter getInstance() {
		// Contexts are compared by identity: a different Context object closes the old helper and
		// opens a new one on the same file.
		if (instance == null || instance.context != UniversalGetter.getContext()) {
			if (instance != null)
				instance.close();
			instance = new VNPDatabaseCenter(UniversalGetter.getContext());
		}
		return instance;
	}

	private final Context context;

	private VNPDatabaseCenter(Context context) {
		super(context, "vnp.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE settings (chiave TEXT PRIMARY KEY, valore TEXT)");
		db.execSQL("CREATE TABLE testate (dir TEXT PRIMARY KEY, label TEXT)");
		// The composite key lets one edition key appear once per section directory.
		db.execSQL("CREATE TABLE edizioni (chiave TEXT, testata TEXT, label TEXT, data TEXT, pagine INTEGER, "
				+ "owned INTEGER, articoli INTEGER, sezioni TEXT, multimedia TEXT, blocchi INTEGER DEFAULT 0, "
				+ "ultima INTEGER DEFAULT 0, PRIMARY KEY (chiave, testata))");
		// Le impostazioni vengono dall'asset settings.json
		try (InputStream in = context.getAssets().open("settings.json")) {
			// Each value is stored as text through getString, so numeric JSON values become
			// strings.
			JSONObject settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (Iterator<String> keys = settings.keys(); keys.hasNext();) {
				String key = keys.next();
				db.execSQL("INSERT INTO settings VALUES (?, ?)", new Object[] { key, settings.getString(key) });
			}
		} catch (Exception e) {
			// Any failure to read or parse the asset is rethrown, which makes database creation
			// fail.
			throw new IllegalStateException("settings.json", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// Il default di ConfigsWithDefaults quando non è salvata, come Float se quel default lo è
	public Object getSetting(String key) {
		Object def = ConfigsWithDefaults.DEFAULTS.get(key);
		Object value = getSetting(key, def);
		// Stored values come back as strings: a stored "60" for tabbarSfoglioHeight becomes Float
		// 60, while the unstored default 55f is already a Float.
		return def instanceof Float && value instanceof String ? Float.valueOf((String) value) : value;
	}

	public Object getSetting(String key, Object def) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT valore FROM settings WHERE chiave = ?",
				new String[] { key })) {
			// chiave is the primary key, so there is at most one row for a key.
			return c.moveToFirst() ? c.getString(0) : def;
		}
	}

	public String getMainDirectory() {
		// Null when there is no row and ConfigsWithDefaults has no default for this key.
		return (String) getSetting("mainDirectory");
	}

	public Testata getTestata(Testata testata) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT dir, label FROM testate WHERE dir = ?",
				new String[] { testata.getDirectory() })) {
			// Null when no section with that directory is stored.
			return c.moveToFirst() ? new Testata(c.getString(0), c.getString(1)) : null;
		}
	}

	public Edizione getEdition(Testata testata, Edizione edizione) {
		// The directory comes from the testata argument, not from the edition's own heading.
		return queryEdition("e.chiave = ? AND e.testata = ?", edizione.getKey(), testata.getDirectory());
	}

	// L'edizione più recente della testata
	public Edizione getLatestEdition(Testata testata) {
		// "Most recent" means the greatest value of the data column in text order.
		return queryEdition("e.testata = ? ORDER BY e.data DESC", testata.getDirectory());
	}

	// Un'altra sezione della stessa edizione a cui mancano blocchi
	public Edizione getSectionToDownload(Edizione edizione) {
		// A section lacks blocks when blocchi × BLOCK_SIZE < pagine; for example, 2 × 4 = 8 < 10
		// pages. It matches the same key with a different directory, and LIMIT 1 returns any one
		// match.
		return queryEdition("e.chiave = ? AND e.testata <> ? AND e.blocchi * " + PaperView.BLOCK_SIZE + " < e.pagine",
				edizione.getKey(), edizione.getHeading().getDirectory());
	}

	public boolean hasSectionsToDownload(Edizione edizione) {
		return getSectionToDownload(edizione) != null;
	}

	private Edizione queryEdition(String where, String... args) {
		// where is pasted into the SQL text, with values bound from args. The JOIN leaves out
		// editions that have no matching section row.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT e.chiave, e.label, e.data, e.testata, t.label, "
				+ "e.multimedia, e.pagine, e.owned, e.articoli, e.sezioni, e.blocchi, e.ultima "
				+ "FROM edizioni e JOIN testate t ON t.dir = e.testata WHERE " + where + " LIMIT 1", args)) {
			if (!c.moveToFirst())
				return null;
			Edizione e = new Edizione(c.getString(0), c.getString(1), c.getString(2),
					new Testata(c.getString(3), c.getString(4)), c.getString(5));
			e.setLastPage(c.getInt(6));
			e.setOwned(c.getInt(7) != 0);
			e.setArticlesAvailable(c.getInt(8) != 0);
			e.setJsonAvailableSections(c.getString(9));
			e.setPdfBlocksCount(c.getInt(10));
			e.setLastPageIndex(c.getInt(11));
			return e;
		}
	}

	// Salva il catalogo: testate ed edizioni; blocchi scaricati e ultima pagina letta restano
	public void storeCatalogue(JSONObject catalogo) throws JSONException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			JSONArray testate = catalogo.getJSONArray("testate");
			for (int i = 0; i < testate.length(); i++) {
				JSONObject t = testate.getJSONObject(i);
				db.execSQL("INSERT OR REPLACE INTO testate VALUES (?, ?)",
						new Object[] { t.getString("dir"), t.getString("label") });
			}
			JSONArray edizioni = catalogo.getJSONArray("edizioni");
			for (int i = 0; i < edizioni.length(); i++) {
				JSONObject e = edizioni.getJSONObject(i);
				Object[] key = { e.getString("key"), e.getString("testata") };
				// Insert-or-ignore followed by an update keeps blocchi and ultima on existing
				// rows, which INSERT OR REPLACE would reset to their defaults.
				db.execSQL("INSERT OR IGNORE INTO edizioni (chiave, testata) VALUES (?, ?)", key);
				// owned and articles are stored as 0 when absent, and missing sections or
				// multimedia are stored as NULL.
				db.execSQL("UPDATE edizioni SET label = ?, data = ?, pagine = ?, owned = ?, articoli = ?, sezioni = ?, "
						+ "multimedia = ? WHERE chiave = ? AND testata = ?",
						new Object[] { e.getString("label"), e.getString("date"), e.getInt("pages"),
								e.optBoolean("owned") ? 1 : 0, e.optBoolean("articles") ? 1 : 0,
								e.has("sections") ? e.getJSONArray("sections").toString() : null,
								e.has("multimedia") ? e.getJSONArray("multimedia").toString() : null, key[0], key[1] });
			}
			db.setTransactionSuccessful();
		} finally {
			// If setTransactionSuccessful was not reached, for example after a JSONException,
			// everything written is rolled back.
			db.endTransaction();
		}
	}

	public void setPdfBlocksCount(Edizione edizione, int count) {
		edizione.setPdfBlocksCount(count);
		updateEdition("blocchi", count, edizione);
	}

	public void setLastPageIndex(Edizione edizione, int page) {
		edizione.setLastPageIndex(page);
		updateEdition("ultima", page, edizione);
	}

	private void updateEdition(String column, int value, Edizione edizione) {
		// column comes only from the two methods above, so it is always blocchi or ultima.
		getWritableDatabase().execSQL("UPDATE edizioni SET " + column + " = ? WHERE chiave = ? AND testata = ?",
				new Object[] { value, edizione.getKey(), edizione.getHeading().getDirectory() });
	}
}
