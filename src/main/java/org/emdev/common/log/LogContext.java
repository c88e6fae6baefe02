/*
 * Named logger over android.util.Log. Each context's tag is its parent's tag followed by a dot and
 * its own name, and children are made with lctx. The debug flag is only stored and reported,
 * because d and i log whatever its value.
 */
package org.emdev.common.log;

import android.util.Log;

public class LogContext {

	private final String tag;
	private final boolean debug;

	LogContext(LogContext parent, String name, boolean debug) {
		// The tag is the dotted path from the root, e.g. "ViewerActivity.0".
		this.tag = parent == null || parent.tag.isEmpty() ? name : parent.tag + "." + name;
		this.debug = debug;
	}

	public LogContext lctx(String name, boolean debug) {
		return new LogContext(this, name, debug);
	}

	public boolean isDebugEnabled() {
		return debug;
	}

	public void d(String msg) {
		Log.d(tag, msg);
	}

	public void i(String msg) {
		Log.i(tag, msg);
	}
}
