/*
 * Carries the customer's order details in two separate places. The four instance fields (receive
 * date, time, type and a comment) travel between components as a Parcelable and are sent as a
 * JSONObject with fixed keys. Name, address, phone and email are never held in the object: they
 * live only in SharedPreferences under static keys. setViews copies those stored values into an
 * array of EditText views, saveViews writes the views back, and the index constants tie each array
 * slot to one field. A cleared flag records whether the stored details were last blanked or last
 * saved from the views.
 */
package com.caldetro.tgexpress.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

//for json String
public class OrderInfo implements Parcelable {

	/**
	 * Slots in the EditText array given to setViews and saveViews; the array must hold at least
	 * nine views, since EMAIL is index 8, and each slot must hold the view for its field.
	 */
	public static final int FIRST_NAME	= 0;
	public static final int LAST_NAME	= 1;
	public static final int ADDRESS_1	= 2;
	public static final int ADDRESS_2	= 3;
	public static final int CITY		= 4;
	public static final int STATE		= 5;
	public static final int ZIP_CODE	= 6;
	public static final int TELEPHONE_NO= 7;
	public static final int EMAIL		= 8;
	
	private String receiveDate;
	private String receiveTime;
	private String receiveType;
	private String comment;
	
	private static final String PREF_FIRST_NAME 	= "orderinfo_firstName";
	private static final String PREF_LAST_NAME 		= "orderinfo_lastName";
	private static final String PREF_ADDRESS_1	 	= "orderinfo_address1";
	private static final String PREF_ADDRESS_2	 	= "orderinfo_address2";
	private static final String PREF_CITY		 	= "orderinfo_city";
	private static final String PREF_STATE		 	= "orderinfo_state";
	private static final String PREF_ZIP_CODE		= "orderinfo_zipCode";
	private static final String PREF_TELEPHONE_NO	= "orderinfo_telephoneNo";
	private static final String PREF_EMAIL			= "orderinfo_email";
	private static final String PREF_IS_CLEARED		= "orderinfo_iscleared";
	
	public OrderInfo(
			String receiveDate,
			String receiveTime,
			String receiveType,
			String comment) 
	{
		this.receiveDate = receiveDate;
		this.receiveTime = receiveTime;
		this.receiveType = receiveType;
		this.comment = comment;
	}
	
	/**
	 * Builds a fresh object with the keys ReceiveDate, ReceiveTime, ReceiveType and Comment; for a
	 * null field, JSONObject.put removes the key instead of storing a value.
	 */
	public JSONObject getJSONObject() throws JSONException, UnsupportedEncodingException {
		JSONObject o = new JSONObject();
		o.put( "ReceiveDate", receiveDate );
		o.put( "ReceiveTime", receiveTime );
		o.put( "ReceiveType", receiveType );
		o.put( "Comment", comment );
		return o;
	}
	
	/**
	 * Blanks every stored detail and sets the cleared flag to true, so IsCleared then reports
	 * true, just as it does before anything was ever saved.
	 */
	public static void clearSharedPreferences(SharedPreferences prefs) {
		setSharedPreferences(prefs, "", "", "", "", "", "", "", "", "", true);
	}
	
