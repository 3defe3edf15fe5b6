/*
 * Checks how MarkerGestureImageView turns screen taps into image pixels through the fit and a pan.
 * A 400×200 bitmap in a 200×200 view fits at min(200/400, 200/200) = 0.5, centred at (100, 100),
 * so it spans y 50 to 150. The touch helper sends DOWN, MOVEs and UP events. Two taps on the same
 * image pixel must give the same marker, a tap off the image must add none, and addMarker must
 * store the same point as the tap.
 */
package com.talvezo.surfox.views;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talvezo.surfox.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The marker's mapping between screen points and image pixels. */
public class MarkerGestureImageViewTest extends AppTestBase {

    private static void touch(View view, float[] points) {
        long now = SystemClock.uptimeMillis();
        // Points come as x,y pairs: the first pair is DOWN, the last is UP and any between are
        // MOVE. A single pair sends only DOWN.
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i, action, points[i], points[i + 1], 0));
        }
    }

    @Test
    public void tapsGiveImagePixelsThroughFitAndPanAndTapsOffTheImageAreDropped() {
        MarkerGestureImageView view = new MarkerGestureImageView(app);
        view.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        final List<Point> markers = new ArrayList<>();
        view.setMarkersEnabled(true);
        view.setMarkerListener(new MarkerGestureImageView.MarkerListener() {
            public void newMarker(int x, int y) {
                markers.add(new Point(x, y));
            }

            public void markersRemoved() {
            }
        });

        // Fitted at scale 0.5, the image spans y 50..150 of the view.
        touch(view, new float[]{150, 75, 150, 75});
        // A move of (−40, 20) is beyond the touch slop, so it pans the centre to (60, 120) and is
        // not a tap.
        touch(view, new float[]{100, 100, 60, 120, 60, 120});
        // (110 − 60) / 0.5 = 100 and (95 − 120) / 0.5 = −50 from the centre, which is again pixel
        // (200 + 100, 100 − 50) = (300, 50).
        touch(view, new float[]{110, 95, 110, 95});
        // (40 − 120) / 0.5 = −160 gives pixel y 100 − 160 = −60, above the image, so no marker is
        // added.
        touch(view, new float[]{100, 40, 100, 40});
        assertEquals(2, markers.size());
        // The first tap, (150, 75) before the pan, gives (150 − 100) / 0.5 = 100 and (75 − 100) /
        // 0.5 = −50 from the centre, which is pixel (300, 50).
        assertEquals(new Point(300, 50), markers.get(0));
        assertEquals(new Point(300, 50), markers.get(1));

        view.addMarker(300, 50);
        // Index 2 is the added marker. It must equal entry 0, from the first tap, so adding by
        // pixel and tapping store the same point.
        assertEquals(view.centerPointList.get(0), view.centerPointList.get(2));
    }
}
