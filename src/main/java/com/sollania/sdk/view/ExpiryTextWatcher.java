/*
 * Reformats the expiry field after each edit from its first four digits. "1228" becomes "12 / 28"
 * and "123" becomes "12 / 3". Two or fewer digits stay bare, so deleting back to "12 / " leaves
 * "12".
 */
package com.sollania.sdk.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.sollania.sdk.CardMatcher;

/**
 * Rebuilds the expiry from its digits, at most four, as "MM / YY".
 */
public class ExpiryTextWatcher implements TextWatcher {

    private final EditText expiryInput;

    public ExpiryTextWatcher(EditText expiryInput) {
        this.expiryInput = expiryInput;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        String digits = CardMatcher.normalize(text.toString());

        if (digits.length() > 4) {
            digits = digits.substring(0, 4);
        }

        final String formatted = digits.length() > 2 ? digits.substring(0, 2) + " / " + digits.substring(2) : digits;

        // Only differing text is rewritten, which also ends the cycle once the text is already
        // formatted.
        if (!formatted.contentEquals(text)) {
            // Rewriting the text would call this watcher again, so it steps aside meanwhile.
            expiryInput.removeTextChangedListener(this);
            text.replace(0, text.length(), formatted);
            expiryInput.addTextChangedListener(this);
        }
    }
}
