/*
 * Renders and edits the special-instruction row. getView binds the item through a cached
 * ViewHolder and installs a click handler that opens showEditor. The editor's OK button writes the
 * text into the shared InstructionOptionItem and then notifies the listener. Both the row and the
 * editor take their text from getEnteredText, so the placeholder only ever appears as a hint and
 * never as editable text.
 */
package com.caldetro.tgexpress.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.fragment.NewMenuItemFragment;

/**
 * Row that shows the special instruction, or the default text as a hint. Tapping it opens a text
 * dialog; OK stores the text in the item and notifies mListener.
 */
public class InstructionRow implements OptionRow {
    private final LayoutInflater inflater;
    private final InstructionOptionItem optionItem;

    /**
     * Receives the new text after OK is pressed, not the tap on the row.
     */
    public static interface OnInstructionRowListener {
        void onInstructionRowClick(String instruction);
    }

    /**
     * May stay null; the dialog checks it before calling.
     */
    private OnInstructionRowListener mListener;

    public void setOnInstructionRowClickListener(OnInstructionRowListener eventListener) {
        mListener = eventListener;
    }

    public InstructionRow(LayoutInflater inflater, BeOptionItem optionItem) {
        // The cast happens at construction, so passing any other kind of item fails here rather
        // than while binding.
        this.optionItem = (InstructionOptionItem) optionItem;
        this.inflater = inflater;
    }

    /**
     * The text to edit; empty while the item still holds the default placeholder.
     */
    private String getEnteredText() {
        String instruction = optionItem.getInstruction();
        // For example, an item that still holds DEFAULT_INSTRUCTION yields "", so the field shows
        // the hint instead of the placeholder as real text.
        return instruction == null || NewMenuItemFragment.DEFAULT_INSTRUCTION.equals(instruction)
                ? "" : instruction;
    }

    @Override
    public View getView(View convertView) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the holder caches the two text views found by id.
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.option_instruction_row, null);
            holder = new ViewHolder((TextView) viewGroup.findViewById(R.id.option_instruction_title),
                    (TextView) viewGroup.findViewById(R.id.option_instruction_text));
            // Keeping the holder in the tag lets a recycled view skip the id lookups.
            viewGroup.setTag(holder);
            view = viewGroup;
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.titleView.setText(optionItem.getTitle());
        // The hint and text are set on every bind, because a recycled view may have shown a
        // different item before.
        holder.instructionView.setHint(NewMenuItemFragment.DEFAULT_INSTRUCTION);
        holder.instructionView.setText(getEnteredText());
        // The handler is replaced on every bind, so a tap always edits the item this row shows
        // now.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditor();
            }
        });
        return view;
    }

    private void showEditor() {
        // The editor and dialog are built from the inflater's context, so that context must be
        // able to host a dialog.
        final EditText editText = new EditText(inflater.getContext());
        editText.setHint(NewMenuItemFragment.DEFAULT_INSTRUCTION);
        editText.setText(getEnteredText());
        new AlertDialog.Builder(inflater.getContext())
                .setTitle(optionItem.getTitle())
                .setView(editText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is stored as typed. An empty entry clears the instruction, and
                        // the row then shows the hint.
                        String instruction = editText.getText().toString();
                        optionItem.setInstruction(instruction);
                        if (mListener != null) {
                            // The listener runs after the item is updated, so it sees the same
                            // text the item now holds.
                            mListener.onInstructionRowClick(instruction);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public int getViewType() {
        return OptionRowType.INSTRUCTION_ROW.ordinal();
    }

    /**
     * Caches the title and instruction views of one inflated row.
     */
    static class ViewHolder {
        final TextView titleView;
        final TextView instructionView;

        private ViewHolder(TextView titleView, TextView instructionView) {
            this.titleView = titleView;
            this.instructionView = instructionView;
        }
    }
}
