/*
 * RecyclerView that swaps itself with a separate empty view depending on whether its adapter has
 * items. setAdapter moves a data observer from the old adapter to the new one and rechecks the
 * state, and the observer rechecks it on each onChanged notification.
 */
package ru.telvevan.androidclient.maps.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewWithEmptyView extends RecyclerView {

    private View emptyView;
    /**
     * Rechecks the empty state whenever the adapter reports a change through onChanged().
     */
    private AdapterDataObserver adapterObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            RecyclerViewWithEmptyView.this.updateEmptyState();
        }
    };

    public RecyclerViewWithEmptyView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering from the old adapter first stops its later changes from toggling the views
        // after it has been replaced.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(this.adapterObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this.adapterObserver);
        }
        super.setAdapter(adapter);
        updateEmptyState();
    }

    /**
     * Only stores the view; the state is not rechecked until the next setAdapter, onChanged or
     * direct updateEmptyState call, so setting it before the adapter avoids a stale display.
     */
    public void setEmptyView(View view) {
        this.emptyView = view;
    }

    /**
     * Does nothing until both the empty view and an adapter exist. Afterwards exactly one of the
     * two is visible.
     */
    public void updateEmptyState() {
        if (this.emptyView != null && getAdapter() != null) {
            boolean isEmpty;
            if (getAdapter().getItemCount() == 0) {
                isEmpty = true;
            } else {
                isEmpty = false;
            }
            int visibility;
            this.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            if (isEmpty) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            setVisibility(visibility);
        }
    }

}
