/*
 * Holds one entry of a restaurant's schedule: a date, a period label, opening and closing times as
 * strings, and an integer service value, each returned unchanged by its getter.
 */
package com.caldetro.tgexpress.model;

public class Hour
{
	private int restaurantId;
	private String c_Date;
	private String c_Period;
	private String c_Open;
	private String c_Close;
	private int i_Service;
	
	public Hour(
			int restaurantId, 
			String c_Date, 
			String c_Period, 
			String c_Open, 
			String c_Close, 
			int i_Service) 
	{
		this.restaurantId = restaurantId;
		this.c_Date = c_Date;
		this.c_Period = c_Period;
		this.c_Open = c_Open;
		this.c_Close = c_Close;
		this.i_Service = i_Service;
	}
	
	public int getRestaurantId() { return restaurantId; }
	public String getDate() { return c_Date; }
	public String getPeriod() { return c_Period; }
	public String getOpen() { return c_Open; }
	public String getClose() { return c_Close; }
	public int getService() { return i_Service; }
}
