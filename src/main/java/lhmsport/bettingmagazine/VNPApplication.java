/*
 * The application object for the process. On start it stores itself for getInstance, gives itself
 * to UniversalGetter as the context and registers for every activity's lifecycle events. Of those
 * events it acts only on resume, where it passes the resumed activity to UniversalGetter, so the
 * helper holds the most recently resumed one.
 */
package lhmsport.bettingmagazine;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.os.Bundle;

import gigaFrame.Helper.UniversalGetter;

public class VNPApplication extends Application implements Application.ActivityLifecycleCallbacks {

	private static VNPApplication instance;

	public static VNPApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;
		UniversalGetter.setContext(this);
		registerActivityLifecycleCallbacks(this);
	}

	// Il font di sistema: l'app non ne imposta altri
	public Typeface getFont() {
		return Typeface.DEFAULT;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// The other lifecycle callbacks are empty. This is the only place the current activity is
		// handed over.
		UniversalGetter.setActivity(activity);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
