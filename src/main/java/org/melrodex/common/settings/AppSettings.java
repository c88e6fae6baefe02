/*
 * One shared settings object whose public fields callers read and write directly. It starts with
 * the page view type, the page number shown in the title and the zoom toast position set to
 * Invisible.
 */
package org.melrodex.common.settings;

import org.melrodex.common.settings.types.DocumentViewType;
import org.melrodex.common.settings.types.ToastPosition;

public class AppSettings {

	private static final AppSettings current = new AppSettings();

	public DocumentViewType viewType = DocumentViewType.PAGE;
	public boolean pageInTitle = true;
	public ToastPosition zoomToastPosition = ToastPosition.Invisible;

	public static AppSettings current() {
		return current;
	}
}
