/*
 * Picks the grid's column count from the RecyclerView's width, keeping each column near the width
 * it would have if the whole screen were split into the requested count. The requested count is
 * kept in spanCount as a minimum. The computed count is applied on attach, or after layout when
 * the view has no width yet, through a listener that removes itself after one run.
 */
package com.prinemex.kehlani;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; while it is empty, computeSpanCount
     * returns the minimum.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    protected int spanCount;

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself before computing so it runs only once; removeOnGlobalLayoutListener
            // exists only from Jelly Bean on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount (
                    computeSpanCount (spanCount));
        }
    }

    /**
     * The super constructor calls the overridden setSpanCount, and spanCount has no initializer,
     * so the stored minimum survives.
     */
    public ColumnGridLayoutManager (Context context, final int spanCount) {
        super (context, spanCount);
    }

    protected final int computeSpanCount (int minimumSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minimumSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not quite ready, yet.  This should ask to be called again when ready.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener
                    (recyclerView));
            return minimumSpanCount;
        }

        Context context = recyclerView.getContext();
        if (!ScreenUtils.isScreenWidthKnown(context)) {
            // Sorry, don't know how wide your screen is.  Just return the given minimum.
            return minimumSpanCount;
        }

        final int recyclerWidth = recyclerView.getWidth();
        final int minUsableColumnWidth = ScreenUtils.getScreenWidth(context) / minimumSpanCount;
        int bestColumnCount = minimumSpanCount;
        int lowestDiscrepChange = Integer.MAX_VALUE;
        int lastDiscrepChange = Integer.MAX_VALUE;

        // Tries the minimum and up to eight more counts, and ties go to the smaller count. For
        // example, with a 1080 screen, a minimum of 2 and a 1600 view, the counts are off by 260,
        // 7 and then 140, so the loop stops and returns 3.
        for (int deltaCount = 0; deltaCount < 9; deltaCount++) {
            int spanCount = minimumSpanCount + deltaCount;
            int columnWidth = recyclerWidth / spanCount;
            int discrepChange = Math.abs(columnWidth - minUsableColumnWidth);
            if (discrepChange < lowestDiscrepChange) {
                lowestDiscrepChange = discrepChange;
                bestColumnCount = spanCount;
            } else if (discrepChange > lastDiscrepChange) {
                // Now getting worse, so quit early and return the best one so far.
                break;
            }
            lastDiscrepChange = discrepChange;
        }
        return bestColumnCount;
    }

    @Override public void onAttachedToWindow (RecyclerView recyclerView) {
        super.onAttachedToWindow (recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The requested count serves as the minimum; a computed count is set through super, so
        // it never replaces it and reattaching gives the same count.
        super.setSpanCount (computeSpanCount(spanCount));
    }

    @Override public void onDetachedFromWindow(RecyclerView recyclerView,
                                               RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Records the caller's count as the new minimum and applies it unchanged until the next attach
     * or listener run.
     */
    @Override public void setSpanCount (final int spanCount) {
        super.setSpanCount (spanCount);
        this.spanCount = spanCount;
    }
}
