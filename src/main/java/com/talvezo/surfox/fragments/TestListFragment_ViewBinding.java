/*
 * Fills TestListFragment's empty-view and progress fields from the layout, failing at once with
 * the field name if either id is missing or holds another view type. unbind() nulls both fields
 * and may be called only once; a second call throws because target is already null.
 */
package com.talvezo.surfox.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvezo.surfox.R;

/**
 * Binds the empty view and progress fields of TestListFragment. unbind() clears them again.
 */
public class TestListFragment_ViewBinding implements Unbinder {
  private TestListFragment target;

  @UiThread
  public TestListFragment_ViewBinding(TestListFragment target, View source) {
    this.target = target;

    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'", TextView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TestListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmptyView = null;
    target.mProgress = null;
  }
}
