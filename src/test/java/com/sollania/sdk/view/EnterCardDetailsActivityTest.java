/*
 * Drives the card-details form under Robolectric. Each test opens it as a host app does, through
 * Fidel.present and the intent that call starts. It then types, clicks and advances the paused
 * main looper before checking views, toasts, dialogs and the results the observer collected.
 * Linking goes over real HTTP to a CardApiStub started on a free loopback port before each test
 * and stopped after it, so the cards it stored can be read from api.cards. The helpers share the
 * current form, the result list and the key and program id, which some tests change before calling
 * open.
 */
package com.sollania.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollania.sdk.CountryHelper;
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
import org.robolectric.RuntimeEnvironment;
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
    /** December, two years on: "12YY", shown as "12 / YY". */
    private static final String EXPIRY = String.format("12%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);
    private static final int NUMBER = R.id.fdl_card_form_card_edit_text;
    private static final int NUMBER_ERROR = R.id.fdl_card_form_row_card_number_invalid_caption;
    private static final int DATE = R.id.fdl_card_form_expiry_edit_text;
    private static final int COUNTRY = R.id.fdl_card_form_row_country_item;
    private static final int TERMS = R.id.fdl_card_form_tos_body_item;
    private static final int TICK = R.id.fdl_card_form_tos_checkbox;
    private static final int LINK = R.id.fdl_card_form_btn_link_image_view;

    private CardApiStub api;
    private String baseUrl;
    private String apiKey = "key";
    private String programId = "program";
    private final List<LinkResult> results = new ArrayList<LinkResult>();
    private EnterCardDetailsActivity form;

    @Before
    public void startApi() throws Exception {
        // The form asks for a new layout on every layout pass, so frames wait for the clock as on a
        // device, and idle() lets one frame pass.
        ShadowChoreographer.setPaused(true);
        // The server accepts only the key "key" and the program "program", matching the defaults
        // of apiKey and programId below, so a test that changes either gets a refusal.
        api = new CardApiStub(0, "key", "program");
        // Port 0 let the server take any free port, so the URL is built from the port it actually
        // bound.
        baseUrl = "http://127.0.0.1:" + api.server.getAddress().getPort();
    }

    @After
    public void stopApi() {
        api.server.stop(0);
    }

    /** Opens the form through the start, as a host app does. */
    private void open(boolean testMode, boolean scan, Region... regions) {
        // The host must be a set-up activity so that present has something to start the form from.
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Only Visa and Mastercard are enabled here, which is why the Amex and other numbers in
        // entersTheCardNumber are reported as not supported.
        Fidel.present(host, baseUrl, apiKey, programId,
                new LinkConfig(EnumSet.of(Fidel.CardScheme.VISA, Fidel.CardScheme.MASTERCARD), regions, testMode, null, scan),
                new FidelCardLinkingObserver() {

                    @Override
                    public void onCardLinkingResult(LinkResult result) {
                        // Results pile up in call order and are never cleared within a test, so
                        // after two opens results.get(1) belongs to the second form.
                        results.add(result);
                    }
                });
        // Robolectric records the intent the host started instead of launching it, so the form is
        // built by hand from that intent, with whatever extras present put on it.
        form = Robolectric.buildActivity(EnterCardDetailsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private void open() {
        // With both regions the country row is shown, and its first entry, United Kingdom, is
        // preselected.
        open(false, false, Region.DEFAULT, Region.NORTH_AMERICA);
    }

    private String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
        // Idling after every edit lets the form's text watchers, focus moves and the next frame
        // run before the caller asserts.
        idle();
    }

    private int visibility(int id) {
        return form.findViewById(id).getVisibility();
    }

    private int colour(int id) {
        // Reads the top-left pixel of the image's bitmap. This assumes the drawable is a
        // BitmapDrawable; any other drawable throws ClassCastException.
        return ((BitmapDrawable) ((ImageView) form.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private float linkAlpha() {
        return form.findViewById(LINK).getAlpha();
    }

    private static void idle() {
        // Runs the main-looper work that falls due within the next 20 ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void pickCountry(int index) {
        // Assumes the latest dialog is the country picker; any other dialog, or none, makes this
        // throw.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        idle();
    }

    /** Fills a valid form, picks the first country in the picker that opens, ticks the terms, links. */
    private void link(String number) throws InterruptedException {
        type(NUMBER, number);
        type(DATE, EXPIRY);
        // A valid expiry opens the picker by itself, but ShadowDialog keeps the last dialog across
        // opens, so tests reset it before reusing link with a single region.
        if (ShadowDialog.getLatestDialog() != null) {
            pickCountry(0);
        }
        form.findViewById(TICK).performClick();
        form.findViewById(LINK).performClick();
        // Checked straight after the click, before the loop below lets any response reach the
        // form.
        assertEquals(View.VISIBLE, visibility(R.id.fdl_card_form_btn_link_progress));
        // The request runs on another thread in real time, so this sleeps 10 ms and then idles, up
        // to 500 times (about 5 s). It stops at the first toast, success or error alike. It
        // returns silently on timeout, and a stale toast ends it at once, which is why callers
        // reset ShadowToast first.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void opensTheFormThroughTheStart() {
        open();
        // The service and the presenter must be the very same object, not just two of the same
        // type.
        assertTrue(form.linkingService instanceof LinkingService && form.linkingPresenter == form.linkingService);
        assertTrue(form.resultHandler instanceof FormResultHandler);
        assertEquals("United Kingdom", text(COUNTRY));
        assertTrue(text(TERMS).contains("my payment card"));
        assertEquals(View.VISIBLE, visibility(R.id.fdl_card_form_btn_link_title));
        // The link button stays half transparent until the number, the expiry and the tick are all
        // valid.
        assertEquals(0.5f, linkAlpha(), 0f);
        assertTrue(form.getSupportActionBar().getCustomView().findViewById(R.id.fdl_action_bar_btn_close).isShown());
        assertTrue(form.findViewById(NUMBER).isFocused());
    }

    @Test
    public void entersTheCardNumber() {
        open();
        // A full 16-digit number is grouped in fours, and focus then jumps to the expiry.
        type(NUMBER, "5555555555554444");
        assertEquals("5555 5555 5555 4444", text(NUMBER));
        assertEquals(0xFFEB001B, colour(R.id.fdl_card_form_card));
        assertTrue(form.findViewById(DATE).isFocused());

        // A seventeenth digit is dropped, leaving the 16-digit Visa number.
        type(NUMBER, "4242 4242 4242 42429");
        assertEquals("4242 4242 4242 4242", text(NUMBER));
        assertEquals(0xFF1A1F71, colour(R.id.fdl_card_form_card));

        // A 15-digit number is grouped 4-6-5 instead of in fours.
        type(NUMBER, "378282246310005");
        assertEquals("3782 822463 10005", text(NUMBER));
        assertEquals(0xFF9E9E9E, colour(R.id.fdl_card_form_card));
        assertEquals("American Express cards are not supported", text(NUMBER_ERROR));

        type(NUMBER, "6011111111111117");
        assertEquals("This card type is not supported", text(NUMBER_ERROR));

        // A partial number shows no error, and the caption is INVISIBLE rather than GONE, so the
        // layout keeps its space.
        type(NUMBER, "424242");
        assertEquals(View.INVISIBLE, visibility(NUMBER_ERROR));
        // This differs from VISA only in its last digit, so its Luhn digit sum is 79 instead of 80
        // and it fails.
        type(NUMBER, "4242424242424241");
        assertEquals(View.VISIBLE, visibility(NUMBER_ERROR));
        assertEquals("Invalid card number", text(NUMBER_ERROR));
    }

    @Test
    public void entersTheExpiry() {
        open();
        // January of year 20 is in the past, so the caption shows and the country picker stays
        // closed.
        type(DATE, "0120");
        assertEquals("01 / 20", text(DATE));
        assertEquals(View.VISIBLE, visibility(R.id.fdl_card_form_row_expiry_invalid_caption));
        assertEquals(null, ShadowDialog.getLatestDialog());

        // A valid expiry opens the country picker.
        type(DATE, EXPIRY);
        assertEquals(EXPIRY.substring(0, 2) + " / " + EXPIRY.substring(2), text(DATE));
        assertEquals(View.INVISIBLE, visibility(R.id.fdl_card_form_row_expiry_invalid_caption));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Pressing delete in an empty expiry field sends focus back to the number.
        type(DATE, "");
        form.findViewById(DATE).requestFocus();
        form.findViewById(DATE).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(form.findViewById(NUMBER).isFocused());
    }

    @Test
    public void choosesTheCountry() throws Exception {
        open();
        form.findViewById(COUNTRY).performClick();
        idle();
        final ListView countries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The current country, at index 0, is the checked entry.
        assertTrue(((CheckedTextView) countries.getAdapter().getView(0, null, countries)).isChecked());
        assertFalse(((CheckedTextView) countries.getAdapter().getView(3, null, countries)).isChecked());
        // Index 3 is Canada, and the terms switch to their North American wording.
        pickCountry(3);
        assertEquals("Canada", text(COUNTRY));
        assertTrue(text(TERMS).startsWith("By ticking this box"));

        form.findViewById(COUNTRY).performClick();
        idle();
        pickCountry(1);
        assertEquals("Ireland", text(COUNTRY));
        assertTrue(text(TERMS).startsWith("I authorise"));

        // This clears the old picker so that link on the single-region form below finds no dialog.
        ShadowDialog.reset();
        open(false, false, Region.NORTH_AMERICA);
        // With a single region both the country row and its caption are GONE, and the country
        // comes from that region.
        assertEquals(View.GONE, visibility(COUNTRY));
        assertEquals(View.GONE, visibility(R.id.fdl_card_form_row_country_caption));
        assertTrue(text(TERMS).startsWith("By ticking this box"));
        link(VISA);
        // Only one card has been stored, so the first value is the one just linked.
        assertTrue(api.cards.values().iterator().next().contains("\"countryCode\":\"USA\""));

        // Null regions: no picker, and the code of the country the terms were shown for.
        ShadowToast.reset();
        api.cards.clear();
        // The cast passes a null array; a bare null would be wrapped as an array holding one null
        // element.
        open(false, false, (Region[]) null);
        link(VISA);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(api.cards.values().iterator().next().contains("\"countryCode\":\"USA\""));
    }

    @Test
    public void acceptsTheTerms() {
        open(true, false, Region.DEFAULT);
        type(NUMBER, "4242");
        // In test mode, ticking with a bad number flags it with the test-card message.
        form.findViewById(TICK).performClick();
        assertEquals(View.VISIBLE, visibility(NUMBER_ERROR));
        assertTrue(text(NUMBER_ERROR).startsWith("Invalid test card number"));
        assertEquals(0xFF2E7D32, colour(TICK));

        type(NUMBER, VISA);
        assertEquals(0.5f, linkAlpha(), 0f);
        type(DATE, EXPIRY);
        // Full opacity needs the valid number, the valid expiry and the tick; removing the tick
        // below drops it back to 0.5.
        assertEquals(1f, linkAlpha(), 0f);

        form.findViewById(TICK).performClick();
        assertEquals(0xFFBDBDBD, colour(TICK));
        assertEquals(0.5f, linkAlpha(), 0f);
    }

    @Test
    public void linksTheCard() throws Exception {
        open();
        link(VISA);
        assertEquals("Card linked", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.fdl_card_form_btn_link_checkbox));
        // The toast comes first and the observer is called later, so no result exists yet.
        assertTrue(results.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The result id is the key the server stored the card under; the preselected United
        // Kingdom is sent as GBR.
        assertTrue(api.cards.get(results.get(0).id).contains("\"countryCode\":\"GBR\""));
        assertTrue(form.isFinishing());
    }

    /** A refused key, a card the API refuses, and no API at all. */
    @Test
    public void showsTheLinkErrorAndKeepsTheForm() throws Exception {
        final String[] messages = {"Invalid API key.", "Invalid card number.", "Connection refused"};

        // Case 0 sends a wrong key (401), case 1 sends a number failing the Luhn check (422), and
        // case 2 has no server listening.
        for (int i = 0; i < 3; i++) {
            apiKey = i == 0 ? "wrong" : "key";
            if (i == 2) {
                api.server.stop(0);
            }
            ShadowToast.reset();
            open(true, false, Region.DEFAULT);
            link(i == 1 ? "4242424242424241" : VISA);
            // Only the start is compared, so any text the form appends to the server message is
            // allowed.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(messages[i]));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, visibility(R.id.fdl_card_form_btn_link_title));
            assertFalse(form.isFinishing());
        }
        // A failed link stores nothing and never reaches the observer.
        assertTrue(api.cards.isEmpty() && results.isEmpty());
    }

    @Test
    public void cancels() {
        open();
        // Back and the close button must both finish the form and report USER_CANCELED, in that
        // order in results.
        form.onBackPressed();
        assertTrue(form.isFinishing());
        open();
        form.getSupportActionBar().getCustomView().findViewById(R.id.fdl_action_bar_btn_close).performClick();
        assertTrue(form.isFinishing());
        assertEquals(LinkResultErrorCode.USER_CANCELED, results.get(0).error.errorCode);
        assertEquals(LinkResultErrorCode.USER_CANCELED, results.get(1).error.errorCode);
    }

    @Test
    public void reportsASetupError() {
        apiKey = "";
        open();
        // An empty key ends the form as soon as it opens.
        assertTrue(form.isFinishing());
        apiKey = "key";
        programId = null;
        open();
        assertEquals(LinkResultErrorCode.MISSING_API_KEY, results.get(0).error.errorCode);
        assertEquals(LinkResultErrorCode.MISSING_PROGRAM_ID, results.get(1).error.errorCode);
    }

    @Test
    public void scansACard() {
        open(false, true, Region.DEFAULT);
        // With scanning on, the camera icon is hidden and the scanner starts by itself once 100 ms
        // of fake time have passed.
        assertEquals(View.INVISIBLE, visibility(R.id.fdl_card_form_camera));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final Intent scan = shadowOf(form).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));
        assertFalse(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true));
        assertFalse(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, true));
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false));
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, false));

        // The scanner's result carries month 12 and a four-digit year, 2000 plus the two digits of
        // EXPIRY, which the form shows back as "12 / YY".
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard(VISA, 12, 2000 + Integer.parseInt(EXPIRY.substring(2)), null, null, null)));
        assertEquals("4242 4242 4242 4242", text(NUMBER));
        assertEquals(0xFF1A1F71, colour(R.id.fdl_card_form_card));
        assertEquals(EXPIRY.substring(0, 2) + " / " + EXPIRY.substring(2), text(DATE));
    }

    @Test
    public void looksUpCountriesAndRegions() {
        final CountryHelper countries = new CountryHelper(RuntimeEnvironment.getApplication());
        // An unknown name gives -1.
        assertEquals(-1, countries.indexOfCountry("Atlantis"));
        assertEquals("IRL", countries.getCountryCode("Ireland"));
        assertEquals("USA", countries.getCountryCode(countries.getDefaultCountryName(Region.NORTH_AMERICA)));
        assertEquals("GBR", countries.getCountryCode(countries.getDefaultCountryName(Region.DEFAULT)));
        assertTrue(countries.isNorthAmerica(countries.indexOfCountry("United States")));
        assertTrue(countries.isNorthAmerica(countries.indexOfCountry("Canada")));
        assertFalse(countries.isNorthAmerica(countries.indexOfCountry("Ireland")));
    }
}
