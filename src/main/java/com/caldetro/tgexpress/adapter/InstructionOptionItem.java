/*
 * Pairs a fixed row title with an instruction string that can change. InstructionRow reads the
 * instruction and writes it back after the user edits it in its dialog.
 */
package com.caldetro.tgexpress.adapter;

/**
 * The special instruction text of a menu item. NewMenuItemFragment.DEFAULT_INSTRUCTION means none
 * has been entered.
 */
public class InstructionOptionItem implements BeOptionItem {
    private final String title;
    private String instruction;

    public InstructionOptionItem(String title, String instruction) {
        this.title = title;
        this.instruction = instruction;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        // Stores the text exactly as given, including an empty string. Nothing here maps it back
        // to the default.
        this.instruction = instruction;
    }

    @Override
    public OptionRowType getOptionRowType() {
        return OptionRowType.INSTRUCTION_ROW;
    }
}
