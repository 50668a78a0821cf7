package com.pridara.pra_vender.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes near the end of the list. Page 1 is
 * taken as loaded up front, so the first call is onLoadMore(2).
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    // Rows left below the last visible one when the next page is asked for.
    private static final int VISIBLE_THRESHOLD = 5;

    public int currentPage = 1;

    private int previousTotal = 0;
    private boolean loading = true;
    private final LinearLayoutManager mLinearLayoutManager;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int totalItemCount = mLinearLayoutManager.getItemCount();
        int lastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();

        // The list was replaced by a shorter one (a new search or a reset to page 1): start
        // counting from it.
        if (totalItemCount < previousTotal) {
            previousTotal = totalItemCount;
            loading = false;
        }
        // The page asked for has arrived. When a page brings nothing, loading stays set and no
        // more pages are asked for until the list changes.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (!loading && totalItemCount > 0 && lastVisibleItem + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            previousTotal = totalItemCount;
            loading = true;
            // Run after the current scroll or layout pass: the load changes the adapter's data,
            // which RecyclerView forbids during a layout.
            final int page = currentPage;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    onLoadMore(page);
                }
            });
        }
    }

    public abstract void onLoadMore(int page);
}
