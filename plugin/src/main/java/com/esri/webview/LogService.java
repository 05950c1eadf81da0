/*
 * Writes messages sent by the web client into the plugin's Log, mapping the three severities to
 * info, warning and severe, and wrapping a non-empty JavaScript stack trace in an exception that
 * prints that text.
 */
package com.esri.webview;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.corebounce.rcp.Log;

public class LogService implements ILogService {
	private final Log log;


	public LogService(Log log) {
		this.log = log;
	}

	@Override
	public void log(Severity severity, String message, String stackTrace) {
		// A missing severity is logged as info.
		if (severity == null) {
			severity = Severity.INFO;
		}

		StackTraceWrapperException e = (stackTrace == null || stackTrace.length() == 0) ? null : new StackTraceWrapperException(stackTrace);

		switch (severity) {
		case INFO:
			log.info(message, e);
			break;
		case WARNING:
			log.warning(message, e);
			break;
		case ERROR:
			log.severe(message, e);
			break;
		}
	}


	/**
	 * Carries a stack trace string; all three printStackTrace overloads print only that text, not
	 * a Java trace.
	 */
	static class StackTraceWrapperException extends Exception {
		private static final long serialVersionUID = 1L;
		private String stackTrace;


		public StackTraceWrapperException(String stackTrace) {
			this.stackTrace = stackTrace;
		}

		@Override
		public void printStackTrace(PrintStream s) {
			s.append(this.stackTrace);
		}

		@Override
		public void printStackTrace(PrintWriter s) {
			s.append(this.stackTrace);
		}

		@Override
		public void printStackTrace() {
			printStackTrace(System.err);
		}

	}

}
