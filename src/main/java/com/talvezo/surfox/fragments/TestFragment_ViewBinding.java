/*
 * Binds TestFragment's swipe container and sends new-measure button taps to onNewMesureClick.
 * unbind clears the field and the listener exactly once and throws if it is called again.
 */
package com.talvezo.surfox.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvezo.surfox.R;

public class TestFragment_ViewBinding implements Unbinder {
  private TestFragment target;

  private View newMeasureButtonView;

  @UiThread
  public TestFragment_ViewBinding(final TestFragment target, View source) {
    this.target = target;

    View view;
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    // The button has no field in the fragment; it is looked up only to attach the click handler,
    // and it is kept so unbind can remove the handler.
    view = Utils.findRequiredView(source, R.id.new_measure_button, "method 'onNewMesureClick'");
    newMeasureButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNewMesureClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TestFragment target = this.target;
    // Clearing target first makes a repeated unbind fail here before the already-nulled button
    // reference is used.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeRefreshLayout = null;

    newMeasureButtonView.setOnClickListener(null);
    newMeasureButtonView = null;
  }
}
