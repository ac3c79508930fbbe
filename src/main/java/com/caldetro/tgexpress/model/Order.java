/*
 * Holds an order's line items and money totals, together with tip, coupon, delivery flag and order
 * number, and passes between Android components as a Parcelable. writeToParcel writes the item
 * count, then the items, then each field in a fixed order, and the private Parcel constructor
 * reads them back in that same order, so a new field must be added at the same position in both.
 * Several totals have setters, so the object is updated in place after construction.
 */
package com.caldetro.tgexpress.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Order implements Parcelable {
	private OrderItem[] items;
	private double subTotal;
	private double taxPercent;
	private double taxAmt;
	private double totalCharge;
	private double total;
	private double tipAmt; 
	private int couponId;
	/**
	 * An int rather than a boolean; the class stores and parcels whatever value it is given
	 * without checking it.
	 */
	private int isDelivery;
    private String orderNo;
	
	public Order(
			OrderItem[] items, 
			double subTotal, 
			double taxPercent, 
			double taxAmt,
			double totalCharge,
			double total, 
			double tipAmt,
			int couponId,
			int isDelivery,
            String orderNo
			) {
		
		this.items = items;
		this.subTotal = subTotal;
		this.taxPercent = taxPercent;
		this.taxAmt = taxAmt;
		this.totalCharge = totalCharge;
		this.total = total;
		this.tipAmt = tipAmt;
		this.couponId = couponId;
		this.isDelivery = isDelivery;
        this.orderNo = orderNo;
	}
	
	private Order(Parcel parcel) {
		// Reading the count first lets the array be allocated at the right size before
		// readTypedArray fills it; a three-item order writes 3 and then the three items.
		this.items = new OrderItem[parcel.readInt()];
		parcel.readTypedArray(items, OrderItem.CREATOR);
		this.subTotal = parcel.readDouble();
		this.taxPercent = parcel.readDouble();
		this.taxAmt = parcel.readDouble();
		this.totalCharge = parcel.readDouble();
		this.total = parcel.readDouble();
		this.tipAmt = parcel.readDouble();
		this.couponId = parcel.readInt();
		this.isDelivery = parcel.readInt();
        this.orderNo = parcel.readString();
	}
	
	public int size() { return items.length; }
	/**
	 * Indexes the array directly, so i must be between 0 and size()-1.
	 */
	public OrderItem getItem(int i) { return items[i]; }
	public double getSubTotal() { return subTotal; }
	public double getTaxPercent() { return taxPercent; }
	public double getTaxAmt() { return taxAmt; }
	public double getTotalCharge() { return totalCharge; }
	public double getTotal() { return total; }
	public double getTipAmt() { return tipAmt; }
	public int getCouponId() { return couponId; }
	
	public void setTipAmt(double tipAmt) {
		this.tipAmt = tipAmt;
	}
	
	public void setCouponId(int couponId) {
		this.couponId = couponId;
	}
	
	public void setIsDelivery(int isDelivery) {
		this.isDelivery = isDelivery;
	}

        public int getIsDelivery() {
                return this.isDelivery;
        }
    public String getOrderNo() { return orderNo; }
    
    public void setSubTotal(double value) { this.subTotal = value; }
    public void setTaxValue(double value) { this.taxAmt = value; }
    public void setTotal(double value) { this.total = value; }

	/**
	 * The framework uses this to rebuild Orders from a parcel; it delegates to the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Order> CREATOR
		= new Parcelable.Creator<Order>() {
	
			@Override
			public Order createFromParcel(Parcel parcel) {
				return new Order( parcel );
			}
	
			@Override
			public Order[] newArray(int size) {
				return new Order[size];
			}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// items must be non-null here, because its length is read before anything else is written.
		dest.writeInt(items.length);
		dest.writeTypedArray( items, 0 );
		dest.writeDouble(subTotal);
		dest.writeDouble(taxPercent);
		dest.writeDouble(taxAmt);
		dest.writeDouble(totalCharge);
		dest.writeDouble(total);
		dest.writeDouble(tipAmt);
		dest.writeInt(this.couponId);
		dest.writeInt(this.isDelivery);
        dest.writeString(this.orderNo);
	}
}
