/*
 * Holds one scheme's compiled prefix regex, its digit groups and their sum, which CardMatcher and
 * CardNumberTextWatcher use as the full length: groups 4, 6, 5 give 15.
 */
package com.sollania.sdk;

import java.util.regex.Pattern;

/**
 * A card scheme: the prefixes its numbers start with, and the groups in which its digits are
 * printed, which add up to its full length.
 */
public class CardPattern {
    final Pattern prefixes;
    public final int[] groups;
    public final int length;

    public CardPattern(String prefixes, int... groups) {
        this.prefixes = Pattern.compile(prefixes);
        this.groups = groups;

        int length = 0;
        for (int group : groups) {
            length += group;
        }
        this.length = length;
    }
}
