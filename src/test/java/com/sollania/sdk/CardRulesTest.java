/*
 * Checks scheme prefixes, exact-length and Luhn validation, and expiry formatting and parsing. The
 * matcher lists OTHER last, since its empty prefix would otherwise catch every number.
 */
package com.sollania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class CardRulesTest {

    private final CardMatcher matcher = new CardMatcher(new CardPattern[]{
            CardMatcher.VISA, CardMatcher.MASTERCARD, CardMatcher.AMERICAN_EXPRESS, CardMatcher.OTHER});

    @Test
    public void prefixesPickTheScheme() {
        // 2221 and 2720 are the two ends of the 2-series Mastercard range; 2220 and 2721, which
        // fall just outside it, are checked further down.
        assertTrue(CardMatcher.matches("2221", CardMatcher.MASTERCARD) && CardMatcher.matches("2720", CardMatcher.MASTERCARD));
        assertTrue(CardMatcher.matches("5 5", CardMatcher.MASTERCARD) && CardMatcher.matches("37", CardMatcher.AMERICAN_EXPRESS));
        assertFalse(CardMatcher.matches("2220", CardMatcher.MASTERCARD) || CardMatcher.matches("2721", CardMatcher.MASTERCARD));
        // "5" fails because 5[1-5] needs a second digit; "56" fails because 6 is outside 1 to 5.
        assertFalse(CardMatcher.matches("56", CardMatcher.MASTERCARD) || CardMatcher.matches("5", CardMatcher.MASTERCARD));
        assertFalse(CardMatcher.matches("35", CardMatcher.AMERICAN_EXPRESS) || CardMatcher.matches("5", CardMatcher.VISA));
    }

    @Test
    public void validNumbersHaveTheFullLengthAndPassLuhnOutsideTestMode() {
        assertTrue(matcher.isValid("378282246310005", false) && matcher.isValid("2223003122003222", false));
        // Ending in 1, the Luhn sum is 79, so it fails outside test mode; test mode skips Luhn and
        // only checks the length.
        assertFalse(matcher.isValid("4242424242424241", false));
        assertTrue(matcher.isValid("4242424242424241", true));
        // 15 and 17 digits fail for Visa even in test mode, since the length must be exactly 16.
        assertFalse(matcher.isValid("424242424242424", true) || matcher.isValid("42424242424242420", true));

        assertFalse(matcher.isInvalidLength("424242424242424"));
        assertTrue(matcher.isInvalidLength("4242424242424241") && matcher.isInvalidLength("42424242424242420"));
    }

    @Test
    public void expiryIsReadAndChecked() {
        final Calendar today = Calendar.getInstance();
        final int year = today.get(Calendar.YEAR);
        final int month = today.get(Calendar.MONTH) + 1;

        assertFalse(CardUtils.isExpired(CardUtils.formatExpiry(month, year)));
        // The previous month, wrapping January back to December of the year before, must count as
        // expired.
        assertTrue(CardUtils.isExpired(CardUtils.formatExpiry(month == 1 ? 12 : month - 1, month == 1 ? year - 1 : year)));
        assertFalse(CardUtils.isExpired(CardUtils.formatExpiry(1, year + 1)));
        assertTrue(CardUtils.isExpired(CardUtils.formatExpiry(13, year + 1)) && CardUtils.isExpired(CardUtils.formatExpiry(0, year + 1)));
        // "12 / 2" lacks a second year digit, so it fails the pattern and counts as expired.
        assertTrue(CardUtils.isExpired("12 / 2") && CardUtils.isExpired(""));

        assertEquals("03 / 31", CardUtils.formatExpiry(3, 2031));
        assertEquals(12, CardUtils.toMonth(CardUtils.toNumber("12 / 28")));
        assertEquals(28, CardUtils.toNumber(CardUtils.toYearPart(CardUtils.splitExpiry("12 / 28"))));
    }
}
