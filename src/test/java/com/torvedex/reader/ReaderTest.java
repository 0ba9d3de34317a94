/*
 * Runs the PDF reader that Flows opens on issue 104 and drives it as a user would: page-turn
 * buttons, taps and double taps, the menu, thumbnails, the outline, bookmarks, search, share and
 * overlays. The helpers find views through the reader's layout, advance the main looper's clock so
 * that posted work and scrolls finish, and send synthetic touch events. The page shown is read
 * from the pager's layout manager after such a settle, so it is a pager position, a spread in
 * landscape. AppHost.quiet runs after every test.
 */
package com.torvedex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.torvedex.reader.overlay.Overlay;
import com.torvedex.reader.overlay.PageOverlayManager;
import com.zalratec.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import cloud.jalvera.novavision.Flows;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @After
    public void quiet() throws Exception {
        AppHost.quiet();
    }


    /**
     * Advances the main looper's clock by millis and runs everything that comes due in that time,
     * with no real waiting.
     */
    static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static SnappyRecyclerView pager(Activity reader) {
        return reader.findViewById(R.id.galleryPage);
    }

    /**
     * Settles first, so that a scroll started by the last click has ended before the first visible
     * position is read.
     */
    static int shownPage(Activity reader) {
        settle(100);
        return ((LinearLayoutManager) pager(reader).getLayoutManager()).findFirstVisibleItemPosition();
    }

    /** The views added straight to the reader's layout, such as page-turn buttons and overlays. */
    static List<View> layoutChildren(Activity reader) {
        // The layout two levels above the pager is where the reader adds page-turn buttons,
        // overlays and search highlights.
        ViewGroup layout = (ViewGroup) pager(reader).getParent().getParent();
        List<View> children = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) children.add(layout.getChildAt(i));
        return children;
    }

    /**
     * Finds a page-turn button by the drawable resource its background was created from:
     * butt_foglia_dx turns forward and butt_foglia_sx turns back, as the tests show.
     */
    static ImageButton pageTurn(Activity reader, int art) {
        for (View v : layoutChildren(reader)) {
            if (v instanceof ImageButton && shadowOf(v.getBackground()).getCreatedFromResId() == art) return (ImageButton) v;
        }
        throw new AssertionError("no page-turn button");
    }

    /** A tap of the user's finger at (x, y), sent to a view or an activity; doubled when twice is set. */
    static void tap(Predicate<MotionEvent> target, float x, float y, boolean twice) {
        // One time base for all events: each press is a down at `down` and an up 50 ms later at
        // the same point.
        long t = SystemClock.uptimeMillis();
        // The second press starts 150 ms after the first, which the reader takes as a double tap,
        // as the zoom test shows.
        for (long down : twice ? new long[]{t, t + 150} : new long[]{t}) {
            target.test(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            target.test(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // 400 ms is longer than Android's gesture detector waits before it confirms a single tap,
        // so a single tap has been handled on return.
        settle(400);
    }

    static void tap(View target, float x, float y, boolean twice) {
        tap(target::dispatchTouchEvent, x, y, twice);
    }

    static void tapPage(Activity reader, boolean twice) {
        // Sends the tap to the whole activity at (160, 100), a point on the page.
        tap(reader::dispatchTouchEvent, 160, 100, twice);
    }

    @Test
    public void readerDrawsPagesTurnsThemAndCloses() throws Exception {
        PDFActivity reader = Flows.reader();
        File cache = Flows.issue(104).getDirMiniature();
        // The first page is rendered into the thumbnail folder as 0PORT.jpg; the low byte of the
        // pixel is its blue channel, so a value above 200 at (300, 200) means light paper.
        Bitmap first = BitmapFactory.decodeFile(new File(cache, "0PORT.jpg").getPath());
        assertTrue("white paper", (first.getPixel(300, 200) & 0xFF) > 200);
        int ink = 0;
        // Counts dark pixels in the top 100 rows; more than 100 of them shows that text was drawn.
        for (int y = 0; y < 100; y++) for (int x = 0; x < first.getWidth(); x++) if ((first.getPixel(x, y) & 0xFF) < 100) ink++;
        assertTrue("the page's text", ink > 100);
        // In portrait each pager position is one page, 5 in all.
        assertEquals(5, pager(reader).getAdapter().getItemCount());
        pageTurn(reader, R.drawable.butt_foglia_dx).performClick();
        assertEquals(1, shownPage(reader));
        pageTurn(reader, R.drawable.butt_foglia_dx).performClick();
        // Forward then back from page 1 returns to page 1.
        pageTurn(reader, R.drawable.butt_foglia_sx).performClick();
        assertEquals(1, shownPage(reader));
        reader.findViewById(R.id.buttonHome).performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void doubleTapZoomsThePageUntilThePageChanges() throws Exception {
        PDFActivity reader = Flows.reader();
        ViewPDFPage page = (ViewPDFPage) pager(reader).getChildAt(0);
        tapPage(reader, true);
        // A double tap doubles the zoom and locks the pager's horizontal scroll.
        assertEquals(2f, page.getZoomFactor(), 0.001f);
        assertFalse("pager stays while zoomed", pager(reader).getLayoutManager().canScrollHorizontally());
        pageTurn(reader, R.drawable.butt_foglia_dx).performClick();
        // Turning the page resets the zoom of the same page view to 1.
        assertEquals(1f, page.getZoomFactor(), 0.001f);
    }

    @Test
    public void aTapShowsTheMenuAndThumbnailsThatOpenTheirPage() throws Exception {
        PDFActivity reader = Flows.reader();
        tapPage(reader, false);
        // A single tap shows the top bar.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.relHighBar).getVisibility());
        View buttons = (View) reader.findViewById(R.id.imageButtonSearch).getParent();
        // The title's right edge must not pass the left edge of the button group, so the two do
        // not overlap.
        assertTrue("home and title beside the buttons", reader.findViewById(R.id.textViewIssueTitle).getRight() <= buttons.getLeft());
        RecyclerView thumbnails = reader.findViewById(R.id.galleryMiniature);
        settle(100);
        assertEquals(5, thumbnails.getAdapter().getItemCount());
        // The third thumbnail opens position 2.
        thumbnails.getChildAt(2).performClick();
        assertEquals(2, shownPage(reader));
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land")
    public void inLandscapeEachPositionIsASpreadOfTwoPages() throws Exception {
        PDFActivity reader = Flows.reader();
        // A 1024x600 landscape screen shows 3 positions for the 5 pages.
        assertEquals(3, pager(reader).getAdapter().getItemCount());
        pageTurn(reader, R.drawable.butt_foglia_dx).performClick();
        reader.findViewById(R.id.imageButtonBookmark).performClick();
        // The bookmark made at position 1 is stored under page 2, a page number, not a position.
        assertTrue("spread 1 starts at page 2", BookmarkManager.pageIsBookmarked(reader, 104, 2));

        tapPage(reader, false);
        settle(100);
        ((RecyclerView) reader.findViewById(R.id.galleryMiniature)).getChildAt(3).performClick();
        // The fourth thumbnail leads to position 2, and outline entry 1 below leads to position 1.
        assertEquals("page 3 is in spread 2", 2, shownPage(reader));

        reader.findViewById(R.id.imageButtonGridPage).performClick();
        // The outline is reached through the grid button.
        reader.findViewById(R.id.imageButtonOutline).performClick();
        ((ListView) reader.findViewById(R.id.listViewOutline)).performItemClick(null, 1, 1);
        assertEquals("page 1 is in spread 1", 1, shownPage(reader));
    }

    @Test
    public void theGridLeadsToTheOutlineWhoseEntriesOpenTheirPage() throws Exception {
        PDFActivity reader = Flows.reader();
        reader.findViewById(R.id.imageButtonGridPage).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.gridViewPage).getVisibility());
        reader.findViewById(R.id.imageButtonOutline).performClick();
        ListView outline = reader.findViewById(R.id.listViewOutline);
        assertEquals(View.VISIBLE, outline.getVisibility());
        // The outline has 5 entries; entry 3 is titled "Video".
        assertEquals(5, outline.getAdapter().getCount());
        settle(100);
        TextView title = outline.getChildAt(3).findViewById(R.id.textViewTitleOutline);
        assertEquals("Video", title.getText().toString());
        // Choosing an entry hides the outline and shows its page.
        outline.performItemClick(outline.getChildAt(3), 3, 3);
        assertEquals(View.GONE, outline.getVisibility());
        assertEquals(3, shownPage(reader));
    }

    @Test
    public void bookmarksMarkShowAloneInTheGridAndComeOffByTheirMarker() throws Exception {
        PDFActivity reader = Flows.reader();
        ImageButton bookmark = reader.findViewById(R.id.imageButtonBookmark);
        bookmark.performClick();
        // The button's icon switches to the filled bookmark drawable once the page is bookmarked.
        assertEquals(R.drawable.ic_bookmark_black_24dp, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        assertTrue(BookmarkManager.pageIsBookmarked(reader, 104, 0));
        reader.findViewById(R.id.imageButtonGridPage).performClick();
        // Pressing bookmark while the grid is shown switches to the bookmark grid.
        bookmark.performClick();
        RecyclerView grid = reader.findViewById(R.id.gridBookmarkPage);
        assertEquals(View.VISIBLE, grid.getVisibility());
        settle(100);
        int shown = 0;
        // Only cells that are VISIBLE count: one bookmarked page shows, and the other cells are
        // hidden.
        for (int i = 0; i < grid.getChildCount(); i++) if (grid.getChildAt(i).getVisibility() == View.VISIBLE) shown++;
        assertEquals(1, shown);
        // The marker inside a cell removes that page's bookmark.
        grid.getChildAt(0).findViewById(R.id.imageViewBookmark).performClick();
        assertFalse(BookmarkManager.pageIsBookmarked(reader, 104, 0));
    }

    @Test
    public void recreatedTheReaderKeepsItsPageAndLeavesNoFileOpen() throws Exception {
        // A controller lets the test recreate and then destroy the activity.
        ActivityController<PDFActivity> reader = Flows.readerController();
        File pdf = Flows.issue(104).getFilePdf();
        File cache = Flows.issue(104).getDirMiniature();
        // The number of open handles on the PDF before the second reader exists; after both are
        // destroyed it must be lower.
        long pdfOpen = Flows.openCount(pdf);
        for (int i = 0; i < 3; i++) pageTurn(reader.get(), R.drawable.butt_foglia_dx).performClick();
        // Waits until page 3's cached image has been written, so the recreated reader can read it
        // from the cache.
        assertTrue(AppHost.runUntil(() -> new File(cache, "3PORT.jpg").length() > 0, 10000));
        PDFActivity again = reader.recreate().get();
        // After recreation both the pager and getActualBasePage are back at page 3.
        assertEquals(3, shownPage(again));
        assertEquals(3, again.getActualBasePage());
        tapPage(again, false);
        // The condition is never true, so this only lets 2 seconds of work run; the result is
        // ignored.
        AppHost.runUntil(() -> false, 2000);
        long open = Flows.openCount(new File(cache, "3PORT.jpg"));
        // Sums open handles on the cached page and on thumbnails 0.jpg to 4.jpg; each must have
        // been closed after reading.
        for (int k = 0; k < 5; k++) open += Flows.openCount(new File(cache, k + ".jpg"));
        assertEquals("cached page and thumbnails read and closed", 0, open);
        reader.pause().stop().destroy();
        assertTrue("both readers' documents closed", Flows.openCount(pdf) < pdfOpen);
    }

    @Test
    public void aPagerWithoutPagesIgnoresFlingsAndStops() {
        // A pager with no adapter: fling must return false, and the idle scroll state must be
        // handled without an exception.
        SnappyRecyclerView empty = new SnappyRecyclerView(RuntimeEnvironment.getApplication());
        empty.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication(), LinearLayoutManager.HORIZONTAL, false));
        assertFalse(empty.fling(500, 0));
        empty.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }

    /**
     * Opens the search dialog, types the text, presses OK and returns the dialog for the caller to
     * watch.
     */
    private static Dialog search(PDFActivity reader, String text) {
        reader.findViewById(R.id.imageButtonSearch).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextSearch)).setText(text);
        dialog.findViewById(R.id.buttonOk).performClick();
        return dialog;
    }

    @Test
    public void searchListsThePagesAndHighlightsTheChosenHit() throws Exception {
        PDFActivity reader = Flows.reader();
        search(reader, "radiofrequenza");
        Intent[] started = new Intent[1];
        // Waits up to 20 seconds for the results activity to start; the lambda keeps the intent it
        // catches.
        assertTrue(AppHost.runUntil(() -> (started[0] = shadowOf(reader).getNextStartedActivity()) != null, 20000));
        Intent toResults = started[0];
        // One page holds the word; its entry reads "Pagina 2" and leads to position 1, so the
        // label counts from 1.
        assertEquals(1, toResults.getIntArrayExtra("numPage").length);
        Activity results = AppHost.open(toResults);
        ListView list = results.findViewById(R.id.listViewSearchResult);
        assertEquals("Pagina 2", list.getAdapter().getItem(0));
        // A cancelled result leaves the reader on page 0.
        shadowOf(reader).receiveResult(toResults, Activity.RESULT_CANCELED, null);
        settle(1000);
        assertEquals("back chooses nothing", 0, shownPage(reader));
        list.performItemClick(null, 0, 0);
        // Choosing an entry sets the result code, which the test passes back to the reader by
        // hand.
        shadowOf(reader).receiveResult(toResults, shadowOf(results).getResultCode(), null);
        settle(1000);
        assertEquals(1, shownPage(reader));
        int highlights = 0;
        for (View v : layoutChildren(reader)) {
            // A highlight is a view whose ColorDrawable is red at alpha 50.
            if (v.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) v.getBackground()).getColor() == Color.argb(50, 255, 0, 0)) highlights++;
        }
        assertTrue(highlights >= 1);
    }

    @Test
    public void searchForTextFoundNowhereClosesTheDialog() throws Exception {
        PDFActivity reader = Flows.reader();
        Dialog dialog = search(reader, "zanzibar");
        // When nothing is found, the dialog closes and no results activity is started.
        assertTrue(AppHost.runUntil(() -> !dialog.isShowing(), 20000));
        assertEquals(null, shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void shareOffersThePageImageThroughTheFileProvider() throws Exception {
        PDFActivity reader = Flows.reader();
        reader.findViewById(R.id.imageButtonShare).performClick();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent sits inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image's content URI has the file provider's authority, and the image itself was
        // written to images/filetmp.jpg in the cache.
        assertEquals("com.zalratec.novavision", image.getAuthority());
        assertTrue(new File(reader.getCacheDir(), "images/filetmp.jpg").length() > 0);
    }

    private static Overlay overlay(int page, int id) {
        // Looks an overlay up by id among those that PageOverlayManager holds for the page.
        for (Overlay o : PageOverlayManager.getInstance().getOverlayForPage(page)) if (o.id == id) return o;
        throw new AssertionError("no overlay " + id);
    }

    @Test
    public void overlaysOpenInPlaceOrFullScreen() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer's shadow in order of creation, so players.get(n) is the nth
        // player made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        PDFActivity reader = Flows.reader();
        Overlay gallery = overlay(1, 501);
        tap(gallery.getViewPlaceholder(), 5, 5, false);
        // A single tap opens the gallery in place as a list of its 2 images.
        assertEquals(2, ((RecyclerView) gallery.getViewObject()).getAdapter().getItemCount());

        // A double tap opens the link full screen in a popup that loads its URL in a web view.
        tap(overlay(1, 502).getViewPlaceholder(), 5, 5, true);
        Activity popup = Flows.next(reader);
        WebView web = popup.findViewById(R.id.webViewUrl);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://www.novavision.example/radiofrequenza", shadowOf(web).getLastLoadedUrl());

        tap(overlay(1, 505).getViewPlaceholder(), 5, 5, false);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        tap(overlay(1, 505).getViewPlaceholder(), 5, 5, false);
        // A second single tap on the audio overlay ends the first player.
        assertEquals("a new tap ends the earlier sound", ShadowMediaPlayer.State.END, players.get(0).getState());
        tap(overlay(1, 505).getViewPlaceholder(), 5, 5, true);
        // The popup is built from the intent the reader started, so its player is the third one
        // created.
        ActivityController<LinkPopupActivity> audio = Robolectric.buildActivity(LinkPopupActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
        audio.pause().stop().destroy();
        assertEquals("closing the popup ends its sound", ShadowMediaPlayer.State.END, players.get(2).getState());
        // Closing the popup ends its sound but leaves the reader running.
        assertFalse(reader.isFinishing());

        // Overlay pages here are counted from 1, so one turn reaches the overlays of page 2.
        pageTurn(reader, R.drawable.butt_foglia_dx).performClick();
        Overlay youtube = overlay(2, 504);
        tap(youtube.getViewPlaceholder(), 5, 5, false);
        // A single tap shows the YouTube player in place; a double tap opens the same video full
        // screen, whose view is not GONE.
        assertEquals("YouTube nvDemo504", ((YouTubePlayerView) youtube.getViewObject()).getText().toString());
        tap(youtube.getViewPlaceholder(), 5, 5, true);
        YouTubePlayerView full = Flows.next(reader).findViewById(R.id.youtube_view);
        assertEquals("YouTube nvDemo504", full.getText().toString());
        assertNotEquals(View.GONE, full.getVisibility());
    }
}
