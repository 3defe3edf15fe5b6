/*
 * Binds SyncFragment's progress bar, status label and close button from its inflated view, and
 * sends close-button taps to onCloseClicked. unbind undoes this exactly once, clearing the three
 * fields and the click listener.
 */
package com.talvezo.surfox.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvezo.surfox.R;

public class SyncFragment_ViewBinding implements Unbinder {
  private SyncFragment target;

  private View closeButtonView;

  @UiThread
  public SyncFragment_ViewBinding(final SyncFragment target, View source) {
    this.target = target;

    View view;
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.sync_progress, "field 'mProgress'", ProgressBar.class);
    target.mSyncLabel = Utils.findRequiredViewAsType(source, R.id.sync_status, "field 'mSyncLabel'", TextView.class);
    // One lookup serves both the mCloseButton field and the click handler, and the view is kept in
    // closeButtonView so unbind can detach the listener later.
    view = Utils.findRequiredView(source, R.id.close_button, "field 'mCloseButton' and method 'onCloseClicked'");
    target.mCloseButton = Utils.castView(view, R.id.close_button, "field 'mCloseButton'", Button.class);
    closeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SyncFragment target = this.target;
    // target is nulled before anything else is cleared, so a second unbind fails fast here instead
    // of touching fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgress = null;
    target.mSyncLabel = null;
    target.mCloseButton = null;

    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
  }
}