	/**
	 * Package-private; all nine strings and the flag are staged in one editor and written by a
	 * single commit.
	 */
	static void setSharedPreferences(
			SharedPreferences prefs, 
			String firstName, 
			String lastName, 
			String address1, 
			String address2, 
			String city,
			String state,
			String zipCode,
			String telephoneNo,
			String email,
			boolean isCleared) 
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_FIRST_NAME, firstName);
		editor.putString(PREF_LAST_NAME, lastName);
		editor.putString(PREF_ADDRESS_1, address1);
		editor.putString(PREF_ADDRESS_2, address2);
		editor.putString(PREF_CITY, city);
		editor.putString(PREF_STATE, state);
		editor.putString(PREF_ZIP_CODE, zipCode);
		editor.putString(PREF_TELEPHONE_NO, telephoneNo);
		editor.putString(PREF_EMAIL, email);
		editor.putBoolean(PREF_IS_CLEARED, isCleared);
		editor.commit();
	}
	
	/**
	 * Fills each view from its stored value; a missing key comes back as an empty string, so a
	 * first run shows empty fields.
	 */
	public static void setViews(SharedPreferences prefs, EditText[] details) {
		
		details[OrderInfo.FIRST_NAME].setText(getFirstName(prefs));
		details[OrderInfo.LAST_NAME].setText(getLastName(prefs));
		details[OrderInfo.ADDRESS_1].setText(getAddress1(prefs));
		details[OrderInfo.ADDRESS_2].setText(getAddress2(prefs));
		details[OrderInfo.CITY].setText(getCity(prefs));
		details[OrderInfo.STATE].setText(getState(prefs));
		details[OrderInfo.ZIP_CODE].setText(getZipCode(prefs));		
		details[OrderInfo.TELEPHONE_NO].setText(getTelephoneNo(prefs));
		details[OrderInfo.EMAIL].setText(getEmail(prefs));	
	}
	
	/**
	 * Reads each view's text in index order and stores it with the cleared flag set to false,
	 * marking the details as entered by the user.
	 */
	public static void saveViews(SharedPreferences prefs, EditText[] details) {
		setSharedPreferences(prefs, 
				details[OrderInfo.FIRST_NAME].getText().toString(), 
				details[OrderInfo.LAST_NAME].getText().toString(), 
				details[OrderInfo.ADDRESS_1].getText().toString(), 
				details[OrderInfo.ADDRESS_2].getText().toString(),
				details[OrderInfo.CITY].getText().toString(),
				details[OrderInfo.STATE].getText().toString(),
				details[OrderInfo.ZIP_CODE].getText().toString(),
				details[OrderInfo.TELEPHONE_NO].getText().toString(),
				details[OrderInfo.EMAIL].getText().toString(),
				false);		
	}

	/**
	 * Defaults to true when no flag has been stored, so a fresh install counts as cleared.
	 */
	public static boolean IsCleared(SharedPreferences prefs) {
		return prefs.getBoolean(PREF_IS_CLEARED, true);
	}
	
	/**
	 * Package-private readers used by setViews; each returns an empty string when its key is
	 * absent.
	 */
	static String getFirstName(SharedPreferences prefs)	{
		return prefs.getString(PREF_FIRST_NAME, "");
	}
	static String getLastName(SharedPreferences prefs)	{
		return prefs.getString(PREF_LAST_NAME, "");
	}
	static String getAddress1(SharedPreferences prefs)	{
		return prefs.getString(PREF_ADDRESS_1, "");
	}
	static String getAddress2(SharedPreferences prefs)	{
		return prefs.getString(PREF_ADDRESS_2, "");
	}
	static String getCity(SharedPreferences prefs) {
		return prefs.getString(PREF_CITY, "");
	}
	static String getState(SharedPreferences prefs) {
		return prefs.getString(PREF_STATE, "");
	}
	static String getZipCode(SharedPreferences prefs) {
		return prefs.getString(PREF_ZIP_CODE, "");
	}
	static String getTelephoneNo(SharedPreferences prefs) {
		return prefs.getString(PREF_TELEPHONE_NO, "");
	}
	static String getEmail(SharedPreferences prefs) {
		return prefs.getString(PREF_EMAIL, "");
	}

    public String getReceiveDate() { return receiveDate; }
    public String getReceiveTime() { return receiveTime; }
    public String getReceiveType() { return receiveType; }
    public String getComment() { return comment; }

	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(receiveDate);
		dest.writeString(receiveTime);
		dest.writeString(receiveType);
		dest.writeString(comment);
	}

	public static final Parcelable.Creator<OrderInfo> CREATOR
		= new Parcelable.Creator<OrderInfo>() {
			
			@Override
			public OrderInfo createFromParcel(Parcel parcel) {
				return new OrderInfo( parcel );
			}
			
			@Override
			public OrderInfo[] newArray(int size) {
				return new OrderInfo[size];
			}
	};
	
	/**
	 * Reads in the order writeToParcel wrote; since all four fields are strings, swapping two
	 * reads would exchange their values without any error.
	 */
	protected OrderInfo(Parcel in) {
		receiveDate = in.readString();
		receiveTime = in.readString();
		receiveType = in.readString();
		comment = in.readString();
	}
}
