/*
 * Where a toast appears; Invisible is the only value.
 */
package org.melrodex.common.settings.types;

public enum ToastPosition {
	Invisible
}
