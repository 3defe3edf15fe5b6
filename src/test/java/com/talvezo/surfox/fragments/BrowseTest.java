/*
 * Drives MainActivity through its browsing screens. Each test first loads a JSON seed from the
 * test classpath into the database the way a sync commit would, then opens the main activity on
 * the customer list. From there it taps, long-presses, filters and follows the back stack through
 * contacts, projects, a project's image pages, a test's measures, and the measurement and
 * notification screens. Later updates are applied the same way, and the current fragment's
 * onRefresh is called to check that lists and counts follow. The helpers read what is on screen
 * from the fragment in main_container, using the laid-out children of its RecyclerView.
 */
package com.talvezo.surfox.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.R;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.sync.DownSyncTransaction;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9, 10 and 14: browsing customers, contacts, projects and a test's measures from the main screen. */
// A tall screen, so every row of the lists is laid out.
@Config(qualifiers = "h1000dp")
public class BrowseTest extends AppTestBase {

    /**
     * Set by start() and used by every helper that looks at the current screen.
     */
    private MainActivity activity;

    /** Applies entity updates ("entity": [items]) to the database as the sync's commit step does. */
    private void apply(JsonObject entities) {
        // Wraps each entity's item array as {"update": [...]}, the same shape as a downloaded
        // batch.
        final LinkedHashMap<String, String> data = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entity : entities.entrySet()) {
            JsonObject update = new JsonObject();
            update.add("update", entity.getValue());
            data.put(entity.getKey(), update.toString());
        }
        // Overriding getTransactionData supplies the batch directly, so the null interceptor is
        // never used for a download.
        DownSyncTransaction download = new DownSyncTransaction(null, portal.getBaseUrl(), 0) {
            @Override
            public Map<String, String> getTransactionData() {
                return data;
            }
        };
        // handleTransaction must succeed before commitTransaction makes the rows visible to the
        // screens.
        assertTrue(DBManager.getInstance(app).handleTransaction(download));
        DBManager.getInstance(app).commitTransaction();
    }

    private void apply(String entities) {
        // Gson's JsonParser reads leniently, so the unquoted keys and single-quoted strings used
        // in the tests parse.
        apply(new JsonParser().parse(entities).getAsJsonObject());
    }

    /** Stores an image file under an item's id, as the image sync does. */
    private void image(String id, int width, int height) throws Exception {
        // The image is written to the path the app derives from the item id, so the row or page
        // for that id can find it. For PNG the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(SurfoxHandler.getImagePath(app, id))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Signed-in start on the stand-in's seed data, showing the customers. */
    private void start() throws Exception {
        // The seed resource's "entities" object has the same entity-to-items shape that
        // apply(JsonObject) expects.
        apply(new JsonParser().parse(new InputStreamReader(getClass().getResourceAsStream("/portal-seed.json"),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("entities"));
        activity = startMain();
        // Waits until the customer list shows exactly these two names in this order.
        waitForNames("Nordhafen Stahlbau", "Brightwater Dairy");
    }

    private Fragment shown() {
        // Executing pending transactions first makes a replace started by the last click visible
        // to findFragmentById.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static List<View> rows(View root, int listId) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        List<View> rows = new ArrayList<>();
        // Only laid-out children are collected, which is why the class asks for a tall screen.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The rows of the shown screen's list. */
    private List<View> rows() {
        // The test screen's list uses test_list, and every other screen uses item_list.
        return rows(shown().getView(), shown() instanceof TestFragment ? R.id.test_list : R.id.item_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) names.add(text(row, R.id.item_name));
        return names;
    }

    /** Waits for background results, letting frames draw the screen as they come. */
    private static void waitForFrames(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // Each poll runs the main looper for 20 ms, so posted adapter updates and layout
            // passes happen between checks.
            idleFor(20);
            return condition.getAsBoolean();
        });
    }

    private void waitForNames(String... names) throws InterruptedException {
        // With no arguments this waits for an empty list.
        waitForFrames(() -> names().equals(Arrays.asList(names)));
    }

    private void type(String text) {
        ((EditText) shown().getView().findViewById(R.id.filter)).setText(text);
    }

    private void tap(int row) {
        rows().get(row).performClick();
    }

    private static Bitmap icon(View row) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) row.findViewById(R.id.item_image)).getDrawable();
        // Returns null until an image has been set on the row's ImageView.
        return drawable != null ? drawable.getBitmap() : null;
    }

    @Test
    public void customersShowCountsAndImagesFilterRefreshAndOpenProjects() throws Exception {
        // Only cu-2, the second row, has an image file. That row's first letter is invisible,
        // while the first row shows "N".
        image("cu-2", 48, 48);
        start();
        View first = rows().get(0);
        assertEquals("1 projects", text(first, R.id.item_count));
        assertEquals("N", text(first, R.id.item_first_letter));
        assertEquals(View.VISIBLE, first.findViewById(R.id.item_first_letter).getVisibility());
        assertEquals(View.INVISIBLE, rows().get(1).findViewById(R.id.item_first_letter).getVisibility());
        waitForFrames(() -> icon(rows().get(1)) != null);

        // Upper-case "DAIRY" still matches "Brightwater Dairy", since the filter ignores case.
        type("DAIRY");
        waitForNames("Brightwater Dairy");
        // A customer arrives; the pull to refresh reloads and the typed filter still holds.
        apply("{customer: [{'@entity': 'customer', id: 'cu-3', status: 'ACTIVE', name: 'Dairy North'}]}");
        ((CustomerListFragment) shown()).onRefresh();
        waitForNames("Brightwater Dairy", "Dairy North");

        // Row 0 of the filtered list is Brightwater Dairy, so its project list is expected.
        tap(0);
        assertTrue(shown() instanceof ProjectListFragment);
        waitForNames("Milk line 3");
    }

    @Test
    public void contactPickedForNewProjectIsHandedBack() throws Exception {
        start();
        tap(0);
        waitForNames("Storage tank T-12");
        shadowOf(activity).clickMenuItem(R.id.action_new);
        // Tapping the contact field of the new-project form opens the contact list for picking.
        shown().getView().findViewById(R.id.new_contact_name).performClick();
        assertTrue(shown() instanceof ContactListFragment);
        waitForNames("Jana Kern", "Lars Holm");
        assertEquals("1 projects", text(rows().get(0), R.id.item_count));
        assertEquals("0 projects", text(rows().get(1), R.id.item_count));

        // "s ho" spans the end of "Lars" and the start of "Holm", so only that contact remains.
        type("s ho");
        waitForNames("Lars Holm");
        tap(0);
        assertTrue(shown() instanceof CreateProjectFragment);
        // The picked contact is kept on the activity and written into the form's contact field.
        assertEquals("co-2", activity.getContact().getId());
        assertEquals("Lars Holm", text(shown().getView(), R.id.new_contact_name));
    }

    @Test
    public void customerLongPressShowsContactsAndContactTapOpensItsProjects() throws Exception {
        start();
        // A long press on a customer opens its contacts instead of its projects.
        rows().get(0).performLongClick();
        assertTrue(shown() instanceof ContactListFragment);
        waitForNames("Jana Kern", "Lars Holm");
        tap(0);
        assertTrue(shown() instanceof ProjectListFragment);
        waitForNames("Storage tank T-12");

        activity.onBackPressed();
        waitForNames("Jana Kern", "Lars Holm");
        // Lars Holm has no projects, so the project screen shows empty_view and its list has no
        // rows.
        tap(1);
        waitForFrames(() -> shown().getView().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(0, rows().size());
    }

    @Test
    public void countsAndProjectPagesFollowASync() throws Exception {
        start();
        tap(0);
        waitForNames("Storage tank T-12");
        assertEquals("2 tests", text(rows().get(0), R.id.item_count));
        // The update adds project pr-3 under cu-1, image pi-4 under pr-1, and test te-9 on pi-1.
        // This raises pr-1's test count from 2 to 3 and cu-1's project count from 1 to 2.
        apply("{project: [{'@entity': 'project', id: 'pr-3', status: 'ACTIVE', name: 'Acid tank',"
                + " customer: {'@entity': 'customer', id: 'cu-1'}, contact: {'@entity': 'contact', id: 'co-1'}}],"
                + " projectImage: [{'@entity': 'projectImage', id: 'pi-4', status: 'ACTIVE', name: 'Tank top', width: 800, height: 600,"
                + " project: {'@entity': 'project', id: 'pr-1'}}],"
                + " test: [{'@entity': 'test', id: 'te-9', status: 'ACTIVE', name: 'Seam 3', pinX: 10, pinY: 10,"
                + " projectImage: {'@entity': 'projectImage', id: 'pi-1'}}]}");
        ((ProjectListFragment) shown()).onRefresh();
        waitForNames("Storage tank T-12", "Acid tank");
        assertEquals("3 tests", text(rows().get(0), R.id.item_count));

        tap(0);
        // A page for each of the three photos and the last one to add a photo.
        assertEquals(4, ((ViewPager) shown().getView().findViewById(R.id.pager)).getAdapter().getCount());
        // Two backs return to the customer list through the project list.
        activity.onBackPressed();
        activity.onBackPressed();
        waitForNames("Nordhafen Stahlbau", "Brightwater Dairy");
        assertEquals("2 projects", text(rows().get(0), R.id.item_count));
    }

    @Test
    public void projectsShowTestCountsFilterOpenProjectAndNewProject() throws Exception {
        start();
        tap(0);
        waitForNames("Storage tank T-12");
        assertEquals("2 tests", text(rows().get(0), R.id.item_count));
        // No project of this customer contains "milk", so the list becomes empty.
        type("milk");
        waitForNames();
        type("TANK");
        waitForNames("Storage tank T-12");

        shadowOf(activity).clickMenuItem(R.id.action_new);
        assertTrue(shown() instanceof CreateProjectFragment);
        activity.onBackPressed();
        waitForNames("Storage tank T-12");
        tap(0);
        assertTrue(shown() instanceof ProjectFragment);
    }

    @Test
    public void testViewShowsMeasuresRefreshesAndOpensMeasurementAndNotification() throws Exception {
        // The 800×600 image for pi-1 lets the first page load its photo, after which it lists its
        // tests.
        image("pi-1", 800, 600);
        start();
        tap(0);
        waitForNames("Storage tank T-12");
        tap(0);
        // The first page lists the tests of its image once the photo is loaded.
        ProjectFragment project = (ProjectFragment) shown();
        waitForFrames(() -> {
            // The first page is a child fragment of the project screen. Its own second child
            // fragment holds the tests list, which must show two rows.
            List<Fragment> page = project.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments();
            return page.size() == 2 && rows(page.get(1).getView(), R.id.tests_list).size() == 2;
        });
        View tests = project.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(1).getView();
        assertEquals("Seam 1", text(rows(tests, R.id.tests_list).get(0), R.id.item_name));
        assertEquals("2 measurements", text(rows(tests, R.id.tests_list).get(0), R.id.item_count));
        rows(tests, R.id.tests_list).get(0).performClick();

        assertTrue(shown() instanceof TestFragment);
        // Measures are listed by value. The first row gets the ok icon and the second the fail
        // icon.
        waitForNames("12", "-4");
        waitForFrames(() -> icon(rows().get(0)) != null && icon(rows().get(1)) != null);
        assertEquals(R.drawable.ic_ok, shadowOf(icon(rows().get(0))).getCreatedFromResId());
        assertEquals(R.drawable.ic_fail, shadowOf(icon(rows().get(1))).getCreatedFromResId());
        // The row's count text holds the registered time in the device's zone. The expected text
        // is built by parsing the seed's UTC instant and formatting it with the default locale and
        // zone.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.ROOT);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(iso.parse("2024-05-14T09:30+0000")),
                text(rows().get(0), R.id.item_count));
        // The list shows this measure as "7", in the order after the two seed measures.
        apply("{measure: [{'@entity': 'measure', id: 'me-4', status: 'ACTIVE', value: 0.007, registeredDate: '2024-05-15T10:00:00.000+0000',"
                + " test: {'@entity': 'test', id: 'te-1'}, tester: {'@entity': 'tester', id: 'ts-1'}}]}");
        ((TestFragment) shown()).onRefresh();
        waitForNames("12", "-4", "7");

        shown().getView().findViewById(R.id.new_measure_button).performClick();
        assertTrue(shown() instanceof MeasurementFragment);
        // Butter Knife's click debounce is let go again by a post on the main looper.
        idleFor(0);
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.action_notification);
        assertTrue(shown() instanceof NotificationFragment);
        activity.onBackPressed();

        // With every network marked disconnected, the notification action does not open its
        // screen. The test screen stays shown, with the no-network dialog on top.
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        shadowOf(activity).clickMenuItem(R.id.action_notification);
        assertTrue(shown() instanceof TestFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.no_network_title), shadowOf(dialog).getTitle().toString());
    }
}
