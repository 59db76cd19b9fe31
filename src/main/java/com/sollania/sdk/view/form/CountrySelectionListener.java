/*
 * Callback interface whose one method receives the int index of a selected country.
 */
package com.sollania.sdk.view.form;

public interface CountrySelectionListener {

    void onCountrySelected(int index);
}
