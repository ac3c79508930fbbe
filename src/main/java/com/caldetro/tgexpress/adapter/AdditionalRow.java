/*
 * Shows one checkbox option as a list row and writes checkbox changes back to its
 * AdditionalOptionItem. getView either inflates a new row, building a ViewHolder and wiring a
 * checked-change listener once, or reuses a recycled row's holder, then binds this row's item into
 * it. The listener stores the new state on the item tagged on the checkbox, then notifies
 * mListener, so the item's selected flag and any outer listener stay in step.
 */
package com.caldetro.tgexpress.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.fragment.NewMenuItemFragment;

public class AdditionalRow implements OptionRow {
    private final LayoutInflater inflater;
    private final AdditionalOptionItem optionItem;

    public static interface OnAdditionalRowListener {
        void onCheckdChanged(NewMenuItemFragment.OptionItem selectedItem, boolean selected);
    }

    private OnAdditionalRowListener mListener;

    public void setOnAdditionalRowListener(OnAdditionalRowListener eventListener) {
        mListener = eventListener;
    }

    /**
     * The item must be an AdditionalOptionItem; any other BeOptionItem fails the cast with
     * ClassCastException here.
     */
    public AdditionalRow(LayoutInflater inflater, BeOptionItem optionItem) {
        this.optionItem = (AdditionalOptionItem) optionItem;
        this.inflater = inflater;
    }

    @Override
    public View getView(View convertView) {
        View view;
        final ViewHolder holder;
        if (convertView == null) {
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.option_additional_row, null);
            TextView titleText = (TextView) viewGroup.findViewById(R.id.option_additional_title);
            CheckBox optionalCheckBox = (CheckBox) viewGroup.findViewById(R.id.option_additional_checkbox);
            holder = new ViewHolder(titleText, optionalCheckBox);
            // This listener is wired only on inflation and stays with recycled views, so it
            // notifies the mListener of the row that inflated the view, not of the row now binding
            // it.
            holder.optionalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The item is taken from the checkbox tag, which is set each time the row is bound.
                    AdditionalOptionItem aditionalItem = (AdditionalOptionItem) holder.optionalCheckBox.getTag();
                    aditionalItem.setSelected(isChecked);
                    if (mListener != null) {
                        mListener.onCheckdChanged(aditionalItem.getOptionItem(), isChecked);
                    }
                }
            });
            viewGroup.setTag(holder);
            view = viewGroup;
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // Must come before setChecked: if the recycled checkbox's state differs, setChecked fires
        // the listener, which then reads this row's item rather than the previous owner's.
        holder.optionalCheckBox.setTag(optionItem);
        holder.titleView.setText(optionItem.getTitle());
        holder.optionalCheckBox.setChecked(optionItem.isSelected());

        return view;
    }

    @Override
    public int getViewType() {
        // ADDITIONAL_ROW's ordinal is 2, inside the 0 to 3 range that
        // OptionItemAdapter.getViewTypeCount allows.
        return OptionRowType.ADDITIONAL_ROW.ordinal();
    }

    static class ViewHolder {
        final TextView titleView;
        final CheckBox optionalCheckBox;

        private ViewHolder(TextView titleView, CheckBox optionalCheckBox) {
            this.titleView = titleView;
            this.optionalCheckBox = optionalCheckBox;
        }
    }
}
