/*
 * Keeps a single gratuity value as a float in the given SharedPreferences and reads it back;
 * clearing writes zero.
 */
package com.caldetro.tgexpress.model;

import android.content.SharedPreferences;

public class ConfirmInfo {

	private static final String PREF_GRATUITY = "confirm_gratuity_value";
	
	/**
	 * Writes 0.0f instead of removing the key, and 0.0f is also the default getGratuityValue
	 * returns, so a cleared value and an unset value read the same.
	 */
	public static void clearSharedPreferences(SharedPreferences prefs) {
		setSharedPreferences(prefs, 0.0f);
	}
	
	public static void setSharedPreferences(SharedPreferences prefs,  
			float gratuity) 
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(PREF_GRATUITY, gratuity );
		editor.commit();
	}

	public static float getGratuityValue(SharedPreferences prefs)	{
		return prefs.getFloat(PREF_GRATUITY, 0.0f);
	}
}
