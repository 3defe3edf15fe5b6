/*
 * Fetches the server's list of changed entities and then the data of each one, keyed by entity
 * name, as the first step of a sync. performSync runs the list request on an RxJava io thread. Its
 * result sets the server timestamp and starts one request per distinct entity name, each also on
 * an io thread. Entity bodies are collected in a map that is guarded by synchronizing on it, and a
 * counter of pending requests decides when success is reported. The URLs live in static fields of
 * the base class, so constructing any transaction rewrites them for all.
 */
package com.talvezo.surfox.sync;

import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.talvezo.surfox.interceptors.AuthorizationInterceptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Class to model the transaction for the Down sync
 */
public class DownSyncTransaction extends AbstractSyncTransaction {

    private static final String TAG = DownSyncTransaction.class.getSimpleName();

    private long mServerTimestamp;
    private long mLastLocalTimestamp;
    private AuthorizationInterceptor mInterceptor;
    private AtomicInteger requestCount; //To keep track of the pending requests to perform
    private SyncTransactionCallback mDelegate;
    private LinkedHashMap<String, String> mEntities;

    public DownSyncTransaction(@NonNull AuthorizationInterceptor auth, @NonNull String baseURL, long lastSyncTimestamp) {
        // Trims one trailing slash, so "host/rest/" and "host/rest" both give the base
        // "host/rest".
        if (baseURL.endsWith("/"))
            BASE_URL = baseURL.substring(0, baseURL.length() - 1);
        else
            BASE_URL = baseURL;

        // For example, a last sync timestamp of 1500 gives "host/rest/sync?from=1500".
        URL_UPDATE = BASE_URL + "/sync?from=" + lastSyncTimestamp;
        URL_SCHEMA = BASE_URL + "/sync/schema";
        URL_ENTITY = BASE_URL + "/sync/data";

        mInterceptor = auth;
        mLastLocalTimestamp = lastSyncTimestamp;

        setStatus(Status.READY);
    }

    @Override
    public void performSync(SyncTransactionCallback delegate) {
        // A second call, or a call after failure, only logs, and the delegate is not called.
        if (getStatus() != Status.READY) {
            Log.w(TAG, "Attempt to perform a sync on an invalid transaction");
            return;
        }

        mDelegate = delegate;
        setStatus(Status.RUNNING);

        //Prepare and subscribe to the observable to retrieve the list of changes
        Observable
                .defer(new Func0<Observable<SyncUpdate>>() {
                    @Override
                    public Observable<SyncUpdate> call() {
                        SyncUpdateRequest request = new SyncUpdateRequest(mInterceptor, URL_UPDATE);
                        // loadDataFromNetwork runs inside defer, so the request is made on the io
                        // thread at subscription time rather than while performSync runs.
                        return Observable.just(request.loadDataFromNetwork());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.immediate())
                .subscribe(new Action1<SyncUpdate>() {
                    @Override
                    public void call(SyncUpdate syncUpdate) {
                        mServerTimestamp = syncUpdate.serverTimestamp;
                        ArrayList<String> entitiesName = (ArrayList<String>) syncUpdate.getEntitiesUpdateList();
                        // A name listed twice is fetched once, so it is counted once.
                        requestCount = new AtomicInteger(new LinkedHashSet<>(entitiesName).size());
                        mEntities = new LinkedHashMap<>();

                        // An empty list reports success at once; the map stays empty and
                        // retrieveEntities starts nothing.
                        if (requestCount.get() == 0) {
                            DownSyncTransaction.this.setStatus(Status.SUCCEEDED);
                            if (mDelegate != null) mDelegate.onTransactionSuccess(DownSyncTransaction.this);
                        }

                        //Proceed to retrieve the data for every entity
                        retrieveEntities(entitiesName, mLastLocalTimestamp, mServerTimestamp);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only the message of the throwable is kept in the new Exception.
                        handleException(RequestCode.UPDATE, new Exception(throwable.getLocalizedMessage()), mDelegate);
                    }
                });
    }

    private void retrieveEntities(@NonNull ArrayList<String> entitiesName, long localtstamp, long servertstamp) {
        for (String name : entitiesName) {
            //Just in case the server pass an invalid list with repeated entities
            synchronized (mEntities) {
                if (mEntities.containsKey(name)) {
                    Log.e(TAG, "Duplicate entity in list, ignoring");
                    continue;
                }
                // Reserves the name before its request starts, so a later duplicate is skipped;
                // the fetched body replaces this value.
                mEntities.put(name, "");
            }
            getEntity(name, localtstamp, servertstamp);
        }
    }

    private void getEntity(final String name, final long localtstamp, final long servertstamp) {
        Observable
                .defer(new Func0<Observable<Pair<String, String>>>() {
                    @Override
                    public Observable<Pair<String, String>> call() {
                        // For example, entity "Item" from 1500 to 1800 gives
                        // "host/rest/sync/data/Item?from=1500&to=1800".
                        String dataURL = URL_ENTITY + "/" + name + "?from=" + localtstamp + "&to=" + servertstamp;
                        SyncDataRequest dataRequest = new SyncDataRequest(mInterceptor, dataURL);
                        return Observable.just(new Pair<>(name, dataRequest.loadDataFromNetwork()));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.immediate())
                .subscribe(new Subscriber<Pair<String, String>>() {
                    @Override
                    public void onCompleted() {
                        // Each finished entity decrements the count, and the one that brings it to
                        // zero reports success. A failed entity never decrements, so no success
                        // follows an entity error.
                        if (requestCount.decrementAndGet() <= 0) {
                            DownSyncTransaction.this.setStatus(Status.SUCCEEDED);
                            if (mDelegate != null)
                                mDelegate.onTransactionSuccess(DownSyncTransaction.this);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Each failing entity reports separately, so several failures call
                        // onTransactionError several times.
                        handleException(RequestCode.ENTITY, new Exception(e.getLocalizedMessage()), mDelegate);
                    }

                    @Override
                    public void onNext(Pair<String, String> entity) {
                        synchronized (mEntities) {
                            mEntities.put(entity.first, entity.second);
                        }
                    }
                });
    }

    /**
     * Marks the transaction FAILED and keeps the exception. It picks a user-facing message by
     * which request failed, then notifies the delegate.
     */
    private void handleException(RequestCode code, Exception e, SyncTransactionCallback delegate) {
        setStatus(Status.FAILED);
        setException(e);

        switch (code) {
            case UPDATE:
                setUserErrorMessage("Sync update failed");
                break;
            case ENTITY:
                setUserErrorMessage("Error retrieving entity failed");
                break;
            default:
                setUserErrorMessage("Unknown error");
                break;
        }

        if (delegate != null) delegate.onTransactionError(this);
    }

    @NonNull
    @Override
    public Map<String, String> getTransactionData() {
        // Maps each entity name to its raw response body; this is null until the change list has
        // arrived.
        return mEntities;
    }

    /**
     * The server time sent with the change list. It is the upper bound of each entity request, and
     * the sync adapter stores it as the next starting point.
     */
    public long getServerTimestamp() {
        return mServerTimestamp;
    }

    private enum RequestCode {UPDATE, ENTITY}
}
