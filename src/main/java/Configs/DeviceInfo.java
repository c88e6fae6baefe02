/*
 * Answers device questions from the global Context held by UniversalGetter: screen density, tablet
 * or phone, a container height in pixels, and the Android ID; the manufacturer comes from Build.
 * The context-based methods read it at each call, so UniversalGetter.setContext must run first.
 */
package Configs;

import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import gigaFrame.Helper.UniversalGetter;
import gigaFrame.Utils.UnitUtils;

public class DeviceInfo {

	// Densità per cui è disegnata la grafica (xhdpi)
	public static final float MAX_DENSITY = 2f;

	private static final DeviceInfo instance = new DeviceInfo();

	public static DeviceInfo getDeviceInfo() {
		return instance;
	}

	public String getTag() {
		return isTablet() ? "tablet" : "phone";
	}

	public static float getScaleDensity() {
		return UniversalGetter.getContext().getResources().getDisplayMetrics().density;
	}

	public static int getAcquistaContainerHeight() {
		// 100 dp on tablets and 80 dp on phones, converted with the current density; for example,
		// 80 dp at density 2 gives 160 px.
		return UnitUtils.dpToPX(isTablet() ? 100 : 80);
	}

	public static boolean isTablet() {
		// Uses the smallest width, so the answer does not change with orientation.
		return UniversalGetter.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceID() {
		String id = Settings.Secure.getString(UniversalGetter.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Returns an empty string instead of null when no ID is available.
		return id == null ? "" : id;
	}
}
