/*
 * Shows the adapter as an alert list and reports the tapped row's index to the selection listener
 * before dismissing. onCreateDialog reads both fields, so setAdapter and setSelectionListener must
 * be called before the dialog is shown.
 */
package com.sollania.sdk.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.sollania.sdk.view.form.CountrySelectionListener;

/**
 * Lists the adapter's rows; a pick is handed to the selection listener and closes the dialog.
 */
public class SelectorDialog extends DialogFragment {

    private ListAdapter adapter;
    private CountrySelectionListener selectionListener;

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSelectionListener(CountrySelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // The index is the row's position in the adapter: the example's click on
                        // row 3 passes 3.
                        selectionListener.onCountrySelected(index);
                        dismiss();
                    }


                })
                .create();
    }
}
