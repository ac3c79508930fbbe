/*
 * Passes when the EditText holds at least minLength characters; until setMinLength is called the
 * limit is 0 and everything passes, while a limit of 6 rejects 5 characters.
 */
package com.caldetro.tgexpress.validator;

import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

public class LimitMinLengthValidator extends Validator {

    private int minLength;

    public LimitMinLengthValidator(String customErrorMessage) {
        super(customErrorMessage);
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    @Override
    public boolean isValid(EditText et) {
        return et.length() >= this.minLength;
    }
}
