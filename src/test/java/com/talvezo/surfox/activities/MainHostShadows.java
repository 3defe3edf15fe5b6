package com.talvezo.surfox.activities;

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

import java.util.concurrent.TimeUnit;

/**
 * Android's parts that Robolectric leaves out around MainActivity. Use with
 * {@code @Config(shadows = {MainHostShadows.Authenticator.class, MainHostShadows.SyncStatus.class})}.
 */
public class MainHostShadows {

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
     * ContentResolver's sync status listener registration, which Robolectric does not shadow (it
     * fails on a missing content service). No sync runs here, so no status change is reported.
     */
    @Implements(ContentResolver.class)
    public static class SyncStatus extends ShadowContentResolver {

        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            return callback;
        }

        @Implementation
        protected static void removeStatusChangeListener(Object handle) {
        }
    }
}
