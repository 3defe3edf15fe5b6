/*
 * Robolectric tests of the project screen: opening the first project shows a pager of image pages,
 * each built from a photo part and a test-list part, and a new test is made by pinning a point on
 * the image, naming it and saving it. The helpers open the project, find the newest parts of a
 * page, wait until those parts are loaded and send single taps. Fixtures such as tapRow,
 * galleryPicks, writeJpeg and the data store are inherited from the base class. The last test
 * swaps the main thread's uncaught exception handler, and the @After method puts the host's
 * handler back.
 */
package com.talvezo.surfox.fragments;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.media.ExifInterface;

import com.talvezo.surfox.R;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.views.MarkerGestureImageView;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 12 and 13: a project's image pages with their markers and tests, new photos, a new test. */
public class ProjectViewTest extends ProjectScreensBase {

    private ViewPager openProject() throws InterruptedException {
        // Two taps on the first row lead to the project screen, which the assert below checks
        // before the pager is looked up.
        tapRow(0);
        tapRow(0);
        assertTrue(current() instanceof ProjectFragment);
        return (ViewPager) current().getView().findViewById(R.id.pager);
    }

    /** The view of a page's part; each build of the page puts its parts over those of earlier builds. */
    private static View top(View page, int container, int id) {
        ViewGroup parts = (ViewGroup) page.findViewById(container);
        // Needs at least one part in the container: with none, getChildAt(-1) gives null and
        // findViewById throws.
        return parts.getChildAt(parts.getChildCount() - 1).findViewById(id);
    }

    /** Waits until the page has loaded its image and tests; returns the image view. */
    private MarkerGestureImageView loadedPage(View page, final int tests) throws InterruptedException {
        // Both views are looked up once, before the wait, so the wait watches the parts that were
        // on top when the call was made.
        final RecyclerView list = (RecyclerView) top(page, R.id.testlist_fragment_container, R.id.tests_list);
        final MarkerGestureImageView image = (MarkerGestureImageView) top(page, R.id.photo_fragment_container, R.id.image_view);
        // A page counts as loaded when the image has a nonzero width and the list holds exactly
        // the expected number of tests; a page still showing another count keeps waiting.
        waitFor(() -> image.getImageWidth() > 0 && list.getAdapter().getItemCount() == tests);
        return image;
    }

