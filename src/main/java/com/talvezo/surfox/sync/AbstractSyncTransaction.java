package com.talvezo.surfox.sync;

import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class to model a transaction
 */
public abstract class AbstractSyncTransaction {

    /**
     * These URL fields are static and shared by every subclass. Constructing any transaction
     * overwrites the values seen by all the others.
     */
    protected static String BASE_URL; //Must be set by the transaction
    protected static String URL_SCHEMA; //Url for the schema
    protected static String URL_ENTITY; //Url prefix for the entities data
    protected static String URL_UPDATE; //Url for the update operations on the API.

    /**
     * Atomic because subclasses set it from Rx worker threads while other threads read it.
     */
    private final AtomicReference<Status> mStatus = new AtomicReference<>();
    private String mUserErrorMessage = "";
    private Exception mException;

    public enum Status {READY, RUNNING, SUCCEEDED, FAILED}

    //region Operations
    public abstract void performSync(SyncTransactionCallback delegate);

    public abstract Object getTransactionData();

    public void setStatus(Status newStatus) {
        mStatus.set(newStatus);
    }

    public void setUserErrorMessage(String message) {
        mUserErrorMessage = message;
    }

    public void setException(Exception e) {
        mException = e;
    }
    //endregion

    //region Getters & Setters
    public Status getStatus() {
        return mStatus.get();
    }

    public String getUserErrorMessage() {
        return mUserErrorMessage;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Because the subclasses use observeOn(immediate), callbacks run on the thread that finished
     * the work, not on the caller's thread.
     */
    public interface SyncTransactionCallback {
        void onTransactionSuccess(@NonNull AbstractSyncTransaction syncTransaction);

        void onTransactionError(@NonNull AbstractSyncTransaction syncTransaction);
    }

    //endregion
}
