/*
 * Feeds a ListView from a list of BeOptionItem data. The constructor turns each item, in order,
 * into an OptionRow picked by its row type and registers the adapter itself as that row's
 * listener. After that the row list is fixed, and getCount, getItemViewType and getView delegate
 * to the row at a position. Instruction clicks, checkbox changes and required-row clicks pass
 * through the adapter's listener methods and go on to whichever outer listener is set, or are
 * dropped if none is.
 */
package com.caldetro.tgexpress.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caldetro.tgexpress.fragment.NewMenuItemFragment;

import java.util.ArrayList;
import java.util.List;

public class OptionItemAdapter extends BaseAdapter implements InstructionRow.OnInstructionRowListener, AdditionalRow.OnAdditionalRowListener, RequiredRow.OnRequiredRowListener {
    /**
     * Filled once by the constructor; position n is always row n, and each row keeps its own item
     * for the adapter's lifetime.
     */
    final List<OptionRow> rows = new ArrayList<OptionRow>();

    public static interface OnInstructionRowOfAdapterListener {
        void onInstructionRowOfAdapterClick(String instruction);
    }

    private OnInstructionRowOfAdapterListener instructionListener;

    public void setOnInstructionRowOfAdapterClickListener(OnInstructionRowOfAdapterListener eventListener) {
        instructionListener = eventListener;
    }

    @Override
    public void onInstructionRowClick(String instruction) {
        // Events that arrive before a listener is set are dropped, not queued.
        if (instructionListener != null) {
            instructionListener.onInstructionRowOfAdapterClick(instruction);
        }
    }

    public static interface OnAdditionalRowOfAdapterListener {
        void onCheckdChanged(NewMenuItemFragment.OptionItem selectedItem, boolean selected);
    }

    private OnAdditionalRowOfAdapterListener additionalListener;

    public void setOnAdditionalRowListener(OnAdditionalRowOfAdapterListener eventListener) {
        additionalListener = eventListener;
    }

    @Override
    public void onCheckdChanged(NewMenuItemFragment.OptionItem selectedItem, boolean selected) {
        if (additionalListener != null) {
            additionalListener.onCheckdChanged(selectedItem, selected);
        }
    }

    public static interface OnRequiredRowOfAdapterListener {
        void onRequiredRowClick(NewMenuItemFragment.OptionItem selectedItem);
    }

    private OnRequiredRowOfAdapterListener requiredListener;

    public void setOnRequiredRowClickListener(OnRequiredRowOfAdapterListener eventListener) {
        requiredListener = eventListener;
    }

    @Override
    public void onRequiredRowClick(NewMenuItemFragment.OptionItem selectedItem) {
        if (requiredListener != null) {
            requiredListener.onRequiredRowClick(selectedItem);
        }
    }

    public OptionItemAdapter(List<BeOptionItem> optionItems, Context context) {
        for (BeOptionItem optionItem : optionItems) {
            switch (optionItem.getOptionRowType()) {
                case HEADER_ROW:
                    HeaderRow headerRow = new HeaderRow(LayoutInflater.from(context), optionItem);
                    rows.add(headerRow);
                    break;
                case REQUIRE_ROW:
                    RequiredRow requiredRow = new RequiredRow(LayoutInflater.from(context), optionItem);
                    // Outer listeners may be set after construction: rows hold the adapter itself,
                    // which reads the current outer listener when an event arrives.
                    requiredRow.setOnRequiredRowClickListener(this);
                    rows.add(requiredRow);
                    break;
                case ADDITIONAL_ROW:
                    AdditionalRow additionalRow = new AdditionalRow(LayoutInflater.from(context), optionItem);
                    additionalRow.setOnAdditionalRowListener(this);
                    rows.add(additionalRow);
                    break;
                case INSTRUCTION_ROW:
                    InstructionRow instructionRow = new InstructionRow(LayoutInflater.from(context), optionItem);
                    instructionRow.setOnInstructionRowClickListener(this);
                    rows.add(instructionRow);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getViewType can return: rows return their type's ordinal, 0 to 3,
        // and the enum has 4 values.
        return OptionRowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getViewType();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the option item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The ListView only passes back a convertView of the same view type, which is what lets
        // each row cast a recycled view's tag to its own ViewHolder.
        return rows.get(position).getView(convertView);
    }
}
