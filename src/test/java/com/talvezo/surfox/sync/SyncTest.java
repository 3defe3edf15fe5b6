/*
 * Drives a whole sync the way the system would after MainActivity requests one. Each test adds an
 * account and builds the activity. sync() clicks the sync button and checks that one request was
 * counted. It then binds SyncService, marks the sync active so the overlay appears, and calls
 * startSync as the system uid. A local-broadcast receiver records each status together with the
 * overlay label, until END or FAIL arrives. One test checks a full download, apply and upload
 * round trip, then a fresh install. The other checks three kinds of failure, the close button and
 * that no timestamp is stored.
 */
package com.talvezo.surfox.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ISyncAdapter;

import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.HostShadows;
import com.talvezo.surfox.R;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.CalibrationHistory;
import com.talvezo.surfox.database.model.Contact;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.database.model.Measure;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.database.model.Tester;
import com.talvezo.surfox.fragments.SyncFragment;
import com.talvezo.surfox.helpers.BitmapHelper;
import com.talvezo.surfox.services.SurfoxSyncAdapter;
import com.talvezo.surfox.services.SyncService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 18: the sync requested by MainActivity, run as Android's sync manager would, against the portal stand-in. */
public class SyncTest extends AppTestBase {

    private Account account;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * This store is read for rows and written to for the device-made items; the second half of the
     * round trip test clears it.
     */
    private EntityDataStore<Persistable> data;
    /** Each broadcast status with the overlay's label as it stood after the overlay handled it. */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void signIn() {
        // The failure test later changes this password to "wrong" and back to "demo123".
        account = new Account("demo", app.getString(R.string.account_type));
        AccountManager.get(app).addAccountExplicitly(account, "demo123", null);
        // setup() takes the activity through create, start and resume, and create already requests
        // one sync.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        data = DBManager.getInstance(app).getData();
    }

    @After
    public void resetAdapter() throws Exception {
        // SyncService keeps its adapter in this static field; clearing it stops one test's adapter
        // from serving the next.
        setField(SyncService.class, null, "sSurfoxSyncAdapter", null);
    }

    private long lastSync() {
        // 0 means no successful sync has stored a timestamp in the package-named preferences.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getLong(SurfoxSyncAdapter.LAST_SYNC_TIMESTAMP, 0);
    }

    private SyncFragment overlay() {
        // Found by tag, so this returns null once the overlay has been removed.
        return (SyncFragment) activity.getSupportFragmentManager().findFragmentByTag(SyncFragment.TAG);
    }

    private void clickSyncButton() {
        // The button is found by its label: each child of bottom_buttons is read as a TextView and
        // clicked if its text equals the sync string.
        ViewGroup buttons = activity.findViewById(R.id.bottom_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (app.getString(R.string.sync).contentEquals(((TextView) button).getText())) button.performClick();
        }
    }

