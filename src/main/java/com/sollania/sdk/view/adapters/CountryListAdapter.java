/*
 * Shows each country name in the platform's single-choice row and checks only the row at
 * checkedIndex, which is fixed when the adapter is built; an index outside the list checks
 * nothing.
 */
package com.sollania.sdk.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * Single-choice rows of country names, with the shown country checked.
 */
public class CountryListAdapter extends ArrayAdapter<String> {

    private final int checkedIndex;

    public CountryListAdapter(Context context, String[] countries, int checkedIndex) {
        super(context, android.R.layout.simple_list_item_single_choice, countries);
        this.checkedIndex = checkedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on simple_list_item_single_choice producing a CheckedTextView. A
        // recycled row is checked or unchecked again every time.
        final CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        row.setChecked(position == checkedIndex);
        return row;
    }
}
