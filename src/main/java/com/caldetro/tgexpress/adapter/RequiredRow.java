/*
 * Renders one required-choice group and lets the user pick an option for it. getView binds the
 * title and description through a cached ViewHolder. showChoices builds a single-choice dialog
 * from the item's names, with the current choice checked. A pick writes the option and a formatted
 * description back into the RequiredOptionItem, so the next bind shows them, and then tells the
 * listener.
 */
package com.caldetro.tgexpress.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.fragment.NewMenuItemFragment;

/**
 * Row that shows a RequiredOptionItem's group and current choice. Tapping it opens a single-choice
 * dialog; a pick updates the item and notifies mListener.
 */
public class RequiredRow implements OptionRow {
    private final LayoutInflater inflater;
    private final RequiredOptionItem optionItem;

    /**
     * Called with the chosen option after the item has already been updated.
     */
    public static interface OnRequiredRowListener {
        void onRequiredRowClick(NewMenuItemFragment.OptionItem selectedItem);
    }

    private OnRequiredRowListener mListener;

    public void setOnRequiredRowClickListener(OnRequiredRowListener eventListener) {
        mListener = eventListener;
    }

    public RequiredRow(LayoutInflater inflater, BeOptionItem optionItem) {
        // The cast happens at construction, so only RequiredOptionItem instances are accepted.
        this.optionItem = (RequiredOptionItem) optionItem;
        this.inflater = inflater;
    }

    @Override
    public View getView(View convertView) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.option_required_row, null);
            holder = new ViewHolder((TextView) viewGroup.findViewById(R.id.option_required_title),
                    (TextView) viewGroup.findViewById(R.id.option_required_description));
            viewGroup.setTag(holder);
            view = viewGroup;
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.titleView.setText(optionItem.getTitle());
        // Shows whatever description the item holds, including the one written by the last pick.
        holder.descriptionView.setText(optionItem.getDescription());
        // Set on every bind, so a recycled view opens the dialog of the item it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoices();
            }
        });
        return view;
    }

    private void showChoices() {
        String[] names = optionItem.getItemsInStringFormat();
        // Without names there is nothing to choose, so the tap does nothing.
        if (names == null) {
            return;
        }
        // The checked index comes from getItemIndexInTheList, and the tapped position indexes
        // getItems. The names and items must therefore be in the same order.
        new AlertDialog.Builder(inflater.getContext())
                .setTitle(optionItem.getTitle())
                .setSingleChoiceItems(names, optionItem.getItemIndexInTheList(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissed first, so a single tap both picks and closes; there is
                                // no OK button.
                                dialog.dismiss();
                                NewMenuItemFragment.OptionItem item = optionItem.getItems().get(which);
                                optionItem.setSelectedItem(item);
                                // For example, an option named Large with an extra charge of 1.5
                                // gives "Large - $1.50".
                                optionItem.setDescription(String.format("%s - $%.2f",
                                        item.getOptName(), item.getExtraCharge()));
                                // The listener is optional and only runs after a pick.
                                if (mListener != null) {
                                    mListener.onRequiredRowClick(item);
                                }
                            }
                        })
                .show();
    }

    @Override
    public int getViewType() {
        // Uses the REQUIRE_ROW ordinal as the view type, which differs from the ordinals used by
        // the header and instruction rows.
        return OptionRowType.REQUIRE_ROW.ordinal();
    }

    static class ViewHolder {
        final TextView titleView;
        final TextView descriptionView;

        private ViewHolder(TextView titleView, TextView descriptionView) {
            this.titleView = titleView;
            this.descriptionView = descriptionView;
        }
    }
}
