/*
 * Only the attribute-set constructor exists, unlike the library, which also offers constructors
 * taking only a context, or a style as well.
 */
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Stand-in for the JazzyListView list-view library, which no package registry serves: a plain
 * ListView without the scroll animations. Like the library, it keeps its own scroll listener on
 * the list and passes scroll events on to the one set through setOnScrollListener, which is
 * therefore not called back at the moment it is set.
 */
public class JazzyListView extends ListView {
    private OnScrollListener additionalOnScrollListener = null;

    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (additionalOnScrollListener != null) {
                    additionalOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (additionalOnScrollListener != null) {
                    additionalOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        additionalOnScrollListener = l;
    }
}
