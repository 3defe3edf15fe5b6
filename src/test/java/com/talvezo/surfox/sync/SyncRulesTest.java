/*
 * Checks the rules the sync transactions depend on, without running a full sync. SyncUpdate
 * parsing keeps only entities that have updates. Constructing a transaction sets the shared static
 * URLs. A down-sync against a local HTTP server fetches an entity named twice only once. An image
 * step with nothing to fetch reports success before performSync returns.
 */
package com.talvezo.surfox.sync;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.database.DBManager;
import com.sun.net.httpserver.HttpServer;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the sync transactions rest on: the change list, the URLs, a repeated entity, an image step with nothing to fetch. */
public class SyncRulesTest extends AppTestBase {

    /**
     * The credentials are only passed to the transaction constructors; no server in this class
     * checks them.
     */
    private final AuthorizationInterceptor auth = new AuthorizationInterceptor("demo", "demo123");

    @Test
    public void changeListAndUrls() {
        // The counts are customer 2, contact 0 and test 1, so contact is dropped and the other two
        // keep their order.
        SyncUpdate update = new Gson().fromJson("{\"tstamp\":5,\"entities\":[{\"name\":\"customer\",\"updateCount\":2},"
                + "{\"name\":\"contact\",\"updateCount\":0},{\"name\":\"test\",\"updateCount\":1}]}", SyncUpdate.class);
        assertEquals(Arrays.asList("customer", "test"), update.getEntitiesUpdateList());
        // An update with no entities key gives an empty list, not null.
        assertEquals(Collections.emptyList(), new Gson().fromJson("{\"tstamp\":5}", SyncUpdate.class).getEntitiesUpdateList());

        // The instance is discarded; the test relies on the constructor writing the static URL
        // fields, with from=7 taken from the third argument.
        new DownSyncTransaction(auth, "http://h/rest/", 7);
        assertEquals("http://h/rest/sync?from=7", AbstractSyncTransaction.URL_UPDATE);
        assertEquals("http://h/rest/sync/schema", AbstractSyncTransaction.URL_SCHEMA);
        assertEquals("http://h/rest/sync/data", AbstractSyncTransaction.URL_ENTITY);
        // The URLs are static, so this later construction overwrites URL_ENTITY. A base without a
        // trailing slash still gives the same /sync/data form.
        new UpSyncTransaction(auth, "http://u/rest", app, DBManager.getInstance(app));
        assertEquals("http://u/rest/sync/data", AbstractSyncTransaction.URL_ENTITY);
    }

    @Test
    public void entityListedTwiceIsFetchedOnceAndTheStepSucceeds() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A path ending in /sync gets an update list that names customer twice. Any other
            // path, the entity fetch, gets an empty update.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("/sync")
                    ? "{\"tstamp\":9,\"entities\":[{\"name\":\"customer\",\"updateCount\":1},{\"name\":\"customer\",\"updateCount\":1}]}"
                    : "{\"update\":[]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final CountDownLatch done = new CountDownLatch(1);
        // The transaction starts from timestamp 0, so the request goes to /rest/sync?from=0, whose
        // path ends in /sync.
        DownSyncTransaction transaction = new DownSyncTransaction(auth, "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/", 0);
        transaction.performSync(new AbstractSyncTransaction.SyncTransactionCallback() {
            @Override
            public void onTransactionSuccess(@NonNull AbstractSyncTransaction syncTransaction) {
                done.countDown();
            }

            @Override
            public void onTransactionError(@NonNull AbstractSyncTransaction syncTransaction) {
            }
        });
        // The error callback does nothing, so a failed transaction shows up here as a ten-second
        // timeout.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        server.stop(0);
        assertEquals(AbstractSyncTransaction.Status.SUCCEEDED, transaction.getStatus());
        // A single customer key shows the duplicate name led to one fetch; the value is the body
        // exactly as served.
        assertEquals(Collections.singletonMap("customer", "{\"update\":[]}"), transaction.getTransactionData());
    }

    @Test
    public void imageStepWithoutImagesSucceedsAtOnce() {
        // Neither entry should need a fetch: customer has no imageURL, and the only imageURL
        // belongs to an item marked DELETED.
        Map<String, String> entities = new LinkedHashMap<>();
        entities.put("customer", "{\"update\":[{\"id\":\"cu-1\",\"status\":\"ACTIVE\"}]}");
        entities.put("test", "{\"update\":[{\"id\":\"te-1\",\"status\":\"DELETED\",\"imageURL\":\"images/te-1\"}]}");
        ImageSyncTransaction transaction = new ImageSyncTransaction(app, auth, "http://h/rest/", entities);
        // An array lets the anonymous callback write the flag. It is read right after performSync,
        // so success must be reported synchronously.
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
