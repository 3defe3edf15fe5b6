/*
 * Sets ProjectFragment's mViewPager from the layout, failing at once if R.id.pager is missing or
 * is not a ViewPager, and nulls it in unbind().
 */
package com.talvezo.surfox.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvezo.surfox.R;

/**
 * Binds the pager field of ProjectFragment. unbind() clears it again.
 */
public class ProjectFragment_ViewBinding implements Unbinder {
  private ProjectFragment target;

  @UiThread
  public ProjectFragment_ViewBinding(ProjectFragment target, View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProjectFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a second unbind() finds null above and throws.
    this.target = null;

    target.mViewPager = null;
  }
}
