package com.esri.webview;

/**
 * Log service interface implemented by the eclipse application and used by javascript.
 */
public interface ILogService {
	public enum Severity {
		INFO, WARNING, ERROR
	};

	/**
	 * In LogService, a null severity means INFO, and a null or empty stackTrace means no trace.
	 */
	void log(Severity severity, String message, String stackTrace);
}
