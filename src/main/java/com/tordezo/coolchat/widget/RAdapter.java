/*
 * Holds a list of child RecyclerView adapters and counts them as one list. getItemCount adds up
 * the children's counts plus divider slots. PositionInfo describes a flat position either as a
 * divider or as an item within one child adapter.
 */
package com.tordezo.coolchat.widget;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RAdapter extends RecyclerView.Adapter {
    private List<RecyclerView.Adapter> adapters = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }


    /**
     * Subclasses supply creation and binding of divider rows; unless a subclass overrides it, the
     * view type is Integer.MIN_VALUE.
     */
    public abstract static class TypeDivider {
        public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

        public int getItemViewType() {
            return Integer.MIN_VALUE;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The base class returns 0 here, so every position shares one view type.
        return super.getItemViewType(position);
    }


    @Override
    public int getItemCount() {
        int totalCount = 0;
        for (RecyclerView.Adapter adapter : adapters) {
            totalCount += adapter.getItemCount();
        }
        // This adds one slot per adapter plus one more whenever any adapter exists; adapters of 3
        // and 4 items give 3 + 4 + 3 = 10.
        totalCount += adapters.size() == 0 ? 0 : adapters.size() + 1;
        return totalCount;
    }

    public static final class PositionInfo {
        /**
         * Divider entries carry -1 for both positions.
         */
        public PositionInfo() {
            isTypeDivider = true;
            adapterPosition = -1;
            itemPositionInAdapter = -1;
        }

        public PositionInfo(int adapterPosition, int itemPositionInAdapter) {
            isTypeDivider = false;
            this.adapterPosition = adapterPosition;
            this.itemPositionInAdapter = itemPositionInAdapter;
        }

        private final boolean isTypeDivider;

        private final int adapterPosition;
        private final int itemPositionInAdapter;
    }
}
