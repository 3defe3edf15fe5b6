package com.talvezo.surfox.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Subclass of Service to create a bound instance of the authenticator service
 */
public class AccountAuthenticatorService extends Service {

    /**
     * Created once in onCreate, so every bind returns the binder of the same authenticator.
     */
    private SurfoxAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new SurfoxAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
