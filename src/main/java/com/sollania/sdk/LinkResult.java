/*
 * Exactly one of id and error is set, chosen by the constructor; the error constructor passes the
 * same Date to both this result and its error.
 */
package com.sollania.sdk;

import java.util.Date;

/**
 * What the host's observer gets: the linked card's id, or the error that closed the form.
 */
public class LinkResult {
    public final String id;
    public final LinkResultError error;
    public final Date date;

    public LinkResult(String id, Date date) {
        this.id = id;
        this.error = null;
        this.date = date;
    }

    public LinkResult(LinkResultErrorCode errorCode, String message, Date date) {
        this.id = null;
        this.error = new LinkResultError(errorCode, message, date);
        this.date = date;
    }
}
