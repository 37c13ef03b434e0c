/*
 * ButterKnife binding for IntroActivity. It finds the pager, the indicator and both buttons in a
 * root view and writes them into the activity's fields. Clicks on both buttons go to onViewClicked
 * through debouncing listeners. unbind undoes this once, clearing the fields and detaching the
 * listeners.
 */
package com.app.urbanhello.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.urbanhello.R;
import com.app.urbanhello.utils.AutoResizeTextView;
import com.app.urbanhello.utils.MyTextView;

import me.relex.circleindicator.CircleIndicator;

public class IntroActivity_ViewBinding implements Unbinder {
  private IntroActivity target;

  private View btnLoginView;

  private View btnDoneView;

  @UiThread
  public IntroActivity_ViewBinding(IntroActivity target) {
    // The decor view is used as the root, so this constructor only finds views once setContentView
    // has run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public IntroActivity_ViewBinding(final IntroActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups throw if the id is missing from the layout or the view has a different
    // type.
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.ciIndicator = Utils.findRequiredViewAsType(source, R.id.ci_indicator, "field 'ciIndicator'", CircleIndicator.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'onViewClicked'");
    target.btnLogin = Utils.castView(view, R.id.btn_login, "field 'btnLogin'", MyTextView.class);
    // Kept so unbind can detach the listener after the activity field is cleared.
    btnLoginView = view;
    // DebouncingOnClickListener ignores further clicks that arrive right after one is handled, so
    // a double tap does not start two activities.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_done, "field 'btnDone' and method 'onViewClicked'");
    target.btnDone = Utils.castView(view, R.id.btn_done, "field 'btnDone'", AutoResizeTextView.class);
    btnDoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    IntroActivity target = this.target;
    // A null target marks bindings already cleared, so a second unbind throws rather than
    // dereferencing cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.ciIndicator = null;
    target.btnLogin = null;
    target.btnDone = null;

    // Listeners are removed so the views no longer reference the anonymous listeners, which hold
    // the activity.
    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
    btnDoneView.setOnClickListener(null);
    btnDoneView = null;
  }
}
