package com.polites.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import java.util.concurrent.Semaphore;

/**
 * Stand-in for the outside library class com.polites.android.GestureImageView, which no registry
 * serves. It replaces that class with just what views/MarkerGestureImageView uses: an image view
 * that fits its drawable in the view, pans with one finger, zooms with two, reports a tap as a
 * click and remembers the last touch point.
 *
 * The drawable is kept here, not in ImageView, with its bounds centred on (0, 0). A subclass draws
 * it after translating the canvas to (x, y), rotating by rotation and scaling by
 * scale * scaleAdjust, so image points are relative to the image centre.
 */
public class GestureImageView extends ImageView {

    /** Released by the subclass after each frame; nothing in this stand-in waits on it. */
    protected final Semaphore drawLock = new Semaphore(0);

    /** The image, bounds centred on (0, 0); null when none is set. */
    protected Drawable drawable;

    /** Screen position of the image centre. */
    protected float x = 0f;
    protected float y = 0f;

    /** Scale that fits the image in the view. */
    protected float scale = 1f;

    /** Zoom on top of the fit scale, 1 when the image is just fitted. */
    protected float scaleAdjust = 1f;

    /** Degrees; this stand-in never rotates. */
    protected float rotation = 0f;

    /** True once the view has been laid out, so the fit is known. */
    protected boolean layout = false;

    private final PointF last = new PointF();
    private final int touchSlop;
    private boolean moved;

    // Two-finger zoom: where it started and the values at that moment.
    private float startDistance;
    private float startScaleAdjust;
    private float startX;
    private float startY;
    private float midX;
    private float midY;

    public GestureImageView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setImageBitmap(Bitmap image) {
        setImageDrawable(image != null ? new BitmapDrawable(getResources(), image) : null);
    }

    /**
     * ImageView is not given the drawable: it would reset the bounds to start at (0, 0).
     */
    @Override
    public void setImageDrawable(Drawable d) {
        drawable = d;
        if (drawable != null) {
            int w = getImageWidth();
            int h = getImageHeight();
            drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        }
        fitImage();
        redraw();
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Width in image pixels of the drawable, 0 when none is set.
     */
    public int getImageWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : 0;
    }

    public int getImageHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : 0;
    }

    /**
     * True when the drawable's bitmap has been recycled and can no longer be drawn.
     */
    public boolean isRecycled() {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap != null && bitmap.isRecycled();
        }
        return false;
    }

    /**
     * Last touch point in view coordinates; after a tap, the point tapped.
     */
    public PointF getLast() {
        return last;
    }

    public void redraw() {
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || !layout) {
            layout = true;
            fitImage();
        }
    }

    /**
     * Centres the image in the view at the largest scale that shows all of it, and drops any zoom.
     */
    private void fitImage() {
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        scale = Math.min((float) getWidth() / getImageWidth(), (float) getHeight() / getImageHeight());
        scaleAdjust = 1f;
        x = getWidth() / 2f;
        y = getHeight() / 2f;
    }

    /**
     * One finger pans the image, two fingers zoom it about their midpoint. A touch that ends
     * without moving beyond the touch slop is a tap and performs a click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                moved = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger is never a tap.
                moved = true;
                if (event.getPointerCount() == 2) {
                    startDistance = distance(event);
                    startScaleAdjust = scaleAdjust;
                    startX = x;
                    startY = y;
                    midX = (event.getX(0) + event.getX(1)) / 2;
                    midY = (event.getY(0) + event.getY(1)) / 2;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    if (startDistance > 0) {
                        float ratio = distance(event) / startDistance;
                        scaleAdjust = startScaleAdjust * ratio;
                        // The image point under the fingers' midpoint stays there.
                        x = midX + (startX - midX) * ratio;
                        y = midY + (startY - midY) * ratio;
                        redraw();
                    }
                } else {
                    float dx = event.getX() - last.x;
                    float dy = event.getY() - last.y;
                    if (moved || Math.hypot(dx, dy) > touchSlop) {
                        moved = true;
                        x += dx;
                        y += dy;
                        last.set(event.getX(), event.getY());
                        redraw();
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen carries on the pan from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(remaining), event.getY(remaining));
                break;

            case MotionEvent.ACTION_UP:
                if (!moved) {
                    performClick();
                }
                break;

            default:
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.hypot(dx, dy);
    }
}
