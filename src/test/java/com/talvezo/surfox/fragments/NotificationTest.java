/*
 * Tests the notification screen for a stored test. openNotification() seeds one customer-to-test
 * chain, opens the test view and then its notification menu item, and sets the activity field the
 * other helpers use, so it must run first. pickFirstAccount() goes to the account list and back,
 * and doneEnabled() reads the toolbar's done item. The first test sends with the default mButton8
 * and checks the JSON the portal received. The second picks mButton24, fails once without a
 * network and once with the portal down, then sends.
 */
package com.talvezo.surfox.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.R;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Contact;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.objects.Size;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the test notification, from the test view through the account pick to the portal. */
public class NotificationTest extends AppTestBase {

    private MainActivity activity;

    /** A stored test opened as a tap on a project page does, then its notification menu item. */
    private NotificationFragment openNotification() throws Exception {
        activity = startMain();
        // Rows go into the same store the app reads, in dependency order, each after the rows it
        // refers to.
        EntityDataStore<Persistable> data = DBManager.getInstance(app).getData();
        Customer customer = new Customer();
        customer.setId("cu-9");
        customer.setName("Harbour Works");
        Contact contact = new Contact();
        contact.setId("co-9");
        contact.setCustomer(customer);
        Project project = new Project();
        project.setId("pr-9");
        project.setName("Crane rail");
        project.setCustomer(customer);
        project.setContact(contact);
        ProjectImage image = new ProjectImage();
        image.setId("pi-9");
        image.setProject(project);
        com.talvezo.surfox.database.model.Test test = new com.talvezo.surfox.database.model.Test();
        test.setId("te-9");
        test.setName("Rail weld");
        test.setProjectImage(image);
        for (Persistable item : new Persistable[] {customer, contact, project, image, test}) data.insert(item);

        // Opens the test view for te-9 on image pi-9 with an 800 x 600 size; the menu click then
        // replaces it with NotificationFragment.
        activity.startTestFragment(test, image.getId(), new Size(800, 600));
        idleFor(0);
        shadowOf(activity).clickMenuItem(R.id.action_notification);
        idleFor(0);
        return (NotificationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Opens the account list from the account row and taps its first account. */
    private void pickFirstAccount(NotificationFragment fragment) throws InterruptedException {
        fragment.getView().findViewById(R.id.account).performClick();
        idleFor(0);
        AccountListFragment accounts = (AccountListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        RecyclerView list = accounts.getView().findViewById(R.id.item_list);
        // Two accounts must be listed before the tap. The extra idle comes before getChildAt(0) so
        // the first row view exists.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        idleFor(0);
        // Tapping the first account returns to the notification screen with that account filled
        // in, as the callers check.
        list.getChildAt(0).performClick();
        idleFor(0);
    }

    private boolean doneEnabled() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done).isEnabled();
    }

    @Test
    public void picksAccountAndPostsNotificationOnDefaultDelay() throws Exception {
        NotificationFragment fragment = openNotification();
        // mButton8 is selected on open, and done stays off until an account is picked.
        assertTrue(fragment.mButton8.isSelected());
        assertFalse(doneEnabled());

        pickFirstAccount(fragment);
        // The name of the first listed account shows on the form.
        assertEquals("Anna Berg", ((TextView) fragment.getView().findViewById(R.id.account_name)).getText().toString());
        assertTrue(doneEnabled());

        shadowOf(activity).clickMenuItem(R.id.action_done);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof TestFragment);
        // The portal receives a JSON body with testId te-9, delay 8 from the default button and
        // userId 101 of the picked account.
        JsonObject sent = portal.notifications().get(0);
        assertEquals("te-9", sent.get("testId").getAsString());
        assertEquals(8, sent.get("delay").getAsInt());
        assertEquals(101, sent.get("userId").getAsLong());
    }

    @Test
    public void doneReportsMissingNetworkAndPortalFailureThenSendsPickedDelay() throws Exception {
        NotificationFragment fragment = openNotification();
        // Tapping mButton24 deselects mButton8, so only one delay is selected, and the choice
        // survives the trip through the account list.
        fragment.mButton24.performClick();
        idleFor(0);
        assertTrue(fragment.mButton24.isSelected());
        assertFalse(fragment.mButton8.isSelected());
        pickFirstAccount(fragment);
        assertTrue(fragment.mButton24.isSelected());

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // With no active network, done shows the no-network dialog. The saved NetworkInfo is put
        // back afterwards so the later sends see a network.
        network.setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_network_title), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
        network.setActiveNetworkInfo(connected);

        // With the portal down, done ends in the error toast and the portal records no
        // notification.
        portal.setDown(true);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // RoboSpice tries a failing request 4 times, 2.5 s apart.
        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s, calling idleFor(0) each round and sleeping 50 ms so the retries
        // get real time. If the deadline passes, the assertion below fails on a null toast text.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
            idleFor(0);
            Thread.sleep(50);
        }
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(portal.notifications().isEmpty());

        // With the portal back, the third done sends the picked delay of 24.
        portal.setDown(false);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        waitFor(() -> !portal.notifications().isEmpty());
        assertEquals(24, portal.notifications().get(0).get("delay").getAsInt());
    }
}
