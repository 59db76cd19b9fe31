/*
 * Runs a card-entry screen that collects a card number, expiry date, country and acceptance of
 * terms, then passes them to a linking presenter. onCreate binds the views and wires the
 * listeners. Text watchers check the card number against the Visa, Mastercard and American Express
 * patterns and the schemes supported by linkConfig, and they check the expiry. Every edit ends in
 * refreshLinkButton, which enables the link button only when isFormValid passes. The presenter
 * answers through onLinkSuccess or onLinkError, while factory errors and user cancels go to
 * resultHandler through reportLinkResult. The public collaborator fields are used without null
 * checks, so they must be set before use.
 */
package com.sollania.sdk.view;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.widget.Space;

import com.sollania.sdk.CardMatcher;
import com.sollania.sdk.CardPattern;
import com.sollania.sdk.CardUtils;
import com.sollania.sdk.CountryHelper;
import com.sollania.sdk.Fidel;
import com.sollania.sdk.LinkResult;
import com.sollania.sdk.LinkResultError;
import com.sollania.sdk.LinkResultErrorCode;
import com.sollania.sdk.R;
import com.sollania.sdk.Region;
import com.sollania.sdk.analytics.Analytics;
import com.sollania.sdk.data.abstraction.CardLinkPresenter;
import com.sollania.sdk.data.abstraction.CountryRepository;
import com.sollania.sdk.data.abstraction.FidelCardLinkingObserver;
import com.sollania.sdk.data.abstraction.LinkErrorFactory;
import com.sollania.sdk.data.abstraction.LinkResultHandler;
import com.sollania.sdk.data.abstraction.LinkingListener;
import com.sollania.sdk.view.adapters.CountryListAdapter;
import com.sollania.sdk.view.form.CardFormView;
import com.sollania.sdk.view.form.CardSchemeLabel;
import com.sollania.sdk.view.form.CountrySelectionListener;
import com.sollania.sdk.view.form.LinkConfig;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.ref.WeakReference;
import java.util.Set;

public class EnterCardDetailsActivity extends AppCompatActivity implements LinkingListener, CardFormView {

    /**
     * Visual states of the link button: title shown, progress spinner shown, or success check
     * shown; setLinkButtonState makes exactly one visible.
     */
    enum LinkButtonState {
        LBT_LINK, LBT_LOADER, LBT_CHECK
    }

    /**
     * Snapshot of the inputs that isFormValid reads; cardNumber and expiry stay null until their
     * watchers first fire, so the form starts invalid.
     */
    private class FormState {
        private CharSequence cardNumber;
        private Editable expiry;
        private Boolean termsAccepted = false;  /** Assume that "Terms of Use" are declined initially. */
    }


    /**
     * Patterns handed to the validator; OTHER is included so numbers outside the three named
     * schemes are still classified.
     */
    private CardPattern[] cardPatterns = new CardPattern[]{
            CardMatcher.VISA, CardMatcher.MASTERCARD, CardMatcher.AMERICAN_EXPRESS, CardMatcher.OTHER,
    };
    private CardMatcher cardValidator = new CardMatcher(cardPatterns);

    CountryRepository countryHelper;
    /**
     * Static, so the chosen index is shared by every instance of this activity in the process and
     * survives recreation; it starts at 0 until a region or picker choice sets it.
     */
    private static int selectedCountryIndex;

    private FormState formState = new FormState();

    /**
     * Display name used in the terms label; may be null when more than one scheme is supported,
     * because getCardTypeName returns null then.
     */
    String cardTypeName;

    /** Presenter that makes the card linking call. */
    public CardLinkPresenter linkingPresenter = null;
    /** The interface that encapsulate successful and failed linking results. */
    public LinkResultHandler resultHandler = null;
    /** The card linking configuration. */
    public LinkConfig linkConfig = null;

    public LinkErrorFactory linkingService = null;

    /** Fills the terms text with the card type name and region. */
    public CardSchemeLabel schemeLabel = null;

    public FidelCardLinkingObserver linkingObserver = null;

    EditText cardNumberInput;
    EditText expiryInput;

    View expirySeparator;
    View linkButtonImage;
    View inputBlocker;

