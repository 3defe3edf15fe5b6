/*
 * Sets up a signed-in MainActivity over a seeded database for the fragment tests that extend this
 * class, and answers the gallery and camera intents the project screens start. Before each test,
 * signedInWithData() resets the static PICTURES list and points external storage at a fresh temp
 * directory. It also registers a camera activity and MediaStoreProvider, seeds one record of each
 * kind, writes the image's display file and starts the activity. galleryPicks() and
 * galleryReturns() add a picture to PICTURES and return a content URI whose last segment
 * MediaStoreProvider.query() uses as an index back into that list. cameraTakes() writes the photo
 * to the URI the app handed the camera.
 */
package com.talvezo.surfox.fragments;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.R;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Contact;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.helpers.SurfoxHandler;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host parts for the project screens: a signed-in start over a small local database (as a sync
 * leaves it), the gallery (MediaStore's answer for a picked picture) and the camera app.
 */
public abstract class ProjectScreensBase extends AppTestBase {

    /** The pictures MediaStore knows: id to (file, width, height[, orientation in degrees]). */
    static final List<Object[]> PICTURES = new ArrayList<>();

    /** Android's MediaStore as far as a picked picture goes: its orientation, size and file. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and sort. The last path segment is the index into
         * PICTURES, so .../media/0 answers the first picture added. A non-numeric segment throws
         * NumberFormatException, and an unknown index throws IndexOutOfBoundsException.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            Object[] picture = PICTURES.get(Integer.parseInt(uri.getLastPathSegment()));
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATA});
            // Values follow the column order above. A three-element entry reports orientation 0,
            // so the pictures from galleryPicks() count as unrotated.
            cursor.addRow(new Object[]{picture.length > 3 ? picture[3] : 0, picture[1], picture[2], picture[0]});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Insert, delete and update change nothing and report a null URI or zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Set in signedInWithData() and read by every screen helper below.
     */
    protected MainActivity activity;
    /**
     * The app's own store from DBManager, used for seeding here and for checks in subclasses.
     */
    protected EntityDataStore<Persistable> data;
    /**
     * The temp root that the environment reports as external storage; cameraTakes() writes into
     * its Pictures folder.
     */
    protected File storage;

    @Before
    public void signedInWithData() throws Exception {
        // PICTURES is static, so entries from an earlier test are dropped first; otherwise ids
        // would continue from the old count.
        PICTURES.clear();
        storage = Files.createTempDirectory("storage").toFile();
        // The Pictures folder must exist before cameraTakes() writes a file into it.
        new File(storage, Environment.DIRECTORY_PICTURES).mkdir();
        // The root and the public directory both point at the same temp folder, so the Pictures
        // folder is found under either.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // FileProvider keeps the storage root of an earlier test.
        setField(FileProvider.class, null, "sCache", new HashMap<>());
        // With this ResolveInfo the package manager finds an activity for ACTION_IMAGE_CAPTURE, so
        // the take-photo button has a target.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Registered under the authority media, the one MediaStore content URIs use, so queries on
        // EXTERNAL_CONTENT_URI reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        // Seeds one record of each kind, each inserted after the records it refers to. Subclasses
        // assert on these ids (cu-1, co-1, pr-1).
        data = DBManager.getInstance(app).getData();
        Customer customer = new Customer();
        customer.setId("cu-1");
        customer.setName("Nordhafen Stahlbau");
        data.insert(customer);
        Contact contact = new Contact();
        contact.setId("co-1");
        contact.setFirstName("Jana");
        contact.setLastName("Kern");
        contact.setCustomer(customer);
        data.insert(contact);
        Project project = new Project();
        project.setId("pr-1");
        project.setName("Storage tank T-12");
        project.setCustomer(customer);
        project.setContact(contact);
        data.insert(project);
        ProjectImage image = new ProjectImage();
        image.setId("pi-1");
        image.setWidth(800);
        image.setHeight(600);
        image.setProject(project);
        data.insert(image);
        Test test = new Test();
        test.setId("te-1");
        test.setName("Seam 1");
        test.setPinX(200);
        test.setPinY(150);
        test.setProjectImage(image);
        data.insert(test);
        // The sync keeps each project image at the display width under the image's id.
        writeJpeg(new File(SurfoxHandler.getImagePath(app, "pi-1")), 320, 240);

        // The activity starts only after seeding, so its first screen reads these rows; it must
        // not be finishing once started.
        activity = startMain();
        idleFor(100);
        assertFalse(activity.isFinishing());
    }

    /**
     * Writes a solid gray width x height JPEG at quality 90. The parent folder must exist, or
     * FileOutputStream throws FileNotFoundException.
     */
    protected static void writeJpeg(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Taps row `position` of the list on screen once it is loaded. */
    protected void tapRow(final int position) throws InterruptedException {
        final RecyclerView list = (RecyclerView) current().getView().findViewById(R.id.item_list);
        // A holder exists only once the adapter has its data and the row is laid out, so this wait
        // covers loading that finishes later.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idleFor(500);
    }

    protected MenuItem menuItem(int id) {
        // Idles first so the item read reflects the latest menu update. findItem returns null when
        // the toolbar menu has no such id.
        idleFor(1000);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** A tap on a toolbar action, which does nothing while the action is disabled. */
    protected boolean tapMenu(int id) {
        idleFor(1000);
        // performIdentifierAction returns false when the item is missing or disabled, and the
        // tests assert on that result. The idles let the menu update before the tap and let the
        // action's work run after it.
        boolean done = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idleFor(500);
        return done;
    }

    /** The page the pager shows. */
    protected static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset.
            // With 480-px pages and item 1 current, scrollX 480 matches the child at left 480.
            // Returns null when none matches, such as mid-scroll or before layout.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    /** The camera app: writes its photo where the app asked, then returns OK. */
    protected void cameraTakes(int width, int height) throws IOException {
        // The app must already have started the capture intent for a result; otherwise started is
        // null and this throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes into the Pictures folder of storage under the last segment of the output
        // URI the app passed to the camera.
        File file = new File(new File(storage, Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        writeJpeg(file, width, height);
        // Returns RESULT_OK with null data, so the file written above is the only carrier of the
        // photo.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    }

    /** The gallery app: a picture the user picks comes back as its MediaStore content URI. */
    protected void galleryPicks(int width, int height) throws IOException {
        // The index is taken before galleryReturns() adds to PICTURES, so picked0.jpg gets id 0,
        // picked1.jpg gets id 1, and so on.
        File file = new File(app.getCacheDir(), "picked" + PICTURES.size() + ".jpg");
        writeJpeg(file, width, height);
        galleryReturns(file.getPath(), width, height);
    }

    /** The gallery app returning a picture that MediaStore knows as (file, width, height[, degrees]). */
    protected void galleryReturns(Object... picture) {
        // The app must already have started the pick intent for a result; otherwise started is
        // null and this throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        PICTURES.add(picture);
        // The id is the new entry's index: after the first add, size 1 gives .../media/0.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(PICTURES.size() - 1));
        // MediaStore's content is the picture's file.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                // Each open returns a new stream on the file; a missing file shows up as
                // IllegalStateException when the app opens the URI.
                return new FileInputStream((String) picture[0]);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        // The picked picture comes back as the data URI of a RESULT_OK intent, the way a gallery
        // answers a pick.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
