/*
 * A horizontal list that snaps so that one item ends up centred on the screen. Both overrides
 * compute two offsets: dx1 moves the last visible item's left edge to its centred position, and
 * -dx2 moves the first visible item's right edge to its centred position. fling replaces the
 * default fling with a single smooth scroll chosen from velocity and item edges. The idle handler
 * corrects positions left by slow drags.
 */
package com.torvedex.reader;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SnappyRecyclerView extends RecyclerView  {

    public SnappyRecyclerView(Context context) {
        super(context);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The layout manager must be a LinearLayoutManager, or this cast throws.
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int screenWidth=metrics.widthPixels;
        // Widths come from the system display, so the centring assumes the list spans the full
        // screen width.
        View lastVisibleView =layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
        View firstVisibleView =layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
        // With no item laid out there is nothing to snap to.
        if (lastVisibleView == null || firstVisibleView == null)
            return false;
        // For a 1080 px screen and a 600 px item, leftSnap is (1080-600)/2 = 240 and rightSnap is
        // 240+600 = 840. A last item whose left edge is at 700 gives dx1 = 460, which moves it to
        // 240.
        int leftSnap=(screenWidth-lastVisibleView.getWidth())/2;
        int rightSnap=(screenWidth-firstVisibleView.getWidth())/2+firstVisibleView.getWidth();

        int left =lastVisibleView.getLeft();
        int right =firstVisibleView.getRight();

        int dx1=left-leftSnap;
        int dx2=rightSnap-right;

        // A slow fling below 1000 px/s snaps to the item that holds the screen centre. When
        // neither item's edge has crossed the centre, the sign of the velocity decides. A positive
        // velocityX advances to the last visible item.
        if (Math.abs(velocityX)<1000) {
            int center=screenWidth/2;
            if (left>center)
            {
                this.smoothScrollBy(-dx2, 0);
            } else
            if (right<center)
            {
                this.smoothScrollBy(dx1, 0);
            } else
            if (velocityX>0)
            {
                this.smoothScrollBy(dx1, 0);
            } else
            {
                this.smoothScrollBy(-dx2, 0);
            }
        } else
        {
            if (velocityX>0 ) {
                this.smoothScrollBy(dx1, 0);
            } else {
                this.smoothScrollBy(-dx2, 0);
            }
        }
        // Returning true marks the fling as handled, so the default fling does not run.
        return true;
    }


    @Override
    public void onScrollStateChanged(int newState) {
        super.onScrollStateChanged(newState);

        // Snapping runs only once scrolling has stopped, including after a snap from fling
        // finishes.
        if (newState==SCROLL_STATE_IDLE) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            int screenWidth=metrics.widthPixels;
            View lastVisibleView =layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
            View firstVisibleView =layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
            if (lastVisibleView == null || firstVisibleView == null)
                return;
            int leftSnap=(screenWidth-lastVisibleView.getWidth())/2;
            int rightSnap=(screenWidth-firstVisibleView.getWidth())/2+firstVisibleView.getWidth();

            int left =lastVisibleView.getLeft();
            int right =firstVisibleView.getRight();

            int dx1=left-leftSnap;
            int dx2=rightSnap-right;

            int center=screenWidth/2;

            // The same two edge cases as in fling apply here. A centred item meets neither case,
            // so a finished snap causes no further scroll.
            if (left>center) {
                this.smoothScrollBy(-dx2, 0);
            } else
            if (right<center) {
                this.smoothScrollBy(dx1, 0);
            }
        }
    }

}
