/*
 * A RecyclerView that drops its adapter when it leaves the window, so its item views go with it;
 * the three constructors only pass through to RecyclerView's.
 */
package com.nordeto.draketopofsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass detach runs first; passing true to swapAdapter removes and recycles the
        // views already laid out, not just the adapter.
        super.onDetachedFromWindow();

        // Replace the adapter with null, to remove all views.
        swapAdapter(null, true);
    }
}
