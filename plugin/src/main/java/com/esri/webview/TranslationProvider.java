/*
 * Loads the I18N resource bundle for the default locale through the owner's class loader from
 * /OSGI-INF/l10n/, and copies every key into a new map on each call.
 */
package com.esri.webview;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class TranslationProvider implements ITranslationProvider {
	private Object owner;
	
	public TranslationProvider(Object owner) {
		this.owner = owner;
	}
	
	@Override
	public Map<String, String> getTranslations() {
        ResourceBundle bundle = ResourceBundle.getBundle("I18N", Locale.getDefault(), owner.getClass().getClassLoader(), new ResourceBundle.Control() {
			
			@Override
			public String toBundleName(String baseName, Locale locale) {
				// For example, base name I18N with a German locale becomes /OSGI-INF/l10n/I18N_de.
				String bundleName = super.toBundleName(baseName, locale);
				return "/OSGI-INF/l10n/"+bundleName;
			}
		});
        Map<String,String> map = new HashMap<>();
        
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
			map.put(key, bundle.getString(key));
		}
		
		return map;
	}

}
