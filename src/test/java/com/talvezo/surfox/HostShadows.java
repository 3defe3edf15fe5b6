package com.talvezo.surfox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talvezo.surfox.services.AccountAuthenticatorService;
import com.talvezo.surfox.services.SurfoxAuthenticator;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Android's parts that Robolectric leaves out around MainActivity, registered for every test in
 * robolectric.properties.
 */
public class HostShadows {

    /**
     * AccountManager.getAuthToken: Robolectric answers from its own token store; Android asks the
     * app's authenticator, made here as AccountAuthenticatorService makes it, and hands its answer
     * to the callback on the handler's thread.
     */
    @Implements(AccountManager.class)
    public static class Authenticator extends ShadowAccountManager {

        @Implementation
        protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                boolean notifyAuthFailure, final AccountManagerCallback<Bundle> callback, Handler handler) {
            final Bundle result;
            try {
                result = new SurfoxAuthenticator(Robolectric.buildService(AccountAuthenticatorService.class).create().get())
                        .getAuthToken(null, account, authTokenType, options);
            } catch (NetworkErrorException e) {
                throw new IllegalStateException(e);
            }
            final AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean mayInterruptIfRunning) { return false; }
                public boolean isCancelled() { return false; }
                public boolean isDone() { return true; }
                public Bundle getResult() { return result; }
                public Bundle getResult(long timeout, TimeUnit unit) { return result; }
            };
            new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(() -> callback.run(future));
            return future;
        }
    }

    /**
     * ContentResolver's sync status listeners, which Robolectric does not shadow (it fails on a
     * missing content service). Android's content service keeps them and calls them when a sync
     * starts or stops; a test calls them as Android would.
     */
    @Implements(ContentResolver.class)
    public static class SyncStatus extends ShadowContentResolver {

        public static final List<SyncStatusObserver> observers = new ArrayList<>();

        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            observers.add(callback);
            return callback;
        }

        @Implementation
        protected static void removeStatusChangeListener(Object handle) {
            observers.remove(handle);
        }
    }
}
