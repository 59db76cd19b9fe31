package com.sollania.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollania.sdk.Fidel;
import com.sollania.sdk.LinkResult;
import com.sollania.sdk.LinkResultErrorCode;
import com.sollania.sdk.R;
import com.sollania.sdk.Region;
import com.sollania.sdk.data.FormResultHandler;
import com.sollania.sdk.data.LinkingService;
import com.sollania.sdk.data.abstraction.FidelCardLinkingObserver;
import com.sollania.sdk.stubs.CardApiStub;
import com.sollania.sdk.view.form.LinkConfig;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnterCardDetailsActivityTest {

    private static final String VISA = "4242424242424242";
    /** December, two years on. */
    private static final String EXPIRY = String.format("12%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);

    private CardApiStub api;
    private String baseUrl;
    private String apiKey = "key";
    private String programId = "program";
    private final List<LinkResult> results = new ArrayList<LinkResult>();

    @Before
    public void startApi() throws Exception {
        // The form asks for a new layout on every layout pass, so frames wait for the clock as on a
        // device, and idle() lets one frame pass.
        ShadowChoreographer.setPaused(true);
        api = new CardApiStub(0, "key", "program");
        baseUrl = "http://127.0.0.1:" + api.server.getAddress().getPort();
    }

    @After
    public void stopApi() {
        api.server.stop(0);
    }

    /** Opens the form through the start, as a host app does. */
    private EnterCardDetailsActivity open(LinkConfig config) {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Fidel.present(host, baseUrl, apiKey, programId, config, new FidelCardLinkingObserver() {

            @Override
            public void onCardLinkingResult(LinkResult result) {
                results.add(result);
            }
        });
        return Robolectric.buildActivity(EnterCardDetailsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private EnterCardDetailsActivity open(boolean testMode, Region... regions) {
        return open(new LinkConfig(EnumSet.allOf(Fidel.CardScheme.class), regions, testMode, null, false));
    }

    private EnterCardDetailsActivity open() {
        return open(false, Region.DEFAULT, Region.NORTH_AMERICA);
    }

    private static String text(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity form, int id) {
        return form.findViewById(id).getVisibility();
    }

    private static int colour(Activity form, int id) {
        return ((BitmapDrawable) ((ImageView) form.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static float linkAlpha(Activity form) {
        return form.findViewById(R.id.fdl_card_form_btn_link_image_view).getAlpha();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Fills a valid form as a user would, picks a country if the picker opens, and ticks the terms. */
    private static void fill(Activity form, String number) {
        ((EditText) form.findViewById(R.id.fdl_card_form_card_edit_text)).setText(number);
        ((EditText) form.findViewById(R.id.fdl_card_form_expiry_edit_text)).setText(EXPIRY);
        idle();
        if (ShadowDialog.getLatestDialog() != null) {
            pickCountry(0);
        }
        form.findViewById(R.id.fdl_card_form_tos_checkbox).performClick();
    }

    private static void pickCountry(int index) {
        final ListView countries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(countries).performItemClick(index);
        idle();
    }

    /** Waits for the API's answer on the main thread. */
    private static void awaitToast() throws InterruptedException {
        for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void opensTheFormThroughTheStart() {
        final EnterCardDetailsActivity form = open();

        assertTrue(form.linkingService instanceof LinkingService);
        assertTrue(form.linkingPresenter == form.linkingService);
        assertTrue(form.resultHandler instanceof FormResultHandler);
        assertEquals("United Kingdom", text(form, R.id.fdl_card_form_row_country_item));
        assertTrue(text(form, R.id.fdl_card_form_tos_body_item).contains("my payment card"));
        assertEquals(View.VISIBLE, visibility(form, R.id.fdl_card_form_btn_link_title));
        assertEquals(0.5f, linkAlpha(form), 0f);
        assertTrue(form.getSupportActionBar().getCustomView().findViewById(R.id.fdl_action_bar_btn_close).isShown());
        assertTrue(form.findViewById(R.id.fdl_card_form_card_edit_text).isFocused());
        assertTrue(results.isEmpty());
    }

    @Test
    public void entersTheCardNumber() {
        final EnterCardDetailsActivity form = open(new LinkConfig(
                EnumSet.of(Fidel.CardScheme.VISA, Fidel.CardScheme.MASTERCARD), new Region[]{Region.DEFAULT}, false, null, false));
        final EditText number = form.findViewById(R.id.fdl_card_form_card_edit_text);

        number.setText("5555555555554444");
        assertEquals("5555 5555 5555 4444", number.getText().toString());
        assertEquals(0xFFEB001B, colour(form, R.id.fdl_card_form_card));
        assertTrue(form.findViewById(R.id.fdl_card_form_expiry_edit_text).isFocused());

        number.setText("4242 4242 4242 42429");
        assertEquals("4242 4242 4242 4242", number.getText().toString());
        assertEquals(0xFF1A1F71, colour(form, R.id.fdl_card_form_card));

        number.setText("378282246310005");
        assertEquals("3782 822463 10005", number.getText().toString());
        assertEquals(0xFF9E9E9E, colour(form, R.id.fdl_card_form_card));
        assertEquals(View.VISIBLE, visibility(form, R.id.fdl_card_form_row_card_number_invalid_caption));
        assertEquals("American Express cards are not supported", text(form, R.id.fdl_card_form_row_card_number_invalid_caption));

        number.setText("6011111111111117");
        assertEquals("This card type is not supported", text(form, R.id.fdl_card_form_row_card_number_invalid_caption));

        number.setText("424242");
        assertEquals(View.INVISIBLE, visibility(form, R.id.fdl_card_form_row_card_number_invalid_caption));
        number.setText("4242424242424241");
        assertEquals(View.VISIBLE, visibility(form, R.id.fdl_card_form_row_card_number_invalid_caption));
        assertEquals("Invalid card number", text(form, R.id.fdl_card_form_row_card_number_invalid_caption));
    }

    @Test
    public void entersTheExpiry() {
        final EnterCardDetailsActivity form = open();
        final EditText expiry = form.findViewById(R.id.fdl_card_form_expiry_edit_text);

        expiry.setText("0120");
        assertEquals("01 / 20", expiry.getText().toString());
        assertEquals(View.VISIBLE, visibility(form, R.id.fdl_card_form_row_expiry_invalid_caption));
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        expiry.setText(EXPIRY);
        assertEquals(EXPIRY.substring(0, 2) + " / " + EXPIRY.substring(2), expiry.getText().toString());
        assertEquals(View.INVISIBLE, visibility(form, R.id.fdl_card_form_row_expiry_invalid_caption));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        expiry.setText("");
        expiry.requestFocus();
        expiry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(form.findViewById(R.id.fdl_card_form_card_edit_text).isFocused());
    }

    @Test
    public void choosesTheCountry() throws Exception {
        EnterCardDetailsActivity form = open();

        form.findViewById(R.id.fdl_card_form_row_country_item).performClick();
        idle();
        final ListView countries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(((CheckedTextView) countries.getAdapter().getView(0, null, countries)).isChecked());
        assertFalse(((CheckedTextView) countries.getAdapter().getView(3, null, countries)).isChecked());
        pickCountry(3);
        assertEquals("Canada", text(form, R.id.fdl_card_form_row_country_item));
        assertTrue(text(form, R.id.fdl_card_form_tos_body_item).startsWith("By ticking this box"));

        form.findViewById(R.id.fdl_card_form_row_country_item).performClick();
        idle();
        pickCountry(1);
        assertEquals("Ireland", text(form, R.id.fdl_card_form_row_country_item));
        assertTrue(text(form, R.id.fdl_card_form_tos_body_item).startsWith("I authorise"));

        form = open(false, Region.NORTH_AMERICA);
        assertEquals(View.GONE, visibility(form, R.id.fdl_card_form_row_country_item));
        assertEquals(View.GONE, visibility(form, R.id.fdl_card_form_row_country_caption));
        assertEquals(View.GONE, visibility(form, R.id.fdl_card_form_row_expiry_to_country_separator));
        assertTrue(text(form, R.id.fdl_card_form_tos_body_item).startsWith("By ticking this box"));
        fill(form, VISA);
        form.findViewById(R.id.fdl_card_form_btn_link_image_view).performClick();
        awaitToast();
        assertTrue(api.cards.values().iterator().next().contains("\"countryCode\":\"USA\""));
    }

    @Test
    public void acceptsTheTerms() {
        final EnterCardDetailsActivity form = open(true, Region.DEFAULT, Region.NORTH_AMERICA);
        final View terms = form.findViewById(R.id.fdl_card_form_tos_checkbox);

        ((EditText) form.findViewById(R.id.fdl_card_form_card_edit_text)).setText("4242");
        terms.performClick();
        assertEquals(View.VISIBLE, visibility(form, R.id.fdl_card_form_row_card_number_invalid_caption));
        assertTrue(text(form, R.id.fdl_card_form_row_card_number_invalid_caption).startsWith("Invalid test card number"));
        assertEquals(0xFF2E7D32, colour(form, R.id.fdl_card_form_tos_checkbox));
        assertEquals(0.5f, linkAlpha(form), 0f);

        ((EditText) form.findViewById(R.id.fdl_card_form_card_edit_text)).setText(VISA);
        assertEquals(0.5f, linkAlpha(form), 0f);
        ((EditText) form.findViewById(R.id.fdl_card_form_expiry_edit_text)).setText(EXPIRY);
        assertEquals(1f, linkAlpha(form), 0f);

        terms.performClick();
        assertEquals(0xFFBDBDBD, colour(form, R.id.fdl_card_form_tos_checkbox));
        assertEquals(0.5f, linkAlpha(form), 0f);
    }

    @Test
    public void linksTheCard() throws Exception {
        final EnterCardDetailsActivity form = open();
        fill(form, VISA);
        form.findViewById(R.id.fdl_card_form_btn_link_image_view).performClick();
        assertEquals(View.VISIBLE, visibility(form, R.id.fdl_card_form_btn_link_progress));

        awaitToast();
        assertEquals("Card linked", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(form, R.id.fdl_card_form_btn_link_checkbox));
        assertTrue(results.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, results.size());
        assertTrue(api.cards.containsKey(results.get(0).id));
        assertTrue(api.cards.get(results.get(0).id).contains("\"countryCode\":\"GBR\""));
        assertTrue(form.isFinishing());
    }

    /** A refused key, a card the API refuses, and no API at all. */
    @Test
    public void showsTheLinkErrorAndKeepsTheForm() throws Exception {
        final String[] cardNumbers = {VISA, "4242424242424241", VISA};
        final String[] messages = {"Invalid API key.", "Invalid card number.", "Connection refused"};

        for (int i = 0; i < 3; i++) {
            apiKey = i == 0 ? "wrong" : "key";
            if (i == 2) {
                api.server.stop(0);
            }
            ShadowToast.reset();
            ShadowDialog.reset();

            final EnterCardDetailsActivity form = open(true, Region.DEFAULT, Region.NORTH_AMERICA);
            fill(form, cardNumbers[i]);
            form.findViewById(R.id.fdl_card_form_btn_link_image_view).performClick();
            awaitToast();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(messages[i]));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, visibility(form, R.id.fdl_card_form_btn_link_title));
            assertFalse(form.isFinishing());
        }
        assertTrue(api.cards.isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void cancels() {
        EnterCardDetailsActivity form = open();
        form.onBackPressed();
        assertEquals(LinkResultErrorCode.USER_CANCELED, results.get(0).error.errorCode);
        assertTrue(form.isFinishing());

        form = open();
        form.getSupportActionBar().getCustomView().findViewById(R.id.fdl_action_bar_btn_close).performClick();
        assertEquals(LinkResultErrorCode.USER_CANCELED, results.get(1).error.errorCode);
        assertTrue(form.isFinishing());
    }

    @Test
    public void reportsASetupError() {
        apiKey = "";
        assertTrue(open().isFinishing());
        assertEquals(LinkResultErrorCode.MISSING_API_KEY, results.get(0).error.errorCode);

        apiKey = "key";
        programId = null;
        open();
        assertEquals(LinkResultErrorCode.MISSING_PROGRAM_ID, results.get(1).error.errorCode);
    }

    @Test
    public void scansACard() {
        final EnterCardDetailsActivity form = open(new LinkConfig(
                EnumSet.allOf(Fidel.CardScheme.class), new Region[]{Region.DEFAULT}, false, null, true));
        assertEquals(View.INVISIBLE, visibility(form, R.id.fdl_card_form_camera));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final Intent scan = shadowOf(form).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));
        assertFalse(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true));
        assertFalse(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, true));
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false));
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, false));

        final Intent data = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard(VISA, 12, 2000 + Integer.parseInt(EXPIRY.substring(2)), null, null, null));
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, data);
        assertEquals("4242 4242 4242 4242", text(form, R.id.fdl_card_form_card_edit_text));
        assertEquals(0xFF1A1F71, colour(form, R.id.fdl_card_form_card));
        assertEquals(EXPIRY.substring(0, 2) + " / " + EXPIRY.substring(2), text(form, R.id.fdl_card_form_expiry_edit_text));
    }
}
