/*
 * Holds one menu item and moves it between screens as a Parcel. Its fields are set once by a
 * constructor and only read afterwards. A subclass that extends the parcel must write its own
 * fields after calling writeToParcel and read them after the protected Parcel constructor, so the
 * base fields always come first.
 */
package com.caldetro.tgexpress.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldetro.tgexpress.util.MainUtils;

/**
 * One menu item of a category. The parcel holds the eight constructor fields in constructor
 * order; OrderItem appends its own fields after them.
 */
public class RestaurantMenuItem implements Parcelable {

	private int catNo;
	private String catName;
	private int itemNo;
	private String itemName;
	private String itemDescription;
	/**
	 * The base unit price, without options.
	 */
	private double itemPrice;
	/**
	 * Comma-separated option ids offered with the item.
	 */
	private String itemOption;
	private String activePeriod;

	public RestaurantMenuItem(
			int catNo,
			String catName,
			int itemNo,
			String itemName,
			String itemDescription,
			double itemPrice,
			String itemOption,
			String activePeriod) {
		this.catNo = catNo;
		this.catName = catName;
		this.itemNo = itemNo;
		this.itemName = itemName;
		this.itemDescription = itemDescription;
		this.itemPrice = itemPrice;
		this.itemOption = itemOption;
		// HourDataSource calls contains() on it, so null is kept as "".
		this.activePeriod = activePeriod != null ? activePeriod : "";
	}

	/**
	 * catName has no getter; it is only parceled and printed.
	 */
	public int getCategoryNo() { return catNo; }
	public int getItemNo() { return itemNo; }
	public String getName() { return itemName; }
	public String getDescription() { return itemDescription; }
	public double getPrice() { return itemPrice; }
	/**
	 * Formatted by MainUtils.toString, while getPrice keeps the raw double for arithmetic.
	 */
	public String getFormattedPrice() { return MainUtils.toString(itemPrice); }
	public String getOption() { return itemOption; }
	public String getActivePeriod() { return activePeriod; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel layout. Changing it breaks the Parcel constructor and any
		// subclass that appends fields.
		dest.writeInt(catNo);
		dest.writeString(catName);
		dest.writeInt(itemNo);
		dest.writeString(itemName);
		dest.writeString(itemDescription);
		dest.writeDouble(itemPrice);
		dest.writeString(itemOption);
		dest.writeString(activePeriod);
	}

	public static final Parcelable.Creator<RestaurantMenuItem> CREATOR
		= new Parcelable.Creator<RestaurantMenuItem>() {

			@Override
			public RestaurantMenuItem createFromParcel(Parcel in) {
				return new RestaurantMenuItem(in);
			}

			@Override
			public RestaurantMenuItem[] newArray(int size) {
				return new RestaurantMenuItem[size];
			}
	};

	/**
	 * Reads in the same order writeToParcel writes.
	 */
	protected RestaurantMenuItem(Parcel in) {
		catNo = in.readInt();
		catName = in.readString();
		itemNo = in.readInt();
		itemName = in.readString();
		itemDescription = in.readString();
		itemPrice = in.readDouble();
		itemOption = in.readString();
		// An item built by the public constructor never writes null here, so the empty-string rule
		// carries across the parcel.
		activePeriod = in.readString();
	}

	@Override
	public String toString() {
		// Debug text that joins the fields with spaces and leaves out itemDescription. A null
		// itemOption prints as "null".
		return catNo + " " + catName + " " + itemNo + " " + itemName + " " + itemPrice + " " + itemOption + " " + activePeriod;
	}
}
