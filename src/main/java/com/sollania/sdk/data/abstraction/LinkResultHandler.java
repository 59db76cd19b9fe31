/*
 * FormResultHandler passes the result to the observer, then finishes the form.
 */
package com.sollania.sdk.data.abstraction;

import com.sollania.sdk.LinkResult;

public interface LinkResultHandler {

    void handleResult(LinkResult result, FidelCardLinkingObserver observer);
}
