/*
 * Holds the single root log context, whose empty tag lets its children's tags start without a dot.
 */
package org.emdev.common.log;

public class LogManager {

	private static final LogContext ROOT = new LogContext(null, "", true);

	public static LogContext root() {
		return ROOT;
	}
}
