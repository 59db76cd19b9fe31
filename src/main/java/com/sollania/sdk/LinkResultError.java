/*
 * Carries a LinkResultErrorCode, a message and a time; LinkingService.create builds one for a
 * missing API key or program id.
 */
package com.sollania.sdk;

import java.util.Date;

public class LinkResultError {
    public final LinkResultErrorCode errorCode;
    public final String message;
    public final Date date;

    public LinkResultError(LinkResultErrorCode errorCode, String message, Date date) {
        this.errorCode = errorCode;
        this.message = message;
        this.date = date;
    }
}
