/*
 * Checks BookmarkManager through its static calls on the application context: the same page added
 * twice, bookmarks kept apart by issue, and removal by page number.
 */
package com.torvedex.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    @Test
    public void bookmarksAreKeptPerIssueAndRemovedByPage() {
        Context c = RuntimeEnvironment.getApplication();
        BookmarkManager.addToBookmark(c, 1, 5);
        // A second add of the same page; the last check shows that a single removal still leaves
        // page 5 unmarked.
        BookmarkManager.addToBookmark(c, 1, 5);
        BookmarkManager.addToBookmark(c, 1, 0);
        assertFalse("other issue", BookmarkManager.pageIsBookmarked(c, 2, 5));
        // If 0 were taken as a list index, this would remove the first entry, page 5; the next
        // check shows that page 0 itself goes.
        BookmarkManager.removeFromBookmark(c, 1, 0);
        assertTrue("removed by page, not by index", BookmarkManager.pageIsBookmarked(c, 1, 5));
        assertFalse(BookmarkManager.pageIsBookmarked(c, 1, 0));
        BookmarkManager.removeFromBookmark(c, 1, 5);
        assertFalse("the last one comes off too", BookmarkManager.pageIsBookmarked(c, 1, 5));
    }
}
