/*
 * Launches the card form and hands it its collaborators. present builds a LinkingService,
 * registers a one-shot lifecycle callback, then starts EnterCardDetailsActivity with a bare
 * intent. When that activity is about to be created, the callback writes the service, result
 * handler, scheme label, config and observer into its public fields and unregisters itself. The
 * same LinkingService object fills both the error-factory and presenter roles.
 */
package com.sollania.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.sollania.sdk.data.FormResultHandler;
import com.sollania.sdk.data.LinkingService;
import com.sollania.sdk.data.abstraction.FidelCardLinkingObserver;
import com.sollania.sdk.view.EnterCardDetailsActivity;
import com.sollania.sdk.view.form.CardSchemeLabel;
import com.sollania.sdk.view.form.LinkConfig;

/**
 * The host app's entry point to the SDK.
 */
public class Fidel {

    /**
     * The schemes a host can allow through LinkConfig.
     */
    public enum CardScheme {
        VISA, MASTERCARD, AMERICAN_EXPRESS
    }

    /**
     * Opens the card form against the card-linking API at baseUrl. The observer gets the result
     * that closes the form.
     */
    public static void present(Activity hostActivity, String baseUrl, String apiKey, String programId,
                               final LinkConfig linkConfig, final FidelCardLinkingObserver observer) {
        final LinkingService linkingService = new LinkingService(baseUrl, apiKey, programId);
        final Application application = hostActivity.getApplication();

        // The form reads its public fields in onCreate, so they are set just before it.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof EnterCardDetailsActivity) {
                    // Unregistering at the first form created means only that form receives these
                    // values; a later present registers its own callback.
                    application.unregisterActivityLifecycleCallbacks(this);

                    final EnterCardDetailsActivity form = (EnterCardDetailsActivity) activity;
                    form.linkingService = linkingService;
                    // LinkingService implements both LinkErrorFactory and CardLinkPresenter, so
                    // one instance serves both fields.
                    form.linkingPresenter = linkingService;
                    form.resultHandler = new FormResultHandler(form);
                    form.schemeLabel = new CardSchemeLabel();
                    form.linkConfig = linkConfig;
                    form.linkingObserver = observer;
                }
            }

            // The remaining callbacks are required by the interface and do nothing.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }


        });

        // The registration above must come first, so the callback is in place before the form is
        // created; the intent itself carries no extras.
        hostActivity.startActivity(new Intent(hostActivity, EnterCardDetailsActivity.class));
    }
}