    ImageView cameraButton;
    ImageView cardBrandImage;
    ImageView linkCheckbox;
    ImageView tosCheckbox;
    ImageView bannerImage;

    ProgressBar linkProgress;

    TextView countryInput;
    TextView countryCaption;
    TextView cardNumberError;
    TextView expiryError;
    TextView linkTitle;
    TextView tosText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        countryHelper = new CountryHelper(this);

        Analytics.init(this);

        // A non-null error from the factory is reported to resultHandler at once, before any view
        // exists.
        LinkResultError error = linkingService.create();
        reportLinkResult(error, linkingObserver);

        setContentView(R.layout.fdl_activity_enter_card_details);

        cardNumberError = findViewById(R.id.fdl_card_form_row_card_number_invalid_caption);
        // Error captions start invisible rather than gone, so they keep their space and the layout
        // does not jump when they appear.
        cardNumberError.setVisibility(INVISIBLE);

        expiryError = findViewById(R.id.fdl_card_form_row_expiry_invalid_caption);
        expiryError.setVisibility(INVISIBLE);

        cardBrandImage = findViewById(R.id.fdl_card_form_card);

        countryInput = findViewById(R.id.fdl_card_form_row_country_item);

        cardNumberInput = findViewById(R.id.fdl_card_form_card_edit_text);
        // Runs on every change to the card number, including text set by the scanner result.
        cardNumberInput.addTextChangedListener(new CardNumberTextWatcher(cardValidator) {

            @Override
            public void onTextChanged(CharSequence cardNumber, int start, int before, int count) {
                super.onTextChanged(cardNumber, start, before, count);

                cardNumberError.setVisibility(INVISIBLE);

                // The scheme branches below run in a fixed order, and the first pattern that
                // matches decides the icon, the type name and the terms label.
                final Set<Fidel.CardScheme> supportedSchemes = linkConfig.getSupportedSchemes();

                String error;
                Boolean valid;

                Bitmap cardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fdl_ic_card_unknown);

                // Default message; it stays hidden when the scheme is supported, because
                // visibility is set from valid further down.
                error = getCardNumberErrorMessage();

                if (CardMatcher.matches(cardNumber, CardMatcher.VISA)) {
                    valid = supportedSchemes.contains(Fidel.CardScheme.VISA);
                    if (!valid) {
                        // Visa pattern matched but Visa is not in the supported set: the caption
                        // gets the scheme name plus the not-supported suffix, and the icon stays
                        // unknown.
                        error = getString(R.string.fdl_card_type_visa) + getString(R.string.fdl_card_type_not_supported_suffix);
                    } else {
                        cardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fdl_ic_card_visa);
                        cardTypeName = getString(R.string.fdl_card_type_visa);
                        schemeLabel.showSchemeLabel(tosText, getString(R.string.fdl_card_type_visa),
                                getRegion(countryHelper.isNorthAmerica(selectedCountryIndex)));
                    }
                } else if (CardMatcher.matches(cardNumber, CardMatcher.MASTERCARD)) {
                    valid = supportedSchemes.contains(Fidel.CardScheme.MASTERCARD);
                    if (!valid) {
                        error = getString(R.string.fdl_card_type_mastercard) + getString(R.string.fdl_card_type_not_supported_suffix);
                    } else {
                        cardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fdl_ic_card_mastercard);
                        cardTypeName = getString(R.string.fdl_card_type_mastercard);
                        schemeLabel.showSchemeLabel(tosText, getString(R.string.fdl_card_type_mastercard),
                                getRegion(countryHelper.isNorthAmerica(selectedCountryIndex)));
                    }
                } else if (CardMatcher.matches(cardNumber, CardMatcher.AMERICAN_EXPRESS)) {
                    valid = supportedSchemes.contains(Fidel.CardScheme.AMERICAN_EXPRESS);
                    if (!valid) {
                        error = getString(R.string.fdl_card_type_amex) + getString(R.string.fdl_card_type_not_supported_suffix);
                    } else {
                        cardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fdl_ic_card_amex);
                        cardTypeName = getString(R.string.fdl_card_type_amex);
                        schemeLabel.showSchemeLabel(tosText, getString(R.string.fdl_card_type_amex),
                                getRegion(countryHelper.isNorthAmerica(selectedCountryIndex)));
                    }
                } else { /** Detected that payment card number is for some other scheme. */
                    // A number matching none of the three schemes is always marked invalid, and
                    // the label falls back to the single-scheme name, or null.
                    valid = false;
                    error = getString(R.string.fdl_card_type_generic_not_supported);
                    cardTypeName = getCardTypeName();
                    schemeLabel.showSchemeLabel(tosText, cardTypeName, getRegion(countryHelper.isNorthAmerica(selectedCountryIndex)));
                }

                cardNumberError.setVisibility(valid ? INVISIBLE : VISIBLE);
                cardNumberError.setText(error);

                cardBrandImage.setImageBitmap(cardBitmap);

                if (isSupportedCardNumber(cardNumber)) { /** Validate the input only if the scheme is supported. */

                    // Second pass: a complete valid number of a supported scheme moves focus to
                    // expiry, and a number the validator says has a wrong length re-shows the
                    // generic error.
                    if (cardValidator.isValid(cardNumber, linkConfig.isTestMode())) {
                        if (valid) {
                            focusExpiry();
                        }
                    } else if (cardValidator.isInvalidLength(cardNumber)) {
                        cardNumberError.setVisibility(VISIBLE);
                        cardNumberError.setText(getCardNumberErrorMessage());
                    }
                }

                formState.cardNumber = cardNumber;
                // Storing the number before refreshing matters, because refreshLinkButton reads
                // formState.
                refreshLinkButton(formState);
            }


        });
        cardNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View focusedView, boolean hasFocus) {
                if (focusedView == cardNumberInput && hasFocus) {
                    // Card number focus puts the guide back to banner height, for example 200 px
                    // with a banner and 0 without one.
                    resetGuideHeight();
                }
            }


        });

        expiryInput = findViewById(R.id.fdl_card_form_expiry_edit_text);
        expiryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View focusedView, boolean hasFocus) {
                if (focusedView == expiryInput && hasFocus) {
                    // Expiry focus makes the guide taller: with a 200 px banner it animates to 300
                    // px, and with no banner it stays at 0.
                    expandGuideHeight();
                }
            }


        });
        expiryInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                // Delete on an already empty expiry field sends focus back to the card number;
                // returning false lets the key event go on to its normal handling.
                if (keyCode == KeyEvent.KEYCODE_DEL) {

                    if (expiryInput.getText().length() == 0) {
                        focusCardNumber();
                    }
                }
                return false;
            }


        });
        expiryInput.addTextChangedListener(new ExpiryTextWatcher(expiryInput) {

            @Override
            public void afterTextChanged(Editable formattedExpiry) {
                super.afterTextChanged(formattedExpiry);

                // The field text is read again rather than using the parameter, so formState holds
                // the live Editable of the input.
                formState.expiry = expiryInput.getText();

                // Seven characters is treated as a complete date; shorter input hides the error
                // and leaves the link button to refreshLinkButton.
                if (formState.expiry.length() == 7) {
                    if (CardUtils.isExpired(formState.expiry.toString())) {
                        expiryError.setVisibility(VISIBLE);
                    } else {
                        // On a complete, unexpired date the country picker opens by itself. It is
                        // a no-op with null regions or only one region.
                        showCountryPicker();
                        expiryError.setVisibility(INVISIBLE);
                    }
                } else {
                    expiryError.setVisibility(INVISIBLE);
                }

                refreshLinkButton(formState);
            }


        });

        cameraButton = findViewById(R.id.fdl_card_form_camera);

        // The camera button is shown and wired only when the card scanner library can use the
        // camera on this device.
        if (CardIOActivity.canReadCardWithCamera()) {
            cameraButton.setVisibility(VISIBLE);
            cameraButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Refreshes the link button, hides the keyboard and then starts the scanner,
                    // whose result arrives in onActivityResult.
                    refreshLinkButton(formState);
                    hideKeyboard();
                    startCardScanner();
                }


            });
        } else {
            cameraButton.setVisibility(INVISIBLE);
        }

        tosText = findViewById(R.id.fdl_card_form_tos_body_item);

        countryCaption = findViewById(R.id.fdl_card_form_row_country_caption);

        expirySeparator = findViewById(R.id.fdl_card_form_row_expiry_to_country_separator);

        // With null regions neither branch runs: the country field keeps its layout text and
        // selectedCountryIndex keeps its current static value.
        if (linkConfig.getSupportedRegions() != null) {

            // One region: the country row and its separator are hidden, and the index comes from
            // that region, so the terms label uses its North America or default wording.
            if (linkConfig.getSupportedRegions().length == 1) {
                countryInput.setVisibility(GONE);
                countryCaption.setVisibility(GONE);
                expirySeparator.setVisibility(GONE);

                selectedCountryIndex = countryHelper.indexOfRegion(linkConfig.getSupportedRegions()[0]);
                cardTypeName = getCardTypeName();
                schemeLabel.showSchemeLabel(tosText, cardTypeName, getRegion(countryHelper.isNorthAmerica(selectedCountryIndex)));

            } else {
                // Several regions: the first country is preselected at index 0, and a tap on the
                // field opens the picker.
                countryInput.setText(countryHelper.getCountryName(0));
                selectedCountryIndex = 0;
                cardTypeName = getCardTypeName();
                schemeLabel.showSchemeLabel(tosText, cardTypeName, getRegion(countryHelper.isNorthAmerica(selectedCountryIndex)));

                countryInput.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        showCountryPicker();
                    }


                });
            }
        }

        linkButtonImage = findViewById(R.id.fdl_card_form_btn_link_image_view);
        // While the request runs, input is blocked and the spinner is shown; onLinkError later
        // undoes both.
        linkButtonImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard();
                enableInputBlocker();
                setLinkButtonState(LinkButtonState.LBT_LOADER);
                submitLinkRequest();
            }


        });

        tosCheckbox = findViewById(R.id.fdl_card_form_tos_checkbox);
        tosCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Tapping the checkbox also points out the first bad field: an invalid card number
                // wins over an expired date, and the toggle still happens.
                if (!cardValidator.isValid(cardNumberInput.getText(), linkConfig.isTestMode())) {
                    focusCardNumber();
                    cardNumberError.setVisibility(VISIBLE);
                } else if (CardUtils.isExpired(expiryInput.getText().toString())) {
                    focusExpiry();
                    expiryError.setVisibility(VISIBLE);
                }

                collapseGuide();

                // The tag holds the current checked state; it is set to false before any tap can
                // happen, since a null tag would fail on unboxing.
                Boolean checked = (Boolean) tosCheckbox.getTag();

                // The keyboard is hidden only when the box goes from unchecked to checked.
                if (!checked) {
                    hideKeyboard();
                }

                formState.termsAccepted = !checked;
                tosCheckbox.setTag(formState.termsAccepted);

                // The checkbox image is swapped to match the new state, and the link button is
                // refreshed because terms acceptance is part of form validity.
                final int checkboxID = formState.termsAccepted ? R.drawable.fdl_checkbox_selected : R.drawable.fdl_checkbox;
                final Bitmap tosBitmap = BitmapFactory.decodeResource(getResources(), checkboxID);
                tosCheckbox.setImageBitmap(tosBitmap);

                refreshLinkButton(formState);
            }


        });

        View formLayout = findViewById(R.id.fdl_enter_card_details_layout);
        // Taps on the background, like taps on the terms text, only hide the keyboard, which also
        // collapses the guide.
        formLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard();
            }


        });

        // One-shot listener: after the first layout, the terms text min height is fixed to its
        // measured height, so later label changes do not shrink it.
        tosText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                tosText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                tosText.setMinHeight(tosText.getHeight());
            }


        });
        tosText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard();
            }


        });

        // Registers the listener that keeps the guide under the form.
        alignGuideWithForm();

        // These views must be found before setLinkButtonState, and the blocker before
        // disableInputBlocker, because both dereference them.
        linkProgress = findViewById(R.id.fdl_card_form_btn_link_progress);
        linkCheckbox = findViewById(R.id.fdl_card_form_btn_link_checkbox);
        linkTitle = findViewById(R.id.fdl_card_form_btn_link_title);

        // Starts the button in its title state.
        setLinkButtonState(LinkButtonState.LBT_LINK);

        inputBlocker = findViewById(R.id.fdl_card_form_input_blocker);

        bannerImage = findViewById(R.id.fdl_card_form_banner);
        final Bitmap banner = linkConfig.getBannerImage();

        if (banner != null) {
            bannerImage.setImageBitmap(banner);
        }

        // The banner view height follows getBannerHeight, so it collapses to 0 when linkConfig has
        // no banner image.
        final ViewGroup.LayoutParams params = bannerImage.getLayoutParams();
        params.height = getBannerHeight();
        bannerImage.setLayoutParams(params);

        tosCheckbox.setTag(formState.termsAccepted);

        // With expiry still null, this first refresh leaves the link button disabled, at half
        // alpha and not clickable.
        refreshLinkButton(formState);

        setupToolbar();

        disableInputBlocker();

        // Last step, so the scanner or the keyboard focus comes up only after every view and
        // listener is ready.
        scanOrFocusCard();
    }

    /**
     * Does not call super, so the default back handling does not run here; the press is reported
     * as a user cancel instead.
     */
    @Override
    public void onBackPressed() {
        cancelLinking();
    }

    @Override
    public void onLinkSuccess(final LinkResult result) {
        Toast.makeText(this, R.string.fdl_link_card_success, Toast.LENGTH_SHORT).show();

        // The check state stays visible for 1000 ms before the result and observer are handed to
        // resultHandler.
        setLinkButtonState(LinkButtonState.LBT_CHECK);

        (new Handler()).postDelayed(new Runnable() {

            @Override
            public void run() {
                resultHandler.handleResult(result, linkingObserver);
            }


        }, 1000);
    }


    @Override
    public void onLinkError(String errorMessage) {
        // After 1000 ms the button goes back to its title and input is unblocked, but the button
        // stays disabled until an edit makes refreshLinkButton enable it again.
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();

        (new Handler()).postDelayed(new Runnable() {

            @Override
            public void run() {
                setLinkButtonEnabled(false);
                disableInputBlocker();
                setLinkButtonState(LinkButtonState.LBT_LINK);
            }


        }, 1000);
    }


    /**
     * True only when the number matches one of the three named patterns and that scheme is also in
     * the supported set.
     */
    protected boolean isSupportedCardNumber(CharSequence cardNumber) {
        return (
                matchesCardScheme(cardNumber, CardMatcher.VISA, Fidel.CardScheme.VISA) ||
                        matchesCardScheme(cardNumber, CardMatcher.MASTERCARD, Fidel.CardScheme.MASTERCARD) ||
                        matchesCardScheme(cardNumber, CardMatcher.AMERICAN_EXPRESS, Fidel.CardScheme.AMERICAN_EXPRESS)
        );
    }


    /**
     * Returns a name only when exactly one scheme is supported: for example {VISA} gives the Visa
     * string, while {VISA, MASTERCARD}, an empty set or null give null.
     */
    public String getCardTypeName() {
        final Set<Fidel.CardScheme> supportedSchemes = linkConfig.getSupportedSchemes();

        String cardTypeName = null;

        if ((supportedSchemes != null) && supportedSchemes.size() == 1 && supportedSchemes.contains(Fidel.CardScheme.VISA)) {
            cardTypeName = getString(R.string.fdl_card_type_visa);
        } else if ((supportedSchemes != null) && supportedSchemes.size() == 1 && supportedSchemes.contains(Fidel.CardScheme.MASTERCARD)) {
            cardTypeName = getString(R.string.fdl_card_type_mastercard);
        } else if ((supportedSchemes != null) && supportedSchemes.size() == 1 && supportedSchemes.contains(Fidel.CardScheme.AMERICAN_EXPRESS)) {
            cardTypeName = getString(R.string.fdl_card_type_amex);
        }

        return cardTypeName;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2343 is the request code used by startCardScanner; other codes, or a result without a
        // scan extra, are ignored.
        if (requestCode == 2343 && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            final CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            // Setting the text fires the same watchers as typing, so the scheme check, the expiry
            // check and possibly the country picker all run for scanned data.
            cardNumberInput.setText(scanResult.cardNumber);

            expiryInput.setText(CardUtils.formatExpiry(scanResult.expiryMonth, scanResult.expiryYear));
        }
    }


    /**
     * Maps the North America flag from the country helper to the region passed to the terms label.
     */
    private Region getRegion(Boolean isNorthAmerica) {
        Region region;

        if (isNorthAmerica) {
            region = Region.NORTH_AMERICA;
        } else {
            region = Region.DEFAULT;
        }

        return region;
    }


    /**
     * Both conditions must hold; a pattern match for a scheme missing from linkConfig gives false.
     */
    private boolean matchesCardScheme(CharSequence input, CardPattern referencePattern, Fidel.CardScheme cardScheme) {
        Set<Fidel.CardScheme> supportedSchemes = linkConfig.getSupportedSchemes();
        return CardMatcher.matches(input, referencePattern) && supportedSchemes.contains(cardScheme);
    }

    /**
     * A null error means there is nothing to report; otherwise its code, message and date are
     * repacked into a LinkResult for resultHandler.
     */
    private void reportLinkResult(LinkResultError error, FidelCardLinkingObserver linkingObserver) {
        if (error == null) {
            return;
        }

        LinkResult linkResult = new LinkResult(error.errorCode, error.message, error.date);
        resultHandler.handleResult(linkResult, linkingObserver);
    }

    private void focusCardNumber() {
        cardNumberInput.requestFocus();

        if (cardNumberInput.getText().length() != 0) {
            cardNumberInput.append("");
        }
    }

    /**
     * The only path that enables the link button apart from its direct disable in onLinkError.
     */
    private void refreshLinkButton(FormState state) {
        setLinkButtonEnabled(isFormValid(state));
    }

    private void setLinkButtonState(LinkButtonState state) {
        // All three parts are hidden first, so only the one chosen by the switch stays visible.
        linkCheckbox.setVisibility(INVISIBLE);
        linkTitle.setVisibility(INVISIBLE);
        linkProgress.setVisibility(INVISIBLE);

        switch (state) {
            case LBT_LINK:
                linkTitle.setVisibility(VISIBLE);
                break;

            case LBT_CHECK:
                linkCheckbox.setVisibility(VISIBLE);
                break;

            case LBT_LOADER:
                linkProgress.setVisibility(VISIBLE);
                break;
        }
    }


    /**
     * Animates the spacer from its current layout height to the target over 250 ms, writing each
     * animated value back into its layout params.
     */
    private void animateGuideHeight(int newHeight) {
        final Space guide = findViewById(R.id.fdl_card_form_guide);

        final int oldHeight = guide.getLayoutParams().height;
        ValueAnimator guideHeightAnimation = ValueAnimator.ofInt(oldHeight, newHeight);
        guideHeightAnimation.setDuration(250);
        guideHeightAnimation.start();

        guideHeightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = guide.getLayoutParams();
                params.height = (int) animation.getAnimatedValue();
                guide.setLayoutParams(params);
            }


        });
    }


    private void collapseGuide() {
        animateGuideHeight(0);
    }


    private void resetGuideHeight() {
        animateGuideHeight(getBannerHeight());
    }


    private void expandGuideHeight() {
        animateGuideHeight((int) (1.5 * getBannerHeight()));
    }


    /**
     * Valid only when the number passes isCardNumberValid, the expiry is exactly 7 characters and
     * not expired, and terms are accepted; a null state or field gives false.
     */
    private boolean isFormValid(FormState state) {
        boolean valid = true;

        if (state == null || state.cardNumber == null || state.expiry == null) {
            valid = false;
        } else {
            boolean cardNumberOK = isCardNumberValid(state.cardNumber);

            boolean expiryDateOK = (state.expiry.length() == 7) && !CardUtils.isExpired(state.expiry.toString());

            if (!cardNumberOK || !expiryDateOK || !state.termsAccepted) {
                valid = false;
            }
        }

        return valid;
    }


    /**
     * Gives true only for a supported scheme that the validator accepts in the current test mode;
     * every other case, including a wrong length, gives false.
     */
    private boolean isCardNumberValid(CharSequence cardNumber) {
        boolean valid = false;

        if (cardNumber == null) {
            return valid;
        }

        if (isSupportedCardNumber(cardNumber)) {

            if (cardValidator.isValid(cardNumber, linkConfig.isTestMode())) {
                valid = true;
            } else if (cardValidator.isInvalidLength(cardNumber)) {
                valid = false;
            }
        }

        return valid;
    }


    private void setLinkButtonEnabled(boolean enabled) {
        linkButtonImage.setClickable(enabled);
        // Disabled is shown as half alpha and is also made unclickable, so the submit listener
        // cannot run.
        linkButtonImage.setAlpha(enabled ? 1.0f : 0.5f);
    }


    private void disableInputBlocker() {
        // Alpha 0 with no listener and not clickable leaves the overlay invisible and inactive.
        inputBlocker.setAlpha(0F);
        inputBlocker.setOnClickListener(null);
        inputBlocker.setClickable(false);
    }


    private void enableInputBlocker() {
        // While active, the overlay is half visible and clickable, and its only action is hiding
        // the keyboard.
        inputBlocker.setAlpha(0.5F);
        inputBlocker.setClickable(true);
        inputBlocker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard();
            }


        });
    }


    private void startCardScanner() {
        Intent scanIntent = new Intent(EnterCardDetailsActivity.this, CardIOActivity.class);
        // The scanner is asked for expiry but not CVV or postal code, with its logo hidden and
        // manual entry suppressed.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);

        startActivityForResult(scanIntent, 2343);
    }


    private void showCountryPicker() {
        // With null regions or a single region there is nothing to choose.
        if (linkConfig.getSupportedRegions() == null || linkConfig.getSupportedRegions().length == 1) {
            return;
        }

        // The picker starts on the country now shown in the field, found by name in the helper's
        // list.
        final SelectorDialog selector = new SelectorDialog();

        final CharSequence currentCountry = countryInput.getText();
        final int initialIndex = countryHelper.indexOfCountry(currentCountry.toString());

        selector.setAdapter(new CountryListAdapter(this, countryHelper.getCountries(), initialIndex));
        selector.setSelectionListener(new CountrySelectionListener() {

            @Override
            public void onCountrySelected(int index) {
                String selectedCountry = countryHelper.getCountryName(index);
                // The static index is updated first, because the terms label below derives its
                // region from it.
                selectedCountryIndex = index;
                countryInput.setText(selectedCountry);

                schemeLabel.showSchemeLabel(tosText, cardTypeName, getRegion(countryHelper.isNorthAmerica(selectedCountryIndex)));

                // Min height is reset to lines times line height, for example 3 lines at 40 px
                // gives 120 px, so the label can grow or shrink for the new wording.
                final int labelHeight = tosText.getLineCount() * tosText.getLineHeight();
                tosText.setMinHeight(labelHeight);
            }


        });

        selector.show(getFragmentManager(), "RadioButtonSelector");
    }

    private void focusExpiry() {
        expiryInput.requestFocus();
    }


    /**
     * Returns the banner dimension when a banner bitmap is configured and 0 otherwise; every guide
     * height is derived from it.
     */
    private int getBannerHeight() {
        int height = 0;
        final Bitmap banner = linkConfig.getBannerImage();

        if (banner != null) {
            height = (int) getResources().getDimension(R.dimen.fdl_banner_height);
        }

        return height;
    }


    /**
     * Test mode picks its own error text, matching the validator's test-mode flag used elsewhere.
     */
    private String getCardNumberErrorMessage() {
        int stringId;

        if (linkConfig.isTestMode()) {
            stringId = R.string.fdl_test_card_number_error_message;
        } else {
            stringId = R.string.fdl_default_card_number_error_message;
        }

        return getString(stringId);
    }


    private void cancelLinking() {
        // The cancel is stamped with the current time from CardUtils and sent through the same
        // path as factory errors.
        LinkResultError error = new LinkResultError(LinkResultErrorCode.USER_CANCELED, "User canceled card linking.", CardUtils.now());
        reportLinkResult(error, linkingObserver);
    }


    private void submitLinkRequest() {
        // The number is normalized before it is sent, so formatting in the input does not reach
        // the presenter.
        final String cardNumber = CardMatcher.normalize(cardNumberInput.getText().toString());
        final String country = countryInput.getText().toString();

        final String countryCode;

        // With a single region the code comes from that region, not from the hidden country field.
        // With null regions the field stays empty, and the code comes from the selected index.
        if (linkConfig.getSupportedRegions() == null) {
            countryCode = countryHelper.getCountryCode(countryHelper.getCountryName(selectedCountryIndex));
        } else if (linkConfig.getSupportedRegions().length == 1) {
            countryCode = countryHelper.getCountryCode(countryHelper.getDefaultCountryName(linkConfig.getSupportedRegions()[0]));
        } else {
            // Several regions: the code is looked up from the country name shown in the field.
            countryCode = countryHelper.getCountryCode(country);
        }

        final String expiryText = expiryInput.getText().toString();
        // The month comes from the whole expiry text read as a number, and the year comes
        // separately from the year part of the split text.
        final int expiryNumber = CardUtils.toNumber(expiryText);

        final int expMonth = CardUtils.toMonth(expiryNumber);
        final int expYear = CardUtils.toNumber(CardUtils.toYearPart(CardUtils.splitExpiry(expiryText)));

        // The activity is passed only through weak references, so the presenter does not keep this
        // screen alive.
        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<FragmentActivity>(this);
        final WeakReference<Context> contextWeakReference = new WeakReference<Context>(this);

        linkingPresenter.linkCard(cardNumber, expMonth, expYear, countryCode,
                activityWeakReference, contextWeakReference, linkingObserver);
    }


    /**
     * Hides the soft keyboard for the focused view when there is one, then always collapses the
     * guide to 0.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = getCurrentFocus();
            if (view != null) {
                IBinder windowToken = view.getWindowToken();
                if (windowToken != null) {
                    imm.hideSoftInputFromWindow(windowToken, 0);
                }
            }
        }

        collapseGuide();
    }


    /**
     * The listener stays registered and runs on every layout pass, keeping the guide's bottom
     * margin in step with the form.
     */
    private void alignGuideWithForm() {
        final Space guide = findViewById(R.id.fdl_card_form_guide);
        final ConstraintLayout.LayoutParams guideParams = (ConstraintLayout.LayoutParams) guide.getLayoutParams();

        final ConstraintLayout formLayout = findViewById(R.id.fdl_card_form_layout);
        formLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                final int screenHeight = findViewById(R.id.fdl_enter_card_details_layout).getHeight();
                final int guideTopPosition = formLayout.getMeasuredHeight() + getBannerHeight();
                // Margin is screen height minus form height plus banner: for example 1800 − (1200
                // + 200) = 400 px.
                final int margin = screenHeight - guideTopPosition;

                guideParams.bottomMargin = margin;
                guide.setLayoutParams(guideParams);
            }


        });
    }


    /**
     * Replaces the title bar with a custom toolbar view and clears the insets of its parent
     * toolbar so it spans the full width.
     */
    private void setupToolbar() {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        Toolbar toolbarView = (Toolbar) getLayoutInflater().inflate(R.layout.fdl_custom_toolbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bar.setCustomView(toolbarView, params);
        ((Toolbar) toolbarView.getParent()).setContentInsetsAbsolute(0, 0);

        final ImageView btnClose = toolbarView.findViewById(R.id.fdl_action_bar_btn_close);

        // The close icon and its wrapper share one listener, so a tap on either reports a user
        // cancel.
        final View.OnClickListener closeListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelLinking();
            }
        };
        btnClose.setOnClickListener(closeListener);

        View closeButtonWrapper = toolbarView.findViewById(R.id.fdl_close_button_wrapping_layout);
        closeButtonWrapper.setOnClickListener(closeListener);
    }


    private void scanOrFocusCard() {
        // When scanning is enabled, the scanner opens after a 100 ms delay; otherwise the card
        // number field takes focus.
        if (linkConfig.canScanCard()) {

            (new Handler()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    startCardScanner();
                }


            }, 100);
        } else {
            focusCardNumber();
        }
    }
}
