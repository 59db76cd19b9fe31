/*
 * Holds the options the host passes to Fidel.present, which hands this object to the form. The set
 * and array are stored as given, not copied, so later changes by the caller show through the
 * getters. The example allows all schemes and both regions, with test mode and card scanning off
 * and a null banner.
 */
package com.sollania.sdk.view.form;

import android.graphics.Bitmap;

import com.sollania.sdk.Fidel;
import com.sollania.sdk.Region;

import java.util.Set;

/**
 * The card linking configuration that the host app gives.
 */
public class LinkConfig {

    private final Set<Fidel.CardScheme> supportedSchemes;
    private final Region[] supportedRegions;
    private final boolean testMode;
    private final Bitmap bannerImage;
    private final boolean canScanCard;

    public LinkConfig(Set<Fidel.CardScheme> supportedSchemes, Region[] supportedRegions, boolean testMode,
                      Bitmap bannerImage, boolean canScanCard) {
        this.supportedSchemes = supportedSchemes;
        this.supportedRegions = supportedRegions;
        this.testMode = testMode;
        this.bannerImage = bannerImage;
        this.canScanCard = canScanCard;
    }

    public Set<Fidel.CardScheme> getSupportedSchemes() {
        return supportedSchemes;
    }

    public Region[] getSupportedRegions() {
        return supportedRegions;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public Bitmap getBannerImage() {
        return bannerImage;
    }

    public boolean canScanCard() {
        return canScanCard;
    }
}
