/*
 * Swaps the list and a separate empty view in and out whenever the adapter's item count may have
 * changed. An observer registered on the current adapter calls checkIfEmpty on full changes,
 * inserts and removes. Setting the adapter, the empty view or the header flag also runs the check,
 * so these calls can come in any order.
 */
package com.selnotec.xiquku.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows a given empty view instead of itself while its adapter has no records.
 * With a header ({@link #setHasHeader}) the one header item does not count as a record.
 */
public class NoRecordRecyclerView extends RecyclerView {

    private View emptyView;
    private boolean hasHeader;

    /**
     * Only count-changing events are watched; item updates and moves leave the count as it was.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public NoRecordRecyclerView(Context context) {
        super(context);
    }

    public NoRecordRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoRecordRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter is detached first, so it can no longer toggle visibility after it is
        // replaced.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        Adapter adapter = getAdapter();
        // Until both the empty view and an adapter are set, visibility is left untouched.
        if (emptyView == null || adapter == null) {
            return;
        }
        // With a header, a count of 1 (the header alone) is still empty; without one, only 0 is.
        boolean empty = adapter.getItemCount() <= (hasHeader ? 1 : 0);
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }
}
