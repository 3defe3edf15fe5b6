package com.talvezo.surfox.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress ring: a grey track with an arc from the top, clockwise, covering progress out of
 * 100. The measuring screens step it once per timer tick.
 */
public class CircularSeekBar extends View {

    private static final int MAX = 100;

    private int progress = 0;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = 8 * context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is the largest circle that fits, inset by half the stroke so it is not cut.
        float inset = progressPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        arcBounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);

        canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
        canvas.drawArc(arcBounds, -90, 360f * progress / MAX, false, progressPaint);
    }
}
