/*
 * Adds top space only to the row at adapter position 0, leaving other rows with the zero offsets
 * RecyclerView passes in.
 */
package com.tordezo.coolchat.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Space before the first row.
 */
public class HeadPaddingDecoration extends RecyclerView.ItemDecoration {

    private final int padding;

    public HeadPaddingDecoration(int padding) {
        this.padding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Adapter position, not child index, so only item 0 gets it after scrolling.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = padding;
        }
    }
}
