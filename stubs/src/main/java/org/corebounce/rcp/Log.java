/*
 * Stand-in for the maker's library of the same name, which can't be had here: written from the
 * calls that com.esri.webview makes, with only those members.
 */
package org.corebounce.rcp;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes through java.util.logging, to the logger named after the owner's class. A throwable is
 * printed as its printStackTrace prints it. No dialog is ever opened.
 */
public class Log {
	private final Logger logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	public static Log get(Object owner) {
		return new Log(Logger.getLogger(owner.getClass().getName()));
	}

	public void info(String message) {
		info(message, null);
	}

	public void info(String message, Throwable throwable) {
		logger.log(Level.INFO, message, throwable);
	}

	public void warning(String message) {
		warning(message, null);
	}

	public void warning(String message, Throwable throwable) {
		logger.log(Level.WARNING, message, throwable);
	}

	public void severe(String message, Throwable throwable) {
		logger.log(Level.SEVERE, message, throwable);
	}

	public void severeNoDialog(String message, Throwable throwable) {
		severe(message, throwable);
	}
}
