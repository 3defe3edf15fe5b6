/*
 * Runs the image download and upload requests through MainActivity's SpiceManager and checks what
 * each leaves on the item and on the portal. The execute helper hands a request to the manager and
 * blocks on an AtomicReference until the listener fills it. The download test reads the item's
 * bitmap by reflection, first with the portal serving and then with it down. The upload test
 * writes a real 640×480 JPEG and checks the stored ProjectImage and the portal's last kept record.
 */
package com.talvezo.surfox.requests;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.database.model.AbstractItem;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.helpers.BitmapHelper;
import com.talvezo.surfox.objects.Item;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Jobs 20 and 21: image download and upload, run through MainActivity's SpiceManager as the app would. */
public class ImageRequestTest extends AppTestBase {

    /** Runs the request through the activity's SpiceManager and waits for its result. */
    private static <T> T execute(MainActivity activity, SpiceRequest<T> request) throws InterruptedException {
        // The listener may run off the test thread, so the answer goes through an AtomicReference.
        // The wait ends only when a non-null answer has been set.
        final AtomicReference<T> result = new AtomicReference<>();
        activity.getSpiceManager().execute(request, new RequestListener<T>() {
            public void onRequestSuccess(T answer) { result.set(answer); }
            // A failed request becomes an AssertionError that carries the SpiceException.
            public void onRequestFailure(SpiceException e) { throw new AssertionError(e); }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private static Bitmap bitmapOf(Item item) throws Exception {
        // getDeclaredField only sees fields declared on the class it is called on, so the lookup
        // must go through AbstractItem rather than ProjectImage. setAccessible lets the test read
        // the field whatever its access.
        Field field = AbstractItem.class.getDeclaredField("bitmap");
        field.setAccessible(true);
        return (Bitmap) field.get(item);
    }

    /**
     * Each call gives a new, unrelated item, so the second half of the download test starts with
     * no bitmap left over from the first.
     */
    private static ProjectImage seededImage() {
        ProjectImage image = new ProjectImage();
        image.setId("pi-1");
        image.setImageURL("images/pi-1");
        return image;
    }

    @Test
    public void itemImageIsDownloadedOntoTheItem() throws Exception {
        MainActivity activity = startMain();
        ProjectImage image = seededImage();
        assertSame(image, execute(activity, new ItemImageRequest(activity.getAuth(), image)));
        assertEquals(800, bitmapOf(image).getWidth());
        assertEquals(600, bitmapOf(image).getHeight());

        // With the portal down the request still succeeds and returns the same item, but sets no
        // bitmap; a failure would have thrown through the listener.
        portal.setDown(true);
        ProjectImage unserved = seededImage();
        assertSame(unserved, execute(activity, new ItemImageRequest(activity.getAuth(), unserved)));
        assertNull(bitmapOf(unserved));
    }

    @Test
    public void photoIsUploadedAtHalfSizeAsProjectImage() throws Exception {
        MainActivity activity = startMain();
        File file = new File(app.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        BitmapHelper.PhotoMedia media = new BitmapHelper.PhotoMedia(file.getPath());
        BitmapHelper.setTakenAttributes(media);

        // The 640×480 photo is expected back halved on each side, 320×240.
        ProjectImage stored = execute(activity, new UploadImageRequest(activity.getAuth(), media, "pr-1"));
        assertEquals(320, stored.getWidth());
        assertEquals(240, stored.getHeight());
        // The image URL is built from the id the stored image was given.
        assertEquals("images/" + stored.getId(), stored.getImageURL());
        // The newest projectImage record the portal kept must be this upload, linked through its
        // nested project object to pr-1.
        List<JsonObject> kept = portal.items("projectImage");
        assertEquals(stored.getId(), kept.get(kept.size() - 1).get("id").getAsString());
        assertEquals("pr-1", kept.get(kept.size() - 1).getAsJsonObject("project").get("id").getAsString());
    }
}
