package com.talvezo.surfox.fragments;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Host part: Robolectric's content resolver has no sync manager behind ContentResolver's sync status
 * listeners, which MainActivity registers in onResume. This adds them, holding the observers.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatusResolver extends ShadowContentResolver {

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
    }
}
