/*
 * Static helpers: a reversible string cipher (AES in CBC mode with PKCS5 padding, carried as
 * Base64 text), price formatting, builders that append header, item and separator rows to an order
 * TableLayout, and checks for e-mail and numeric input. encrypt and decrypt invert each other only
 * because both take the key from KEY and the IV from IV. addTableHeader and addTableRow fill the
 * same four columns in the same order, so a change to one column layout must be made in both.
 */
package com.caldetro.tgexpress.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caldetro.tgexpress.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MainUtils {

    /**
     * Used as the AES key through its UTF-8 bytes, which must number 16, 24 or 32 or Cipher.init
     * throws InvalidKeyException; changing it leaves text encrypted earlier unreadable.
     */
    private static final String KEY = "AES_KEY_16_BYTES";
    /**
     * Shared by encryption and decryption; CBC recovers the plaintext only with the same IV that
     * encrypted it.
     */
    private static final byte[] IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * PKCS5 padding always adds 1 to 16 bytes, so the output is the next multiple of 16 above the
     * input length: 5 bytes give 16, and 16 bytes give 32.
     */
    private static byte[] aesEncrypt(byte[] raw, byte[] clear)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(IV));
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    /**
     * Input that is not a multiple of 16 bytes raises IllegalBlockSizeException; a wrong key or
     * altered data usually fails the padding check with BadPaddingException.
     */
    private static byte[] aesDecrypt (byte[] raw, byte[] encrypted)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(IV));
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * Base64.DEFAULT wraps lines and appends a newline, so a 5-byte message yields 16 cipher
     * bytes, 24 Base64 characters and a trailing line break.
     */
    public static String encrypt(String message) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException {
        return Base64.encodeToString(aesEncrypt(KEY.getBytes("UTF-8"), message.getBytes("UTF-8")), Base64.DEFAULT);
    }

    public static String decrypt(String encryptedMessage) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException {
        // Malformed Base64 throws IllegalArgumentException, which is unchecked and not among the
        // declared exceptions.
        byte[] enc = Base64.decode(encryptedMessage, Base64.DEFAULT);
        // Decodes with the platform default charset, UTF-8 on Android, which matches the encoding
        // used in encrypt.
        return new String(aesDecrypt(KEY.getBytes("UTF-8"), enc));
    }

    /**
     * Rounds half up to two decimals after a dollar sign, e.g. 3.456 gives $3.46 and -1.5 gives
     * $-1.50; the default locale may print a comma instead of a point.
     */
    public static String toString(double price) {
        return String.format("$%.2f", price);
    }

    /**
     * Appends a full-width, 1-pixel line in the item_separator color after the rows already in
     * table.
     */
    public static void addTableSeparator(Context context, TableLayout table) {
        View v = new View(context);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        v.setPadding(0, 5, 0, 5);
        v.setBackgroundColor(context.getResources().getColor(R.color.item_separator));
        table.addView(v);
    }

    /**
     * No background color is set, so this 1-pixel child spaces the rows apart rather than drawing
     * a line.
     */
    public static void addTableSeparatorForTotal(Context context, TableLayout table) {
        View v = new View(context);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        v.setPadding(0, 5, 0, 5);
        table.addView(v);
    }

    public static void addTableHeader(Context context, TableLayout table) {
        TableRow row = new TableRow(context);
        row.setPadding(0, 0, 0, 10);
        table.addView(row);

        Typeface oswaldTF = Typeface.createFromAsset(context.getAssets(), "fonts/Oswald-Regular.ttf");
        // Already converted to pixels, hence COMPLEX_UNIT_PX below so the size is not scaled
        // twice.
        int textValue = context.getResources().getDimensionPixelSize(R.dimen.confirm_text_size);

        // number
        TextView tv = new TextView(context);
        tv.setText(R.string.item_no);
        tv.setPadding(0, 0 , 10, 0);
        tv.setTextColor(context.getResources().getColor(R.color.title_text));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValue);
        tv.setTypeface(oswaldTF);
        row.addView(tv);

        // content
        tv = new TextView(context);
        tv.setText(R.string.item);
        tv.setPadding(0, 0 , 10, 0);
        tv.setTextColor(context.getResources().getColor(R.color.title_text));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValue);
        tv.setTypeface(oswaldTF);
        row.addView(tv);

        //amt
        tv = new TextView(context);
        tv.setText(R.string.amt);
        tv.setPadding(0, 0, 10, 0);
        tv.setTextColor(context.getResources().getColor(R.color.title_text));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValue);
        tv.setTypeface(oswaldTF);
        row.addView(tv);

        //price
        tv = new TextView(context);
        tv.setText(R.string.price);
        tv.setTextColor(context.getResources().getColor(R.color.title_text));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValue);
        tv.setTypeface(oswaldTF);
        row.addView(tv);
    }

    /**
     * Appends and returns one item row: the number, a cell stacking name over note, a centred
     * amount and a right-aligned price. The row's view id is number, so repeated numbers give
     * repeated ids.
     */
    public static TableRow addTableRow(Context context, TableLayout table, int number, String name, String note, int amt, double price) {
        TableRow row = new TableRow(context);
        row.setId(number);
        row.setPadding(0, 10, 0, 10);
        table.addView(row);

        Typeface oswaldTF = Typeface.createFromAsset(context.getAssets(), "fonts/Oswald-Regular.ttf");
        Typeface openSansTF = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

        int optionValue = context.getResources().getDimensionPixelSize(R.dimen.confirm_option_text_size);
        int textValue = context.getResources().getDimensionPixelSize(R.dimen.confirm_text_size);

        Log.d("TGExpress", "MainUtils - textSizeValue: " + textValue + ", optionValue: " + optionValue);

        // number
        TextView tv = new TextView(context);
        tv.setText(String.valueOf(number));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValue);
        tv.setTextColor(context.getResources().getColor(R.color.label_text));
        tv.setTypeface(oswaldTF);
        tv.setShadowLayer(3, 5, 5, Color.LTGRAY);
        row.addView(tv);

        // Stacking name and note here keeps them in one table cell, the second column under the
        // item heading.
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        row.addView(ll);

        // content
        tv = new TextView(context);
        tv.setText(name);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValue);
        tv.setTextColor(context.getResources().getColor(R.color.label_text));
        tv.setTypeface(oswaldTF);
        tv.setShadowLayer(3, 5, 5, Color.LTGRAY);
        ll.addView(tv);

        tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, optionValue);
        tv.setTextColor(context.getResources().getColor(R.color.label_text));
        tv.setTypeface(null, Typeface.ITALIC);
        tv.setText(note);
        tv.setTypeface(openSansTF, Typeface.ITALIC);
        ll.addView(tv);

        //amt
        tv = new TextView(context);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setText(String.valueOf(amt));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValue);
        tv.setTextColor(context.getResources().getColor(R.color.label_text));
        tv.setTypeface(oswaldTF);
        tv.setShadowLayer(3, 5, 5, Color.LTGRAY);
        row.addView(tv);

        //price
        tv = new TextView(context);
        tv.setGravity(Gravity.RIGHT);
        // No dollar sign here, unlike toString(double): 7.0 shows as 7.00.
        tv.setText(String.format("%.2f", price));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValue);
        tv.setTextColor(context.getResources().getColor(R.color.label_text));
        tv.setTypeface(oswaldTF);
        tv.setShadowLayer(3, 5, 5, Color.LTGRAY);
        row.addView(tv);

        return row;
    }

    /**
     * matches() requires the whole string to fit EMAIL_ADDRESS; a null email throws
     * NullPointerException.
     */
    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Also true for surrounding whitespace, exponents such as 1e3, NaN and Infinity; null throws
     * NullPointerException instead of returning false.
     */
    public static boolean isDouble(String str) {
        try {
            Double.parseDouble(str);
        }
        catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Only a signed or unsigned decimal within int range passes: -12 is true, while 2147483648,
     * 1.0, " 5" and null are all false.
     */
    public static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
        }
        catch(NumberFormatException e) {
            return false;
        }
        return true;
    }
}
