/*
 * Gives the caller an action bar helper; createInstance ignores the activity and returns an empty
 * instance, so nothing is ever changed.
 */
package com.caldetro.tgexpress;

import android.app.Activity;

/**
 * Action bar helper for HomeActivity. The framework action bar needs no help, so the instance
 * does nothing.
 */
public class ActionBarHelper {

    /**
     * Called from a field initializer, before onCreate, so it must not touch the window.
     */
    public static ActionBarHelper createInstance(Activity activity) {
        return new ActionBarHelper();
    }
}
