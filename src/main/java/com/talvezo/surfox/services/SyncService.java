package com.talvezo.surfox.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle Sync requests. 
 */
public class SyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    /**
     * Static and created under the lock, so every instance of the service shares one adapter.
     * onBind relies on onCreate having run first.
     */
    private static SurfoxSyncAdapter sSurfoxSyncAdapter = null;

    /**
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sSyncAdapterLock) {
            if (sSurfoxSyncAdapter == null) {
                // Uses the application context so the shared adapter does not hold this Service.
                sSurfoxSyncAdapter = new SurfoxSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return sSurfoxSyncAdapter.getSyncAdapterBinder();
    }
}
