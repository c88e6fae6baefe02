/*
 * Base activity that owns an action controller and keeps it across configuration changes.
 * restoreController reuses the object returned by onRetainNonConfigurationInstance if there is
 * one, or builds a new one with createController. getController returns null until
 * restoreController has run. showAbout shows a dialog with the app name and version.
 */
package org.emdev.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import lhmsport.bettingmagazine.R;

import org.emdev.ui.actions.ActionController;
import org.emdev.ui.actions.ActionEx;

public abstract class AbstractActionActivity<A extends AbstractActionActivity<A, C>, C extends ActionController<A>>
		extends Activity {

	private C controller;

	protected abstract C createController();

	@SuppressWarnings("unchecked")
	protected C restoreController() {
		// The controller kept by onRetainNonConfigurationInstance over a configuration change.
		C retained = (C) getLastNonConfigurationInstance();
		controller = retained != null ? retained : createController();
		return controller;
	}

	public C getController() {
		return controller;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return controller;
	}

	public void showAbout(ActionEx action) {
		String version = "";
		try {
			// If the package lookup fails, version stays a zero-length string and the dialog still
			// opens.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The version is put into the about_version format string as its argument.
		new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage(getString(R.string.about_version, version)).show();
	}
}
