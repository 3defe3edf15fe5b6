/*
 * Connects the fragment's layout to its annotated fields and click handlers. The constructor looks
 * up each required view, casts it to the field's type and assigns it, then wires the start button
 * and the measurement layout to onClickButtonStart and onClickMeasurementLayout. unbind reverses
 * this and may be called once.
 */
package com.talvezo.surfox.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvezo.surfox.R;
import com.talvezo.surfox.views.CircularSeekBar;

public class MeasurementFragment_ViewBinding implements Unbinder {
  private MeasurementFragment target;

  private View startButtonView;

  private View measurementLayoutView;

  @UiThread
  public MeasurementFragment_ViewBinding(final MeasurementFragment target, View source) {
    this.target = target;

    View view;
    target.mStatusTextView = Utils.findRequiredViewAsType(source, R.id.status_text, "field 'mStatusTextView'", TextView.class);
    target.mDonutProgress = Utils.findRequiredViewAsType(source, R.id.donut_progress, "field 'mDonutProgress'", CircularSeekBar.class);
    target.mSurfoxVoltageTextView = Utils.findRequiredViewAsType(source, R.id.surfoxVoltage, "field 'mSurfoxVoltageTextView'", TextView.class);
    // One lookup serves both the field and the listener; castView checks the type, and a missing
    // view fails at bind time with a message naming both uses.
    view = Utils.findRequiredView(source, R.id.button_start, "field 'mStartButton' and method 'onClickButtonStart'");
    target.mStartButton = Utils.castView(view, R.id.button_start, "field 'mStartButton'", Button.class);
    startButtonView = view;
    // The debouncing listener drops a rapid second tap, so one double tap does not run start()
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButtonStart();
      }
    });
    view = Utils.findRequiredView(source, R.id.measurement_layout, "method 'onClickMeasurementLayout'");
    measurementLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMeasurementLayout();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MeasurementFragment target = this.target;
    // Nulling target first makes any second unbind throw instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStatusTextView = null;
    target.mDonutProgress = null;
    target.mSurfoxVoltageTextView = null;
    target.mStartButton = null;

    // The listener views are kept only so their handlers can be removed here, which drops their
    // references to the fragment.
    startButtonView.setOnClickListener(null);
    startButtonView = null;
    measurementLayoutView.setOnClickListener(null);
    measurementLayoutView = null;
  }
}
