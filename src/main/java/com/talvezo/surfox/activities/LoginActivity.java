/*
 * Runs the login screen: it gates use of the app on an accepted EULA, asks for missing runtime
 * permissions, prefills the username from the app's stored Android account and sends a
 * LoginRequest through RoboSpice. A successful "OK" response creates, replaces or updates that
 * account and opens MainActivity. With no network, the entered credentials are checked against the
 * stored account instead. A popup picks the server, stores its index and sets
 * MainActivity.baseURL. The activity also serves as the BluetoothManager delegate and forwards
 * each Bluetooth event to whichever ReceiveDataListener was last registered through
 * setBluetoothDelegate.
 */
package com.talvezo.surfox.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.octo.android.robospice.Jackson2SpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.talvezo.surfox.R;
import com.talvezo.surfox.SurfoxApp;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.fragments.ErrorFragment;
import com.talvezo.surfox.fragments.MeasurementFragment;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;
import com.talvezo.surfox.interfaces.ReceiveDataListener;
import com.talvezo.surfox.managers.BluetoothManager;
import com.talvezo.surfox.requests.CredentialsException;
import com.talvezo.surfox.requests.LoginRequest;
import com.talvezo.surfox.requests.VersionException;
import com.talvezo.surfox.services.SurfoxSyncAdapter;

import java.util.ArrayList;

import org.springframework.web.client.ResourceAccessException;

