/*
 * Holds the process-wide application instance, creates the shared BluetoothManager and ties that
 * manager to the process lifecycle. A ProcessLifecycleOwner observer starts the manager when the
 * app comes to the foreground and stops it when the app goes to the background. The observer
 * reaches the manager through getInstance() when each event fires, so start and stop work only
 * once onCreate has set both the static instance and mBluetoothManager.
 */
package com.talvezo.surfox;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;

import com.talvezo.surfox.managers.BluetoothManager;

public class SurfoxApp extends Application {

    /**
     * Set in onCreate; until then getInstance() returns null.
     */
    private static SurfoxApp application;

    BluetoothManager mBluetoothManager;
    AppLifecycleObserver processLifecycleObserver;

    /***********************************************************************************************
     *
     * Lifecycle methods and overridden functions
     *
     ***********************************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so code reached from the observer or the manager can
        // already call getInstance().
        application = this;

        processLifecycleObserver = new AppLifecycleObserver(getApplicationContext());
        // Registered on the process lifecycle, not on any single activity, so its events reflect
        // the app as a whole.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(processLifecycleObserver);

        mBluetoothManager = new BluetoothManager(this);

    }

    /**
     * Static accessor used across the app; callers rely on onCreate having run first.
     */
    public static SurfoxApp getInstance() { return application; }

    public BluetoothManager getBluetoothManager() { return mBluetoothManager; }

    /***********************************************************************************************
     *
     * Auxiliary methods
     *
     ***********************************************************************************************/


    private class AppLifecycleObserver implements LifecycleObserver {

        Context context;

        public AppLifecycleObserver(Context context) {
            this.context = context;
        }

        /**
         * ON_START of the process lifecycle is dispatched when the first activity of the app
         * starts.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onEnterForeground() {
            // Application enters foreground.
            SurfoxApp.getInstance().getBluetoothManager().start();
        }

        /**
         * ON_STOP of the process lifecycle is dispatched, after a short delay, once the last
         * visible activity has stopped.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onEnterBackground() {
            // Application enters background.
            SurfoxApp.getInstance().getBluetoothManager().stop();
        }
    }

}
