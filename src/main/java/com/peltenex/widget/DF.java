/*
 * Dialog fragment base that adds and dismisses itself through state-loss-tolerant calls, which do
 * not throw after the host has saved its state the way a plain commit does.
 */
package com.peltenex.widget;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

abstract public class DF extends DialogFragment {

    public void showAllowingStateLoss(FragmentManager manager) {
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        // The fixed tag means every subclass instance is added under the same tag.
        fragmentTransaction.add(this, "DF");
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void hideAllowingStateLoss() {
        dismissAllowingStateLoss();
    }

}
