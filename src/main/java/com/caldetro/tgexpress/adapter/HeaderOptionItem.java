/*
 * An immutable, title-only item that the list renders as a header row. It carries no selection
 * state.
 */
package com.caldetro.tgexpress.adapter;

/**
 * A section title in the option list, such as "Required Choices" or an option group's name.
 */
public class HeaderOptionItem implements BeOptionItem {
    private final String title;

    public HeaderOptionItem(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public OptionRowType getOptionRowType() {
        return OptionRowType.HEADER_ROW;
    }
}
