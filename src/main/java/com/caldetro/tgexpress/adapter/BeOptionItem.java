/*
 * Data behind one option-list row: its row kind and title.
 */
package com.caldetro.tgexpress.adapter;

public interface BeOptionItem {
    OptionRowType getOptionRowType();

    String getTitle();
}
