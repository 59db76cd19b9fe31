/*
 * FormResultHandler calls it with the result, then finishes the form.
 */
package com.sollania.sdk.data.abstraction;

import com.sollania.sdk.LinkResult;

/**
 * The host app's callback: it gets the result that closes the card form.
 */
public interface FidelCardLinkingObserver {

    void onCardLinkingResult(LinkResult result);
}
