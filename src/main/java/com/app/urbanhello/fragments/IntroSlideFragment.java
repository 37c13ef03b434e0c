/*
 * Shows one onboarding slide with a title, a description and an image, plus a video button for
 * slides titled "Remi" or "Rémi" that opens a web link through an ACTION_VIEW intent. newInstance
 * hands the four values over through setters into plain fields. onCreateView copies them into the
 * views bound by ButterKnife, so the setters must run before the view is created.
 */
package com.app.urbanhello.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.urbanhello.R;
import com.app.urbanhello.animation.Animation;
import com.app.urbanhello.utils.AutoResizeTextView;
import com.app.urbanhello.utils.MyButton;
import com.app.urbanhello.utils.MyTextView;

public class IntroSlideFragment extends Fragment {

    @BindView(R.id.ly_main)
    LinearLayout lyMain;
    @BindView(R.id.tv_title)
    MyTextView tvTitle;
    @BindView(R.id.iv_intro)
    ImageView ivIntro;
    @BindView(R.id.ly_image_intro)
    FrameLayout lyImageIntro;
    @BindView(R.id.tv_desc)
    AutoResizeTextView tvDesc;
    @BindView(R.id.btn_video)
    MyButton btnVideo;
    private String mTitle;
    private int mImage;
    private String mDescription;
    private int mColor;
    private ViewGroup layoutContainer;

    public IntroSlideFragment() {
    }

    public static IntroSlideFragment newInstance(String title, String description, int image, int color) {
        Bundle args = new Bundle();
        IntroSlideFragment fragment = new IntroSlideFragment();
        // The Bundle stays empty. The title, description, image and color live only in this
        // instance's fields, so an instance built through the no-argument constructor has them
        // null or 0.
        fragment.setArguments(args);
        fragment.setmTitle(title);
        fragment.setmDescription(description);
        fragment.setmImage(image);
        fragment.setmColor(color);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_intro_slide, container, false);

        ButterKnife.bind(this, view);
        tvTitle.setText(mTitle);
        tvDesc.setText(mDescription);
        // The null check comes first so equals is never called on a null title. The match is exact
        // and case-sensitive on the two spellings, and any other title hides the button with GONE,
        // so it takes up no space.
        if (mTitle != null && (mTitle.equals("Remi") || mTitle.equals("Rémi")))
            btnVideo.setVisibility(View.VISIBLE);
        else btnVideo.setVisibility(View.GONE);
        ivIntro.setImageResource(mImage);
        // Only a color value of exactly 317 applies the zero-alpha white filter and starts the
        // fade-in. Any other value leaves the image static and unfiltered.
        if (mColor == 317) {
            ivIntro.setColorFilter(Color.argb(0, 255, 255, 255));
            ivIntro.startAnimation(Animation.fadeIn(2000, true));
        }
        return view;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public int getmColor() {
        return mColor;
    }

    public void setmColor(int mColor) {
        this.mColor = mColor;
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public int getmImage() {
        return mImage;
    }

    public void setmImage(int mImage) {
        this.mImage = mImage;
    }

    /**
     * Returns null until onCreateView has bound the views.
     */
    public LinearLayout getLyMain() {
        return lyMain;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Opens the video through an ACTION_VIEW intent, handled by whichever app accepts the link.
     * With no such app, the system chooser says so.
     */
    @OnClick(R.id.btn_video)
    public void onViewClicked() {
        // "android.intent.action.VIEW" is the value of Intent.ACTION_VIEW. The link is built by
        // appending a fixed video id to the watch URL.
        Intent viewIntent =
                new Intent("android.intent.action.VIEW",
                        Uri.parse("http://www.youtube.com/watch?v=" + "BgCnkrkCN60"));
        try {
            startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            // The fallback wraps the same intent in a system chooser with no title.
            startActivity(Intent.createChooser(viewIntent, null));
        }
    }
}
