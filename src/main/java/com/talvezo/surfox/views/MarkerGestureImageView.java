/*
 * Extends a pan-and-zoom image view so that taps drop marker pins on the image. Markers are kept
 * in centerPointList as offsets from the image centre in unscaled image pixels. onDraw applies the
 * view's translation, rotation and scale and then draws each pin, so pins follow the image as it
 * moves or zooms. When markers are enabled, a click turns the last touch point into image
 * coordinates. In single mode it first clears earlier markers, then reports the new marker to the
 * MarkerListener in top-left image coordinates.
 */
package com.talvezo.surfox.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.polites.android.GestureImageView;
import com.talvezo.surfox.R;

import java.util.ArrayList;
import java.util.List;

public class MarkerGestureImageView extends GestureImageView implements View.OnClickListener {

    private static final String TAG = MarkerGestureImageView.class.getSimpleName();
    private MarkerListener markerListener;
    private boolean markersEnabled = false;
    private boolean singleMode = false;
    public List<PointF> centerPointList;
    /**
     * Pin bitmap decoded once per instance; drawMarkers rescales it on every draw.
     */
    Bitmap marker;

    public MarkerGestureImageView(Context context) {
        super(context);
        centerPointList = new ArrayList<>();
        setOnClickListener(this);

        marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_marker);
    }

    public MarkerGestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        centerPointList = new ArrayList<>();
        setOnClickListener(this);

        marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_marker);
    }

    public void setMarkerListener(MarkerListener markerListener) {
        this.markerListener = markerListener;
    }

    public void setMarkersEnabled(boolean markersEnabled) {
        this.markersEnabled = markersEnabled;
    }


    public void addTouchMarker(float x, float y) {

        float adjustedScale = scale * scaleAdjust;
        // Screen to image space: subtract the translation used in onDraw and divide by the total
        // scale, e.g. a tap at 300 with x at 200 and scale 2 gives 50.
        float finalX = (x - this.x) / adjustedScale;
        float finalY = (y - this.y) / adjustedScale;
        Log.d(TAG, "scale finalX " + finalX + "scale finalY" + finalY);
        // Points more than half the image width or height from the centre lie outside the image
        // and are dropped without a listener call.
        if ((getImageWidth()/2-Math.abs(finalX))<0 || (getImageHeight()/2-Math.abs(finalY))<0)
        {
            //sto posizionando il marker al di fuori dei bound dell'immagine, quindi non lo faccio!
        }
        else{
        centerPointList.add(new PointF(finalX, finalY));

        if(markerListener!=null) {
            // Converts to top-left image coordinates, e.g. finalX -50 on a 400-wide image gives
            // 150; the halving is integer division and the result is truncated to int.
            float topleftX = finalX + getImageWidth() / 2;
            float topleftY = finalY + getImageHeight() / 2;
            markerListener.newMarker(Float.valueOf(topleftX).intValue(), Float.valueOf(topleftY).intValue());
        }

        redraw();}
    }

    public void addMarker(float x, float y) {

        // Takes top-left image coordinates, the form newMarker reports, and stores centre offsets;
        // the listener is not notified.
        final float finalX = x-getImageWidth()/2;
        final float finalY = y-getImageHeight()/2;
        centerPointList.add(new PointF(finalX,finalY));
        redraw();
    }

    public void setSingleMode(boolean singleMode) {
        this.singleMode = singleMode;
    }

    public void removeAllMarkers() {
        centerPointList.clear();
        if(markerListener!=null) {
            markerListener.markersRemoved();
        }
        redraw();


    }

    private void drawMarkers(Canvas canvas) {

        float adjustedScale = scale * scaleAdjust;

        // Half the bitmap size divided by the zoom, so after the canvas scale the pin keeps a
        // fixed on-screen size: a 64 px pin at scale 2 becomes 16 image units, drawn 32 px wide.
        int newMarkerWidth = (int) Math.ceil(marker.getWidth() / 2 / adjustedScale);
        int newMarkerHeight = (int) Math.ceil(marker.getHeight() / 2 / adjustedScale);

        // createScaledBitmap rejects a zero size, so nothing is drawn when either dimension is
        // zero.
        if(newMarkerWidth==0 || newMarkerHeight==0)
            return;

         Bitmap mark = Bitmap.createScaledBitmap(marker,newMarkerWidth,newMarkerHeight,false);

        for (PointF point : centerPointList) {
            float x = point.x - mark.getWidth() / 2;
            // Centres the pin horizontally on the point and puts its bottom edge 10 units below
            // it.
            float y = point.y - mark.getHeight() + 10;
            canvas.drawBitmap(mark, x, y, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Pins are drawn inside the saved, transformed canvas, so they share the image's
        // translation, rotation and scale.
        if (layout) {
            if (drawable != null && !isRecycled()) {
                canvas.save();

                float adjustedScale = scale * scaleAdjust;

                canvas.translate(x, y);

                if (rotation != 0f) {
                    canvas.rotate(rotation);
                }

                if (adjustedScale != 1f) {
                    canvas.scale(adjustedScale, adjustedScale);
                }

                drawable.draw(canvas);
                drawMarkers(canvas);
                canvas.restore();
            }

            // Releases the lock only when no permit is left, so this path never adds more than one
            // permit.
            if (drawLock.availablePermits() <= 0) {
                drawLock.release();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(markersEnabled) {
            if(singleMode)
                removeAllMarkers();
            // getLast() supplies the last touch position; in single mode markersRemoved fires
            // before newMarker.
            addTouchMarker(getLast().x, getLast().y);
        }
    }


    public interface MarkerListener {
        void newMarker(int x, int y);
        void markersRemoved();
    }
}
