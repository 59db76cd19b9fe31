/*
 * Ends the form once a result exists: the observer is called first, on the caller's thread, and
 * finish is requested only after it returns.
 */
package com.sollania.sdk.data;

import android.app.Activity;

import com.sollania.sdk.LinkResult;
import com.sollania.sdk.data.abstraction.FidelCardLinkingObserver;
import com.sollania.sdk.data.abstraction.LinkResultHandler;

/**
 * Hands a result to the host's observer and closes the form.
 */
public class FormResultHandler implements LinkResultHandler {

    private final Activity form;

    public FormResultHandler(Activity form) {
        this.form = form;
    }

    @Override
    public void handleResult(LinkResult result, FidelCardLinkingObserver observer) {
        observer.onCardLinkingResult(result);
        form.finish();
    }
}
