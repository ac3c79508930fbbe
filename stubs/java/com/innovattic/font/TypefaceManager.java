/*
 * Stand-in for the TypefaceManager of the com.innovattic.font library, written for this app from
 * its one caller: it loads the asset fonts listed in res/xml/fonts.xml.
 */
package com.innovattic.font;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the fonts named in an XML resource of the form
 * {@code <fonts><font name="Oswald" file="fonts/Oswald-Regular.ttf"/></fonts>}.
 */
public final class TypefaceManager {

    private static final Map<String, Typeface> fonts = new HashMap<String, Typeface>();

    private TypefaceManager() {
    }

    /**
     * Reads every font element of xmlRes and loads its file from the assets. A font that cannot be
     * loaded is logged and skipped.
     */
    public static synchronized void initialize(Context context, int xmlRes) {
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "font".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    String file = parser.getAttributeValue(null, "file");
                    if (name == null || file == null || fonts.containsKey(name)) {
                        continue;
                    }
                    try {
                        fonts.put(name, Typeface.createFromAsset(context.getAssets(), file));
                    } catch (RuntimeException e) {
                        Log.e("TypefaceManager", "Cannot load font " + file, e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TypefaceManager", "Cannot read font list", e);
        } finally {
            parser.close();
        }
    }
}
