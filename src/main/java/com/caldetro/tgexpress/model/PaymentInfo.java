/*
 * Holds a payment choice, plus card details when they are supplied, and turns it into a JSONObject
 * with the same seven keys either way. getJSONObject always sends the card keys as empty strings,
 * while getJSONObjectWithCreditCardInfo fills them from the stored card fields.
 */
package com.caldetro.tgexpress.model;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

//for json String
public class PaymentInfo {

	private String paymentType;
	private String payPalPayment;
	private String holder;
	private String cardNumber;
	private String expiration;
	private String securityCode;
	private String cardType;
	
	public PaymentInfo(
			String paymentType,
			String payPalPayment,
			String holder,
			String cardNumber,
			String expiration,
			String securityCode,
			String cardType
	) {
		this.paymentType = paymentType;
		this.payPalPayment = payPalPayment;
		this.holder = holder;
		this.cardNumber = cardNumber;
		this.expiration = expiration;
		this.securityCode = securityCode;
		this.cardType = cardType;
	}
	
	/**
	 * Leaves every card field null, so only getJSONObject can serialize such an object; the card
	 * variant calls methods on cardNumber.
	 */
	public PaymentInfo(
			String paymentType,
			String payPalPayment) {
		
		this.paymentType = paymentType;
     	this.payPalPayment = payPalPayment;
	}
	
	public JSONObject getJSONObject() throws JSONException, UnsupportedEncodingException {
		// When card information is not collected
		JSONObject o = new JSONObject();
		o.put( "SecurityCode", "");
		o.put( "Expiration", "" );
		o.put( "CardType", "");
		o.put( "CardNumber", "" );
		o.put( "Holder", "" );
		o.put( "PaymentType", paymentType );
		o.put( "PayPalPayment", payPalPayment );
		return o;
	}
    
    public JSONObject getJSONObjectWithCreditCardInfo() throws JSONException, UnsupportedEncodingException {
		
		// Strips surrounding whitespace and every dash, so " 1234-5678 " becomes "12345678"; other
		// characters inside the number, such as spaces, remain.
		String c_card_no = cardNumber.trim().replace("-", "");
        JSONObject o = new JSONObject();
		o.put( "SecurityCode", securityCode);
		o.put( "Expiration", expiration );
		o.put( "CardType", cardType);
		o.put( "CardNumber", c_card_no );
		o.put( "Holder", holder );
		o.put( "PaymentType", paymentType );
		o.put( "PayPalPayment", payPalPayment );
		return o;
}
}
