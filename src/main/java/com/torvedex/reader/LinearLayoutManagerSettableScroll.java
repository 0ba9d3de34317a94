package com.torvedex.reader;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A LinearLayoutManager whose scrolling can be switched off, so the page pager stays still while
 * a page is zoomed and panned.
 */
public class LinearLayoutManagerSettableScroll extends LinearLayoutManager {
    private boolean scrollEnabled = true;

    public LinearLayoutManagerSettableScroll(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
