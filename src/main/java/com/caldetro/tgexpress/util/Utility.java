/*
 * Static helpers for screens: a pass-through to the app's shared preference file, a one-button
 * alert dialog, and a card number check that normalizes input before handing it to the form
 * validator library.
 */
package com.caldetro.tgexpress.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.andreabaccega.formedittextvalidator.CreditCardValidator;
import com.caldetro.tgexpress.base.AppMainTabActivity;

/**
 * Helpers shared by the screens: the app's preference file, a plain message box and the card
 * number check.
 */
public class Utility {

    /**
     * The same preference file as AppMainTabActivity.getSharedPreferences.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return AppMainTabActivity.getSharedPreferences(context);
    }

    /**
     * Shows the title and message with a single "OK" that only dismisses the dialog. Must be
     * called on the UI thread.
     */
    public static void messageBox(String title, String message, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
               .setMessage(message)
               .setNegativeButton("OK", null)
               .show();
    }

    /**
     * Spaces and dashes are removed first; then 13 to 19 digits must pass the Luhn check. The
     * validator throws NumberFormatException on any other character.
     */
    public static boolean isCreditCardValid(String cardNumber) {
        // Null is rejected first, so replace is never called on it.
        if (cardNumber == null) {
            return false;
        }
        // For example, a 16-digit number written in four groups separated by spaces or dashes
        // shrinks to 16 digits and goes on to the Luhn check, while 12 digits is rejected here
        // without reaching the validator.
        String digits = cardNumber.replace(" ", "").replace("-", "");
        if (digits.length() < 13 || digits.length() > 19) {
            return false;
        }
        try {
            return CreditCardValidator.validateCardNumber(digits);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