import roboguice.util.temp.Ln;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity implements RequestListener<String>, PopupMenu.OnMenuItemClickListener,
        BluetoothManager.BluetoothDelegate, ReceiveDataListener {

    /**
     * Request code for the app-details settings screen; onActivityResult clears
     * isWaitingForPermissions when that screen returns.
     */
    public static final int REQUEST_APP_SETTINGS = 1001;

    /**
     * Fragment tag used when showing ErrorFragment.
     */
    public static final String TAG_FRAG_ERROR = "ERROR";

    /**
     * Order matters: onRequestPermissionsResult checks rationale by index 0, 1 and 2 of this
     * array, so adding or reordering entries means changing that check too.
     */
    protected static final String[] REQUIRED_RUNTIME_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.GET_ACCOUNTS
    };


    /**
     * Stops onResume from issuing a second permission request while one is pending; it is cleared
     * when every permission is granted or when the user returns from the settings screen.
     */
    private boolean isWaitingForPermissions = false;

    private static final String TAG = LoginActivity.class.getSimpleName();

    // UI references.
    @BindView(R.id.email)
    TextInputEditText mEmailView;

    @BindView(R.id.password)
    TextInputEditText mPasswordView;

    @BindView(R.id.login_form)
    LinearLayout mLoginFormView;

    @BindView(R.id.login_progress)
    View mProgressView;

    /**
     * Captured from the form at the time of the login attempt and read later by the request, by
     * both result callbacks and by the offline credential check.
     */
    private String mUsername;
    private String mPassword;
    /**
     * First account of the app's account type found in onResume, or null when there is none; it
     * decides whether success adds, replaces or updates an account.
     */
    private Account mRegisteredAccount;
    /**
     * Target of all forwarded Bluetooth events; while it is null, those events are dropped.
     */
    ReceiveDataListener mDelegate;

    /**
     * Spice template requirements
     */
    protected SpiceManager mSpiceManager = new SpiceManager(Jackson2SpringAndroidSpiceService.class);

    /***********************************************************************************************
     *
     * Lifecycle methods and overridden functions
     *
     ***********************************************************************************************/

    @Override
    protected void onStart() {
        super.onStart();
        // Spice
        mSpiceManager.start(this);
        // Limits RoboSpice's logger to error output.
        Ln.getConfig().setLoggingLevel(Log.ERROR);

        // The EULA check runs on every start, so the dialog comes back until the acceptance flag
        // has been stored.
        if (!isEULAApproved()) {
            showEulaDialog();
        }

        // With Bluetooth off, the system enable prompt is shown; otherwise the manager is started
        // and given this activity, which implements BluetoothManager.BluetoothDelegate.
        if (!SurfoxApp.getInstance().getBluetoothManager().bluetoothEnabled()) {
            // Prompts the user to enable bluetooth
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, BluetoothManager.REQUEST_ENABLE_BT);
        } else {
            SurfoxApp.getInstance().getBluetoothManager().start(this);
        }
    }

    private boolean isEULAApproved() {
        // Reads the package-named private preferences; a missing key counts as not approved.
        return (getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean(EULA_AGREEMENT, false));
    }

    /**
     * Key shared by isEULAApproved and the dialog's accept button.
     */
    private static final String EULA_AGREEMENT = "EULA_AGREEMENT";

    // Generates the EULA dialog
    private void showEulaDialog() {
        // Popup the EULA fragment as a modal dialog
        EulaFragment frag = EulaFragment.newInstance();
        // Uses the platform fragment manager because EulaFragment extends
        // android.app.DialogFragment, not the support version.
        frag.show(getFragmentManager(), "EULA");
    }

    /**
     * A DialogFragment for the EULA popup that takes the place of a regular alert dialog.
     */
    public static class EulaFragment extends DialogFragment {

        /**
         * Creates the fragment with an empty arguments bundle; no state is passed in.
         */
        public static EulaFragment newInstance() {
            EulaFragment frag = new EulaFragment();
            Bundle args = new Bundle();
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Inflate the dialog with custom view
            View messageView = getActivity().getLayoutInflater().inflate(R.layout.eula_dialog, null);
            TextView eulaLinks = messageView.findViewById(R.id.eula_link_text);
            // LinkMovementMethod makes the links in the HTML text tappable inside the dialog.
            eulaLinks.setMovementMethod(LinkMovementMethod.getInstance());
            eulaLinks.setText(Html.fromHtml(getString(R.string.eula_link_text)));

            builder.setView(messageView);

            // The dialog has only an accept button; if it is dismissed any other way, no flag is
            // written and the next start or login attempt shows it again.
            builder.setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.eula_dialog_title)
                    .setPositiveButton(R.string.eula_accept_continue,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Writes the same preferences file and key that isEULAApproved
                                    // reads; apply() saves in the background.
                                    SharedPreferences.Editor editor = getActivity()
                                            .getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit();
                                    editor.putBoolean(EULA_AGREEMENT, true);
                                    editor.apply();

                                    dismiss();
                                }
                            }
                    )
            ;
            // Create the AlertDialog instance
            return builder.create();
        }
    }

    /**
     * Clean possible requests
     */
    @Override
    protected void onStop() {
        // Stops the Spice service before the activity stops, so pending request callbacks are not
        // delivered to a stopped screen.
        mSpiceManager.shouldStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* Request missing permissions. This will trigger the OS permission request
         * dialog.
         */
        final String[] perms = checkRequiredPermissions(this);
        // The request code 0 is not checked in onRequestPermissionsResult, which handles any
        // result the same way.
        if (perms.length > 0 && !isWaitingForPermissions) {
            isWaitingForPermissions = true;
            ActivityCompat.requestPermissions(this, perms, 0);
        }


        String accountType = getString(R.string.account_type);
        AccountManager accountManager = AccountManager.get(this);
        // Only the first account of the app's type is used; with none, local data is wiped and the
        // form starts empty.
        Account[] accList = accountManager.getAccountsByType(accountType);
        if (accList.length > 0) {
            // Login form holds the username for the registered account
            mRegisteredAccount = accList[0];
            mEmailView.setText(mRegisteredAccount.name);

            // Focus moves to the password because the username is already filled in.
            mPasswordView.requestFocus();
        } else {
            // With no stored account, clearData removes the database contents and the last-sync
            // timestamp.
            clearData();
            mEmailView.setText("");
            mRegisteredAccount = null;
        }

        // Tells the current delegate the connection state on each resume, so a listener attached
        // while the activity was paused is brought up to date.
        if (SurfoxApp.getInstance().getBluetoothManager().bluetoothEnabled() &&
                SurfoxApp.getInstance().getBluetoothManager().getState() == BluetoothManager.State.STATE_CONNECTED) {
            onDeviceConnected();
        } else {
            onDeviceDisconnected();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up pops the fragment back stack, closing for example the measurement fragment
                // added by fastChecking.
                getSupportFragmentManager().popBackStackImmediate();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    private void performRequest() {
        // Credentials go to the request through an AuthorizationInterceptor; this activity is the
        // listener, so the result returns to onRequestSuccess or onRequestFailure.
        mSpiceManager.execute(new LoginRequest(new AuthorizationInterceptor(mUsername, mPassword)), this);
    }
    /**
     * Checks which required permissions have not been granted yet.
     *
     * @param context Android Context.
     * @return the required permissions that are not granted.
     */
    @NonNull
    public static String[] checkRequiredPermissions(Context context) {
        // Returns an empty array when everything is granted; the order follows
        // REQUIRED_RUNTIME_PERMISSIONS.
        ArrayList<String> perms = new ArrayList<>();
        for (String permission : REQUIRED_RUNTIME_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                perms.add(permission);
            }
        }
        return perms.toArray(new String[perms.size()]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        ButterKnife.bind(this);

        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Every onCreate resets the stored server index to 1, so the popup highlights item 1 after
        // the activity is recreated.
        preferences.edit().putInt("Server", 1).apply();

        ImageButton serversButton = findViewById(R.id.button_servers);
        registerForContextMenu(serversButton);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

    }

    @OnClick(R.id.email_sign_in_button)
    public void onClickEmailSignIn() {
        attemptLogin();
    }

    @OnClick(R.id.fast_checking)
    public void onClickFastChecking() {
        fastChecking();
    }

    @OnClick(R.id.button_servers)
    public void onClickServer(View view) {
        showMenu(view);
    }

    @OnEditorAction(R.id.password)
    public boolean onEditorActionPassword(TextView textView, int id, KeyEvent keyEvent) {
        // Only the keyboard's Go action submits; returning false lets other editor actions keep
        // their default handling.
        if (id == EditorInfo.IME_ACTION_GO) {
            attemptLogin();
            return true;
        }
        return false;
    }

    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.menu_servers);
        // Highlight curent server
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // The stored int is used directly as a menu item index, so the item order in menu_servers
        // must match the values 0 and 1 written in onMenuItemClick.
        MenuItem item = popup.getMenu().getItem(preferences.getInt("Server", 1)); // 0 Test 1 Production
        item.setChecked(true);
        popup.show();
    }

    private void fastChecking() {
        if (!isEULAApproved()) {
            showEulaDialog();
        } else {
            // Fast checking opens the measurement fragment over the login container without
            // logging in, but only after the EULA has been accepted.
            MeasurementFragment fragment = MeasurementFragment.newInstance(true, "");

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The same slide animations are used for adding the fragment and for popping it with
            // Back.
            ft.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom, R.anim.enter_from_bottom, R.anim.exit_to_bottom);
            ft.add(R.id.login_container, fragment);
            // Add to fragments manager to handle "Back"
            ft.addToBackStack(null);
            // Commit changes
            ft.commit();
        }
    }

    public void attemptLogin() {
        // Hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when it is taking input and a view has focus, since the
        // window token comes from the focused view.
        if (imm.isAcceptingText() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        if (!isEULAApproved()) {
            showEulaDialog();
        } else {
            // Reset errors.
            mEmailView.setError(null);
            mPasswordView.setError(null);

            // Store values at the time of the login attempt.
            mUsername = mEmailView.getText().toString();
            mPassword = mPasswordView.getText().toString();

            // Both fields are checked and both errors are shown; the username check runs last, so
            // with both fields empty the focus ends on the email field.
            boolean cancel = false;
            View focusView = null;

            // Check for an empty password.
            if (TextUtils.isEmpty(mPassword)) {
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            }

            // Check for an empty username.
            if (TextUtils.isEmpty(mUsername)) {
                mEmailView.setError(getString(R.string.error_field_required));
                focusView = mEmailView;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                showProgress(true);
                // The progress spinner stays until onRequestSuccess or onRequestFailure calls
                // showProgress(false).
                performRequest();
            }
        }

    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public void showProgress(final boolean show) {
        // Fade length comes from the platform's short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when the animation ends, so the form ends INVISIBLE
        // (keeping its layout space) and the progress view ends GONE.
        mLoginFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }


    /**
     * Clicking on server popup
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // The stored index and MainActivity.baseURL change together for the two known items; any
        // other item stores 0 and leaves baseURL as it was.
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        switch (item.getItemId()) {
            case R.id.server_item_production:
                preferences.edit().putInt("Server", 1).apply();
                MainActivity.baseURL = "https://smart.production.example/app-portlet";
                break;
            case R.id.server_item_test:
                preferences.edit().putInt("Server", 0).apply();
                MainActivity.baseURL = "https://staging.test.example/app-portlet";
                break;
            default:
                preferences.edit().putInt("Server", 0).apply();
        }
        // Any choice, even re-selecting the current server, wipes the local database and the
        // last-sync timestamp.
        clearData();
        return true;
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        // Errors are sorted by cause. A ResourceAccessException with no nested cause shows its own
        // message. A nested VersionException shows the update dialog, and a nested
        // CredentialsException shows the credentials error. Any other nested cause shows the
        // ResourceAccessException's message. With no network, stored credentials may still allow
        // entry. A null exception only hides the spinner.
        showProgress(false);
        if (e != null) {
            if (e.getCause() instanceof ResourceAccessException) {
                ResourceAccessException exception = (ResourceAccessException) e.getCause();
                // Login error
                if (exception.getCause() == null) {
                    displayErrorDialog(exception.getLocalizedMessage());
                } else {    // Version error
                    if (exception.getCause() instanceof VersionException) {
                        displayUpdateDialog();
                    } else if (exception.getCause() instanceof CredentialsException) {
                        displayErrorDialog(getString(R.string.error_credentials));
                    } else {
                        displayErrorDialog(e.getCause().getLocalizedMessage());
                    }
                }
            } else if (e instanceof NoNetworkException) {
                // Offline login succeeds only when the typed username and password match those
                // stored for the registered account.
                if (validCachedCredentials()) {
                    goToApp();
                } else {
                    displayErrorDialog(getString(R.string.error_credentials));
                }
            } else {
                displayErrorDialog(e.getLocalizedMessage());
            }
        }
    }

    // Users credentials are only valid if there is an account and credentials are those in the account
    private boolean validCachedCredentials() {
        boolean valid = false;
        // Both checks use contentEquals, so the match is exact and case-sensitive; with no
        // registered account the result is always false.
        if (mRegisteredAccount != null) {
            AccountManager accountManager = AccountManager.get(getApplicationContext());
            if (mRegisteredAccount.name.contentEquals(mUsername) && accountManager.getPassword(mRegisteredAccount).contentEquals(mPassword))
                valid = true;
        }
        return valid;
    }

    private void displayErrorDialog(@Nullable String error) {
        // A null or empty message is replaced by the generic error string.
        ErrorFragment errorFragment = ErrorFragment.newInstance(TextUtils.isEmpty(error) ? getString(R.string.error_generic) : error);
        errorFragment.show(getFragmentManager(), TAG_FRAG_ERROR);
    }

    private void displayUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.update_dialog_title)
                .setMessage(R.string.update_dialog_message)
                .setIcon(R.drawable.ic_launcher)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.update_dialog_gotostore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            // Opens the store app's page for this package first; if no app can
                            // handle that URI, it falls back to the store's web page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
        builder.create().show();
    }

    @Override
    public void onRequestSuccess(String result) {
        showProgress(false);
        // Only the exact string "OK" counts as success; any other reply marks the password as
        // incorrect and stores no account.
        if ("OK".equals(result)) {
            AccountManager accountManager = AccountManager.get(this);

            // No stored account means one is added with the entered password; a changed username
            // means the old account is removed and a new one created; the same username only
            // updates the stored password.
            if (mRegisteredAccount == null) {
                Log.d(TAG, "Adding new account...");
                // Store account
                mRegisteredAccount = new Account(mUsername, getString(R.string.account_type));
                accountManager.addAccountExplicitly(mRegisteredAccount, mPassword, null);
            } else {
                Log.d(TAG, "Updating account password...");
                // Update password for existing account
                if (!mRegisteredAccount.name.contentEquals(mUsername)) {
                    // With a null handler the removal callback runs on the main thread; the new
                    // account is created and old data cleared only after removal finishes.
                    accountManager.removeAccount(mRegisteredAccount, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            // Once removed create the new account
                            mRegisteredAccount = new Account(mUsername, getString(R.string.account_type));
                            accountManager.addAccountExplicitly(mRegisteredAccount, mPassword, null);
                            // Eliminar datos de cuenta anterior
                            clearData();
                            goToApp();
                        }
                    }, null);
                    // Returns here so that goToApp runs once, from the removal callback, and not
                    // also at the end of this method.
                    return;
                } else
                    accountManager.setPassword(mRegisteredAccount, mPassword);
            }
            goToApp();
        } else {
            mPasswordView.setError(getString(R.string.error_incorrect_password));
            mPasswordView.requestFocus();
        }
    }

    // Go to post tensiometer frame
    private void goToApp() {
        // finish() removes the login screen, so Back from MainActivity does not return to it.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /*****************************************************************************************
     *     BLE Interface
     ******************************************************************************************/
    @Override
    public void setBluetoothDelegate(ReceiveDataListener delegate) {
        // The new delegate is told the current connection state right away instead of waiting for
        // the next change.
        mDelegate = delegate;

        if (SurfoxApp.getInstance().getBluetoothManager().bluetoothEnabled() &&
                SurfoxApp.getInstance().getBluetoothManager().getState() == BluetoothManager.State.STATE_CONNECTED) {
            onDeviceConnected();
        } else {
            onDeviceDisconnected();
        }
    }

    @Override
    public void start() {
        // It may be iddle restart it
        if (SurfoxApp.getInstance().getBluetoothManager().getState() == BluetoothManager.State.STATE_NONE) {
            Log.w("Lazzy", "mBluetoothManager was iddle, force restart");
            SurfoxApp.getInstance().getBluetoothManager().start(this);
        }
    }

    @Override
    public void onDeviceConnected() {
        // Each forwarding method below checks for a delegate first, so events arriving before one
        // is set are lost.
        if (mDelegate != null)
            mDelegate.onDeviceConnected();
    }

    @Override
    public void onDeviceDisconnected() {
        if (mDelegate != null)
            mDelegate.onDeviceDisconnected();
    }

    @Override
    public void onSerialReceived(Long serialID) {
        if (mDelegate != null)
            mDelegate.onSerialReceived(serialID);
    }

    @Override
    public void onBatteryInfoReceived(Float battery) {
        if (mDelegate != null)
            mDelegate.onBatteryInfoReceived(battery);
    }

    @Override
    public void onMeasureReceived(Float measure) {
        if (mDelegate != null)
            mDelegate.onMeasureReceived(measure);
    }
    /*****************************************************************************************
     *     Runtime permission handling code
     ******************************************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the settings screen clears the waiting flag, so the next onResume checks
        // permissions again and may request them.
        switch (requestCode) {
            case REQUEST_APP_SETTINGS:
                isWaitingForPermissions = false;
                break;
        }
    }


    /**
     * Processes runtime permission result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array leaves everything as it is, including the waiting flag.
        if (grantResults.length != 0) {
            boolean allGranted = true;
            // allGranted ends true only if every returned result is PERMISSION_GRANTED.
            for (int i = 0; i < permissions.length; i++) {
                // For results GRANTED, DENIED, GRANTED the flag becomes false at the second entry
                // and stays false.
                if (allGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED))
                    allGranted = true;
                else
                    allGranted = false;
            }

            if (allGranted) {
                isWaitingForPermissions = false;
                Log.d(TAG, "Permission are granted");
                // Start the bluetooth manager
                SurfoxApp.getInstance().getBluetoothManager().start(this);
            } else {
                Log.d(TAG, "Some permissions are not granted ask again ");

                // When no permission calls for a rationale, the system prompt is treated as no
                // longer available and the user is sent to app settings; otherwise a warning
                // dialog asks again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, LoginActivity.REQUIRED_RUNTIME_PERMISSIONS[0]) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, LoginActivity.REQUIRED_RUNTIME_PERMISSIONS[1]) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, LoginActivity.REQUIRED_RUNTIME_PERMISSIONS[2])) {

                    LoginActivity.showDialog(this, getString(R.string.dialog_error_permissions), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent appSettings = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            appSettings.addCategory(Intent.CATEGORY_DEFAULT);
                            // The settings screen's result comes back to onActivityResult under
                            // REQUEST_APP_SETTINGS.
                            startActivityForResult(appSettings, REQUEST_APP_SETTINGS, null);
                        }
                    });
                } else {
                    LoginActivity.showDialog(this, getString(R.string.dialog_warning_permissions), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Missing permissions are checked again at click time, so only those
                            // still denied are requested.
                            final String[] permsArray = LoginActivity.checkRequiredPermissions(LoginActivity.this);
                            if (permsArray.length > 0) {
                                ActivityCompat.requestPermissions(LoginActivity.this, permsArray, 0);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * With a null context nothing is shown; the dialog cannot be cancelled, so only its OK button
     * closes it and runs the listener.
     */
    public static void showDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(context.getString(android.R.string.ok), listener)
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /*****************************************************************************************
     *     Data manipulation code
     ******************************************************************************************/

    private void clearData() {
        // Eliminar datos de cuenta anterior
        DBManager.getInstance(this).clearData();
        // Reset last sync timestamp
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // With the timestamp key removed, the next sync runs without a stored last-sync time.
        preferences.edit().remove(SurfoxSyncAdapter.LAST_SYNC_TIMESTAMP).apply();
    }
}
