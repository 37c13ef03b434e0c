/*
 * Connects BottomBarFragment's ten view fields to the inflated layout by id and routes clicks on
 * the five tab layouts to its onViewClicked. Each layout is looked up once, cast to LinearLayout,
 * given a ButterKnife debouncing listener and kept in a private field. unbind later uses those
 * fields to detach the listeners after the fragment's own fields are cleared. ButterKnife's
 * debouncing listener ignores further clicks until the main thread re-enables it, and that sits
 * beneath the fragment's own 300 ms lock.
 */
package com.app.urbanhello.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.urbanhello.R;

public class BottomBarFragment_ViewBinding implements Unbinder {
  private BottomBarFragment target;

  private View lyBabyphoneClick;
  private View lyTrackClick;
  private View lyHomeClick;
  private View lyAlarmClick;
  private View lyMusicClick;

  @UiThread
  public BottomBarFragment_ViewBinding(final BottomBarFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with this description if the id is absent. A layout lacking any of
    // these ids therefore fails at bind time rather than later at use.
    view = Utils.findRequiredView(source, R.id.ly_babyphone, "field 'lyBabyphone' and method 'onViewClicked'");
    target.lyBabyphone = Utils.castView(view, R.id.ly_babyphone, "field 'lyBabyphone'", LinearLayout.class);
    // Keeps a reference to the view so unbind can remove its listener after target.lyBabyphone has
    // already been set to null.
    lyBabyphoneClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed through so onViewClicked can switch on its id. The same
        // listener shape is repeated below for the other four layouts.
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ly_track, "field 'lyTrack' and method 'onViewClicked'");
    target.lyTrack = Utils.castView(view, R.id.ly_track, "field 'lyTrack'", LinearLayout.class);
    lyTrackClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ly_home, "field 'lyHome' and method 'onViewClicked'");
    target.lyHome = Utils.castView(view, R.id.ly_home, "field 'lyHome'", LinearLayout.class);
    lyHomeClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ly_alarm, "field 'lyAlarm' and method 'onViewClicked'");
    target.lyAlarm = Utils.castView(view, R.id.ly_alarm, "field 'lyAlarm'", LinearLayout.class);
    lyAlarmClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ly_music, "field 'lyMusic' and method 'onViewClicked'");
    target.lyMusic = Utils.castView(view, R.id.ly_music, "field 'lyMusic'", LinearLayout.class);
    lyMusicClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The icon views get no click handler, so a single typed lookup both finds and casts each one.
    target.btnBabyphone = Utils.findRequiredViewAsType(source, R.id.btn_babyphone, "field 'btnBabyphone'", ImageView.class);
    target.btnTrack = Utils.findRequiredViewAsType(source, R.id.btn_track, "field 'btnTrack'", ImageView.class);
    target.btnHome = Utils.findRequiredViewAsType(source, R.id.btn_home, "field 'btnHome'", ImageView.class);
    target.btnAlarm = Utils.findRequiredViewAsType(source, R.id.btn_alarm, "field 'btnAlarm'", ImageView.class);
    target.btnMusic = Utils.findRequiredViewAsType(source, R.id.btn_music, "field 'btnMusic'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BottomBarFragment target = this.target;
    // Calling unbind a second time throws, because target was set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lyBabyphone = null;
    target.lyTrack = null;
    target.lyHome = null;
    target.lyAlarm = null;
    target.lyMusic = null;
    target.btnBabyphone = null;
    target.btnTrack = null;
    target.btnHome = null;
    target.btnAlarm = null;
    target.btnMusic = null;

    // Removing each listener drops that anonymous listener's reference to the fragment, which it
    // captured as target.
    lyBabyphoneClick.setOnClickListener(null);
    lyBabyphoneClick = null;
    lyTrackClick.setOnClickListener(null);
    lyTrackClick = null;
    lyHomeClick.setOnClickListener(null);
    lyHomeClick = null;
    lyAlarmClick.setOnClickListener(null);
    lyAlarmClick = null;
    lyMusicClick.setOnClickListener(null);
    lyMusicClick = null;
  }
}
