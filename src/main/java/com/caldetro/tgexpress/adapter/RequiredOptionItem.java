/*
 * Data for a required-choice row: a title, a description, an optional list of choices and the
 * chosen one. The helpers give the choices as plain names and find the chosen one's position in
 * the list.
 */
package com.caldetro.tgexpress.adapter;

import com.caldetro.tgexpress.fragment.NewMenuItemFragment;

import java.util.ArrayList;

public class RequiredOptionItem implements BeOptionItem {
    private String title;
    private String description;
    private ArrayList<NewMenuItemFragment.OptionItem> items;
    private NewMenuItemFragment.OptionItem optionItem;

    public RequiredOptionItem(String title, String description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getItems and both
     * helpers.
     */
    public void setItems(ArrayList<NewMenuItemFragment.OptionItem> items) {
        this.items = items;
    }

    public ArrayList<NewMenuItemFragment.OptionItem> getItems() {
        return items;
    }

    public void setSelectedItem(NewMenuItemFragment.OptionItem optionItem) {
        this.optionItem = optionItem;
    }

    public int getItemIndexInTheList() {
        // Gives 0 when nothing is chosen or there is no list, and indexOf's -1 when the chosen
        // item is not in the list. Example: choices [A, B, C] with B chosen gives 1.
        return optionItem != null && items != null ? items.indexOf(optionItem) : 0;
    }

    public String[] getItemsInStringFormat() {
        String[] array;
        // Null and empty lists both give null rather than an empty array; otherwise names keep
        // list order, so [A, B] gives A's and B's optName in that order.
        if (items != null && items.size() > 0) {
            array = new String[items.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = items.get(i).getOptName();
            }
        } else {
            array = null;
        }
        return array;
    }

    @Override
    public OptionRowType getOptionRowType() {
        return OptionRowType.REQUIRE_ROW;
    }
}
