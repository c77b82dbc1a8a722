/*
 * Extends GridLayoutManager so that, once attached to a RecyclerView, it replaces the requested
 * span count with one whose column width is closest to a reference column width from
 * DisplayHelper. The overridden setSpanCount records the requested count in spanCount, while
 * computed counts go straight to super.setSpanCount, so each recomputation starts again from the
 * requested value. If the view has no width yet, the computation waits for a one-shot global
 * layout listener.
 */
package com.mivorio.dev335074.app440690;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager with an alternative strategy for the automatic calculation of the number of columns
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is cleared again on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the given count when there is no view or DisplayHelper says not to adjust. Otherwise
     * it tries counts from spanCount to spanCount+8, where the target width is the reference width
     * divided by spanCount, and keeps the count whose width/i is nearest that target. It stops
     * once the gap starts to grow. Example: reference 1080 and spanCount 2 give a target of 540;
     * for a 1600 wide view, i=2 gives a gap of 260 and i=3 a gap of 7, then i=4 gives 140, which
     * exceeds 7, so 3 is returned.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
            return spanCount;
        int width = recyclerView.getWidth();
        if (width == 0) {
            // The width is not known yet, so retry once the layout has happened
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayHelper.shouldAdjustColumns(context)) {
            // spanMin divides the reference width, so the requested count must be positive.
            int spanMin = spanCount;
            int spanMax = spanMin + 8;
            int displayWidth = DisplayHelper.getReferenceWidth(context);
            int minWidth = displayWidth / spanMin;
            int _width;
            int diff;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            for (int i = spanMin; i <= spanMax; i++) {
                _width = width / i;
                diff = minWidth - _width;
                diff = diff < 0 ? -diff : diff;
                if (diff < minDiff) {
                    minDiff = diff;
                    spanCount = i;
                }
                else if (diff > lastDiff)
                    return spanCount;
                lastDiff = diff;
            }
            return spanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Recomputed from the requested count on every attach, because the width may differ from
        // the last attach.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The superclass constructor calls setSpanCount, so the field is filled from the start and
        // mirrors the last count set from outside; computed counts bypass it.
        this.spanCount = spanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Held strongly only until onGlobalLayout removes the listener.
         */
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            // Removes itself before recomputing, so it runs once per zero-width attempt; the older
            // method name is needed before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // SDK 15 OR EARLIER
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else { // SDK 16 OR LATER
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super
                    .setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }

    }
}
