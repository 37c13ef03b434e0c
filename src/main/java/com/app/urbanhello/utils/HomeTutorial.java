package com.app.urbanhello.utils;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Holds the views a walkthrough of the home screen points at: the main layout, the home
 * fragment, the two action buttons and the device picker.
 */
public class HomeTutorial {
    private final Activity activity;
    private final LinearLayout lyMain;
    private final View homeFragmentLayout;
    private final ImageView actionOne;
    private final ImageView actionTwo;
    private final RecyclerView remiPicker;

    public HomeTutorial(Activity activity, LinearLayout lyMain, View homeFragmentLayout, ImageView actionOne, ImageView actionTwo, RecyclerView remiPicker) {
        this.activity = activity;
        this.lyMain = lyMain;
        this.homeFragmentLayout = homeFragmentLayout;
        this.actionOne = actionOne;
        this.actionTwo = actionTwo;
        this.remiPicker = remiPicker;
    }
}
