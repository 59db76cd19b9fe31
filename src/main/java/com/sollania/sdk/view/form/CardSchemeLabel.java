/*
 * Writes the terms text into a label. The scheme name, or the generic card word when it is null,
 * is formatted into the North America string for that region and into the default string for any
 * other region, including null.
 */
package com.sollania.sdk.view.form;

import android.content.Context;
import android.widget.TextView;

import com.sollania.sdk.R;
import com.sollania.sdk.Region;

/**
 * Fills the terms text with the card type name in the region's wording.
 */
public class CardSchemeLabel {

    /**
     * A null card type name reads as a generic word for a card.
     */
    public void showSchemeLabel(TextView label, String cardTypeName, Region region) {
        final Context context = label.getContext();
        final String name = cardTypeName != null ? cardTypeName : context.getString(R.string.fdl_card_type_generic);
        final int wording = region == Region.NORTH_AMERICA ? R.string.fdl_terms_north_america : R.string.fdl_terms_default;

        label.setText(context.getString(wording, name));
    }
}
