/*
 * Uploads locally changed records to the server's sync/data endpoint in JSON batches, on an RxJava
 * IO thread. performSync moves the transaction from READY to RUNNING and starts
 * performSyncInternal. That method reads syncable projects, project images, tests, measures and
 * calibrations from DBManager, links each record to its parents through the setGson setters, and
 * appends it with its children to the shared mEntityBatch and mImages. sendBatch posts and clears
 * the batch, and any failed post sets mUploadFailed. The subscriber then sets SUCCEEDED, or FAILED
 * through handleException, and notifies the delegate.
 */
package com.talvezo.surfox.sync;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.AbstractItem;
import com.talvezo.surfox.database.model.CalibrationHistory;
import com.talvezo.surfox.database.model.Measure;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;
import com.talvezo.surfox.requests.UploadEntityRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class UpSyncTransaction extends AbstractSyncTransaction {

    private static final String TAG =  UpSyncTransaction.class.getSimpleName();

    private SyncTransactionCallback             mDelegate;

    private AuthorizationInterceptor            mInterceptor;

    private DBManager mDBManager;

    /**
     * Maps each image file path to an entity-id label, sent with mEntityBatch; clearBatch replaces
     * both.
     */
    private HashMap<String,String>              mImages;

    private JsonArray                           mEntityBatch;

    /**
     * Never reset in this class, so one failed batch marks the whole run as failed.
     */
    private boolean                             mUploadFailed;

    private final Context                       mContext;

    public UpSyncTransaction(@NonNull AuthorizationInterceptor auth,
                             @NonNull String baseURL,
                             Context context,
                             DBManager dbManager) {

        // A trailing slash is stripped so URL_ENTITY gets no doubled slash: "host/" becomes "host"
        // and then "host/sync/data".
        if(baseURL.endsWith("/")) {
            this.BASE_URL = baseURL.substring(0, baseURL.length()-1);
        } else {
            this.BASE_URL = baseURL;
        }

        this.URL_ENTITY = BASE_URL + "/sync/data";

        mInterceptor = auth;

        mDBManager = dbManager;

        mContext = context;

        setStatus(Status.READY);

    }

    @Override
    public Map<String,String> getTransactionData() {
        return null;
    }

    @Override
    public void performSync(final SyncTransactionCallback delegate) {

        // Only a READY transaction may run; the status becomes RUNNING below, so a repeat call is
        // logged and ignored.
        if(getStatus()!= Status.READY) {
            Log.w(TAG,"Attempt to perform a sync on an invalid transaction");
            return;
        }


        mDelegate = delegate;

        setStatus(Status.RUNNING);

        // performSyncInternal runs on an IO scheduler thread, and observeOn(immediate) delivers
        // completion or error on that same thread, so delegate callbacks do not come on the
        // caller's thread.
        Observable.create(new Observable.OnSubscribe<String>() {
             @Override
             public void call(Subscriber<? super String> subscriber) {

                 performSyncInternal(subscriber);
             }
         })
         .subscribeOn(Schedulers.io())
         .observeOn(Schedulers.immediate())
         .subscribe(new Subscriber<String>() {
             @Override
             public void onCompleted() {

                 setStatus(Status.SUCCEEDED);

                 if (mDelegate!=null) {
                     mDelegate.onTransactionSuccess(UpSyncTransaction.this);
                 }
             }

             @Override
             public void onError(Throwable e) {

                 Log.e(TAG, String.valueOf(e.getLocalizedMessage()));

                 // Only the message is kept: the new Exception drops the original type and stack
                 // trace.
                 handleException(new Exception(e.getLocalizedMessage()), mDelegate);
             }

             // performSyncInternal emits no items, only completion or error.
             @Override
             public void onNext(String s) {

             }
         });
    }


    private void appendEntity(Gson gson , AbstractItem item) {
        // The item becomes a JSON tree at append time, so parent links must be set before this
        // call.
        mEntityBatch.add(gson.toJsonTree(item));
    }

    private void addEntityImage(String imagePath, String entity , String id) {
        // Keyed by path, so adding the same path again keeps only the latest label, such as
        // "projectImage-42".
        mImages.put(imagePath,entity+"-"+id);
    }


    /**
     * Both fields are null until this first runs, so it must precede any append.
     */
    private void clearBatch() {

        mEntityBatch = new JsonArray();
        mImages = new HashMap<>();
    }


    /**
     * Upload exceptions are printed and reported as false, so one failed batch never stops the
     * rest of the sync; the failure is kept and reported when the sync ends.
     */
    private boolean sendBatch() {

        // Stays false if the request throws, so an exception counts as a failed upload.
        boolean result = false;

        UploadEntityRequest req = new UploadEntityRequest(mInterceptor, URL_ENTITY, mImages, mEntityBatch);

        try
        {
            result = req.loadDataFromNetwork();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        mUploadFailed |= !result;
        // A sent batch is cleared, so nothing in it goes up twice.
        clearBatch();
        return result;
    }

    private void appendChildrenForTest(@NonNull Test test) {

        List<Measure> measures = test.getMeasures();

        for(Measure m :measures) {
            // Each measure is linked to its test and tester before serializing, so the JSON
            // carries both references.
            m.setGsonTest(test);
            m.setGsonTester(m.getTester());
            appendEntity(mDBManager.getGson(),m );
        }
    }

    private void appendChildrenForProjectImage (@NonNull ProjectImage image) {

        List<Test> tests = image.getTestList();

        for(Test t : tests) {
            // Each test is appended before its measures, so parents come before children in the
            // batch.
            t.setGsonProjectImage(image);
            appendEntity(mDBManager.getGson(), t);
            appendChildrenForTest(t);
        }
    }

    private void appendChildrenForProject(@NonNull Project project) {

        List<ProjectImage> images = project.getProjectImageList();

        // An upload is made after each image, carrying its file, its tests and their measures;
        // the first one also carries the project.
        for(ProjectImage img:images) {
            img.setGsonProject(project);
            appendEntity(mDBManager.getGson(), img);
            addEntityImage(SurfoxHandler.getFullSizeImagePath(mContext,img.getId()),"projectImage", img.getId());
            appendChildrenForProjectImage(img);
            // If the project has no images, nothing is sent here, and the project itself goes up
            // in the send that performSyncInternal makes right after.
            Boolean result = sendBatch();
            Log.i(TAG,"Result is "+ result);
        }

    }

    private void performSyncInternal(Subscriber<? super String> subscriber) {

        Gson gson = mDBManager.getGson();

       clearBatch();

        List<Project> projects = mDBManager.getSyncableProjects();

        Boolean result;

        for(Project pr: projects) {


            // Each project starts a fresh batch.
            clearBatch();

            pr.setGsonContact(pr.getContact());
            pr.setGsonCustomer(pr.getCustomer());
            appendEntity(gson, pr);
            appendChildrenForProject(pr);

            result = sendBatch();

            Log.i(TAG,"Result is "+ result);
        }

        List<ProjectImage> projectImages = mDBManager.getSyncableProjectImages();

        for(ProjectImage prImg: projectImages) {
            // Images whose project has status NEW are skipped in this pass; each other image is
            // sent in its own batch with its tests and measures.
            if(!prImg.getProject().getStatus().contentEquals(SurfoxHandler.EntityStatus.NEW.toString())) {
               clearBatch();

                prImg.setGsonProject(prImg.getProject());
                appendEntity(gson, prImg);

                addEntityImage(SurfoxHandler.getFullSizeImagePath(mContext,prImg.getId()),"projectImage",prImg.getId());
                appendChildrenForProjectImage(prImg);

                result = sendBatch();

                Log.i(TAG,"Result is "+ result);
            }
        }

        // From here on there is no clearBatch: tests, measures and calibrations build up in one
        // batch and go up together in the final send.
        List<Test> tests = mDBManager.getSyncableTests();

        for(Test t: tests) {

            // Tests whose image is NEW are skipped; the others bring their measures along.
            if(!t.getProjectImage().getStatus().contentEquals(SurfoxHandler.EntityStatus.NEW.toString())) {

                t.setGsonProjectImage(t.getProjectImage());
                appendEntity(gson, t);
                appendChildrenForTest(t);
            }
        }

        List<Measure> measures = mDBManager.getSyncableMeasures();

        for(Measure m: measures) {

            if(!m.getTest().getStatus().contentEquals(SurfoxHandler.EntityStatus.NEW.toString())) {

                m.setGsonTest(m.getTest());
                m.setGsonTester(m.getTester());
                appendEntity(gson, m);
            }
        }


        List<CalibrationHistory> calibrations = mDBManager.getSyncableCalibrations();

        for(CalibrationHistory c : calibrations) {

            c.setGsonTester(c.getTester());

            appendEntity(gson,c);

        }


        // One send for everything gathered since the last project image; it runs even when nothing
        // was found.
        result = sendBatch();



        Log.i(TAG,"Result is "+ result);






        // A failed upload ends the transaction as FAILED once every batch has been tried.
        if (mUploadFailed) subscriber.onError(new Exception("Upload failed"));
        else subscriber.onCompleted();
    }

    private void handleException(Exception e, SyncTransactionCallback delegate) {
        // Status and exception are stored before the delegate is called, so the delegate can read
        // them from the transaction it receives.
        setStatus(Status.FAILED);
        setException(e);
        if (delegate!=null) {
            delegate.onTransactionError(this);
        }
    }


}
