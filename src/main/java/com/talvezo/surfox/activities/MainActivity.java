/*
 * Runs the main screen, where one container swaps fragments for customers, projects, tests,
 * validation and a sync overlay, and those fragments call back through the listener interfaces
 * this activity implements. On resume it asks for missing runtime permissions, requests an auth
 * token for the first account of the app's account type, and starts or rebinds the shared
 * Bluetooth manager. The token result arrives in run, which builds the authorization interceptor
 * that fragments read through getAuth, or sends the user to login. Bluetooth events are passed on
 * to one delegate fragment set through setBluetoothDelegate. A sync status observer, registered
 * from onResume to onPause, shows the sync fragment on status changes, and syncFinished hides it a
 * second later, with a three-state flag guarding against showing it twice.
 */
package com.talvezo.surfox.activities;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.octo.android.robospice.Jackson2SpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.talvezo.surfox.R;
import com.talvezo.surfox.SurfoxApp;
import com.talvezo.surfox.database.model.Contact;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.fragments.CustomerListFragment;
import com.talvezo.surfox.fragments.ProjectFragment;
import com.talvezo.surfox.fragments.ProjectListFragment;
import com.talvezo.surfox.fragments.SyncFragment;
import com.talvezo.surfox.fragments.TestFragment;
import com.talvezo.surfox.fragments.ValidationFragment;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;
import com.talvezo.surfox.interfaces.FragmentListener;
import com.talvezo.surfox.interfaces.ReceiveDataListener;
import com.talvezo.surfox.managers.BluetoothManager;
import com.talvezo.surfox.objects.Account;
import com.talvezo.surfox.objects.Size;

import java.io.IOException;
import java.util.List;

import roboguice.util.temp.Ln;

