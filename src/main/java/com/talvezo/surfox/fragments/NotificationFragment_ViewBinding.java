/*
 * Connects NotificationFragment to its inflated layout. The constructor looks up five views in
 * source, stores four of them as Button fields on the fragment, and routes clicks from all five
 * through debouncing listeners to the fragment's handlers. The views are also kept here so that
 * unbind() can detach those listeners later. The constructor needs the layout to exist already.
 * unbind() may run only once, because a second call finds target null and throws.
 */
package com.talvezo.surfox.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvezo.surfox.R;

/**
 * Binds the four delay buttons, each also calling onClickButton, and the account row click.
 * unbind() clears them all again.
 */
public class NotificationFragment_ViewBinding implements Unbinder {
  /**
   * Null once unbind() has run, which is how a repeated unbind is detected.
   */
  private NotificationFragment target;

  /**
   * Each view is held only so unbind() can remove the listener set on it; the fragment gets the
   * same object as its Button field.
   */
  private View fourHourButtonView;

  private View eightHourButtonView;

  private View twentyfourHourButtonView;

  private View fortyeightHourButtonView;

  private View accountView;

  @UiThread
  public NotificationFragment_ViewBinding(final NotificationFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with this description if the id is absent from source, so a layout
    // change shows up here rather than as a later null field.
    view = Utils.findRequiredView(source, R.id.four_hour_button, "field 'mButton4' and method 'onClickButton'");
    target.mButton4 = Utils.castView(view, R.id.four_hour_button, "field 'mButton4'", Button.class);
    fourHourButtonView = view;
    // All four buttons call the same onClickButton with the clicked view, so the fragment must
    // tell them apart by p0. The debouncing listeners drop any click arriving before the next
    // main-looper post after an accepted one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButton(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.eight_hour_button, "field 'mButton8' and method 'onClickButton'");
    target.mButton8 = Utils.castView(view, R.id.eight_hour_button, "field 'mButton8'", Button.class);
    eightHourButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButton(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.twentyfour_hour_button, "field 'mButton24' and method 'onClickButton'");
    target.mButton24 = Utils.castView(view, R.id.twentyfour_hour_button, "field 'mButton24'", Button.class);
    twentyfourHourButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButton(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fortyeight_hour_button, "field 'mButton48' and method 'onClickButton'");
    target.mButton48 = Utils.castView(view, R.id.fortyeight_hour_button, "field 'mButton48'", Button.class);
    fortyeightHourButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButton(p0);
      }
    });
    // The account row is not stored on the fragment; only its click is bound, and onClickAccount
    // receives no view.
    view = Utils.findRequiredView(source, R.id.account, "method 'onClickAccount'");
    accountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAccount();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NotificationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are touched, so a second call throws above instead of nulling
    // again.
    this.target = null;

    target.mButton4 = null;
    target.mButton8 = null;
    target.mButton24 = null;
    target.mButton48 = null;

    // Removing the listeners drops the anonymous classes that hold target, so views that stay
    // alive no longer reach the fragment.
    fourHourButtonView.setOnClickListener(null);
    fourHourButtonView = null;
    eightHourButtonView.setOnClickListener(null);
    eightHourButtonView = null;
    twentyfourHourButtonView.setOnClickListener(null);
    twentyfourHourButtonView = null;
    fortyeightHourButtonView.setOnClickListener(null);
    fortyeightHourButtonView = null;
    accountView.setOnClickListener(null);
    accountView = null;
  }
}
