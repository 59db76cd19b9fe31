/*
 * Reformats the card field after each edit. It strips non-digits, picks a scheme with the matcher,
 * and rewrites the text as space-separated groups cut to the scheme's length. When no pattern
 * matches, the text is left as typed.
 */
package com.sollania.sdk.view;

import android.text.Editable;
import android.text.TextWatcher;

import com.sollania.sdk.CardMatcher;
import com.sollania.sdk.CardPattern;

/**
 * Prints the card number's digits in its scheme's groups and stops at the scheme's full length.
 */
public class CardNumberTextWatcher implements TextWatcher {

    private final CardMatcher cardMatcher;
    /** Set while this watcher rewrites the text, which calls it again. */
    private boolean formatting = false;

    public CardNumberTextWatcher(CardMatcher cardMatcher) {
        this.cardMatcher = cardMatcher;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        if (formatting) {
            return;
        }

        final String digits = CardMatcher.normalize(text.toString());
        final CardPattern pattern = cardMatcher.find(digits);

        if (pattern == null) {
            return;
        }

        final StringBuilder grouped = new StringBuilder();
        int group = 0;
        int groupEnd = pattern.groups[0];

        // A space goes in before each group boundary: Amex groups 4, 6, 5 turn 378282246310005
        // into "3782 822463 10005", and digits past the full length are dropped.
        for (int i = 0; i < digits.length() && i < pattern.length; i++) {
            if (i == groupEnd) {
                grouped.append(' ');
                group++;
                groupEnd += pattern.groups[group];
            }
            grouped.append(digits.charAt(i));
        }

        if (!grouped.toString().contentEquals(text)) {
            // replace calls this watcher again. The flag makes that nested call return, and the
            // equality check above stops a rewrite when nothing changed.
            formatting = true;
            text.replace(0, text.length(), grouped);
            formatting = false;
        }
    }
}
