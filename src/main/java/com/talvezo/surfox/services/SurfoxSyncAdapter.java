/*
 * Runs one account sync as a chain of three transactions: a down sync of changed entities, a
 * download of their images, then an up sync. onPerformSync starts the first step and returns. Each
 * later step is started from onTransactionSuccess when the previous one reports, and that callback
 * runs on the worker thread that finished the step. Progress is broadcast locally as a Status,
 * ending in END or FAIL. The down transaction is kept in a field so its data can be written to the
 * database once the images arrive, and the last-sync timestamp is saved only after that write is
 * committed.
 */
package com.talvezo.surfox.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;
import com.talvezo.surfox.sync.AbstractSyncTransaction;
import com.talvezo.surfox.sync.DownSyncTransaction;
import com.talvezo.surfox.sync.ImageSyncTransaction;
import com.talvezo.surfox.sync.UpSyncTransaction;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Class to perform synchronizations
 */
public class SurfoxSyncAdapter extends AbstractThreadedSyncAdapter implements AbstractSyncTransaction.SyncTransactionCallback {

    private static final String TAG = SurfoxSyncAdapter.class.getSimpleName();

    /**
     * A full run reports START, DOWN_ITEMS, DOWN_IMAGES, UP, then END, in that order; FAIL can
     * replace any step after START.
     */
    public enum Status {START, DOWN_ITEMS, DOWN_IMAGES, UP, END, FAIL}

    /**
     * Preference key for the server timestamp of the last committed down sync; it is read as 0
     * when no sync has committed yet.
     */
    public static final String LAST_SYNC_TIMESTAMP = TAG + ".LAST_SYNC_TIMESTAMP";
    public static final String ACTION = TAG + ".SYNC_ACTION";
    public static final String SYNC_STATUS = TAG + ".SYNC_STATUS";

    /**
     * Static and rebuilt from MainActivity.baseURL at the start of each sync, so each run uses the
     * address current at that time.
     */
    private static String BASE_URL;
    private final Context mContext;
    private AccountManager mAccountManager;
    private SharedPreferences mPreferences;
    private DBManager mDBManager;
    /**
     * Set when the down step reports, and read in the image step, where its entity data is handed
     * to the database.
     */
    private DownSyncTransaction mDownTransaction;
    private AuthorizationInterceptor mAuthorizationInterceptor;

    AtomicReference<Status> mCurrentStatus;

    //region Initialization
    public SurfoxSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        mDBManager = DBManager.getInstance(context);
        mAccountManager = AccountManager.get(context);
        mPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        mContext = context;
    }
    //endregion

    //region Sync Adapter Methods
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.i(TAG, "Sync start");

        // The transactions trim the trailing slash again, so a base of "host" gives URLs such as
        // "host/rest/sync".
        BASE_URL = MainActivity.baseURL + "/rest/";

        // Prepare broadcast values
        mCurrentStatus = new AtomicReference<>(Status.START);
        broadcastStatus(Status.START);

        String username = account.name;
        String password = mAccountManager.getPassword(account);

        // With no stored password the run stops after START, and no FAIL or END is broadcast.
        if (TextUtils.isEmpty(password)) {
            Log.w(TAG, "Cannot sync without a password");
        } else {
            mAuthorizationInterceptor = new AuthorizationInterceptor(username, password);

            //Get the timestamp of the last successful sync
            long lastTstamp = mPreferences.getLong(LAST_SYNC_TIMESTAMP, 0);
            Log.d(TAG, "Last sync : " + lastTstamp);

            // A stored timestamp of 0 asks the server for every change, as "from=0".
            DownSyncTransaction downTransaction = new DownSyncTransaction(mAuthorizationInterceptor, BASE_URL, lastTstamp);
            broadcastStatus(Status.DOWN_ITEMS);
            // This call returns at once; the rest of the chain continues in onTransactionSuccess
            // or onTransactionError.
            downTransaction.performSync(this);
        }
    }

    @Override
    public void onTransactionSuccess(@NonNull AbstractSyncTransaction syncTransaction) {
        Log.d(TAG, "Transaction Success");

        if (syncTransaction instanceof DownSyncTransaction) {
            mDownTransaction = (DownSyncTransaction) syncTransaction;
            if (mDownTransaction.getStatus() == AbstractSyncTransaction.Status.SUCCEEDED) {
                ImageSyncTransaction imageSyncTransaction = new ImageSyncTransaction(mContext, mAuthorizationInterceptor, BASE_URL, mDownTransaction.getTransactionData());
                broadcastStatus(Status.DOWN_IMAGES);
                imageSyncTransaction.performSync(this);
            } else {
                broadcastStatus(Status.FAIL);
            }
        } else if (syncTransaction instanceof ImageSyncTransaction) {
            if (syncTransaction.getStatus() == AbstractSyncTransaction.Status.SUCCEEDED) {
                // The down data is written only after all images are fetched. If handleTransaction
                // returns false, nothing is committed and the timestamp stays, so the next run
                // asks for the same range again.
                if (mDBManager.handleTransaction(mDownTransaction)) {
                    mDBManager.commitTransaction();
                    // Saving the server timestamp here makes the next down sync start where this
                    // one ended; for example, a server time of 1500 gives "from=1500".
                    mPreferences.edit().putLong(LAST_SYNC_TIMESTAMP,
                            mDownTransaction.getServerTimestamp()).apply();
                    UpSyncTransaction upTransaction = new UpSyncTransaction(mAuthorizationInterceptor,
                            BASE_URL, mContext, mDBManager);
                    broadcastStatus(Status.UP);
                    upTransaction.performSync(this);
                } else {
                    broadcastStatus(Status.FAIL);
                }

            } else {
                broadcastStatus(Status.FAIL);
            }
        } else if (syncTransaction instanceof UpSyncTransaction) {
            if (syncTransaction.getStatus() == AbstractSyncTransaction.Status.SUCCEEDED) {
                broadcastStatus(Status.END);
            } else {
                broadcastStatus(Status.FAIL);
            }
        }
    }

    @Override
    public void onTransactionError(@NonNull AbstractSyncTransaction syncTransaction) {
        Log.w(TAG, "Transaction Error");
        // An error in any step ends the run, and no further transaction is created.
        broadcastStatus(Status.FAIL);
    }

    /**
     * Sent within the app only. Receivers filter on ACTION and read the Status enum from the
     * SYNC_STATUS extra.
     */
    public void broadcastStatus(Status status) {
        // mCurrentStatus exists only after onPerformSync has started, so a call before the first
        // sync throws NullPointerException.
        mCurrentStatus.set(status);
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.putExtra(SYNC_STATUS, status);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
    //endregion
}
