package VirtualNewsPaper;

import android.content.SharedPreferences;

import gigaFrame.Helper.UniversalGetter;

/**
 * L'utente della sessione salvata dall'accesso, che avviene sulla pagina web dell'editore (urlLogin):
 * questa app non ne salva nessuna.
 */
public class User {

	private static final User instance = new User();

	public static User getInstance() {
		return instance;
	}

	private SharedPreferences session() {
		return UniversalGetter.getContext().getSharedPreferences("SESSION", 0);
	}

	public boolean isLogged() {
		return session().getString("userID", null) != null;
	}

	public String getEncryptedUserID() {
		return session().getString("userID", "");
	}
}
