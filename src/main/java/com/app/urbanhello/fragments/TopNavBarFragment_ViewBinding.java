package com.app.urbanhello.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.urbanhello.R;

/**
 * Binds rvRemiPicker from the inflated view by id. findRequiredViewAsType fails at once if that
 * view is missing or has the wrong type.
 */
public class TopNavBarFragment_ViewBinding implements Unbinder {
  private TopNavBarFragment target;

  @UiThread
  public TopNavBarFragment_ViewBinding(TopNavBarFragment target, View source) {
    this.target = target;

    target.rvRemiPicker = Utils.findRequiredViewAsType(source, R.id.rv_remi_carousel, "field 'rvRemiPicker'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TopNavBarFragment target = this.target;
    // Unbinding a second time throws, because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvRemiPicker = null;
  }
}
