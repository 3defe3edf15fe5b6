package com.talvezo.surfox.sync;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the sync transactions rest on: the change list, the URLs, an image step with nothing to fetch. */
public class SyncRulesTest extends AppTestBase {

    private final AuthorizationInterceptor auth = new AuthorizationInterceptor("demo", "demo123");

    @Test
    public void changeListAndUrls() {
        SyncUpdate update = new Gson().fromJson("{\"tstamp\":5,\"entities\":[{\"name\":\"customer\",\"updateCount\":2},"
                + "{\"name\":\"contact\",\"updateCount\":0},{\"name\":\"test\",\"updateCount\":1}]}", SyncUpdate.class);
        assertEquals(Arrays.asList("customer", "test"), update.getEntitiesUpdateList());
        assertEquals(Collections.emptyList(), new Gson().fromJson("{\"tstamp\":5}", SyncUpdate.class).getEntitiesUpdateList());

        new DownSyncTransaction(auth, "http://h/rest/", 7);
        assertEquals("http://h/rest/sync?from=7", AbstractSyncTransaction.URL_UPDATE);
        assertEquals("http://h/rest/sync/schema", AbstractSyncTransaction.URL_SCHEMA);
        assertEquals("http://h/rest/sync/data", AbstractSyncTransaction.URL_ENTITY);
        new UpSyncTransaction(auth, "http://u/rest", app, DBManager.getInstance(app));
        assertEquals("http://u/rest/sync/data", AbstractSyncTransaction.URL_ENTITY);
    }

    @Test
    public void imageStepWithoutImagesSucceedsAtOnce() {
        Map<String, String> entities = new LinkedHashMap<>();
        entities.put("customer", "{\"update\":[{\"id\":\"cu-1\",\"status\":\"ACTIVE\"}]}");
        entities.put("test", "{\"update\":[{\"id\":\"te-1\",\"status\":\"DELETED\",\"imageURL\":\"images/te-1\"}]}");
        ImageSyncTransaction transaction = new ImageSyncTransaction(app, auth, "http://h/rest/", entities);
        final boolean[] succeeded = {false};
        transaction.performSync(new AbstractSyncTransaction.SyncTransactionCallback() {
            @Override
            public void onTransactionSuccess(@NonNull AbstractSyncTransaction syncTransaction) {
                succeeded[0] = true;
            }

            @Override
            public void onTransactionError(@NonNull AbstractSyncTransaction syncTransaction) {
            }
        });
        assertTrue(succeeded[0]);
        assertEquals(AbstractSyncTransaction.Status.SUCCEEDED, transaction.getStatus());
    }
}
