/*
 * Connects ValidationFragment to its inflated layout: the constructor looks up each required view
 * by id, casts it to the field's type and assigns it. It also wires the humidity, pen and start
 * views to the fragment's click handlers. It keeps the target and those three views so unbind can
 * later null every field and detach the listeners. The constructor must run first, and unbind may
 * run only once.
 */
package com.talvezo.surfox.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvezo.surfox.R;
import com.talvezo.surfox.views.CircularSeekBar;

public class ValidationFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private ValidationFragment target;

  /**
   * The clickable views are kept only so unbind can remove their listeners.
   */
  private View humidityView;

  private View penView;

  private View startButtonView;

  @UiThread
  public ValidationFragment_ViewBinding(final ValidationFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an exception naming the field when the id is missing or of
    // another type, so a layout mismatch shows up at bind time rather than later as a null.
    target.mConnectInfoView = Utils.findRequiredViewAsType(source, R.id.connect, "field 'mConnectInfoView'", TextView.class);
    target.mBatteryTextView = Utils.findRequiredViewAsType(source, R.id.battery, "field 'mBatteryTextView'", TextView.class);
    target.mDonutProgress = Utils.findRequiredViewAsType(source, R.id.donut_progress, "field 'mDonutProgress'", CircularSeekBar.class);
    target.mCalibrationView = Utils.findRequiredView(source, R.id.calibrationLayout, "field 'mCalibrationView'");
    // A view with both a field and a click handler is looked up once, then cast, so the same
    // instance receives the listener.
    view = Utils.findRequiredView(source, R.id.humidity, "field 'mHumidityCheck' and method 'onClickHumidity'");
    target.mHumidityCheck = Utils.castView(view, R.id.humidity, "field 'mHumidityCheck'", CheckedTextView.class);
    humidityView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
    // calls onClickHumidity once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickHumidity();
      }
    });
    view = Utils.findRequiredView(source, R.id.pen, "field 'mPenCheck' and method 'onClickPen'");
    target.mPenCheck = Utils.castView(view, R.id.pen, "field 'mPenCheck'", CheckedTextView.class);
    penView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPen();
      }
    });
    target.mSurfoxVoltageTextView = Utils.findRequiredViewAsType(source, R.id.surfoxVoltage, "field 'mSurfoxVoltageTextView'", TextView.class);
    target.mTesterIDTextView = Utils.findRequiredViewAsType(source, R.id.tester_id, "field 'mTesterIDTextView'", TextView.class);
    target.mPositiveMeasureImageView = Utils.findRequiredViewAsType(source, R.id.image_positive, "field 'mPositiveMeasureImageView'", ImageView.class);
    target.mNegativeMeasureImageView = Utils.findRequiredViewAsType(source, R.id.image_negative, "field 'mNegativeMeasureImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.calibrateButton, "field 'mStartButton' and method 'onClickStartCalibrate'");
    target.mStartButton = Utils.castView(view, R.id.calibrateButton, "field 'mStartButton'", Button.class);
    startButtonView = view;
    // Start clicks reach onClickStartCalibrate, which begins a collection run.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStartCalibrate();
      }
    });
    target.mInfoContainer = Utils.findRequiredViewAsType(source, R.id.tester_info_container, "field 'mInfoContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ValidationFragment target = this.target;
    // The target is cleared before anything else, so a repeat call throws instead of nulling
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mConnectInfoView = null;
    target.mBatteryTextView = null;
    target.mDonutProgress = null;
    target.mCalibrationView = null;
    target.mHumidityCheck = null;
    target.mPenCheck = null;
    target.mSurfoxVoltageTextView = null;
    target.mTesterIDTextView = null;
    target.mPositiveMeasureImageView = null;
    target.mNegativeMeasureImageView = null;
    target.mStartButton = null;
    target.mInfoContainer = null;

    // Removing the listeners stops the views from holding the fragment through the anonymous click
    // handlers.
    humidityView.setOnClickListener(null);
    humidityView = null;
    penView.setOnClickListener(null);
    penView = null;
    startButtonView.setOnClickListener(null);
    startButtonView = null;
  }
}
