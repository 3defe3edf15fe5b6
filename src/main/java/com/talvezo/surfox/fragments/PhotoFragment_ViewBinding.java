/*
 * Connects a PhotoFragment to its inflated layout. The constructor looks up each view by id,
 * stores it in the fragment's bound field and routes the three button clicks to the fragment's
 * handlers. unbind undoes all of it. The button views are also kept here, so unbind can still
 * remove their listeners after the fragment's fields are nulled.
 */
package com.talvezo.surfox.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvezo.surfox.R;
import com.talvezo.surfox.views.MarkerGestureImageView;

public class PhotoFragment_ViewBinding implements Unbinder {
  private PhotoFragment target;

  /**
   * Held only so unbind can detach this click listener.
   */
  private View buttonChoosePhotoView;

  private View buttonDeletePhotoView;

  private View buttonTakePhotoView;

  @UiThread
  public PhotoFragment_ViewBinding(final PhotoFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with this description when the layout lacks the id, so a missing
    // view fails at bind time rather than on first use.
    view = Utils.findRequiredView(source, R.id.button_take_photo, "field 'mButtonTakePhoto' and method 'onClickTakePhoto'");
    target.mButtonTakePhoto = Utils.castView(view, R.id.button_take_photo, "field 'mButtonTakePhoto'", Button.class);
    buttonTakePhotoView = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has finished handling
    // the first, so a double tap makes one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTakePhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_choose_photo, "field 'mButtonChoosePhoto' and method 'onClickChoosePhoto'");
    target.mButtonChoosePhoto = Utils.castView(view, R.id.button_choose_photo, "field 'mButtonChoosePhoto'", Button.class);
    buttonChoosePhotoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickChoosePhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_delete_photo, "field 'mButtonDeletePhoto' and method 'onClickDeletePhoto'");
    target.mButtonDeletePhoto = Utils.castView(view, R.id.button_delete_photo, "field 'mButtonDeletePhoto'", Button.class);
    buttonDeletePhotoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDeletePhoto();
      }
    });
    // Views without click handlers are looked up and cast in one step.
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgress'", ProgressBar.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", MarkerGestureImageView.class);
    target.mButtonsView = Utils.findRequiredView(source, R.id.photo_buttons_container, "field 'mButtonsView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoFragment target = this.target;
    // target is cleared on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mButtonTakePhoto = null;
    target.mButtonChoosePhoto = null;
    target.mButtonDeletePhoto = null;
    target.mProgress = null;
    target.mImageView = null;
    target.mButtonsView = null;

    // Removing the listeners drops the anonymous classes that still reference the fragment.
    buttonTakePhotoView.setOnClickListener(null);
    buttonTakePhotoView = null;
    buttonChoosePhotoView.setOnClickListener(null);
    buttonChoosePhotoView = null;
    buttonDeletePhotoView.setOnClickListener(null);
    buttonDeletePhotoView = null;
  }
}
