/*
 * Holds the outcome of a login request as a result code, unique id, message and password. Static
 * helpers keep the customer's unique id and a staff-login flag in SharedPreferences, and each
 * commits its change as soon as it is made.
 */
package com.caldetro.tgexpress.model;

import android.content.SharedPreferences;

public class Login {

	/**
	 * Numeric codes for logout, new and existing customers, a wrong password, an unregistered
	 * user, a guest and an error.
	 */
	public static final int CODE_LOGOUT = 0;
	public static final int CODE_NEW_CUSTOMER = 100;
	public static final int CODE_EXISTING_CUSTOMER = 200;
	public static final int CODE_WRONG_PASSWORD = 300;
	public static final int CODE_NOT_REGISTERED = 400;
	public static final int CODE_GUEST = 50;
	public static final int CODE_ERROR = 999;
	
	
	private static final String PREF_UNIQUE_ID = "uniqueId";
	private static final String PREF_STAFF_LOGIN = "staff_login_flag";

	private int result;
	private String uniqueId;
	private String loginMessage;
	private String password;
	
	public Login(
			int result,
			String uniqueId,
			String loginMessage, 
			String password) {
		this.result = result;
		this.uniqueId = uniqueId;
		this.loginMessage = loginMessage;
		this.password = password;
	}
	
	public static boolean isLogin(SharedPreferences prefs) {
		return true;
	}	
	
	/**
	 * Returns an empty string when no id has been saved, so callers test for emptiness rather than
	 * null.
	 */
	public static String getUniqueID(SharedPreferences prefs)	{
		return prefs.getString(PREF_UNIQUE_ID, "");
	}	
	
	public static void setSharedPreferencesForUniqueID(
			SharedPreferences prefs, 
			String uniqueID) 
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_UNIQUE_ID, uniqueID);
		editor.commit();
	}

	public static void setSharedPreferencesForStaffLogin(
			SharedPreferences prefs,
			boolean isStaffLogin) {		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_STAFF_LOGIN, isStaffLogin);
		editor.commit();		
	}
	
	/**
	 * Defaults to false, so a device that never stored the flag reads as a non-staff login.
	 */
	public static boolean getStaffLoginFlag(SharedPreferences prefs) {
		return prefs.getBoolean(PREF_STAFF_LOGIN, false);
	}
	
}