public class MainActivity extends AppCompatActivity implements FragmentListener, ReceiveDataListener,
        BluetoothManager.BluetoothDelegate, SyncFragment.Callback, AccountManagerCallback<Bundle>,
        SyncStatusObserver {

    public static String baseURL = "https://service.example/portal";

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Started in onStart and stopped in onStop, and handed to fragments through getSpiceManager,
     * so requests made through it are tied to the activity's started period.
     */
    private SpiceManager mSpiceManager = new SpiceManager(Jackson2SpringAndroidSpiceService.class);

    /**
     * Null until run gets a token result, and set back to null when no account exists; getAuth
     * returns it as it is, so callers can receive null.
     */
    private AuthorizationInterceptor authorizationInterceptor;

    /**
     * Pending token request; tryToGetAuthToken checks isDone on it so a second onResume does not
     * start another request while one is still in flight.
     */
    private AccountManagerFuture<Bundle> mAccountFuture;
    /**
     * Set when the sync fragment must be popped but the fragment manager has already saved its
     * state; onResumeFragments does the pop and clears the flag.
     */
    private boolean shouldPopBackStack;
    /**
     * Keeps onResume from asking again while a permission request or the settings screen is open;
     * cleared when all permissions are granted or on return from app settings.
     */
    private boolean isWaitingForPermissions;



    @Override
    protected void onStart() {
        mSpiceManager.start(this);
        // Limits the roboguice Ln logger to errors only.
        Ln.getConfig().setLoggingLevel(Log.ERROR);
        super.onStart();
    }

    @Override
    protected void onStop() {
        mSpiceManager.shouldStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the observer added in onResume with the same handle, so sync status callbacks
        // only arrive while the activity is resumed.
        ContentResolver.removeStatusChangeListener(mContentProviderHandle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for changes to active syncs; the returned handle is kept for removal in onPause.
        mContentProviderHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,this);
        String[] perms = LoginActivity.checkRequiredPermissions(this);

        // Asks only when the check returns at least one permission and no request is already
        // pending; request code 0 is not examined in onRequestPermissionsResult.
        if(perms.length > 0 && !isWaitingForPermissions) {
            isWaitingForPermissions = true;
            ActivityCompat.requestPermissions(this,perms,0);
        }
        // Token first, then Bluetooth start, then the current connection state is pushed to the
        // delegate so a fragment registered before resume gets an up-to-date state.
        tryToGetAuthToken();
        start();
        if(SurfoxApp.getInstance().getBluetoothManager().bluetoothEnabled() &&
                SurfoxApp.getInstance().getBluetoothManager().getState() == BluetoothManager.State.STATE_CONNECTED){
            onDeviceConnected();
        }else{
            onDeviceDisconnected();
        }
    }

    /**
     * Restarts the Bluetooth manager with this activity as delegate when it is neither connected
     * nor connecting; otherwise it only rebinds the delegate, leaving an existing connection
     * running.
     */
    @Override
    public void start(){
        // Start the Bluetooth services
        if(SurfoxApp.getInstance().getBluetoothManager().getState() != BluetoothManager.State.STATE_CONNECTED
                && SurfoxApp.getInstance().getBluetoothManager().getState() != BluetoothManager.State.STATE_CONNECTING){
            Log.w("BtManager","mBluetoothManager was iddle, force restart");
            SurfoxApp.getInstance().getBluetoothManager().start(this);
        }else{
            SurfoxApp.getInstance().getBluetoothManager().setDelegate(this);
        }
    }

    @Override
    protected void onResumeFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // The pop comes after super.onResumeFragments, once fragment state is restored and
        // transactions are allowed again.
        super.onResumeFragments();
        if(shouldPopBackStack){
            fm.popBackStack();
            shouldPopBackStack = false;
        }
        start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array means the request was interrupted; nothing happens and
        // isWaitingForPermissions stays true. Otherwise, with grants GRANTED, DENIED, GRANTED the
        // loop ends with allGranted false.
        if (grantResults.length != 0) {
            boolean allGranted = true;
            for(int i=0;i<permissions.length;i++){
                allGranted = allGranted && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            if(allGranted){
                isWaitingForPermissions = false;
                Log.d(TAG,"Permission are granted");
                SurfoxApp.getInstance().getBluetoothManager().start(this);
            }else{
                Log.d(TAG,"Some permissions are not granted ask again ");
                // After a denial, a false rationale for the first three required permissions is
                // what the platform reports when the user chose not to be asked again, so only the
                // settings screen can grant them; otherwise a warning dialog offers to ask again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, LoginActivity.REQUIRED_RUNTIME_PERMISSIONS[0])
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, LoginActivity.REQUIRED_RUNTIME_PERMISSIONS[1])
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, LoginActivity.REQUIRED_RUNTIME_PERMISSIONS[2])) {

                    LoginActivity.showDialog(this, getString(R.string.dialog_error_permissions), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Open the app settings so the user can grant the permissions
                            Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + MainActivity.this.getPackageName()));
                            appSettings.addCategory(Intent.CATEGORY_DEFAULT);
                            // Request code REQUEST_APP_SETTINGS is handled in onActivityResult, which
                            // clears the waiting flag so the next onResume checks again.
                            startActivityForResult(appSettings, LoginActivity.REQUEST_APP_SETTINGS, null);
                        }
                    });
                }else{
                    LoginActivity.showDialog(this, getString(R.string.dialog_warning_permissions), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Show permission UI
                            String[] perms = LoginActivity.checkRequiredPermissions(MainActivity.this);
                            if(perms.length > 0) {
                                ActivityCompat.requestPermissions(MainActivity.this,perms,0);
                            }
                        }
                    });
                }
            }
        }
    }

    private CustomerListFragment mCustomersFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Adds the customer list only on a fresh start; after recreation the fragment manager
        // restores its own fragments and mCustomersFragment stays null, so run does not refresh
        // it.
        if(savedInstanceState == null){
            mCustomersFragment = new CustomerListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, mCustomersFragment).commit();
        }
        // A sync is requested on every creation; syncAction ignores the null view.
        syncAction(null);
    }

    public void tryToGetAuthToken(){
        // Lets only one token request run at a time.
        if(mAccountFuture != null && !mAccountFuture.isDone()){
            Log.w(TAG,"There is already an ongoing auth process");
        }else{
         String accountType = getString(R.string.account_type);
         AccountManager accountManager = AccountManager.get(this);
         android.accounts.Account[] accounts = accountManager.getAccountsByType(accountType);

         // With no account there is nothing to authenticate, so the interceptor is cleared and the
         // activity hands over to login.
         if(accounts.length == 0){
             //report error;
             Log.e(TAG,"No accounts of type "+accountType+" found");
             authorizationInterceptor = null;
             goToLogin();
         }else{
             android.accounts.Account registeredAccount = accounts[0];
             // With notifyAuthFailure false and a null handler, the result is delivered to run on
             // the main thread.
             mAccountFuture = accountManager.getAuthToken(registeredAccount, "Basic Authorization", new Bundle(), false, this, null);
         }
        }
    }

    private void goToLogin(){
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
        // Finishing means back from the login screen does not return here.
        this.finish();
    }


    /**
     * The View parameter fits an XML onClick handler; the validation screen slides up from the
     * bottom and its back stack entry lets back return to the previous screen.
     */
    public void validationAction(View view){
        Fragment fragment = ValidationFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_bottom,0,0,R.anim.exit_to_bottom);
        transaction.replace(R.id.main_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }


    public void logoutAction(View view){
        goToLogin();
    }

    public void syncAction(View view){
        AccountManager accountManager = AccountManager.get(this);
        android.accounts.Account[] accountArray = accountManager.getAccountsByType(getString(R.string.account_type));
        if(accountArray.length > 0){
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            // Manual and expedited flags ask for an immediate sync of the first account on the
            // app's authority; the resulting state changes reach onStatusChanged.
            ContentResolver.requestSync(accountArray[0],
                    getString(R.string.datasync_authority),
                    settingsBundle);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ((item.getItemId())) {
            case android.R.id.home:
                // Pops first, then hides the soft keyboard if a focused view still holds it.
                getSupportFragmentManager().popBackStackImmediate();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(imm.isAcceptingText()) { // verify if the soft keyboard is open
                    if (getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startProjectListFragment(Customer customer) {
        invalidateOptionsMenu();
        Fragment fragment = ProjectListFragment.newInstance(customer);
        startFragment(fragment);
    }

    @Override
    public void startProjectListFragmentWithContact(Customer customer,Contact contact) {
        invalidateOptionsMenu();
        Fragment fragment = ProjectListFragment.newInstance(customer, contact);

        startFragment(fragment);
    }

    /**
     * Stored only in a field for later getContact calls; it is not saved across recreation, and
     * the same holds for setAccount.
     */
    @Override
    public void setContact(Contact contact) {
        mContact = contact;
    }

    @Override
    public void setAccount(Account account) {
        mAccount = account;
    }

    @Override
    public void startProjectFragment(Project project) {
        Fragment fragment = ProjectFragment.newInstance(project);
        setTitle(R.string.title_projects);
        startFragment(fragment);
    }

    @Override
    public void startTestFragment(Test test, String imageId,Size imageSize) {
        Fragment fragment = TestFragment.newInstance(test,imageId,imageSize);
        setTitle(test.getName());
        startFragment(fragment);

    }


    /**
     * Slides in from the right and, on pop, back out to the right; the back stack entry lets the
     * up button and back return.
     */
    private void startFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left,R.anim.exit_to_right);
        transaction.replace(R.id.main_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen result only clears the waiting flag; every other code is forwarded
        // to each attached fragment that is not being removed.
        switch (requestCode){
            case LoginActivity.REQUEST_APP_SETTINGS:
                isWaitingForPermissions = false;
                break;
            default:
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager != null) {
                    List<Fragment> fragments = fragmentManager.getFragments();
                    if (fragments == null || fragments.size() == 0) {
                        return;
                    }
                    for (Fragment fragment : fragments) {
                        if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {

                            fragment.onActivityResult(requestCode, resultCode, data);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void setBottomBarVisibility(int visibility) {
        View view = findViewById(R.id.bottom_buttons);
        // Does nothing when the current layout has no bottom_buttons view.
        if(view != null){
            view.setVisibility(visibility);
        }
    }

    @Override
    public AuthorizationInterceptor getAuth() {
        return authorizationInterceptor;
    }

    @Override
    public SpiceManager getSpiceManager() {
        return mSpiceManager;
    }


    /**
     * Single receiver for Bluetooth events, replaced by each setBluetoothDelegate call; every
     * forwarding callback below drops its event while it is null.
     */
    ReceiveDataListener mDelegate;

    private Contact mContact;

    private Account mAccount;

    @Override
    public Contact getContact() {
        return mContact;
    }

    @Override
    public Account getAccount() {
        return mAccount;
    }

    /**
     * Pushes the current connection state at once so the new delegate does not wait for the next
     * change.
     */
    @Override
    public void setBluetoothDelegate(ReceiveDataListener delegate) {
        mDelegate = delegate;
        if(SurfoxApp.getInstance().getBluetoothManager().bluetoothEnabled() &&
                SurfoxApp.getInstance().getBluetoothManager().getState() == BluetoothManager.State.STATE_CONNECTED){
            onDeviceConnected();
        }else{
            onDeviceDisconnected();
        }
    }

    @Override
    public void onDeviceConnected() {
        if(mDelegate != null)
            mDelegate.onDeviceConnected();
    }

    @Override
    public void onDeviceDisconnected() {
        if(mDelegate != null)
            mDelegate.onDeviceDisconnected();
    }

    @Override
    public void onSerialReceived(Long serial) {
        if(mDelegate != null)
            mDelegate.onSerialReceived(serial);
    }

    @Override
    public void onBatteryInfoReceived(Float battery) {
        if(mDelegate != null)
            mDelegate.onBatteryInfoReceived(battery);
    }

    @Override
    public void onMeasureReceived(Float measure) {
        if(mDelegate != null)
            mDelegate.onMeasureReceived(measure);
    }


    /**
     * Reads the result bundle; a non-zero KEY_ERROR_CODE, or any listed exception, sends the user
     * to login. On success the account name and password keys build the interceptor, then the
     * customer list reloads using it.
     */
    @Override
    public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
        try {

            if(accountManagerFuture.getResult().getInt(AccountManager.KEY_ERROR_CODE,0) != 0){
                //Retry login
                goToLogin();
                return;
            }

            String username = accountManagerFuture.getResult().getString(AccountManager.KEY_ACCOUNT_NAME);
            String pass = accountManagerFuture.getResult().getString(AccountManager.KEY_PASSWORD);

            authorizationInterceptor = new AuthorizationInterceptor(username,pass);

            if (mCustomersFragment != null){
                mCustomersFragment.onRefresh();
            }
        } catch (NullPointerException | OperationCanceledException | IOException | AuthenticatorException e) {
            Log.e(TAG,"Exception:"+e.getLocalizedMessage());
            //Retry login
            goToLogin();
        }
    }


    @Override
    public void syncFinished() {
        Log.i(TAG,"Sync end");
        hideSyncFragment();
    }

    /**
     * Back is ignored while the sync fragment is showing, so the overlay cannot be dismissed
     * before the sync ends.
     */
    @Override
    public void onBackPressed() {
        if(!isShowingSyncFragment()) {
            super.onBackPressed();

        }
    }

    private Object mContentProviderHandle;
    /**
     * The which value is ignored; each change shows the overlay unless it is already showing, and
     * showSyncFragment posts its fragment work with runOnUiThread so it runs on the main thread
     * whatever thread calls this.
     */
    @Override
    public void onStatusChanged(int which) {
        if(!isShowingSyncFragment()) {
            showSyncFragment();
        }
    }

    /**
     * HIDING covers the one-second delay between syncFinished and the pop; isShowingSyncFragment
     * counts only SHOWING, so a status change during HIDING shows a new sync fragment.
     */
    public enum SyncState{
        STATE_SHOWING,
        STATE_HIDING,
        STATE_HIDDEN
    }

    SyncState syncFragmentState = SyncState.STATE_HIDDEN;
    /**
     * Synchronized on the activity, like the reader below, so threads calling onStatusChanged and
     * syncFinished see the latest state.
     */
    synchronized void setSyncFragmentState(SyncState state){
        syncFragmentState = state;
    }

    synchronized boolean isShowingSyncFragment(){
        return syncFragmentState == SyncState.STATE_SHOWING;
    }

    /**
     * Marks HIDING at once, then on the main thread waits 1000 ms before restoring the bottom bar,
     * removing the overlay and marking HIDDEN; the Handler is created inside runOnUiThread, so it
     * posts to the main looper.
     */
    private synchronized void hideSyncFragment(){
        setSyncFragmentState(SyncState.STATE_HIDING);
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBottomBarVisibility(View.VISIBLE);
                        // Removes the back stack entry that showSyncFragment added; once the state
                        // is saved, the pop waits for the next resume.
                        if (getSupportFragmentManager().isStateSaved()) shouldPopBackStack = true;
                        else getSupportFragmentManager().popBackStack();
                        setSyncFragmentState(SyncState.STATE_HIDDEN);
                    }
                },1000);

            }
        });

    }

    /**
     * The state is set before posting, so further status changes arriving before the transaction
     * runs already see SHOWING; the back stack entry added here is the one hideSyncFragment pops.
     */
    private synchronized void showSyncFragment(){
        setSyncFragmentState(SyncState.STATE_SHOWING);
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBottomBarVisibility(View.INVISIBLE);
                Fragment fragment = SyncFragment.newInstance();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter_from_bottom,0,0,R.anim.exit_to_bottom);
                transaction.replace(R.id.main_container,fragment,SyncFragment.TAG);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

    }


}
