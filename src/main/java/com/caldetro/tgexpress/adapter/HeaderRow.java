/*
 * Binds a section title into a header row view, reusing a recycled view when one is passed in.
 */
package com.caldetro.tgexpress.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.caldetro.tgexpress.R;

/**
 * Row that shows a HeaderOptionItem's title as a section header.
 */
public class HeaderRow implements OptionRow {
    private final LayoutInflater inflater;
    private final BeOptionItem optionItem;

    public HeaderRow(LayoutInflater inflater, BeOptionItem optionItem) {
        this.inflater = inflater;
        this.optionItem = optionItem;
    }

    @Override
    public View getView(View convertView) {
        View view = convertView;
        if (view == null) {
            // The layout is inflated without a parent. Any recycled view passed in must come from
            // this same layout, because the title is looked up by its id.
            view = inflater.inflate(R.layout.option_header_row, null);
        }
        TextView titleView = (TextView) view.findViewById(R.id.option_header_title);
        titleView.setText(optionItem.getTitle());
        return view;
    }

    @Override
    public int getViewType() {
        // The row type's ordinal serves as the view type, matching what HeaderOptionItem reports
        // as its row type.
        return OptionRowType.HEADER_ROW.ordinal();
    }
}
