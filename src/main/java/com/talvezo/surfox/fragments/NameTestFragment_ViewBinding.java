/*
 * Wires NameTestFragment's views. It finds the name field and forwards its editor actions and text
 * changes to the fragment's handlers, then looks up the preview image. The constructor does all
 * the binding, and unbind undoes it once by clearing the fields and removing both listeners.
 */
package com.talvezo.surfox.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvezo.surfox.R;

/**
 * Binds the name field, with its editor action and text watcher, and the preview image of
 * NameTestFragment. unbind() clears them again.
 */
public class NameTestFragment_ViewBinding implements Unbinder {
  private NameTestFragment target;

  /**
   * The view and watcher are kept, so unbind can remove exactly the listeners added here.
   */
  private View testNameView;
  private TextWatcher testNameViewTextWatcher;

  @UiThread
  public NameTestFragment_ViewBinding(final NameTestFragment target, View source) {
    this.target = target;

    View view;
    // The description names the field and methods in the error raised when the view is missing
    // from the layout.
    view = Utils.findRequiredView(source, R.id.test_name, "field 'mTestNameField', method 'onEditorActionTestName', and method 'onTextChangedTestName'");
    target.mTestNameField = Utils.castView(view, R.id.test_name, "field 'mTestNameField'", EditText.class);
    testNameView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // The fragment's return value decides whether the editor action counts as handled.
        return target.onEditorActionTestName(p0, p1, p2);
      }
    });
    testNameViewTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onTextChangedTestName(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(testNameViewTextWatcher);
    target.mPreviewImageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'mPreviewImageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NameTestFragment target = this.target;
    // Target is nulled just below, so a second unbind call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTestNameField = null;
    target.mPreviewImageView = null;

    ((TextView) testNameView).setOnEditorActionListener(null);
    ((TextView) testNameView).removeTextChangedListener(testNameViewTextWatcher);
    // removeTextChangedListener needs the same watcher instance that was added, which is why it
    // was kept in a field.
    testNameViewTextWatcher = null;
    testNameView = null;
  }
}
