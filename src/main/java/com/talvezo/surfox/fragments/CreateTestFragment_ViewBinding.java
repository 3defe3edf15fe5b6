/*
 * Binds CreateTestFragment's marker image view, failing if it is missing or of the wrong type.
 * unbind clears the field and throws IllegalStateException if called a second time.
 */
package com.talvezo.surfox.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvezo.surfox.R;
import com.talvezo.surfox.views.MarkerGestureImageView;

public class CreateTestFragment_ViewBinding implements Unbinder {
  private CreateTestFragment target;

  @UiThread
  public CreateTestFragment_ViewBinding(CreateTestFragment target, View source) {
    this.target = target;

    target.mMarkerGestureImageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'mMarkerGestureImageView'", MarkerGestureImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateTestFragment target = this.target;
    // The null target left by an earlier unbind is how a repeated call is detected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMarkerGestureImageView = null;
  }
}
