/*
 * Holds the state shared by the Parse-backed list adapters: the context, a page size of 20 for
 * subclasses to read, and an isLoading flag. Subclasses change the flag through setLoading, which
 * also calls onLoading or onLoaded on the single registered OnQueryRunListener. Setting a new
 * listener replaces the old one.
 */
package com.calmezo.airapp.data.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * Base of the list adapters. It holds the context, the page size of the Parse queries and the
 * loading state, which it reports to an OnQueryRunListener.
 */
public abstract class BaseParseAdapter extends BaseAdapter {

    protected Context context = null;

    /**
     * Number of rows fetched per page.
     */
    protected int loadLimit = 20;

    /**
     * True from the start of a query until its results are set.
     */
    public boolean isLoading = false;

    private OnQueryRunListener onQueryRunListener = null;

    public BaseParseAdapter(Context context) {
        this.context = context;
    }

    /**
     * The fragments attach the listener after the constructor has already started (or, with a
     * cached list, finished) the first load, so the current state is reported at once.
     */
    public void setOnQueryRunListener(OnQueryRunListener onQueryRunListener) {
        this.onQueryRunListener = onQueryRunListener;
        // Re-applying the current value fires a callback for the new listener at once; for
        // example, a load that has already finished gives an immediate onLoaded.
        this.setLoading(this.isLoading);
    }

    protected void setLoading(boolean loading) {
        this.isLoading = loading;

        // With no listener the flag still changes; only the callback is skipped.
        if (this.onQueryRunListener != null) {
            if (loading) {
                this.onQueryRunListener.onLoading();
            } else {
                this.onQueryRunListener.onLoaded();
            }
        }
    }

    public interface OnQueryRunListener {
        void onLoading();
        void onLoaded();
    }
}
