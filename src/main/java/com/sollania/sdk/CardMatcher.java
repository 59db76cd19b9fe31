/*
 * Picks a card scheme from a number's leading digits and checks a number against it. find tries
 * the patterns in array order and returns the first whose prefix regex matches the start of the
 * digits, so a catch-all such as OTHER, whose empty regex matches anything, must come last.
 * isValid and isInvalidLength both strip the text to digits, go through find, then compare the
 * digit count with the pattern's summed group length.
 */
package com.sollania.sdk;

/**
 * Matches card numbers against the schemes' patterns, in the order given, and checks them.
 */
public class CardMatcher {

    public static final CardPattern VISA = new CardPattern("4", 4, 4, 4, 4);
    public static final CardPattern MASTERCARD =
            new CardPattern("5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d\\d|27[01]\\d|2720", 4, 4, 4, 4);
    public static final CardPattern AMERICAN_EXPRESS = new CardPattern("3[47]", 4, 6, 5);
    /** Any other number. */
    public static final CardPattern OTHER = new CardPattern("", 4, 4, 4, 4);

    private final CardPattern[] patterns;

    public CardMatcher(CardPattern[] patterns) {
        this.patterns = patterns;
    }

    /**
     * True when the digits typed so far start with one of the pattern's prefixes.
     */
    public static boolean matches(CharSequence number, CardPattern pattern) {
        return pattern.prefixes.matcher(normalize(number.toString())).lookingAt();
    }

    /**
     * The first of this matcher's patterns that the number matches, or null.
     */
    public CardPattern find(CharSequence number) {
        for (CardPattern pattern : patterns) {
            if (matches(number, pattern)) {
                return pattern;
            }
        }
        return null;
    }

    /**
     * A matched number of its full length that, outside test mode, passes the Luhn check.
     */
    public boolean isValid(CharSequence number, boolean testMode) {
        final String digits = normalize(number.toString());
        final CardPattern pattern = find(digits);

        // Lengths must be exact: a 17-digit Visa number fails even in test mode.
        return pattern != null && digits.length() == pattern.length && (testMode || passesLuhn(digits));
    }

    /**
     * True once the number has reached its pattern's full length or gone past it.
     */
    public boolean isInvalidLength(CharSequence number) {
        final String digits = normalize(number.toString());
        final CardPattern pattern = find(digits);

        // For Visa, 15 digits give false and 16 or more give true; an unmatched number gives
        // false.
        return pattern != null && digits.length() >= pattern.length;
    }

    /**
     * Keeps the digits only.
     */
    public static String normalize(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;

        // Walks from the last digit. Every second digit from the right is doubled, and a doubled
        // value above 9 loses 9, so 7 becomes 14 and then 5. For 4242424242424242 the sum is 8 × 2
        // + 8 × 8 = 80, which passes.
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }

        return sum % 10 == 0;
    }
}
