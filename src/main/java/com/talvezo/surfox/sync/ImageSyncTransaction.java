/*
 * Downloads the images named in the entity data from the down sync, saving each to a local file
 * path taken from the item id. performSync parses each entity's JSON body, gathers one deferred
 * download per item that has an image and an accepted status, and counts them. If none are found,
 * it reports success at once. Otherwise all downloads run merged on a pool of ten threads, and
 * ImageSubscriber counts them down and reports success when the merged stream ends, including when
 * it ends in error. A failure while preparing downloads reports an error and stops before any
 * download.
 */
package com.talvezo.surfox.sync;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Class to model the transaction for the retrieval of the images
 */
public class ImageSyncTransaction extends AbstractSyncTransaction {

    private static final String TAG = ImageSyncTransaction.class.getSimpleName();

    /**
     * Incremented as downloads are prepared and decremented as they finish; it drives the zero
     * check and the log output.
     */
    private AtomicInteger requestCount; //To keep track of the pending requests to perform
    private final Map<String, String> mRawItems;
    private final Context mContext;
    private AuthorizationInterceptor mInterceptor;
    private SyncTransactionCallback mDelegate;

    public ImageSyncTransaction(@NonNull Context context, @NonNull AuthorizationInterceptor auth, @NonNull
    String baseURL, Map<String, String> entities) {
        // Overwrites the static base URL shared with the other transactions, trimmed of one
        // trailing slash.
        if (baseURL.endsWith("/"))
            BASE_URL = baseURL.substring(0, baseURL.length() - 1);
        else
            BASE_URL = baseURL;

        mInterceptor = auth;
        mRawItems = entities;
        mContext = context;
        requestCount = new AtomicInteger();
        setStatus(Status.READY);
    }

    @Override
    public void performSync(SyncTransactionCallback delegate) {
        if (getStatus() != Status.READY) {
            Log.w(TAG, "Attempt to perform a sync on an invalid transaction");
            return;
        }

        mDelegate = delegate;
        setStatus(Status.RUNNING);

        List<Observable<Pair<String, File>>> imagesObservables = new ArrayList<>();

        JsonElement elem;
        JsonArray elemArr;
        for (Map.Entry<String, String> entry : mRawItems.entrySet()) {
            elem = new JsonParser().parse(entry.getValue());
            // Each entity body is expected to be a JSON object whose "update" array lists the
            // changed items.
            elemArr = elem.getAsJsonObject().get("update").getAsJsonArray();

            //Prepare observables for the images
            Log.d(TAG, "About to update images for " + entry.getKey());
            Observable<Pair<String, File>> observable = getImagesFor(entry.getKey(), elemArr);
            // A null observable means preparation failed and handleException has already run.
            if (observable != null) imagesObservables.add(observable);
        }
        // The error reported there ends the transaction; no download runs and no success follows.
        if (getStatus() == Status.FAILED) return;

        if (requestCount.get() == 0) {
            setStatus(Status.SUCCEEDED);
            if (mDelegate != null) mDelegate.onTransactionSuccess(this);
        } else {
            // At most ten downloads run at once, and the pool is shut down once the merged stream
            // terminates.
            final ExecutorService pool = Executors.newFixedThreadPool(10);
            // mergeDelayError lets every download finish before any error is passed on, so one
            // failed image does not cancel the others.
            Observable
                    .mergeDelayError(imagesObservables)
                    .subscribeOn(Schedulers.from(pool))
                    .doAfterTerminate(new Action0() {
                        @Override
                        public void call() {
                            pool.shutdown();
                        }
                    })
                    .observeOn(Schedulers.immediate())
                    .subscribe(new ImageSubscriber());
        }
    }

    private Observable<Pair<String, File>> getImagesFor(String name, JsonArray elemArr) {
        List<Observable<Pair<String, File>>> result = new ArrayList<>();
        JsonObject item;
        String imgURL;

        for (JsonElement elem : elemArr) {
            item = elem.getAsJsonObject();
            // Items without "imageURL", or with a status that SurfoxHandler rejects, get no
            // download.
            if (item.has("imageURL") && SurfoxHandler.checkStatusValidity(item.get("status").getAsString())) {
                imgURL = item.get("imageURL").getAsString();
                if (imgURL == null) continue;

                try {
                    //Request the image to the server
                    requestCount.incrementAndGet();
                    // A positive width asks the server to scale the image; for example,
                    // "img/12.jpg" with width 480 becomes "host/rest/img/12.jpg?sizeToFit=480". A
                    // width of 0 or less keeps the original URL.
                    int size = SurfoxHandler.imageWidthFor(mContext, name);
                    if (size > 0) imgURL = imgURL + "?sizeToFit=" + size;
                    result.add(getImageObservable(name, BASE_URL + "/" + imgURL, SurfoxHandler.getImagePath(mContext, item.get("id").getAsString())));
                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
                    handleException(e, mDelegate);
                    return null;
                }
            }
        }

        Log.i(TAG, result.size() + " images for " + name);
        // With no matching items, this merge of an empty list completes without emitting.
        return Observable.mergeDelayError(result);
    }

    private Observable<Pair<String, File>> getImageObservable(final String name, final String dataURL, final String outputPath) {
        return Observable
                .defer(new Func0<Observable<Pair<String, File>>>() {
                    @Override
                    public Observable<Pair<String, File>> call() {
                        // Deferred, so the request runs on a pool thread when the merged stream
                        // subscribes, not while performSync builds the list.
                        SyncImageRequest request = new SyncImageRequest(mInterceptor, dataURL, outputPath);
                        return Observable.just(new Pair<>(name, request.loadDataFromNetwork()));
                    }
                });
    }

    @Override
    public Object getTransactionData() {
        // Downloads go to files, so this step hands no data back.
        return null;
    }

    private void handleException(Exception e, SyncTransactionCallback delegate) {
        setStatus(Status.FAILED);
        setException(e);
        if (delegate != null) delegate.onTransactionError(this);
    }

    private class ImageSubscriber extends Subscriber<Pair<String, File>> {
        @Override
        public void onCompleted() {
            Log.d(TAG, "onCompleted:");
            ImageSyncTransaction.this.setStatus(Status.SUCCEEDED);
            if (mDelegate != null) mDelegate.onTransactionSuccess(ImageSyncTransaction.this);
        }

        @Override
        public void onError(Throwable e) {
            // mergeDelayError delivers at most one error, after all downloads end. The count drops
            // once here, and then onCompleted reports success anyway, so a download error never
            // fails the transaction.
            requestCount.decrementAndGet();
            Log.e(TAG, "onError:" + e.getLocalizedMessage());
            e.printStackTrace();
            onCompleted();
        }

        @Override
        public void onNext(Pair<String, File> imgEntity) {
            requestCount.decrementAndGet();
            // A null file comes from SyncImageRequest when fetching or writing the image failed;
            // it is logged and counted as finished.
            if (imgEntity.second == null)
                Log.e(TAG, "Error downloading image for " + imgEntity.first);
            else
                Log.i(TAG, "(remaining " + requestCount.get() + ") Image for " + imgEntity.first
                        + " downloaded at:" + imgEntity.second.getAbsolutePath());
        }
    }
}
