/*
 * Adds bottom space only to the row whose adapter position is the last; every other row keeps the
 * zero offsets RecyclerView passes in.
 */
package com.tordezo.coolchat.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Space after the last row.
 */
public class FootPaddingDecoration extends RecyclerView.ItemDecoration {

    private final int padding;

    public FootPaddingDecoration(int padding) {
        this.padding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With 10 items only position 9 matches.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.bottom = padding;
        }
    }
}
