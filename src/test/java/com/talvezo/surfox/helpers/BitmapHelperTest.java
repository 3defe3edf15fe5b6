/*
 * Tests BitmapHelper on blank JPEGs written to the cache. scaleAndRotate is checked against a
 * PhotoMedia's size and orientation, saveProjectImage against the full-size and display-size files
 * it writes per image id, and crop against the square preview it cuts around a point.
 */
package com.talvezo.surfox.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;

import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.objects.Size;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** BitmapHelper's scaling, turning and cropping of photos. */
public class BitmapHelperTest extends AppTestBase {

    private String jpeg(int width, int height) throws IOException {
        // Every call writes the same photo.jpg, so each new JPEG replaces the previous one and any
        // earlier path now points at the new file.
        File file = new File(app.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getPath();
    }

    private static int[] size(String path) {
        // Decodes the whole file, so the result is the stored pixel size.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    @Test
    public void photosAreSubsampledTurnedAndSavedInFullAndDisplayWidth() throws IOException {
        BitmapHelper.PhotoMedia media = new BitmapHelper.PhotoMedia(jpeg(640, 480));
        media.setWidth(640);
        media.setHeight(480);
        // The 4:3 ratio is kept: a width of 320 gives a height of 320 * 480 / 640 = 240, even
        // though 120 was asked for.
        Bitmap scaled = BitmapHelper.scaleAndRotate(320, 120, media);
        assertEquals(320, scaled.getWidth());
        assertEquals(240, scaled.getHeight());

        // Turned by 90 degrees, the 640 x 480 photo becomes 480 x 640, so asking for 240 x 320
        // gives it at half size.
        media.orientation = ExifInterface.ORIENTATION_ROTATE_90;
        Bitmap turned = BitmapHelper.scaleAndRotate(240, 320, media);
        assertEquals(240, turned.getWidth());
        assertEquals(320, turned.getHeight());

        ProjectImage image = new ProjectImage();
        image.setId("pi-9");
        assertTrue(BitmapHelper.saveProjectImage(app, media, image));
        // The full-size file is the turned photo, 480 wide. The display file is 320 wide and 320 *
        // 640 / 480 = 426.7, rounded to 427, high.
        assertEquals(480, size(SurfoxHandler.getFullSizeImagePath(app, "pi-9"))[0]);
        int[] shown = size(SurfoxHandler.getImagePath(app, "pi-9"));
        assertEquals(320, shown[0]);
        assertEquals(427, shown[1]);

        // A photo over twice the largest stored width (3000) is stored subsampled.
        BitmapHelper.PhotoMedia large = new BitmapHelper.PhotoMedia(jpeg(6400, 4800));
        large.setWidth(6400);
        large.setHeight(4800);
        // Saved under the same id, so it replaces pi-9's files; 6400 halved is 3200, which is the
        // width the test expects.
        assertTrue(BitmapHelper.saveProjectImage(app, large, image));
        assertEquals(3200, size(SurfoxHandler.getFullSizeImagePath(app, "pi-9"))[0]);
    }

    @Test
    public void previewIsA200PixelSquareOnScreenCutAtTheImageEdge() throws IOException {
        String path = jpeg(320, 240);
        // The fourth argument is the shown width: 200 screen pixels become 200 * 320 / 320 = 200
        // image pixels.
        Bitmap centred = BitmapHelper.crop(path, new Size(320, 240), new Point(160, 120), 320);
        assertEquals(200, centred.getWidth());
        assertEquals(200, centred.getHeight());

        // Around x = 300 the square spans 200 to 400 and is cut at the right edge, 320, leaving a
        // width of 120; the expected height stays 200.
        Bitmap corner = BitmapHelper.crop(path, new Size(320, 240), new Point(300, 10), 320);
        assertEquals(120, corner.getWidth());
        assertEquals(200, corner.getHeight());

        // A portrait image shown at the same width is cut at the same scale.
        Bitmap portrait = BitmapHelper.crop(jpeg(240, 320), new Size(240, 320), new Point(120, 160), 480);
        assertEquals(100, portrait.getWidth());
        assertEquals(100, portrait.getHeight());
    }
}
