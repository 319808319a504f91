package com.peltenex.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltenex.R;

/**
 * Busy indicator that the viewer shows while a session starts or the mode changes. Neither a tap
 * nor back dismisses it: the viewer hides it itself.
 */
public class DFProgress extends DF {

    public static DFProgress newInstance() {
        DFProgress dialog = new DFProgress();
        dialog.setStyle(STYLE_NO_TITLE, R.style.THEME_PROGRESS);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.df_progress, container, false);
    }
}
