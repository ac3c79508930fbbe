/*
 * Subclasses RadioGroup only to give the layouts their own type; both constructors pass straight
 * to the parent, the two-argument one serving layout inflation.
 */
package com.caldetro.tgexpress.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A RadioGroup shown as a row of segments (takeout/delivery, ASAP/advance). It adds no API; the
 * layouts give it its look.
 */
public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
