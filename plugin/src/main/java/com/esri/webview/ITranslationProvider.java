/*
 * Supplies a map from translation keys to localized strings.
 */
package com.esri.webview;

import java.util.Map;

public interface ITranslationProvider {
	Map<String, String> getTranslations();
	
}
