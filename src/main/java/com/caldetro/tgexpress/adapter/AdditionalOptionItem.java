/*
 * Holds one optional add-on for the option list. The title is fixed, the ticked flag can change,
 * and the linked option stays null until setOptionItem is called.
 */
package com.caldetro.tgexpress.adapter;

import com.caldetro.tgexpress.fragment.NewMenuItemFragment;

/**
 * One optional extra: its name, the option it stands for and whether it is ticked.
 */
public class AdditionalOptionItem implements BeOptionItem {
    private final String title;
    /**
     * Starts out false. Only setSelected changes it.
     */
    private boolean selected;
    private NewMenuItemFragment.OptionItem optionItem;

    public AdditionalOptionItem(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public NewMenuItemFragment.OptionItem getOptionItem() {
        return optionItem;
    }

    public void setOptionItem(NewMenuItemFragment.OptionItem optionItem) {
        this.optionItem = optionItem;
    }

    @Override
    public OptionRowType getOptionRowType() {
        // Tells the list which kind of row renders this item.
        return OptionRowType.ADDITIONAL_ROW;
    }
}
