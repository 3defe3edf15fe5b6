/*
 * Wires CreateProjectFragment's views into its fields and handlers. It finds the name field, pager
 * and contact view in the inflated root, failing if one is missing or of the wrong type, and
 * routes name edits and contact clicks to the fragment. unbind removes those listeners and clears
 * the fields; a second call throws IllegalStateException.
 */
package com.talvezo.surfox.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvezo.surfox.R;

public class CreateProjectFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the bindings as already cleared.
   */
  private CreateProjectFragment target;

  /**
   * These views and the watcher are kept only so unbind can detach the same listeners it added.
   */
  private View newProjectNameView;
  private TextWatcher newProjectNameViewTextWatcher;
  private View newContactNameView;

  @UiThread
  public CreateProjectFragment_ViewBinding(final CreateProjectFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.new_project_name, "field 'mNameEditText' and method 'onNameChanged'");
    target.mNameEditText = Utils.castView(view, R.id.new_project_name, "field 'mNameEditText'", EditText.class);
    newProjectNameView = view;
    // Only onTextChanged is forwarded; the other two callbacks do nothing.
    newProjectNameViewTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onNameChanged(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(newProjectNameViewTextWatcher);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.create_project_pager, "field 'mViewPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.new_contact_name, "method 'onClickContactView'");
    newContactNameView = view;
    // The debouncing listener ignores repeat clicks that arrive in quick succession, so the
    // contact list is not pushed twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickContactView();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateProjectFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNameEditText = null;
    target.mViewPager = null;

    ((TextView) newProjectNameView).removeTextChangedListener(newProjectNameViewTextWatcher);
    newProjectNameViewTextWatcher = null;
    newProjectNameView = null;

    newContactNameView.setOnClickListener(null);
    newContactNameView = null;
  }
}
