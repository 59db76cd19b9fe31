/*
 * Static helpers that format, parse and check the "MM / YY" expiry text, plus the current time
 * used on link results; the parsing helpers expect text already in that exact form.
 */
package com.sollania.sdk;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the expiry as the form shows it, "MM / YY".
 */
public class CardUtils {

    private static final Pattern EXPIRY = Pattern.compile("(\\d\\d) / (\\d\\d)");

    /**
     * True for anything but a complete expiry of a valid month that is not before this month.
     */
    public static boolean isExpired(String expiry) {
        final Matcher parts = EXPIRY.matcher(expiry);
        if (!parts.matches()) {
            return true;
        }

        final int month = Integer.parseInt(parts.group(1));
        // Two-digit years are read as 20YY. Calendar.MONTH counts from 0, hence the +1, and a card
        // expiring in the current month still counts as valid.
        final int year = 2000 + Integer.parseInt(parts.group(2));
        final Calendar today = Calendar.getInstance();
        final int thisYear = today.get(Calendar.YEAR);

        return month < 1 || month > 12 || year < thisYear
                || (year == thisYear && month < today.get(Calendar.MONTH) + 1);
    }

    /**
     * The expiry of a month and a four-digit year, as the form shows it.
     */
    public static String formatExpiry(int month, int year) {
        return String.format(Locale.US, "%02d / %02d", month, year % 100);
    }

    public static Date now() {
        return new Date();
    }

    /**
     * The digits of a text as a number: "12 / 28" gives 1228.
     */
    public static int toNumber(String text) {
        // Strips every non-digit first; text with no digits makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(CardMatcher.normalize(text));
    }

    /**
     * The month of an expiry read as a number: 1228 gives 12.
     */
    public static int toMonth(int expiry) {
        return expiry / 100;
    }

    public static String[] splitExpiry(String expiry) {
        return expiry.split(" / ");
    }

    public static String toYearPart(String[] expiryParts) {
        // Needs at least two parts: "12" alone splits into one part, and index 1 then throws.
        return expiryParts[1];
    }
}
