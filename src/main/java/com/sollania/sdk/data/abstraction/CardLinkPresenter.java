/*
 * The form's way to send a card; LinkingService implements it with a background POST and answers
 * on the main thread through the activity's LinkingListener.
 */
package com.sollania.sdk.data.abstraction;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

public interface CardLinkPresenter {

    /**
     * Sends the card to the card-linking API and answers the activity, a LinkingListener.
     */
    void linkCard(String number, int expMonth, int expYear, String countryCode,
                  WeakReference<FragmentActivity> activity, WeakReference<Context> context,
                  FidelCardLinkingObserver observer);
}
