/*
 * Immutable holder for one search result: the searched string, the page number, and the boxes
 * matched on that page.
 */
package com.torvedex.reader;

import android.graphics.RectF;

public class SearchTaskResultSimple {
    public final String searchString;
    public final int pageNumber;
    public final RectF[] searchBoxes;

    SearchTaskResultSimple(String searchString, int pageNumber, RectF[] searchBoxes) {
        this.searchString = searchString;
        this.pageNumber = pageNumber;
        this.searchBoxes = searchBoxes;
    }
}
