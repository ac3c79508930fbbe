/*
 * Registers empty shadows, so no Robolectric method replaces TabHost's own code. Extending
 * ShadowViewGroup keeps Robolectric's view-group handling, and TabSpec's shadow needs no base
 * class.
 */
package com.caldetro.tgexpress;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own Android code in the host: Robolectric's own shadows
 * of them call the tab listener for setCurrentTab(-3), which Android ignores
 * (AppMainTabActivity makes that call).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
