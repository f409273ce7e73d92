/*
 * Forwards each size change from the view's layout pass to one optional listener, after
 * RecyclerView has handled it itself; a keyboard opening shows up as a smaller h than oldh.
 */
package com.tordezo.coolchat.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that reports its size changes, e.g. when the keyboard opens.
 */
public class SizeObservableRecyclerView extends RecyclerView {

    public interface SizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * Only one listener is kept; setting another replaces it, and null stops the calls.
     */
    private SizeChangedListener listener;

    public SizeObservableRecyclerView(Context context) {
        super(context);
    }

    public SizeObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChangedListener(SizeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Super runs first so RecyclerView's own handling of the new size is done before the
        // listener reacts.
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
