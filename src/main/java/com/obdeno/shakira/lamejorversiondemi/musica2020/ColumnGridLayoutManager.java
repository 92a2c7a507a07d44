package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adapts its span count to the width of its RecyclerView
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * defaultSpanCount must be above zero, since it is a divisor. The result is never below
     * defaultSpanCount.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView view = recyclerViewRef.get();
        if (view == null) {
            return defaultSpanCount;
        } else if (view.getWidth() == 0) {
            // A width of 0 means the view has not been laid out yet. The listener recomputes once
            // layout gives it a width.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(view));
            return defaultSpanCount;
        }

        int spanCount;
        Context context = view.getContext();
        if (DisplayUtils.shouldFitColumns(context)) {
            int viewWidth, targetColumnWidth, bestSpanCount;
            viewWidth = view.getWidth();
            // targetColumnWidth is the default span count's column width on the full screen. The loop
            // tries default to default + 8 spans and picks the count whose column width in this
            // view is closest to targetColumnWidth.
            targetColumnWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
            bestSpanCount = defaultSpanCount; // Keep track of the best span count so far
            for (int candidate, difference, bestDifference = Integer.MAX_VALUE, lastDifference = Integer.MAX_VALUE, extraSpans = 0;
                 extraSpans < 9;
                 extraSpans++) {
                candidate = defaultSpanCount + extraSpans;
                difference = Math.abs((viewWidth / candidate) - targetColumnWidth);
                if (difference < bestDifference) {
                    bestSpanCount = candidate;
                    bestDifference = difference;
                } else if (difference > lastDifference) {
                    // Example: a 1080 screen with default 3 gives a target of 360. In a 1440-wide
                    // view, 3 spans give 480 (off by 120), 4 give 360 (off by 0) and 5 give 288
                    // (off by 72), so 4 is returned.
                    return bestSpanCount; // No point in looping through all possibilities since it's only going to go up from here
                }
                lastDifference = difference;
            }
            return bestSpanCount;
        } else {
            spanCount = defaultSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The span count given at construction is the starting point, so each attach gives the
        // same result.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }


    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        /**
         * Creates a listener that recomputes the span count once the given view has been laid out.
         */
        public ColumnLayoutListener(RecyclerView v) {
            recyclerView = v;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16. Removing itself first
                // makes the listener run once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view's layout manager is a GridLayoutManager; the cast fails otherwise.
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            glm.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }

}
