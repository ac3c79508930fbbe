/*
 * String constants naming the five tabs, the same labels AppMainTabActivity uses as tab ids.
 */
package com.caldetro.tgexpress.base;

public class AppConstants {
    public static final String TAB_HOME = "Home";
    public static final String TAB_MENU = "Menu";
    public static final String TAB_COUPON = "Coupon";
    public static final String TAB_HISTORY = "History";
    public static final String TAB_MORE = "More";
}
