package com.peltenex.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Tells the user that the camera answered "system busy"; its OK button closes it.
 */
public class DFSystemBusy extends DF {

    public static DFSystemBusy newInstance() {
        return new DFSystemBusy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("The camera is busy. Please try again later.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
