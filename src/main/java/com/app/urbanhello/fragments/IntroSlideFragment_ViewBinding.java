/*
 * Binds IntroSlideFragment's six view fields to the layout by id and wires the video button to the
 * fragment's no-argument onViewClicked. unbind sets every field to null and removes the button's
 * listener.
 */
package com.app.urbanhello.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.urbanhello.R;
import com.app.urbanhello.utils.AutoResizeTextView;
import com.app.urbanhello.utils.MyButton;
import com.app.urbanhello.utils.MyTextView;

public class IntroSlideFragment_ViewBinding implements Unbinder {
  private IntroSlideFragment target;

  private View btnVideoClick;

  @UiThread
  public IntroSlideFragment_ViewBinding(final IntroSlideFragment target, View source) {
    this.target = target;

    View view;
    target.lyMain = Utils.findRequiredViewAsType(source, R.id.ly_main, "field 'lyMain'", LinearLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", MyTextView.class);
    target.ivIntro = Utils.findRequiredViewAsType(source, R.id.iv_intro, "field 'ivIntro'", ImageView.class);
    target.lyImageIntro = Utils.findRequiredViewAsType(source, R.id.ly_image_intro, "field 'lyImageIntro'", FrameLayout.class);
    target.tvDesc = Utils.findRequiredViewAsType(source, R.id.tv_desc, "field 'tvDesc'", AutoResizeTextView.class);
    // The button is found untyped first because the same view is both a field and a click source.
    // castView then checks that it is a MyButton.
    view = Utils.findRequiredView(source, R.id.btn_video, "field 'btnVideo' and method 'onViewClicked'");
    target.btnVideo = Utils.castView(view, R.id.btn_video, "field 'btnVideo'", MyButton.class);
    btnVideoClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view p0 is dropped because the fragment's handler takes no arguments.
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    IntroSlideFragment target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lyMain = null;
    target.tvTitle = null;
    target.ivIntro = null;
    target.lyImageIntro = null;
    target.tvDesc = null;
    target.btnVideo = null;

    btnVideoClick.setOnClickListener(null);
    btnVideoClick = null;
  }
}
