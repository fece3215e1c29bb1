/*
 * Keeps one progress value, clamped to 0-100, and draws it as a faint full ring, a coloured arc
 * from 12 o'clock and a thumb dot at the arc's end. Touches go through progressFromTouch, which
 * turns the touch angle into progress, then through setProgress, which clamps, notifies the
 * listener and redraws. mTracking ties a gesture together: only a down near the ring sets it, and
 * move, up and cancel act only while it is set. During a gesture the listener gets start, then
 * changes with fromUser true, then stop; the public setProgress reports fromUser false.
 */
package com.dallavan.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar with progress 0-100, starting at 12 o'clock and running clockwise. A touch on
 * or near the ring starts tracking, dragging moves the progress, lifting stops.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private static final int MAX = 100;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private float mStrokeWidth;
    private float mThumbRadius;

    private int mProgress;
    private boolean mTracking;
    private OnCircularSeekBarChangeListener mListener;

    public CircularSeekBar(Context context) {
        super(context);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mStrokeWidth = 4 * density;
        mThumbRadius = 8 * density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(mStrokeWidth);
        mTrackPaint.setColor(0x66FFFFFF);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(0xFFFF4081);
        mThumbPaint.setColor(0xFFFF4081);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        mListener = listener;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    /**
     * The listener is told on every call, even when the clamped value hasn't changed; for example,
     * 150 is stored and reported as 100.
     */
    private void setProgress(int progress, boolean fromUser) {
        mProgress = Math.max(0, Math.min(MAX, progress));
        if (mListener != null) {
            mListener.onProgressChanged(this, mProgress, fromUser);
        }
        invalidate();
    }

    /**
     * The ring sits one thumb radius inside the view so the thumb dot isn't clipped at the edge;
     * drawing and the hit test on touch-down both use this radius.
     */
    private float getRadius() {
        return Math.min(getWidth(), getHeight()) / 2f - mThumbRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = getRadius();
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, mTrackPaint);
        float sweep = 360f * mProgress / MAX;
        canvas.drawArc(mArcRect, -90, sweep, false, mProgressPaint);
        // sin goes with x and cos with y because angles run clockwise from 12 o'clock with y
        // growing downward; at progress 25 the sweep is 90 degrees and the thumb lands at (cx +
        // radius, cy).
        double angle = Math.toRadians(sweep);
        canvas.drawCircle(cx + (float) (radius * Math.sin(angle)), cy - (float) (radius * Math.cos(angle)),
                mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch within a thumb's reach of the ring counts; the middle stays free.
                float distance = (float) Math.hypot(dx, dy);
                if (Math.abs(distance - getRadius()) > mThumbRadius * 3) {
                    return false;
                }
                mTracking = true;
                // Keeps a scrolling parent from taking over the drag while the thumb moves; this
                // is undone on up or cancel.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                setProgress(progressFromTouch(dx, dy), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    setProgress(progressFromTouch(dx, dy), true);
                }
                return mTracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    mTracking = false;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    if (mListener != null) {
                        mListener.onStopTrackingTouch(this);
                    }
                    return true;
                }
                return false;
        }
        // Other actions, such as extra pointers, fall back to View's default handling.
        return super.onTouchEvent(event);
    }

    /**
     * The angle from 12 o'clock, clockwise, as a share of MAX.
     */
    private int progressFromTouch(float dx, float dy) {
        // atan2(dx, -dy) gives 0 at 12 o'clock and grows clockwise because screen y points down. A
        // touch straight to the right (dx > 0, dy = 0) gives 90 degrees, which is progress 25. The
        // left half yields negative angles, which get 360 added. Angles just under 360 round to
        // 100.
        double degrees = Math.toDegrees(Math.atan2(dx, -dy));
        if (degrees < 0) {
            degrees += 360;
        }
        return (int) Math.round(degrees * MAX / 360);
    }
}