    /** Android's part after requestSync: the sync manager binds SyncService and runs its adapter; the status callback reaches the activity. */
    private List<String> sync() throws Exception {
        // Taking the count before the click makes the check hold whatever earlier syncs requested.
        int requests = ShadowContentResolver.getStatus(account, app.getString(R.string.datasync_authority)).syncRequests;
        clickSyncButton();
        assertEquals(requests + 1, ShadowContentResolver.getStatus(account, app.getString(R.string.datasync_authority)).syncRequests);

        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // The binder from onBind, given the sync adapter action, is wrapped as the ISyncAdapter
        // the sync manager would call.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));

        // The observers are copied first because a callback may change the shared list while it is
        // walked.
        for (SyncStatusObserver observer : new ArrayList<>(HostShadows.SyncStatus.observers)) {
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
        idleFor(0);
        // The overlay must exist once the looper has idled after the active-status callback, since
        // its label is read here.
        final TextView label = overlay().getView().findViewById(R.id.sync_status);
        // Registered after the overlay's own receiver, so it runs right after it.
        seen.clear();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each entry is the status name, a colon and the label text, e.g.
                // "DOWN_ITEMS:Downloading data…".
                seen.add(intent.getSerializableExtra(SurfoxSyncAdapter.SYNC_STATUS) + ":" + label.getText());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter(SurfoxSyncAdapter.ACTION));
        // The sync manager calls in as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(null, app.getString(R.string.datasync_authority), account, new Bundle());
        // A whole sync can outlast waitFor's deadline on a busy machine.
        long deadline = System.currentTimeMillis() + 60000;
        // Polls every 20 ms, idling the main looper so broadcasts get delivered, until the newest
        // entry is END or FAIL. The 60 s deadline fails the test instead of hanging it.
        while (seen.isEmpty() || !seen.get(seen.size() - 1).matches("(END|FAIL):.*")) {
            assertTrue("sync timed out", System.currentTimeMillis() < deadline);
            idleFor(0);
            Thread.sleep(20);
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // A copy is returned so the next sync() clearing seen does not change the list a test
        // holds.
        return new ArrayList<>(seen);
    }

    @org.junit.Test
    public void syncDownloadsAppliesAndUploads() throws Exception {
        // MainActivity's create requested one already.
        assertEquals(1, ShadowContentResolver.getStatus(account, app.getString(R.string.datasync_authority)).syncRequests);
        // The five statuses must arrive in this order, each with the label the overlay showed for
        // it.
        assertEquals(Arrays.asList("START:Syncing…", "DOWN_ITEMS:Downloading data…", "DOWN_IMAGES:Downloading images…",
                "UP:Uploading data…", "END:Sync complete"), sync());
        // Sent to the background before the overlay's delayed removal: it is removed on return.
        controller.pause().stop();
        // One second passes while stopped, which covers the delayed removal, so the overlay is
        // only removed once the activity resumes.
        idleFor(1000);
        controller.start().resume();
        idleFor(0);
        assertNull(overlay());
        // The relation checks below show that each downloaded row's foreign key was resolved to
        // the right related row.
        assertEquals(2, data.count(Customer.class).get().value().intValue());
        assertEquals("cu-1", data.findByKey(Contact.class, "co-2").getCustomer().getId());
        assertEquals("co-3", data.findByKey(Project.class, "pr-2").getContact().getId());
        assertEquals("pr-1", data.findByKey(ProjectImage.class, "pi-2").getProject().getId());
        assertEquals("pi-3", data.findByKey(Test.class, "te-3").getProjectImage().getId());
        assertEquals("ts-2", data.findByKey(CalibrationHistory.class, "ca-2").getTester().getId());
        Measure seeded = data.findByKey(Measure.class, "me-3");
        assertEquals("te-3", seeded.getTest().getId());
        assertEquals("ts-2", seeded.getTester().getId());
        // Each seeded project image and test must have left a non-empty image file in filesDir,
        // named by its id.
        for (String id : new String[]{"pi-1", "pi-2", "pi-3", "te-1", "te-2", "te-3"}) {
            assertTrue(id, new File(app.getFilesDir(), id).length() > 0);
        }
        long first = lastSync();
        assertTrue(first > 0);

        // Made on the device as the create screens do: a NEW project with a photo, a test on it, a measure, a calibration.
        File photo = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        BitmapHelper.PhotoMedia media = new BitmapHelper.PhotoMedia(photo.getPath());
        BitmapHelper.setTakenAttributes(media);
        Project project = new Project();
        // Random ids keep the device-made items clear of the seeded ids.
        project.setId(UUID.randomUUID().toString());
        project.setStatus("NEW");
        project.setType("project");
        project.setName("Hopper H-1");
        project.setCustomer(data.findByKey(Customer.class, "cu-1"));
        project.setContact(data.findByKey(Contact.class, "co-1"));
        data.insert(project);
        ProjectImage image = newImage(project, media);
        // A second image on the same project checks that more than one photo of a project is
        // uploaded.
        ProjectImage second = newImage(project, media);
        Test test = new Test();
        test.setId(UUID.randomUUID().toString());
        test.setStatus("NEW");
        test.setType("test");
        test.setProjectImage(image);
        test.setName("Hopper seam");
        data.insert(test);
        Tester tester = data.findByKey(Tester.class, "ts-1");
        Measure measure = new Measure();
        measure.setId(UUID.randomUUID().toString());
        measure.setType("measure");
        measure.setStatus("NEW");
        measure.setTester(tester);
        measure.setTest(test);
        measure.setBluetoothId(tester.getBluetoothId());
        measure.setRegisteredDate(new Date());
        measure.setMeasureValue(0.015);
        data.insert(measure);
        CalibrationHistory calibration = new CalibrationHistory();
        calibration.setId(UUID.randomUUID().toString());
        calibration.setType("calibrationHistory");
        calibration.setTester(tester);
        calibration.setCalibrationDate(new Date());
        calibration.setStatus("NEW");
        data.insert(calibration);
        // These server-side deletions should remove te-2 and me-3 from the device on the next
        // down-sync.
        portal.setStatus("test", "te-2", "DELETED");
        portal.setStatus("measure", "me-3", "DELETED");

        // Index 4 is the fifth status, so this expects the same five-step run to end in END.
        assertTrue(sync().get(4).startsWith("END"));
        idleFor(1000);
        assertNull(data.findByKey(Test.class, "te-2"));
        assertNull(data.findByKey(Measure.class, "me-3"));
        // A later timestamp shows the second sync was stored as successful too.
        assertTrue(lastSync() > first);
        assertEquals("Hopper H-1", stored("project", project.getId()).get("name").getAsString());
        assertEquals(image.getId(), stored("test", test.getId()).getAsJsonObject("projectImage").get("id").getAsString());
        assertEquals(test.getId(), stored("measure", measure.getId()).getAsJsonObject("test").get("id").getAsString());
        assertEquals("ts-1", stored("calibrationHistory", calibration.getId()).getAsJsonObject("tester").get("id").getAsString());
        assertNotNull(portal.image(image.getId()));
        assertNotNull(portal.image(second.getId()));
        // Each item goes up once, in one of the project's batches or the last one.
        assertEquals(new HashSet<>(portal.received()).size(), portal.received().size());

        // A fresh install receives what the device uploaded.
        DBManager.getInstance(app).clearData();
        // Clearing the preferences resets the last sync timestamp to 0, and the deleted file must
        // be downloaded again.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        new File(app.getFilesDir(), image.getId()).delete();
        assertTrue(sync().get(4).startsWith("END"));
        idleFor(1000);
        // The project was uploaded as NEW and comes back from the portal as ACTIVE.
        assertEquals("ACTIVE", data.findByKey(Project.class, project.getId()).getStatus());
        assertEquals(project.getId(), data.findByKey(ProjectImage.class, image.getId()).getProject().getId());
        assertEquals(image.getId(), data.findByKey(Test.class, test.getId()).getProjectImage().getId());
        assertEquals(test.getId(), data.findByKey(Measure.class, measure.getId()).getTest().getId());
        assertEquals("ts-1", data.findByKey(CalibrationHistory.class, calibration.getId()).getTester().getId());
        assertTrue(new File(app.getFilesDir(), image.getId()).length() > 0);
    }

    /** A NEW photo of the project, saved and stored as the create screens do. */
    private ProjectImage newImage(Project project, BitmapHelper.PhotoMedia media) {
        // The width and height come from the media, and saveProjectImage must succeed before the
        // row is inserted.
        ProjectImage image = new ProjectImage();
        image.setId(UUID.randomUUID().toString());
        image.setType("projectImage");
        image.setProject(project);
        image.setWidth(media.getWidth());
        image.setHeight(media.getHeight());
        image.setStatus("NEW");
        assertTrue(BitmapHelper.saveProjectImage(app, media, image));
        data.insert(image);
        return image;
    }

    /**
     * A linear search of the portal's kept items; if none matches, the AssertionError names the
     * entity and id.
     */
    private JsonObject stored(String entity, String id) {
        for (JsonObject item : portal.items(entity)) {
            if (id.equals(item.get("id").getAsString())) return item;
        }
        throw new AssertionError(entity + " " + id + " not kept");
    }

    @org.junit.Test
    public void failingSyncShowsCloseAndStoresNoTimestamp() throws Exception {
        // With the portal down the run ends in FAIL, and the overlay shows a close button that
        // removes it.
        portal.setDown(true);
        List<String> statuses = sync();
        assertEquals("FAIL:Sync failed", statuses.get(statuses.size() - 1));
        Button close = overlay().getView().findViewById(R.id.close_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        idleFor(1000);
        assertNull(overlay());

        portal.setDown(false);
        AccountManager.get(app).setPassword(account, "wrong");
        statuses = sync();
        assertEquals("FAIL:Sync failed", statuses.get(statuses.size() - 1));
        // Neither failed run stored a timestamp, so it is still the default 0.
        assertEquals(0, lastSync());

        // Downloaded and committed, but the upload is refused.
        AccountManager.get(app).setPassword(account, "demo123");
        // Here the download steps complete, so UP is the status just before FAIL.
        portal.setRefuseUploads(true);
        statuses = sync();
        assertEquals("UP:Uploading data…", statuses.get(statuses.size() - 2));
        assertEquals("FAIL:Sync failed", statuses.get(statuses.size() - 1));
    }
}
