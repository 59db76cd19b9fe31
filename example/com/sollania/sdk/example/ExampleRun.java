/*
 * Example: a host app's activity presents the card form through the start, against the stub
 * card-linking API on a free loopback port; a user fills the form and links the card. Runs under
 * Robolectric: mvn test -Dtest=ExampleRun
 */
package com.sollania.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.sollania.sdk.Fidel;
import com.sollania.sdk.LinkResult;
import com.sollania.sdk.R;
import com.sollania.sdk.Region;
import com.sollania.sdk.data.abstraction.FidelCardLinkingObserver;
import com.sollania.sdk.stubs.CardApiStub;
import com.sollania.sdk.view.EnterCardDetailsActivity;
import com.sollania.sdk.view.form.LinkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.EnumSet;

/**
 * Robolectric runs the host activity and the card form on its simulated Android framework inside
 * the JVM, so their views, dialogs and main looper can be driven straight from this test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /** The host app's activity: it opens the card form and prints what its observer gets. */
    public static class HostActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The base URL comes from the intent extra that run sets. The config allows all three
            // schemes and both regions, with test mode off, so the number typed later must pass
            // the Luhn check. It has no banner and no card scanning.
            Fidel.present(this, getIntent().getStringExtra("baseUrl"), "example-key", "example-program",
                    new LinkConfig(EnumSet.allOf(Fidel.CardScheme.class), new Region[]{Region.DEFAULT, Region.NORTH_AMERICA}, false, null, false),
                    new FidelCardLinkingObserver() {

                        @Override
                        public void onCardLinkingResult(LinkResult result) {
                            // A null error marks a linked card; otherwise id is null and the
                            // error's code and message are printed.
                            System.out.println(result.error == null ? "Observer: linked card " + result.id
                                    : "Observer: " + result.error.errorCode + ", " + result.error.message);
                        }
                    });
        }
    }

    @Test
    public void run() throws Exception {
        // The form asks for a new layout on every layout pass: frames wait for the clock, as on a device.
        ShadowChoreographer.setPaused(true);
        final CardApiStub api = new CardApiStub(0, "example-key", "example-program");
        // The base URL is built from the port the stub's server reports, so the form's POST
        // reaches that stub.
        final Intent start = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra("baseUrl", "http://127.0.0.1:" + api.server.getAddress().getPort());
        final Activity host = Robolectric.buildActivity(HostActivity.class, start).setup().get();
        // Robolectric records the form's start instead of launching it. Building the form from
        // that recorded intent is what fires the pre-create callback registered by Fidel.present,
        // which fills in the form's fields.
        final Activity form = Robolectric.buildActivity(EnterCardDetailsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        ((TextView) form.findViewById(R.id.fdl_card_form_card_edit_text)).setText("4242424242424242");
        ((TextView) form.findViewById(R.id.fdl_card_form_expiry_edit_text)).setText("12" + (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);
        // Lets the main looper run 20 ms of queued work and paused frames, so pending layout and
        // posted work can run before the picker is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The country picker opened by itself: Canada.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
        form.findViewById(R.id.fdl_card_form_tos_checkbox).performClick();

        // Clicking link starts the background post; its answer reaches the form only once the main
        // looper is idled.
        form.findViewById(R.id.fdl_card_form_btn_link_image_view).performClick();
        // Polls at most 500 times, about 5 s of sleeping in all. Each sleep gives the posting
        // thread time, and each idle runs whatever it posted to the main looper. The loop stops
        // once the form is finishing, which FormResultHandler causes after the observer has
        // printed.
        for (int i = 0; i < 500 && !form.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        System.out.println("Stub API stored: " + api.cards.values());
        api.server.stop(0);
    }
}
