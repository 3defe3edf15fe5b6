package com.talvezo.surfox.sync;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Host part Robolectric leaves out: ContentResolver's sync status listeners (Android's content
 * service keeps them and calls them when a sync starts or stops). The test calls them as Android would.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatusContentResolver extends ShadowContentResolver {

    static final List<SyncStatusObserver> observers = new ArrayList<>();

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