    private static void tap(View view, float x, float y) {
        // Sends one down and one up at the same point, 50 ms apart and with no meta state, so the
        // view sees a single short tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @org.junit.Test
    public void pagesShowImagesWithMarkersAndTestsAndTakeNewPhotos() throws Exception {
        ViewPager pager = openProject();
        // The project in the test data starts with two pages, and the first page holds one test.
        assertEquals(2, pager.getAdapter().getCount());
        MarkerGestureImageView image = loadedPage(page(pager), 1);
        // Markers are kept in loaded-image pixels measured from the image centre, scaled from an
        // 800-pixel-wide basis. For example, with a loaded size of 400 x 300 the ratio is 0.5, so
        // the pin at (200, 150) sits at (100 - 200, 75 - 150) = (-100, -75).
        float ratio = image.getImageWidth() / 800f;
        assertEquals(1, image.centerPointList.size());
        assertEquals(200 * ratio - image.getImageWidth() / 2, image.centerPointList.get(0).x, 0.01);
        assertEquals(150 * ratio - image.getImageHeight() / 2, image.centerPointList.get(0).y, 0.01);

        // Each photo is added from the last page, and the wait for the page count confirms that a
        // page was added: 2 to 3 from the gallery, then 3 to 4 from the camera.
        pager.setCurrentItem(1, false);
        idleFor(500);
        page(pager).findViewById(R.id.button_choose_photo).performClick();
        galleryPicks(640, 480);
        waitFor(() -> pager.getAdapter().getCount() == 3);
        pager.setCurrentItem(2, false);
        idleFor(500);
        page(pager).findViewById(R.id.button_take_photo).performClick();
        cameraTakes(480, 640);
        waitFor(() -> pager.getAdapter().getCount() == 4);

        // Both added photos are stored with status NEW, and the second one's display-size file is
        // written under its id.
        List<ProjectImage> images = data.select(ProjectImage.class).where(ProjectImage.STATUS.eq("NEW")).get().toList();
        assertEquals(2, images.size());
        assertTrue(new File(SurfoxHandler.getImagePath(app, images.get(1).getId())).exists());
        // Page 1 is now an image page with no tests, so loadedPage waits for an empty list.
        pager.setCurrentItem(1, false);
        idleFor(500);
        loadedPage(page(pager), 0);
    }

    @org.junit.Test
    public void newTestIsPinnedWhereTapped() throws Exception {
        ViewPager pager = openProject();
        // Waits for the first page so the new-test action starts from a loaded image.
        loadedPage(page(pager), 1);
        assertTrue(tapMenu(R.id.action_new));
        assertTrue(current() instanceof CreateTestFragment);
        final MarkerGestureImageView image = (MarkerGestureImageView) current().getView().findViewById(R.id.image);
        // The image to pin on is 320 pixels wide once loaded, and the select action stays disabled
        // until a point is placed.
        waitFor(() -> image.getImageWidth() == 320);
        assertFalse(menuItem(R.id.action_select).isEnabled());

        // The image is fitted into the view, so one image pixel covers scale view pixels. The
        // second tap lands 40 pixels right of and 20 pixels above the image centre, at (200, 100)
        // in the 320 x 240 image.
        float scale = Math.min(image.getWidth() / 320f, image.getHeight() / 240f);
        tap(image, image.getWidth() / 2f, image.getHeight() / 2f);
        tap(image, image.getWidth() / 2f + 40 * scale, image.getHeight() / 2f - 20 * scale);
        // The second tap moves the pin instead of adding another one, so only one point is kept.
        assertEquals(1, image.centerPointList.size());
        assertTrue(menuItem(R.id.action_select).isEnabled());
        assertTrue(tapMenu(R.id.action_select));

        assertTrue(current() instanceof NameTestFragment);
        final ImageView preview = (ImageView) current().getView().findViewById(R.id.image);
        waitFor(() -> preview.getDrawable() != null);
        // The preview is a 200-pixel-wide cut around the pin.
        assertEquals(200, preview.getDrawable().getIntrinsicWidth());
        ((EditText) current().getView().findViewById(R.id.test_name)).setText("Seam 2");
        assertTrue(tapMenu(R.id.action_done));

        waitFor(() -> current() instanceof ProjectFragment);
        Test created = data.select(Test.class).where(Test.NAME.eq("Seam 2")).get().first();
        assertEquals("NEW", created.getStatus());
        // Pins are stored on an 800 x 600 basis: (200, 100) multiplied by 800 / 320 = 2.5 gives
        // (500, 250).
        assertEquals(500, created.getPinX());
        assertEquals(250, created.getPinY());
        // The preview is saved as an image file under the new test's id.
        assertTrue(new File(SurfoxHandler.getImagePath(app, created.getId())).exists());
        // After the save the project screen is a new fragment, so its pager is looked up again;
        // its first page now shows the old test and the new one.
        pager = (ViewPager) current().getView().findViewById(R.id.pager);
        idleFor(500);
        assertEquals(2, loadedPage(page(pager), 2).centerPointList.size());
    }

    @org.junit.Test
    public void turnedGalleryPhotosAreStoredUprightOnRebuiltPages() throws Exception {
        ViewPager pager = openProject();
        pager.setCurrentItem(1, false);
        idleFor(500);
        // A turned photo: once only its EXIF tells (MediaStore knows no size yet), once MediaStore's
        // orientation (in degrees).
        File turned = new File(app.getCacheDir(), "turned.jpg");
        // Writes a 640 x 480 JPEG and marks it in EXIF as turned by 90 degrees.
        writeJpeg(turned, 640, 480);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        page(pager).findViewById(R.id.button_choose_photo).performClick();
        // A size of 0 x 0 leaves the EXIF tag as the only sign that the photo is turned.
        galleryReturns(turned.getPath(), 0, 0);
        waitFor(() -> pager.getAdapter().getCount() == 3);
        pager.setCurrentItem(2, false);
        idleFor(500);
        page(pager).findViewById(R.id.button_choose_photo).performClick();
        // This time the gallery supplies the size and a 90-degree orientation, so both routes are
        // covered.
        galleryReturns(turned.getPath(), 640, 480, 90);
        waitFor(() -> pager.getAdapter().getCount() == 4);
        // Either way the stored image is upright: 640 x 480 turned by 90 degrees gives a width of
        // 480 and a height of 640.
        for (ProjectImage image : data.select(ProjectImage.class).where(ProjectImage.STATUS.eq("NEW")).get()) {
            assertEquals(480, image.getWidth());
            assertEquals(640, image.getHeight());
        }

        // The pages were built again for each new photo; each keeps one photo and one test list.
        pager.setCurrentItem(0, false);
        idleFor(500);
        loadedPage(page(pager), 1);
        // One child per container shows that rebuilding a page replaced the older parts rather
        // than stacking new ones on them.
        assertEquals(1, ((ViewGroup) page(pager).findViewById(R.id.photo_fragment_container)).getChildCount());
        assertEquals(1, ((ViewGroup) page(pager).findViewById(R.id.testlist_fragment_container)).getChildCount());
    }

    /**
     * Holds the main thread's handler from before a test replaced it; it stays null when no test
     * did.
     */
    private Thread.UncaughtExceptionHandler hostHandler;

    @After
    public void restoreUncaughtExceptionHandler() {
        // Runs after every test, so a replaced handler does not carry over into the next test on
        // the same thread.
        if (hostHandler != null) Thread.currentThread().setUncaughtExceptionHandler(hostHandler);
    }

    @org.junit.Test
    public void missingOrBrokenImagesAreReportedAndSaveNoTest() throws Exception {
        // What reaches the main thread's uncaught exception handler ends the app on a device.
        final List<Throwable> uncaught = new ArrayList<>();
        hostHandler = Thread.currentThread().getUncaughtExceptionHandler();
        // Collects whatever would reach the handler instead of letting it end the run, so the last
        // assert can show it.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        File stored = new File(SurfoxHandler.getImagePath(app, "pi-1"));
        // The project image's file is not on the device yet.
        stored.delete();
        openProject();
        assertTrue(tapMenu(R.id.action_new));
        assertTrue(current() instanceof CreateTestFragment);
        // The new-test screen still opens and reports, with a toast, that the image could not be
        // loaded.
        waitFor(() -> app.getString(R.string.error_loading_image).equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();
        idleFor(500);

        // Writes a readable 320 x 240 image in the missing file's place, so the new-test screen
        // can load it.
        writeJpeg(stored, 320, 240);
        assertTrue(tapMenu(R.id.action_new));
        final MarkerGestureImageView image = (MarkerGestureImageView) current().getView().findViewById(R.id.image);
        waitFor(() -> image.getImageWidth() == 320);
        tap(image, image.getWidth() / 2f, image.getHeight() / 2f);
        // The file is cut short (a download broken off) before the preview is cut from it.
        Files.write(stored.toPath(), "cut".getBytes());
        // Clears the earlier toast, so the wait below can only end on a toast caused by the
        // preview cut.
        ShadowToast.reset();
        assertTrue(tapMenu(R.id.action_select));
        // Selecting still leads on to the naming screen even though the preview failed; the name
        // is entered on that screen next.
        waitFor(() -> app.getString(R.string.error_loading_image).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) current().getView().findViewById(R.id.test_name)).setText("Seam 3");
        assertTrue(tapMenu(R.id.action_done));
        // Saving fails and is reported with the connect_issue toast. The naming screen stays open,
        // the latest dialog is closed, no test named Seam 3 is stored, and nothing reached the
        // handler.
        waitFor(() -> app.getString(R.string.connect_issue).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current() instanceof NameTestFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(data.select(Test.class).where(Test.NAME.eq("Seam 3")).get().toList().isEmpty());
        // Comparing with an empty list means any caught exceptions are printed when the assert
        // fails.
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }
}
