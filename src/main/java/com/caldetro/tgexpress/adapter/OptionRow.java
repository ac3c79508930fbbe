/*
 * One renderable row: builds or rebinds its View and reports its view type.
 */
package com.caldetro.tgexpress.adapter;

import android.view.View;

public interface OptionRow {
    View getView(View convertView);

    int getViewType();
}
