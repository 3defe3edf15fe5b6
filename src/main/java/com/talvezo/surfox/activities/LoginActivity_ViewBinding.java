/*
 * Wires a LoginActivity to its layout through Butter Knife's Unbinder contract. The constructor
 * looks up each id under a root view, stores the views in the activity's fields and attaches
 * listeners that call back into the activity. It also keeps its own references to the views that
 * got listeners. unbind() later uses those references to detach the listeners and null the
 * activity's fields, so it can run only once per binding.
 */
package com.talvezo.surfox.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvezo.surfox.R;

/**
 * Binds the login form fields, the editor action of the password field and the three buttons.
 * unbind() clears them all again.
 */
public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View passwordView;

  private View emailSignInButtonView;

  private View fastCheckingView;

  private View buttonServersView;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Uses the window's decor view as the root, so the lookups only succeed once the activity has
    // set its content view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.mEmailView = Utils.findRequiredViewAsType(source, R.id.email, "field 'mEmailView'", TextInputEditText.class);
    // Looked up untyped first because the same view is needed both as the field and as the target
    // of the editor listener below.
    view = Utils.findRequiredView(source, R.id.password, "field 'mPasswordView' and method 'onEditorActionPassword'");
    target.mPasswordView = Utils.castView(view, R.id.password, "field 'mPasswordView'", TextInputEditText.class);
    passwordView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // The activity's boolean is passed back unchanged, so returning true there consumes the
        // editor action.
        return target.onEditorActionPassword(p0, p1, p2);
      }
    });
    target.mLoginFormView = Utils.findRequiredViewAsType(source, R.id.login_form, "field 'mLoginFormView'", LinearLayout.class);
    target.mProgressView = Utils.findRequiredView(source, R.id.login_progress, "field 'mProgressView'");
    view = Utils.findRequiredView(source, R.id.email_sign_in_button, "method 'onClickEmailSignIn'");
    emailSignInButtonView = view;
    // Debounced, so a rapid double tap does not run the sign-in handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEmailSignIn();
      }
    });
    view = Utils.findRequiredView(source, R.id.fast_checking, "method 'onClickFastChecking'");
    fastCheckingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFastChecking();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_servers, "method 'onClickServer'");
    buttonServersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Only this handler receives the clicked view as an argument.
        target.onClickServer(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind fails here instead of touching listeners already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmailView = null;
    target.mPasswordView = null;
    target.mLoginFormView = null;
    target.mProgressView = null;

    ((TextView) passwordView).setOnEditorActionListener(null);
    passwordView = null;
    emailSignInButtonView.setOnClickListener(null);
    emailSignInButtonView = null;
    fastCheckingView.setOnClickListener(null);
    fastCheckingView = null;
    buttonServersView.setOnClickListener(null);
    buttonServersView = null;
  }
}
