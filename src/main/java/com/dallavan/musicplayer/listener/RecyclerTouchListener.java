/*
 * Watches a RecyclerView's touch events without consuming any of them, and uses a GestureDetector
 * to tell single taps from long presses. A tap is reported from onInterceptTouchEvent when the
 * detector returns true for the finger-up, using the row under that event. A long press is
 * reported from the detector's callback, which looks up the row under the press itself. Both
 * reports pass the row's view and its adapter position.
 */
package com.dallavan.musicplayer.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a RecyclerView's rows into ClickListener calls with the row's
 * view and adapter position.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private final GestureDetector mGestureDetector;
    private final ClickListener mClickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
        mClickListener = clickListener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true on the finger-up of a single tap is what makes
                // onInterceptTouchEvent report a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The row is null when the press lands on empty space between or after the rows,
                // and then nothing is reported.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && mClickListener != null) {
                    // The adapter position can be NO_POSITION (-1) if the row is being removed or
                    // animated out.
                    mClickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // The row is looked up from this event's coordinates, so for a tap it is the row under the
        // finger as it lifts.
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector sees every event so it can time the long press; a tap is reported on up.
        if (child != null && mClickListener != null && mGestureDetector.onTouchEvent(e)) {
            mClickListener.onClick(child, rv.getChildAdapterPosition(child));
        }
        // Returning false lets the RecyclerView keep scrolling and lets the child views still
        // receive their touches.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
