/*
 * Holds two setting keys and their fallback values, which VNPDatabaseCenter.getSetting(key)
 * returns when the settings table has no row for that key.
 */
package Configs;

import java.util.HashMap;
import java.util.Map;

public class ConfigsWithDefaults {

	public static final String TABBAR_SFOGLIO_HEIGHT = "tabbarSfoglioHeight";
	public static final String VERSIONE = "VERSIONE";

	// Valori usati quando l'impostazione non è salvata
	public static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();
	static {
		// The Float type matters: getSetting(key) converts a stored string such as "60" into a
		// Float only when this default is a Float.
		DEFAULTS.put(TABBAR_SFOGLIO_HEIGHT, 55f);
		DEFAULTS.put(VERSIONE, "1.0");
	}
}
