/*
 * Copies nine contact fields from form views into strings, then carries them as JSON for a request
 * or as a Parcel between screens. The constructor reads the EditTexts only once, so later edits to
 * the views are not picked up. Loading and saving the stored copy is handed to OrderInfo, which
 * owns the preference keys and the index constants.
 */
package com.caldetro.tgexpress.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person's name, address and contact details, taken from nine EditTexts indexed by the
 * OrderInfo constants (FIRST_NAME..EMAIL). The stored copy lives in OrderInfo's preferences.
 */
public class PersonalInfo implements Parcelable {

	private String firstName;
	private String lastName;
	private String address1;
	private String address2;
	private String city;
	private String state;
	private String zipCode;
	private String telephoneNo;
	private String email;

	/**
	 * details must hold a view at every OrderInfo index used below, or the array access throws.
	 * Empty fields become "" rather than null.
	 */
	public PersonalInfo(EditText[] details) {
		this.firstName = details[OrderInfo.FIRST_NAME].getText().toString();
		this.lastName = details[OrderInfo.LAST_NAME].getText().toString();
		this.address1 = details[OrderInfo.ADDRESS_1].getText().toString();
		this.address2 = details[OrderInfo.ADDRESS_2].getText().toString();
		this.city = details[OrderInfo.CITY].getText().toString();
		this.state = details[OrderInfo.STATE].getText().toString();
		this.zipCode = details[OrderInfo.ZIP_CODE].getText().toString();
		this.telephoneNo = details[OrderInfo.TELEPHONE_NO].getText().toString();
		this.email = details[OrderInfo.EMAIL].getText().toString();
	}

	/**
	 * The keys are the capitalized field names, such as FirstName and ZipCode, and the values go
	 * in exactly as read, with no trimming.
	 */
	public JSONObject getJSONObject() throws JSONException, UnsupportedEncodingException {
		JSONObject o = new JSONObject();
		o.put( "FirstName", firstName );
		o.put( "LastName", lastName );
		o.put( "Address1", address1 );
		o.put( "Address2", address2 );
		o.put( "City", city );
		o.put( "State", state );
		o.put( "ZipCode", zipCode );
		o.put( "TelephoneNo", telephoneNo );
		o.put( "Email", email );
		return o;
	}

	/**
	 * Fills the views from the stored details (see OrderInfo.setViews).
	 */
	public static void setViews(SharedPreferences prefs, EditText[] details) {
		// Delegates unchanged to OrderInfo and expects the same array layout as the constructor.
		OrderInfo.setViews(prefs, details);
	}

	public static void saveViews(SharedPreferences prefs, EditText[] details) {
		// Writes the views' current text through OrderInfo. An existing PersonalInfo does not
		// change; a new one must be built to see the saved text.
		OrderInfo.saveViews(prefs, details);
	}

	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
	public String getAddress1() { return address1; }
	public String getAddress2() { return address2; }
	public String getCity() { return city; }
	public String getState() { return state; }
	public String getZipCode() { return zipCode; }
	public String getTelephoneNo() { return telephoneNo; }
	public String getEmail() { return email; }

	@Override
	public int describeContents() {
		// No file descriptors are written, so the flags are zero.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the nine strings in field order, and the Parcel constructor must read them back
		// in exactly this order.
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(address1);
		dest.writeString(address2);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(zipCode);
		dest.writeString(telephoneNo);
		dest.writeString(email);
	}

	public static final Parcelable.Creator<PersonalInfo> CREATOR
		= new Parcelable.Creator<PersonalInfo>() {

			@Override
			public PersonalInfo createFromParcel(Parcel parcel) {
				// Rebuilds the object through the protected Parcel constructor.
				return new PersonalInfo( parcel );
			}

			@Override
			public PersonalInfo[] newArray(int size) {
				return new PersonalInfo[size];
			}
	};

	/**
	 * Reads in the same order writeToParcel writes.
	 */
	protected PersonalInfo(Parcel in) {
		firstName = in.readString();
		lastName = in.readString();
		address1 = in.readString();
		address2 = in.readString();
		city = in.readString();
		state = in.readString();
		zipCode = in.readString();
		telephoneNo = in.readString();
		email = in.readString();
	}
}
