/*
 * A grid layout manager that, once attached to a RecyclerView, raises the caller's span count
 * until each column comes closest to a preferred width. The overridden setSpanCount keeps the
 * requested count in spanCount as the base. Recalculated counts go straight to the superclass, so
 * the base is never overwritten. If the view has no width yet, a one-shot global layout listener
 * runs the calculation again after layout.
 */
package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached view alive; it is null while detached, and
     * calculateSpanCount then returns the base count.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    protected int spanCount;

    protected final class GlobalLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires once; older versions below Jelly Bean
            // need the older method name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(
            final Context context,
            final int spanCount) {
        super(context, spanCount);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    protected final int calculateSpanCount(final int initialSpanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }

        // If width is still 0 then not attached, so set global listener to call again later.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new GlobalLayoutListener(recyclerView));
            return initialSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (ThemeUtils.useAutomaticColumns(context)) {
            // First find best number of items per row
            final int screenSize = recyclerView.getWidth();
            // The preferred column width is the reference width divided by the base count, so the
            // base must be non-zero. For example, a reference of 1200 and a base of 3 give 400.
            final int preferredColumnSize = ThemeUtils.getReferenceWidth(context) / initialSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpan = initialSpanCount;


            // Tries spans from the base up to base plus 8. With width 1700 and preferred 400: span
            // 3 gives 566 (diff 166), span 4 gives 425 (diff 25, the best), span 5 gives 340 (diff
            // 60, more than 25), so the loop stops and returns 4.
            for (int i = 0; i < 9; i++)
            {
                int candidateSpan = initialSpanCount + i;
                int columnSize = screenSize / candidateSpan;

                // Find closest to preferred column size
                // Stop as soon as the difference starts growing again
                int diff = Math.abs(
                        columnSize - preferredColumnSize);
                if (diff < bestDiff)
                {
                    bestSpan = candidateSpan;
                    bestDiff = diff;
                }
                else if (diff > lastDiff) {
                    break;
                }

                lastDiff = diff;
            }

            // Return this as new span count
            return bestSpan;
        }

        recyclerView.getWidth();
        // With automatic columns off, the base count is kept.
        return initialSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Store reference to current container
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);

        // Recalculate the span count for the attached container, keeping spanCount as the base
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView,
                                     final RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes later recalculations fall back to the base count.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Records the requested count as the base for later recalculations; internal updates call
        // super.setSpanCount directly so they never replace it.
        this.spanCount = spanCount;
    }
}
