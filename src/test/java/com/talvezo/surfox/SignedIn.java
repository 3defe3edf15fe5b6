package com.talvezo.surfox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.os.Bundle;

import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.services.SurfoxAuthenticator;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.TimeUnit;

/**
 * Android's part around a signed-in MainActivity: the sync status registration it makes on resume
 * (which Robolectric leaves to a missing system service) and the answer to its token request, which
 * AccountManager gets from the app's authenticator.
 */
public final class SignedIn {

    /** Takes the sync status listener registration; the recorded sync requests stay as they are. */
    @Implements(ContentResolver.class)
    public static class SyncStatusShadow extends ShadowContentResolver {
        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            return new Object();
        }

        @Implementation
        protected static void removeStatusChangeListener(Object handle) {
        }
    }

    /** Adds the account as LoginActivity does, starts MainActivity and answers its token request. */
    public static MainActivity startMain(Context app) throws Exception {
        Account account = new Account("demo", app.getString(R.string.account_type));
        AccountManager.get(app).addAccountExplicitly(account, "demo123", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Bundle token = new SurfoxAuthenticator(app).getAuthToken(null, account, "Basic Authorization", new Bundle());
        activity.run(new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean interrupt) { return false; }
            public boolean isCancelled() { return false; }
            public boolean isDone() { return true; }
            public Bundle getResult() { return token; }
            public Bundle getResult(long timeout, TimeUnit unit) { return token; }
        });
        return activity;
    }
}
