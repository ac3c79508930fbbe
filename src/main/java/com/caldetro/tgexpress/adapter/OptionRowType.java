/*
 * The four row kinds; their ordinals double as adapter view types.
 */
package com.caldetro.tgexpress.adapter;

public enum OptionRowType {
    HEADER_ROW, REQUIRE_ROW, ADDITIONAL_ROW, INSTRUCTION_ROW
}
