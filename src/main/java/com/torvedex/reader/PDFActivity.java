/*
 * Shows a PDF opened through MuPDFCore as a horizontally paged RecyclerView. Each item is one page
 * in portrait and a two-page spread in landscape, with a top menu bar, a thumbnail strip, a page
 * grid, a bookmark grid, an outline list and text search. actualNumberPage is the shared item
 * index, and getActualBasePage turns it into a document page by doubling it in landscape. The
 * buttons, flings, thumbnails, grid, outline and search results all navigate through
 * setPageIntoGalleryPage, which scrolls, updates the bookmark icon, resets zoom, stops media,
 * rebuilds overlays and redraws search boxes. Overlays from PageOverlayManager are placed as
 * placeholders on the root layout and open inline on a single tap or in LinkPopupActivity on a
 * double tap. onCreate must read the intent and measure the screen before the adapters are built,
 * because they use dirCache, MuCore and the screen size.
 */
package com.torvedex.reader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.OutlineItem;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.torvedex.reader.overlay.GalleryContent;
import com.torvedex.reader.overlay.Overlay;
import com.torvedex.reader.overlay.PageOverlayManager;
import com.torvedex.reader.overlay.VideoContent;
import com.zalratec.R;
import com.solvaza.GeneralScopeVariable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cloud.jalvera.novavision.activity.GlideApp;
import util.BitmapUtil;

public class PDFActivity extends YouTubeFailureRecoveryActivity implements PageOverlayManager.PageManagerInterface {
    /**
     * Document handle opened in onCreate and used by the page adapter, thumbnails, search and
     * image sharing; released in onDestroy. Being static, each new onCreate replaces it for every
     * instance.
     */
    private static MuPDFCore MuCore;
    /**
     * Created in setHandler on the thread running onCreate; it dismisses progressDialog when a
     * message's "risposta" string is "closeProgress", the only value it acts on.
     */
    private static Handler myHandler;
    /**
     * Read from the "idIssue" extra; the key under which BookmarkManager stores bookmarks and the
     * issue handed to PageOverlayManager.setIssue.
     */
    private int idIssue;
    /**
     * Overlays of the page or spread now on screen, rebuilt by getOverlayForPage when the page
     * changes; null when the overlay manager returned none.
     */
    private ArrayList<Overlay> overlays;
    /**
     * Restored from the saved state and compared in onCreate with the current orientation, to
     * decide whether actualNumberPage must be converted between pages and spreads.
     */
    private boolean wasPortrait;
    /**
     * Subject and text put into the share intents, for the image share and the PDF share
     * respectively.
     */
    private String shareImageSubject;
    private String shareImageText;
    private String sharePdfSubject;
    private String sharePdfText;
    /**
     * Content URL of the last tapped YouTube overlay; cued in onInitializationSuccess and cleared
     * by stopVideo when the playing player is released.
     */
    private String youtubeFilm;
    private LinearLayout highMenuLayout;
    private RecyclerView gridViewPage;
    private RecyclerView gridBookmarkPage;
    private RelativeLayout relHighBar;
    private ListView listViewOutline;
    /**
     * Adapters for the page grid and the bookmark grid are created lazily on first use and then
     * reused, with filterView choosing whether only bookmarked pages stay visible.
     */
    private ImageAdapterRecyclerView gridViewAdapter;
    private ImageAdapterRecyclerView gridBookmarkAdapter;
    private ImageButton bookmarkButton;
    private ImageButton prevPageButton;
    private ImageButton nextPageButton;
    private ImageButton searchButton;
    private ImageButton outlineButton;
    /**
     * Adapter of the bottom thumbnail strip, created the first time a tap shows the bars.
     */
    private ImageAdapterRecyclerView imageAdapter;
    /**
     * Layout manager of galleryPages; isZoomed disables its scrolling while a page is zoomed, so
     * panning inside the page does not turn it.
     */
    private LinearLayoutManagerSettableScroll mLayoutManager;
    /**
     * Path of the PDF, passed to MuPDFCore and copied to the cache folder when the whole PDF is
     * shared.
     */
    private String nomeFile;
    //Defines the swipe action
    private GestureDetector gestureDetector = null;
    /**
     * Root view. The page content, menu bar, thumbnail strip, edge buttons, overlay placeholders,
     * opened overlay views and search boxes are all its direct children, so later additions draw
     * on top.
     */
    private RelativeLayout activityLayout = null;
    private RelativeLayout scrollerPageLayout = null;
    private RecyclerView galleryMiniature = null;
    //grandezza del display
    private int displaySize = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Index of the RecyclerView item on screen, not a document page: in landscape item n shows
     * document page n * 2 on the left, so item 3 is page 6.
     */
    private int actualNumberPage = 0;
    /**
     * Cache folder from the "dirCache" extra, used by page rendering, thumbnails, overlay
     * backgrounds, local overlay media and the shared page bitmap.
     */
    private String dirCache = "";
    /**
     * Set through isZoomed; while true, flings are swallowed and resetZoom knows there is a zoom
     * to undo.
     */
    private Boolean pageNowZooming = false;
    /**
     * Spinner created by search(), shown by startProgressUpdate and dismissed by killSearch,
     * searchNotFound, closeDialogSearch or myHandler.
     */
    private ProgressDialog progressDialog = null;
    private AsyncSearchTaskSimple searchTask = null;
    private Dialog dialogSearch = null;
    private String searchText = "";
    /**
     * Main horizontal page view; PageAdapterRecyclerView supplies one full-screen ViewPDFPage per
     * item.
     */
    private SnappyRecyclerView galleryPages;
    /**
     * True when onCreate received saved state, meaning the activity is being re-created, as after
     * a rotation.
     */
    private boolean changeConfiguration = false;

    /**
     * Red search-box views now attached to activityLayout, so removeOldSearch can detach them
     * before new ones are drawn.
     */
    private ArrayList<View> listSearchView = new ArrayList<>();
    /**
     * Index into GeneralScopeVariable.searchResult of the hit chosen in SearchResultActivity; -1
     * until a hit is chosen.
     */
    private int pointerSearchResult = -1;
    /**
     * Document page of the chosen search hit; -1 means no boxes are drawn, and cleanSearch resets
     * it on every fling.
     */
    private int pageSearch = -1;
    /**
     * Player handed to onInitializationSuccess for the YouTube overlay; stopVideo releases it and
     * sets it back to null.
     */
    private YouTubePlayer youtubePlayer;
    /**
     * Player of the last audio overlay tapped; a new tap releases the previous one before creating
     * another.
     */
    private MediaPlayer mp;

    /**
     * Builds the whole screen in code. Intent data is read first, then saved state, then screen
     * size, because the page adapter created inside setAndShowPdfPageContent sizes its PDFPage
     * objects from these values and from dirCache. Any exception while opening the document or
     * building views is caught, and only a toast is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // invoke also sets dirCache, registers the issue with PageOverlayManager and may set
        // actualNumberPage from the "page" extra, all as side effects.
        SetDataFromIntent setDataFromIntent = new SetDataFromIntent().invoke();
        nomeFile = setDataFromIntent.getNomeFile();
        String numberIssue = setDataFromIntent.getNumberIssue();
        idIssue = setDataFromIntent.getIdIssue();

        // A saved page number, if present, overrides the one from the "page" extra.
        getDataFromSavedInstanceState(savedInstanceState);
        //se l'utente cambia configurazione orizzontale/verticale devo ricalcolare la pagina
        setScreenDimension();
        // Converts only when the orientation really changed across re-creation. Portrait page 5
        // becomes spread (5 + 1) / 2 = 3, and landscape spread 3 becomes portrait page 6.
        if (changeConfiguration && wasPortrait != (screenWidth < screenHeight)) {
            if (wasPortrait)
                actualNumberPage = (actualNumberPage + 1) / 2;
            else
                actualNumberPage = actualNumberPage * 2;
        }

        //impedisce spegnimento automatico
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before setContentView, which comes further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setHandler();

        try {
            // The page adapter built below reads MuCore, so the document has to be opened before
            // any layout setup.
            MuCore = new MuPDFCore(getApplicationContext(), nomeFile);
            // Screens whose pixel product is below 540000 are locked to portrait, which avoids the
            // spread layout; 480 x 800 = 384000 is locked, for example.
            if (screenWidth * screenHeight < 540000)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Views are added to this root in call order, so the page content lies at the bottom,
            // with the menu bar, thumbnail strip and edge buttons above it.
            activityLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            activityLayout.setLayoutParams(layoutParams);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //setto e mostro il contenuto del PDF da visualizzare
            setAndShowPdfPageContent(inflater);
            //setto e mostro la highMenulayout (icone di sopra)
            setAndShowHighMenuLayout(numberIssue, inflater);
            //setto scroller bar
            setScrollerPageLayout(inflater);
            //setto la galleria delle miniature
            setGalleryMiniature();
            // The edge buttons are created after everything else and added last, so they stay
            // above the page content and the thumbnail strip.
            setNextPageButton();
            setPrevPageButton();
            //setto tutto in activity
            activityLayout.addView(nextPageButton);
            activityLayout.addView(prevPageButton);
            activityLayout.setBackgroundColor(Color.WHITE);
            setContentView(activityLayout);
            // setto gesture
            addGestureDetector();
            // Passing -1 keeps actualNumberPage as loaded from the intent or saved state and runs
            // the full page refresh, including overlays and the bookmark icon.
            setPageIntoGalleryPage(-1, false);
        } catch (Exception e) {
            e.printStackTrace();
            // the document failed to open for some reason
            Toast.makeText(this, "File PDF non trovato.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Left edge button, 22 x 100 pixels and vertically centred. A tap steps back one item unless
     * the first page is shown, and hides both bars either way.
     */
    private void setPrevPageButton() {
        prevPageButton = new ImageButton(this);
        prevPageButton.setBackgroundResource(R.drawable.butt_foglia_sx);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                22, 100  // Width , height
        );
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        prevPageButton.setLayoutParams(relativeParams);
        prevPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActualBasePage is 0 only for item 0 in both orientations, so this check stops
                // at the first item.
                if (getActualBasePage() > 0)
                    setPageIntoGalleryPage(--actualNumberPage, false);
                relHighBar.setVisibility(View.INVISIBLE);
                scrollerPageLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Right edge button, mirroring the left one. The same 22-pixel width is the strip that
     * onSingleTapConfirmed ignores at each screen edge.
     */
    private void setNextPageButton() {
        nextPageButton = new ImageButton(this);
        nextPageButton.setBackgroundResource(R.drawable.butt_foglia_dx);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                22, 100  // Width , height
        );
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        nextPageButton.setLayoutParams(relativeParams);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares document pages, not items. With 10 pages in landscape, item 4 has base
                // page 8, which is below 9, so it moves to item 5, the last of the (10 / 2) + 1 =
                // 6 items.
                if (getActualBasePage() < MuCore.countPages() - 1)
                    setPageIntoGalleryPage(++actualNumberPage, false);
                relHighBar.setVisibility(View.INVISIBLE);
                scrollerPageLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Configures the horizontal thumbnail strip inside scrollerPageLayout and attaches that layout
     * to the bottom of the root. It must run after setScrollerPageLayout, and the strip's adapter
     * is set only on the first tap that shows the bars.
     */
    private void setGalleryMiniature() {
        galleryMiniature = scrollerPageLayout.findViewById(R.id.galleryMiniature);
        LinearLayoutManager layoutManager = new LinearLayoutManager(PDFActivity.this, LinearLayoutManager.HORIZONTAL, false);
        galleryMiniature.setHasFixedSize(true);
        galleryMiniature.setLayoutManager(layoutManager);
        galleryMiniature.setVisibility(View.VISIBLE);
        galleryMiniature.setBackgroundColor(Color.LTGRAY);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        activityLayout.addView(scrollerPageLayout, layoutParams);
    }

    /**
     * Inflated without a parent; setGalleryMiniature attaches it to activityLayout with
     * bottom-aligned params.
     */
    private void setScrollerPageLayout(LayoutInflater inflater) {
        scrollerPageLayout = (RelativeLayout) inflater.inflate(R.layout.pagescroller, null);
        scrollerPageLayout.setBackgroundColor(Color.BLACK);
        scrollerPageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the top bar with home, search, page grid, bookmark, share and outline buttons and the
     * issue title. reAddHighMenuBar later moves it back above newly added overlay views.
     */
    private void setAndShowHighMenuLayout(String numberIssue, LayoutInflater inflater) {
        highMenuLayout = (LinearLayout) inflater.inflate(R.layout.highmenubar, null);
        setHomeButton(highMenuLayout);
        relHighBar = highMenuLayout.findViewById(R.id.relHighBar);
        setSearchButton(highMenuLayout);
        setImageButtonGridPage(highMenuLayout);
        setBookmarkButton(highMenuLayout);
        setShareButton(highMenuLayout);
        setTextViewIssueTitle(numberIssue, highMenuLayout);
        setOutlineButton(highMenuLayout);
        highMenuLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        activityLayout.addView(highMenuLayout, layoutParams);
    }

    /**
     * One inflated layout holds the page gallery, page grid, bookmark grid and outline list. These
     * take turns being visible, switched by setGridViewPage, setGridBookmarkPage and the outline
     * and thumbnail handlers.
     */
    private void setAndShowPdfPageContent(LayoutInflater inflater) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.pdf_page_content,
                null);
        setGalleryPages(linearLayout);
        setGridViewPage(linearLayout);
        setGridBookmarkPage(linearLayout);
        setOutlineList(linearLayout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        activityLayout.addView(linearLayout, layoutParams);
    }

    /**
     * TOUCH_SLOP_PAGING makes a drag travel further before the list starts scrolling. The page
     * adapter is created here, so MuCore, dirCache and the screen size must already be set.
     */
    private void setGalleryPages(LinearLayout linearLayout) {
        galleryPages = linearLayout.findViewById(R.id.galleryPage);
        galleryPages.setHasFixedSize(true);
        galleryPages.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
        mLayoutManager =
                new LinearLayoutManagerSettableScroll(PDFActivity.this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        galleryPages.setLayoutManager(mLayoutManager);
        galleryPages.setVisibility(View.VISIBLE);
        galleryPages.setAdapter(new PageAdapterRecyclerView());
        galleryPages.setBackgroundColor(Color.WHITE);
    }

    /**
     * Two-row, horizontally scrolling grid of every page; it starts hidden and gets its adapter in
     * setGridViewPage.
     */
    private void setGridViewPage(LinearLayout linearLayout) {
        gridViewPage = linearLayout.findViewById(R.id.gridViewPage);
        GridLayoutManager layoutManager = new GridLayoutManager(PDFActivity.this, 2, GridLayoutManager.HORIZONTAL, false);
        gridViewPage.setHasFixedSize(true);
        gridViewPage.setLayoutManager(layoutManager);
        gridViewPage.setVisibility(View.GONE);
        gridViewPage.setBackgroundColor(Color.WHITE);
    }

    /**
     * Same grid shape as the page grid, filtered to bookmarked pages when shown through
     * setGridBookmarkPage.
     */
    private void setGridBookmarkPage(LinearLayout linearLayout) {
        gridBookmarkPage = linearLayout.findViewById(R.id.gridBookmarkPage);
        GridLayoutManager layoutManager = new GridLayoutManager(PDFActivity.this, 2, GridLayoutManager.HORIZONTAL, false);
        gridBookmarkPage.setHasFixedSize(true);
        gridBookmarkPage.setLayoutManager(layoutManager);
        gridBookmarkPage.setVisibility(View.GONE);
        gridBookmarkPage.setBackgroundColor(Color.WHITE);
    }

    private void setTextViewIssueTitle(String issueNumber, LinearLayout linearLayout) {
        TextView textViewIssueNumber = linearLayout.findViewById(R.id.textViewIssueTitle);
        textViewIssueNumber.setText(issueNumber);
    }

    /**
     * True shares the whole PDF and false shares one rendered page; the share button passes false
     * with the current base page.
     */
    private void sendShareIntent(boolean pdfNotImage, int numPageToShare) {
        if (pdfNotImage) {
            sendSharePdfIntent();
        } else {
            sendShareImageIntent(numPageToShare);
        }
    }

    /**
     * Copies the PDF into the cache folder and returns silently if that fails. The intent starts
     * as plain text with subject and body; when BitmapUtil yields a URI it becomes application/pdf
     * with the file attached and read permission granted to the receiving app.
     */
    private void sendSharePdfIntent() {
        String pdfNameToShare = nomeFile;
        boolean pdfSavedToCacheDir = BitmapUtil.savePdfToCacheDir(getApplicationContext(), pdfNameToShare);
        if (!pdfSavedToCacheDir)
            return;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, sharePdfSubject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharePdfText);
        Uri uriPdfToShare = BitmapUtil.getUriPdfToShare(getApplicationContext());
        if (uriPdfToShare != null) {
            shareIntent.setType("application/pdf");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriPdfToShare);  // Just attach it to mail
        }
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    private void sendShareImageIntent(int numPageToShare) {
        boolean savedBitmap = BitmapUtil.saveBitmapToCacheDir(getApplicationContext(), dirCache, MuCore, numPageToShare);
        if (!savedBitmap)
            return;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareImageSubject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareImageText);
        Uri uriImageToShare = BitmapUtil.getUriImageToShare(getApplicationContext());
        if (uriImageToShare != null) {
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriImageToShare);  // Just attach it to mail
        }
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * The icon starts from the current base page's bookmark state. In landscape that base page is
     * the left, even page of the spread, so a spread is bookmarked under its even page.
     */
    private void setBookmarkButton(LinearLayout linearLayout) {
        bookmarkButton = linearLayout.findViewById(R.id.imageButtonBookmark);
        setImageIconBookmark(bookmarkButton,
                BookmarkManager.pageIsBookmarked(getApplicationContext(), idIssue, getActualBasePage()));
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the page grid is open, this button switches to the bookmark grid instead
                // of toggling a bookmark, and drops all overlay views.
                if (gridViewPage != null && gridViewPage.getVisibility() == View.VISIBLE) {
                    setGridBookmarkPage();
                    removeOldOverlay(overlays, true);
                    return;
                }
                boolean bookmark = manageBookmark(getActualBasePage());
                setImageIconBookmark(bookmarkButton, bookmark);
            }
        });
    }

    /**
     * Toggles the bookmark of pageToBookmark in BookmarkManager and returns the new state: true
     * when the page is now bookmarked, false when it was removed.
     */
    private boolean manageBookmark(int pageToBookmark) {
        boolean bookmark = true;
        if (BookmarkManager.pageIsBookmarked(getApplicationContext(), idIssue, pageToBookmark)) {
            BookmarkManager.removeFromBookmark(getApplicationContext(), idIssue, pageToBookmark);
            bookmark = false;
        } else
            BookmarkManager.addToBookmark(getApplicationContext(), idIssue, pageToBookmark);
        return bookmark;
    }

    /**
     * Filled icon for a bookmarked page, outlined icon otherwise; called after each page change
     * and each toggle.
     */
    private void setImageIconBookmark(ImageButton bookmarkButton, boolean bookmarked) {
        if (bookmarked)
            bookmarkButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_bookmark_black_24dp));
        else
            bookmarkButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_bookmark_border_black_24dp));
    }

    private void setShareButton(LinearLayout linearLayout) {
        ImageButton shareButton = linearLayout.findViewById(R.id.imageButtonShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendShareIntent(false, getActualBasePage());
            }
        });
    }

    /**
     * Opens the page grid in place of the reading view.
     */
    private void setImageButtonGridPage(LinearLayout linearLayout) {
        ImageButton imageButtonGridPage = linearLayout.findViewById(R.id.imageButtonGridPage);
        imageButtonGridPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGridViewPage();
            }
        });
    }

    /**
     * Shows the top bar above everything else before opening the search dialog.
     */
    private void setSearchButton(final LinearLayout linearLayout) {
        searchButton = linearLayout.findViewById(R.id.imageButtonSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relHighBar.setVisibility(View.VISIBLE);
                relHighBar.bringToFront();
                showFindDialog();
            }
        });
    }

    /**
     * Hidden until setGridViewPage shows it. A tap swaps both grids for the outline list, while
     * the page gallery stays hidden as the grid left it.
     */
    private void setOutlineButton(LinearLayout linearLayout) {
        outlineButton = linearLayout.findViewById(R.id.imageButtonOutline);
        outlineButton.setVisibility(View.GONE);
        outlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relHighBar.setVisibility(View.VISIBLE);
                relHighBar.bringToFront();
                gridViewPage.setVisibility(View.GONE);
                gridBookmarkPage.setVisibility(View.GONE);
                listViewOutline.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setHomeButton(LinearLayout linearLayout) {
        Button homeButton = linearLayout.findViewById(R.id.buttonHome);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread running onCreate, so
     * closeDialogSearch can dismiss the spinner through it on that thread.
     */
    private void setHandler() {
        myHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.getData().getString("risposta").equals("closeProgress"))
                    progressDialog.dismiss();
            }
        };
    }

    /**
     * Reads the keys written by onSaveInstanceState; a null bundle means a fresh start and leaves
     * changeConfiguration false.
     */
    private void getDataFromSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            changeConfiguration = true;
            wasPortrait = savedInstanceState.getBoolean("wasPortrait");
            actualNumberPage = savedInstanceState.getInt("pageNumber");
        }
    }

    /**
     * MuCore.getOutline may return null, which OutlineAdapter treats as an empty list.
     */
    private void setOutlineList(LinearLayout linearLayout) {
        listViewOutline = linearLayout.findViewById(R.id.listViewOutline);
        OutlineAdapter outlineAdapter = new OutlineAdapter(MuCore.getOutline());
        listViewOutline.setAdapter(outlineAdapter);
        listViewOutline.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                OutlineItem[] outlineItems = MuCore.getOutline();
                int pageToShow = outlineItems[position].page;
                // In landscape an odd page number is rounded up to the next even one, the right
                // page of its spread, and the spread is half of that: 5 becomes 6, spread 3.
                if (screenWidth > screenHeight) {
                    if (pageToShow % 2 == 1)
                        pageToShow++;
                    pageToShow = pageToShow / 2;
                }
                // After the jump, the reading view comes back: lists hidden, gallery, overlay
                // placeholders and edge buttons shown.
                setPageIntoGalleryPage(pageToShow, false);
                gridViewPage.setVisibility(View.GONE);
                gridBookmarkPage.setVisibility(View.GONE);
                listViewOutline.setVisibility(View.GONE);
                if (galleryPages != null) {
                    galleryPages.setVisibility(View.VISIBLE);
                }
                setVisibilityAllOverlayPlaceholder(View.VISIBLE);
                prevPageButton.setVisibility(View.VISIBLE);
                nextPageButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Switches to the full page grid. The adapter is made once and unfiltered, and overlay views
     * are removed completely because the page is hidden. The outline button replaces the search
     * button until a thumbnail is tapped.
     */
    private void setGridViewPage() {
        if (gridViewAdapter == null) {
            gridViewAdapter = new ImageAdapterRecyclerView(MuCore, ImageAdapterRecyclerView.GRID);
            gridViewPage.setAdapter(gridViewAdapter);
        }
        outlineButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
        gridViewAdapter.filterView(false);
        gridViewPage.setVisibility(View.VISIBLE);
        removeOldOverlay(overlays, true);
        if (galleryPages != null)
            galleryPages.setVisibility(View.GONE);
        if (gridBookmarkPage != null)
            gridBookmarkPage.setVisibility(View.GONE);
        setVisibilityAllOverlayPlaceholder(View.GONE);
        prevPageButton.setVisibility(View.GONE);
        nextPageButton.setVisibility(View.GONE);
    }

    /**
     * Switches to the bookmark grid using its own adapter filtered to bookmarked pages. Unlike
     * setGridViewPage, it leaves the outline and search buttons as they are.
     */
    private void setGridBookmarkPage() {
        if (gridBookmarkAdapter == null) {
            gridBookmarkAdapter = new ImageAdapterRecyclerView(MuCore, ImageAdapterRecyclerView.GRID);
            gridBookmarkPage.setAdapter(gridBookmarkAdapter);
        }
        gridBookmarkAdapter.filterView(true);
        gridBookmarkPage.setVisibility(View.VISIBLE);
        if (galleryPages != null)
            galleryPages.setVisibility(View.GONE);
        if (gridViewPage != null)
            gridViewPage.setVisibility(View.GONE);
        setVisibilityAllOverlayPlaceholder(View.GONE);
        prevPageButton.setVisibility(View.GONE);
        nextPageButton.setVisibility(View.GONE);
    }

    /**
     * Root gesture handling, fed by dispatchTouchEvent only for touches that miss every overlay
     * placeholder.
     */
    private void addGestureDetector() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps within 22 pixels of either edge belong to the edge buttons. With
                // screenWidth 1080, a raw x of 1070 exceeds 1058 and is ignored.
                if (e.getRawX() > Math.abs(screenWidth - 22))
                    return false;
                if (e.getRawX() < 22)
                    return false;
                // Toggles the top bar and the thumbnail strip together; the strip's adapter is
                // built the first time they are shown.
                if (relHighBar.isShown()) {
                    relHighBar.setVisibility(View.INVISIBLE);
                    scrollerPageLayout.setVisibility(View.INVISIBLE);
                } else {
                    relHighBar.setVisibility(View.VISIBLE);
                    relHighBar.bringToFront();
                    if (galleryMiniature != null && imageAdapter == null) {
                        imageAdapter = new ImageAdapterRecyclerView(MuCore, ImageAdapterRecyclerView.LIST);
                        galleryMiniature.setAdapter(imageAdapter);
                    }
                    scrollerPageLayout.setVisibility(View.VISIBLE);
                }
                // Returns false even after handling the tap, so dispatchTouchEvent still passes
                // the event to the views.
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                // While a page is zoomed, flings are consumed without turning the page, so the pan
                // inside the page is kept.
                if (pageNowZooming || galleryPages == null)
                    return true;
                // A fling starting over the bottom thumbnail strip is left to the strip. With
                // screenHeight 1920 and a 200-pixel strip, a start y above 1720 is ignored.
                if (galleryMiniature != null && galleryMiniature.getVisibility() == View.VISIBLE) {
                    if (e1 != null && e1.getRawY() > Math.abs(screenHeight - galleryMiniature.getHeight()))
                        return false;

                }
                // Turning the page by fling drops the chosen search hit, so no boxes are redrawn
                // on the new page.
                cleanSearch();
                // Negative velocityX, a right-to-left swipe, moves forward. Both directions stay
                // inside 0 .. item count - 1.
                if (velocityX < 0) {
                    if (actualNumberPage + 1 < galleryPages.getAdapter().getItemCount())
                        setPageIntoGalleryPage(++actualNumberPage, true);
                } else if (velocityX > 0) {
                    if (actualNumberPage - 1 >= 0)
                        setPageIntoGalleryPage(--actualNumberPage, true);
                }
                // Returning true keeps the fling from reaching galleryPages, since
                // dispatchTouchEvent skips super when the detector reports handling.
                return true;
            }
        });
    }

    /**
     * Clearing both the page and the shared result list stops setPageIntoGalleryPage and
     * onRequestSearchRefresh from drawing boxes.
     */
    private void cleanSearch() {
        pageSearch = -1;
        GeneralScopeVariable.searchResult = null;
    }

    /**
     * With newPage true, it drops every overlay view and fetches overlays for the page or spread
     * now shown. With newPage false, it keeps the current list and only repositions the
     * placeholders for a new zoom and pan.
     */
    private void getOverlayForPage(boolean newPage, float zoomFactor, int oldStartX, int oldStartY, int x, int y) {
        removeOldOverlay(overlays, newPage);
        int actualBasePage = getActualBasePage();
        // In portrait the overlay manager is asked for page getActualBasePage() + 1, so item 4
        // reads overlays of page 5.
        actualBasePage++;
        if (newPage) {
            if (screenWidth <= screenHeight) {
                if (getActualBasePage() == 0)
                    actualBasePage = 1;
                overlays = PageOverlayManager.getInstance().getOverlayForPage(actualBasePage);
                if (overlays != null)
                    for (Overlay overlay : overlays)
                        overlay.latoOverlay = Overlay.LatoOverlay.PORTRAIT;
            } else {
                // In landscape the left page's overlays are tagged SX and those of base page + 1
                // are tagged DX and merged. Item 3 reads pages 6 and 7.
                actualBasePage = getActualBasePage();
                overlays = PageOverlayManager.getInstance().getOverlayForPage(actualBasePage);
                if (getActualBasePage() > 0) {
                    if (overlays != null)
                        for (Overlay overlay : overlays)
                            overlay.latoOverlay = Overlay.LatoOverlay.SX;
                    ArrayList<Overlay> overlaysDx = PageOverlayManager.getInstance().getOverlayForPage(actualBasePage + 1);
                    if (overlaysDx != null) {
                        for (Overlay overlay : overlaysDx) {
                            overlay.latoOverlay = Overlay.LatoOverlay.DX;
                        }
                        if (overlays == null)
                            overlays = new ArrayList<>();
                        overlays.addAll(overlaysDx);
                    }
                } else {
                    // On the first spread, page 1's overlays are tagged DX and merged into
                    // whatever page 0 returned.
                    ArrayList<Overlay> overlaysDx = PageOverlayManager.getInstance().getOverlayForPage(1);
                    if (overlaysDx != null) {
                        for (Overlay overlay : overlaysDx) {
                            overlay.latoOverlay = Overlay.LatoOverlay.DX;
                        }
                        if (overlays == null)
                            overlays = new ArrayList<>();
                        overlays.addAll(overlaysDx);
                    }
                }
            }
        }

        // With no overlays there is nothing to place, and the menu bar is not re-added.
        if (overlays == null)
            return;
        // getItem doubles the index in landscape to find the PDFPage of the shown item, falling
        // back to document page 0.
        PDFPage pdfPage = ((PageAdapterRecyclerView) galleryPages.getAdapter()).getItem(actualNumberPage);
        if (pdfPage == null)
            pdfPage = ((PageAdapterRecyclerView) galleryPages.getAdapter()).getFirstItem();
        if (pdfPage == null)
            return;
        // The page's margins inside its view are passed on so getOverlayRectScaled can offset the
        // left page of a spread.
        int leftMargin = pdfPage.getLeftMargin();
        int topMargin = pdfPage.getTopMargin();
        for (Overlay overlay : overlays) {
            putOverlayPlaceholder(pdfPage, overlay, zoomFactor, oldStartX, oldStartY, x, y, leftMargin, topMargin, actualBasePage);
        }
        // The placeholders were added last; moving the menu bar back to the end of the child list
        // draws it above them again.
        reAddHighMenuBar();
    }

    /**
     * Removing and re-adding the bar moves it to the end of activityLayout's children, which draws
     * it on top.
     */
    private void reAddHighMenuBar() {
        activityLayout.removeView(highMenuLayout);
        activityLayout.addView(highMenuLayout);
    }

    /**
     * Converts an overlay rectangle from the overlay manager's page size to screen pixels. Each
     * coordinate is divided by stored size / rendered size, multiplied by the zoom factor, shifted
     * by -oldStart plus the zoomed offset. Stored width 1200 and rendered width 600 give
     * coefficient 2, so left 300 becomes 150; at factor 2 with oldStartX 100 and x 20 it becomes
     * 300 - 100 + 40 = 240.
     */
    public RectF getOverlayRectScaled(Overlay overlay, int pageWidth, int pageHeight, float factor, float oldStartX, float oldStartY, float x, float y, int leftMargin, int topMargin, int actualBasePage) {
        // A DX overlay lies on the right page, so the page size is read for the next page number.
        if (overlay.latoOverlay == Overlay.LatoOverlay.DX)
            actualBasePage = actualBasePage + 1;
        // calcoliamo le proporzioni tra il rettangolo originale (salvato su DB) e la grandezza reale dell'immagine
        float coefPageWidth = (float) PageOverlayManager.getInstance().getPageWidth(actualBasePage) / pageWidth;
        float coefPageHeight = (float) PageOverlayManager.getInstance().getPageHeight(actualBasePage) / pageHeight;

        // convertiamo le coordinate originale
        RectF rectF = new RectF();
        rectF.left = ((overlay.rect.left / coefPageWidth) * factor) - oldStartX + (int) (x * factor);
        rectF.top = ((overlay.rect.top / coefPageHeight) * factor) - oldStartY + (int) (y * factor);
        rectF.right = ((overlay.rect.right / coefPageWidth) * factor) - oldStartX + (int) (x * factor);
        rectF.bottom = ((overlay.rect.bottom / coefPageHeight) * factor) - oldStartY + (int) (y * factor);

        // DX rectangles move right by half the screen times the zoom; 1280 / 2 = 640 at factor 1.
        // SX rectangles get the left margin only when not zoomed, and DX ones lose the scaled left
        // margin when zoomed.
        switch (overlay.latoOverlay) {
            case PORTRAIT:
                break;
            case SX:
                if (factor == 1) {
                    rectF.left += leftMargin;
                    rectF.right += leftMargin;
                }
                break;
            case DX:
                rectF.left += (screenWidth / 2) * factor;
                rectF.right += (screenWidth / 2) * factor;
                if (factor != 1) {
                    rectF.left -= leftMargin * factor;
                    rectF.right -= leftMargin * factor;
                }
                break;
            default:
                break;
        }
        return rectF;
    }

    /**
     * Each overlay uses two views with the same layout params: a transparent background view that
     * takes touches and a grey translucent icon view added over it. Existing views are only
     * resized and moved. New ones are created, stored on the overlay and added to activityLayout.
     */
    public void putOverlayPlaceholder(PDFPage pdfPage, final Overlay overlay, float factor, final int oldStartX, final int oldStartY, final int x, final int y, int leftMargin, int topMargin, final int actualBasePage) {

        final RectF rect = getOverlayRectScaled(overlay, pdfPage.getWidth(), pdfPage.getHeight(), factor, oldStartX, oldStartY, x, y, leftMargin, topMargin, actualBasePage);
        ImageView imageViewSfondo = overlay.getViewPlaceholder();
        ImageView ic = overlay.getViewIcon();

        if (imageViewSfondo != null && ic != null) {
            // modifico gli parametri in base al fattore di zoom
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageViewSfondo.getLayoutParams();
            lp.width = (int) (rect.right - rect.left);
            lp.height = (int) (rect.bottom - rect.top);
            lp.leftMargin = (int) rect.left;
            lp.topMargin = (int) rect.top;
            imageViewSfondo.setLayoutParams(lp);
            ic.setLayoutParams(lp);
        } else {
            ic = new ImageView(this);
            imageViewSfondo = new ImageView(this);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (rect.right - rect.left), (int) (rect.bottom - rect.top));
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.width = (int) (rect.right - rect.left);
            lp.height = (int) (rect.bottom - rect.top);
            lp.leftMargin = (int) rect.left;
            lp.topMargin = (int) rect.top;
            imageViewSfondo.setBackgroundColor(Color.TRANSPARENT);
            ic.setBackgroundColor(Color.argb(150, 150, 150, 150));
            // The background image is decoded at 1/32 of each dimension with one alpha byte per
            // pixel, so a 3200 x 2400 file becomes 100 x 75.
            if (overlay.content.contentUrlSfondo != null && !overlay.content.contentUrlSfondo.isEmpty()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = 32;
                options.inPreferredConfig = Bitmap.Config.ALPHA_8;
                options.inDither = true;
                Bitmap bitmap = BitmapFactory.decodeFile(dirCache + File.separator + overlay.content.contentUrlSfondo, options);
                imageViewSfondo.setImageBitmap(bitmap);

            }
            // The icon depends on the link type; image and audio overlays keep the plain grey box.
            if (overlay.content.getTypeLink() == Overlay.OptionsType.video)
                ic.setImageResource(R.drawable.ic_av_play_arrow);
            if (overlay.content.getTypeLink() == Overlay.OptionsType.gallery)
                ic.setImageResource(R.drawable.ic_burst_mode_black_24dp);
            if (overlay.content.getTypeLink() == Overlay.OptionsType.youtube)
                ic.setImageResource(R.drawable.youtube_icon);
            if (overlay.content.getTypeLink() == Overlay.OptionsType.web)
                ic.setImageResource(R.drawable.ic_web_black_24dp);
            overlay.setViewPlaceholder(imageViewSfondo);
            overlay.setViewIcon(ic);
            activityLayout.addView(imageViewSfondo, lp);
            activityLayout.addView(ic, lp);
        }

        // Each call builds a new detector and listener capturing the current rect, so a tap after
        // zoom or pan uses the latest position. onDown returns true so the view keeps getting the
        // rest of the gesture.
        final GestureDetector gestureDetectorImageViewLink = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap opens the overlay full screen in LinkPopupActivity instead of
                // inline.
                setLayoutNotOverlay(overlay);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The inline view is created once per overlay, first 100 x 100 at (100, 100), and
                // is then sized to rect by setLayoutOverlay. Audio creates no view, so it stays
                // null.
                View view = overlay.getViewObject();
                if (view == null) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lp.leftMargin = 100;
                    lp.topMargin = 100;
                    switch (overlay.content.getTypeLink()) {
                        case image:
                            view = new ImageView(PDFActivity.this);
                            activityLayout.addView(view, lp);
                            break;
                        case video:
                            view = new VideoView(PDFActivity.this);
                            activityLayout.addView(view, lp);
                            break;
                        case web:
                            view = new WebView(PDFActivity.this);
                            activityLayout.addView(view, lp);
                            break;
                        case audio:
                            break;
                        case gallery:
                            view = new RecyclerView(PDFActivity.this);
                            LinearLayoutManager llm = new LinearLayoutManager(PDFActivity.this);
                            // A gallery overlay's GalleryContent.direction decides whether its
                            // image list scrolls horizontally or vertically.
                            if (((GalleryContent) overlay.content).direction == GalleryContent.Direction.horizontal)
                                llm.setOrientation(LinearLayoutManager.HORIZONTAL);
                            else
                                llm.setOrientation(LinearLayoutManager.VERTICAL);
                            ((RecyclerView) view).setLayoutManager(llm);
                            activityLayout.addView(view, lp);
                            break;
                        case youtube:
                            view = new YouTubePlayerView(PDFActivity.this);
                            activityLayout.addView(view, lp);
                            break;
                        default:
                            break;

                    }
                    overlay.setViewObject(view);
                }
                setLayoutOverlay(overlay, rect);
                return true;
            }
        });
        imageViewSfondo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                Log.d("Lavoro", "setOnTouchListener");
                return gestureDetectorImageViewLink.onTouchEvent(ev);
            }
        });
    }

    /**
     * Hands the overlay and the cache folder to LinkPopupActivity through intent extras.
     */
    public void setLayoutNotOverlay(final Overlay overlay) {
        Intent i = new Intent(this, LinkPopupActivity.class);
        i.putExtra("dirCache", dirCache);
        i.putExtra("overlay", overlay);
        startActivity(i);
    }

    /**
     * Opens an overlay inline over rect. Any playing video or YouTube player is stopped first and
     * this overlay's placeholder is hidden, so the new view receives the touches.
     */
    public void setLayoutOverlay(final Overlay overlay, final RectF rect) {
        stopVideo();
        setVisibilityWidgetPlaceHolder(overlay, View.GONE);
        switch (overlay.content.getTypeLink()) {
            case image:
                setAndShowView(overlay.getViewObject(), rect);
                ImageView imageView = (ImageView) overlay.getViewObject();
                // Local images are read from the cache folder; web images are loaded through
                // Glide.
                if (!overlay.content.getLinkWeb()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(dirCache + overlay.content.contentUrl);
                    imageView.setImageBitmap(bitmap);
                } else
                    GlideApp.with(this).load(overlay.content.contentUrl).into(imageView);
                break;
            case video:
                setAndShowView(overlay.getViewObject(), rect);
                VideoView videoView = (VideoView) overlay.getViewObject();
                // A video already playing is left alone, so a second tap does not restart it.
                if (!videoView.isPlaying()) {
                    MediaController mediacontroller = new MediaController(this);
                    videoView.setMediaController(mediacontroller);
                    // Local videos are played from a file URI in the cache folder; web videos use
                    // contentUrl directly.
                    VideoContent videoContent = (VideoContent) overlay.content;
                    mediacontroller.setVisibility(View.VISIBLE);
                    if (!overlay.content.getLinkWeb())
                        videoView.setVideoURI(Uri.parse("file://" + dirCache + File.separator + overlay.content.contentUrl));
                    else
                        videoView.setVideoURI(Uri.parse(videoContent.contentUrl));
                    videoView.start();
                }
                break;
            case web:
                setAndShowView(overlay.getViewObject(), rect);
                WebView webView = (WebView) overlay.getViewObject();
                webView.loadUrl(overlay.content.contentUrl);
                break;
            case audio:
                try {
                    // The player of an earlier tap stops here, and the last one at onDestroy.
                    if (mp != null)
                        mp.release();
                    mp = new MediaPlayer();
                    if (overlay.content.getLinkWeb()) {
                        Uri myUri = Uri.parse(overlay.content.contentUrl);
                        mp.setDataSource(getApplicationContext(), myUri);
                    } else
                        mp.setDataSource(dirCache + overlay.content.contentUrl);
                    // prepare runs on the main thread before start; an IOException is only logged
                    // and leaves the player unstarted.
                    mp.prepare();
                    mp.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case gallery:
                ImageOverlayAdapter imageOverlayAdapter;
                // The gallery's mode, fill or fit, is passed to ImageOverlayAdapter together with
                // the image list and cache folder.
                if (((GalleryContent) overlay.content).mode == GalleryContent.Mode.fill)
                    imageOverlayAdapter = new ImageOverlayAdapter(new File(dirCache), ((GalleryContent) overlay.content).images, GalleryContent.Mode.fill);
                else
                    imageOverlayAdapter = new ImageOverlayAdapter(new File(dirCache), ((GalleryContent) overlay.content).images, GalleryContent.Mode.fit);
                RecyclerView recyclerView = (RecyclerView) overlay.getViewObject();
                setAndShowView(overlay.getViewObject(), rect);
                recyclerView.setAdapter(imageOverlayAdapter);
                break;
            case youtube:
                setAndShowView(overlay.getViewObject(), rect);
                YouTubePlayerView youTubePlayerView = (YouTubePlayerView) overlay.getViewObject();
                // youtubeFilm must be set before initialize, since onInitializationSuccess cues
                // it.
                youtubeFilm = overlay.content.contentUrl;
                youTubePlayerView.initialize(getString(R.string.youtube_key), this);
                break;
            default:
                break;
        }
    }

    /**
     * Called through the listener attached in onResume when a page's zoom or pan changes; only
     * repositions the existing placeholders.
     */
    @Override
    public void onRequestRefreshOverlay(float zoomFactor, int oldStartX, int oldStartY, int x, int y) {
        getOverlayForPage(false, zoomFactor, oldStartX, oldStartY, x, y);
    }

    /**
     * Redraws the search boxes for a new zoom or pan, but only while a hit has been chosen.
     */
    @Override
    public void onRequestSearchRefresh(int pageWidth, int oldStartX, int oldStartY, int x, int y, boolean rescale, float zoomFactor, float sumFactor, int leftMargin, int topMargin) {
        if (pageSearch == -1)
            return;
        refreshSearchResultIntoPdfPage(pageSearch, pageWidth, x, y, oldStartX, oldStartY, rescale, zoomFactor, sumFactor, leftMargin, topMargin);
    }

    @Override
    public void onRequestStopVideo() {
        stopVideo();
    }

    /**
     * Besides recording the state, it locks page scrolling while zoomed and unlocks it afterwards.
     */
    @Override
    public void isZoomed(boolean zoom) {
        pageNowZooming = zoom;
        if (mLayoutManager != null)
            mLayoutManager.setScrollEnabled(!zoom);
    }

    /**
     * Changes the existing RelativeLayout params in place; the view was added with such params
     * when it was first tapped.
     */
    private void setAndShowView(View imageView, RectF rect) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        lp.width = (int) (rect.right - rect.left);
        lp.height = (int) (rect.bottom - rect.top);
        lp.leftMargin = (int) rect.left;
        lp.topMargin = (int) rect.top;
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Only the transparent placeholder views change; the icon views keep their visibility.
     */
    @Override
    public void setVisibilityAllOverlayPlaceholder(int visibility) {
        if (overlays == null)
            return;
        for (Overlay overlay : overlays)
            setVisibilityWidgetPlaceHolder(overlay, visibility);
    }

    private void setVisibilityWidgetPlaceHolder(Overlay overlay, int visibility) {
        View view = overlay.getViewPlaceholder();
        if (view == null)
            return;
        view.setVisibility(visibility);
    }

    /**
     * Opened inline views are always removed and unlinked. With all true, icons and placeholders
     * are removed too and unlinked, so putOverlayPlaceholder creates new ones; otherwise the
     * placeholders are shown again.
     */
    private void removeOldOverlay(ArrayList<Overlay> oldOverlays, boolean all) {
        if (oldOverlays == null)
            return;
        for (Overlay overlay : oldOverlays) {
            final View viewOldOverlay = overlay.getViewObject();
            if (viewOldOverlay != null) {
                activityLayout.removeView(viewOldOverlay);
                overlay.setViewObject(null);
            }
            final View viewPlaceholder = overlay.getViewPlaceholder();
            View viewIcon = overlay.getViewIcon();
            if (all) {
                if (viewIcon != null)
                    activityLayout.removeView(viewIcon);
                if (viewPlaceholder != null)
                    activityLayout.removeView(viewPlaceholder);
                overlay.setViewPlaceholder(null);
                overlay.setViewIcon(null);
            } else {
                setVisibilityWidgetPlaceHolder(overlay, View.VISIBLE);
            }
        }
    }

    /**
     * Stops every playing VideoView among the root's direct children. The YouTube player is
     * released only when a film is set and it is playing, so a paused player is kept.
     */
    public void stopVideo() {
        for (int i = 0; i < activityLayout.getChildCount(); i++) {
            final View view = activityLayout.getChildAt(i);
            if (view instanceof VideoView) {
                if (((VideoView) view).isPlaying())
                    ((VideoView) view).stopPlayback();
            }
        }
        if (youtubeFilm != null && !youtubeFilm.isEmpty())
            if (youtubePlayer != null && youtubePlayer.isPlaying()) {
                youtubePlayer.release();
                youtubeFilm = null;
                youtubePlayer = null;
            }
    }

    /**
     * Acts only while pageNowZooming is set, returning every cached page view zoomed beyond 1 to
     * its original scale and redrawing it.
     */
    private void resetZoom() {
        if (galleryPages == null || galleryPages.getAdapter() == null || !pageNowZooming)
            return;
        HashMap<Integer, PDFPage> pdfPages = ((PageAdapterRecyclerView) galleryPages.getAdapter()).pdfPages;
        for (Map.Entry<Integer, PDFPage> entry : pdfPages.entrySet()) {
            if (entry.getValue() != null && entry.getValue().getViewPDFPage() != null && entry.getValue().getViewPDFPage().getZoomFactor() > 1) {
                entry.getValue().getViewPDFPage().setZoomOrig();
                entry.getValue().getViewPDFPage().drawPage();
            }
        }
    }

    /**
     * The size excludes nothing beyond what Display.getSize reports, and displaySize is derived
     * from it for thumbnail sizing.
     */
    private void setScreenDimension() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        displaySize = screenWidth * screenHeight;
        Log.d("Lavoro", "screenWidth" + screenWidth + "screenHeight" + screenHeight);
    }

    /**
     * The overlay manager's listener is held only while the activity is in the foreground, so
     * refresh callbacks arrive only then.
     */
    @Override
    public void onPause() {
        super.onPause();
        PageOverlayManager.getInstance().detachListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        PageOverlayManager.getInstance().attachListener(this);
    }

    /**
     * Releases the last audio player and the document.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mp != null)
            mp.release();
        if (MuCore != null)
            MuCore.onDestroy();
    }

    /**
     * Converts the item index to the document page shown first: item 3 is page 6 in landscape and
     * page 3 in portrait.
     */
    public int getActualBasePage() {
        if (screenWidth > screenHeight)
            return actualNumberPage * 2;
        else
            return actualNumberPage;
    }

    /**
     * Sends output to myHandler so the work in handleMessage runs on the handler's thread.
     */
    private void showMessageOnOutput(String output) {
        Message msg = myHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("risposta", output);
        msg.setData(b);
        myHandler.sendMessage(msg);
    }

    /**
     * Decides per event whether the root gesture detector sees it. A touch inside any placeholder
     * goes only to the views; otherwise the detector runs first, and super is skipped when it
     * reports the event handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        boolean hitOverlay = false;
        float x = e.getRawX();
        float y = e.getRawY();
        if (overlays != null)
            for (Overlay overlay : overlays) {
                View placeHolder = overlay.getViewPlaceholder();
                if (placeHolder != null) {
                    // The touch's raw screen coordinates are compared with the placeholder's
                    // position on the screen.
                    int[] onScreen = new int[2];
                    placeHolder.getLocationOnScreen(onScreen);
                    // The bounds test is strict, so a touch exactly on a placeholder's edge counts
                    // as outside.
                    if (x > onScreen[0] && y > onScreen[1] && x < placeHolder.getWidth() + onScreen[0] && y < placeHolder.getHeight() + onScreen[1]) {
                        hitOverlay = true;
                        break;
                    }
                }
            }
        if (gestureDetector == null)
            return (!hitOverlay || super.dispatchTouchEvent(e));
        // sopra un overlay il tocco passa direttamente alle view, senza gesture detector
        return ((!hitOverlay && gestureDetector.onTouchEvent(e)) || super.dispatchTouchEvent(e));
    }

    /**
     * Lists MuPDF outline entries as rows; a null outline shows no rows.
     */
    private class OutlineAdapter extends BaseAdapter {
        private OutlineItem[] outlineItem;

        private OutlineAdapter(OutlineItem[] item) {
            outlineItem = item;
        }

        @Override
        public int getCount() {
            if (outlineItem != null)
                return outlineItem.length;
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (outlineItem != null)
                return outlineItem[position];
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_outline, parent, false);
                holder = new ViewHolder();
                holder.textViewSpace = convertView.findViewById(R.id.textViewSpace);
                holder.textViewTitle = convertView.findViewById(R.id.textViewTitleOutline);
                holder.textViewNrPage = convertView.findViewById(R.id.textViewNrPage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Nested entries show the spacer view, and top-level entries hide it.
            if (outlineItem[position].level > 0)
                holder.textViewSpace.setVisibility(View.VISIBLE);
            else
                holder.textViewSpace.setVisibility(View.GONE);
            holder.textViewTitle.setText(outlineItem[position].title);
            holder.textViewNrPage.setText(String.valueOf(outlineItem[position].page));
            return convertView;
        }
    }

    /**
     * One adapter type serves the thumbnail strip (LIST) and both grids (GRID). It always reports
     * every page, and filtering hides rows instead of removing them.
     */
    private class ImageAdapterRecyclerView extends RecyclerView.Adapter<ImageAdapterRecyclerView.ViewHolder> {
        private static final int GRID = 0;
        private static final int LIST = 1;
        /**
         * This field shadows the static outer MuCore and holds the core passed to the constructor.
         */
        private MuPDFCore MuCore;
        private int viewType;
        private boolean mustFilter;

        ImageAdapterRecyclerView(MuPDFCore muPDFCore, int viewType) {
            MuCore = muPDFCore;
            this.viewType = viewType;
        }

        @Override
        public int getItemCount() {
            return MuCore.countPages();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * notifyDataSetChanged rebinds every row so the filter is applied to views already on
         * screen.
         */
        private void filterView(boolean mustFilter) {
            this.mustFilter = mustFilter;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.miniature, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Thumbnail width follows the page's aspect ratio: a 600 x 800 page at height 150 gets
            // width 112. AsyncMiniatureRetrieve renders the image off the main thread into the
            // holder.
            PointF pointF = MuCore.getPageSize(position);
            final float pageWidth = pointF.x;
            final float pageHeight = pointF.y;

            if (viewType == LIST) {
                int heightMiniature = 150;
                final int widthMiniature = (int) ((heightMiniature * pageWidth) / pageHeight);
                new AsyncMiniatureRetrieve(holder.imageViewMiniature, MuCore, new File(dirCache)).execute(holder.getAdapterPosition(), widthMiniature, heightMiniature, 0, 0, widthMiniature, heightMiniature);
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(widthMiniature, heightMiniature);
                layoutParams.setMargins(10, 10, 10, 10);
                holder.v.setLayoutParams(layoutParams);

                holder.v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Converts the tapped document page to an item in landscape, so page 5
                        // becomes spread (5 + 1) / 2 = 3.
                        int actualNumberPage = holder.getAdapterPosition();
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            actualNumberPage = (actualNumberPage + 1) / 2;
                        if (actualNumberPage < 0 || actualNumberPage >= MuCore.countPages())
                            return;
                        setPageIntoGalleryPage(actualNumberPage, false);
                        stopVideo();
                    }
                });
            } else if (viewType == GRID) {
                // Grid thumbnails are 100 pixels high, or 400 on screens whose pixel product
                // exceeds 384000.
                int heightMiniature = 100;
                if (displaySize > 384000)
                    heightMiniature = 400;
                final int widthMiniature = (int) ((heightMiniature * pageWidth) / pageHeight);
                new AsyncMiniatureRetrieve(holder.imageViewMiniature, MuCore, new File(dirCache)).execute(holder.getAdapterPosition(), widthMiniature, heightMiniature, 0, 0, widthMiniature, heightMiniature);
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(widthMiniature, heightMiniature);
                layoutParams.setMargins(10, 30, 10, 30);
                holder.v.setLayoutParams(layoutParams);

                holder.v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A grid tap returns to the reading view: grids and outline are hidden,
                        // the search button is back, and placeholders and edge buttons are shown.
                        relHighBar.setVisibility(View.VISIBLE);
                        relHighBar.bringToFront();
                        int actualNumberPage = holder.getAdapterPosition();
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            actualNumberPage = (actualNumberPage + 1) / 2;
                        if (actualNumberPage >= 0 && actualNumberPage < MuCore.countPages()) {
                            setPageIntoGalleryPage(actualNumberPage, true);
                            stopVideo();
                        }
                        gridViewPage.setVisibility(View.GONE);
                        gridBookmarkPage.setVisibility(View.GONE);
                        listViewOutline.setVisibility(View.GONE);
                        outlineButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.VISIBLE);
                        if (galleryPages != null) {
                            galleryPages.setVisibility(View.VISIBLE);
                        }
                        setVisibilityAllOverlayPlaceholder(View.VISIBLE);
                        prevPageButton.setVisibility(View.VISIBLE);
                        nextPageButton.setVisibility(View.VISIBLE);
                    }
                });

                // When filtering, pages without a bookmark are hidden. The badge shows on
                // bookmarked pages, and tapping it toggles the bookmark off and hides the badge.
                boolean pageIsBookmarked = BookmarkManager.pageIsBookmarked(getApplicationContext(), idIssue, position);
                if (mustFilter)
                    holder.v.setVisibility(pageIsBookmarked ? View.VISIBLE : View.GONE);
                holder.imageButtonBookmark.setVisibility(pageIsBookmarked ? View.VISIBLE : View.GONE);
                holder.imageButtonBookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        manageBookmark(holder.getAdapterPosition());
                        holder.imageButtonBookmark.setVisibility(View.GONE);
                    }
                });
            }

        }

        class ViewHolder extends RecyclerView.ViewHolder {
            View v;
            ImageView imageViewMiniature;
            ImageButton imageButtonBookmark;

            ViewHolder(View v) {
                super(v);
                this.v = v;
                imageViewMiniature = v.findViewById(R.id.imageViewMiniature);
                imageButtonBookmark = v.findViewById(R.id.imageViewBookmark);
            }
        }
    }

    private class ViewHolder {
        TextView textViewNrPage;
        TextView textViewSpace;
        TextView textViewTitle;
    }

    /**
     * Holds one PDFPage per item, keyed by getPageNumber of the item index, so keys are document
     * pages in portrait and doubled indexes in landscape.
     */
    class PageAdapterRecyclerView extends RecyclerView.Adapter<PageAdapterRecyclerView.ViewHolder> {
        HashMap<Integer, PDFPage> pdfPages = new HashMap<>();

        PageAdapterRecyclerView() {
            for (int i = 0; i < MuCore.countPages(); i++) {
                int indexPage = getPageNumber(i);
                // Portrait screens with a pixel product up to 384000 get pages 70 pixels shorter.
                // Up to 120000, the entry is replaced by one 20 pixels narrower at full height;
                // 320 x 480 = 153600 takes only the first case.
                if (screenWidth < screenHeight) {
                    //verticale
                    int display = screenWidth * screenHeight;
                    //schermi molto piccoli
                    if (display <= 384000) {
                        pdfPages.put(indexPage, new PDFPage(indexPage, new File(dirCache), MuCore, screenWidth, screenHeight - 70));
                        if (display <= 120000)
                            pdfPages.put(indexPage, new PDFPage(indexPage, new File(dirCache), MuCore, screenWidth - 20, screenHeight));
                    } else
                        pdfPages.put(indexPage, new PDFPage(indexPage, new File(dirCache), MuCore, screenWidth, screenHeight));
                } else
                    //orizzontale
                    pdfPages.put(indexPage, new PDFPage(indexPage, new File(dirCache), MuCore, screenWidth, screenHeight));
            }
        }

        /**
         * Takes an item index, not a document page: in landscape item 3 looks up key 6.
         */
        PDFPage getItem(int indexPage) {
            indexPage = getPageNumber(indexPage);
            return pdfPages.get(indexPage);
        }

        PDFPage getFirstItem() {
            return pdfPages.get(0);
        }

        /**
         * Landscape items are spreads: 10 pages give 10 / 2 + 1 = 6 items, and 9 pages give 5.
         */
        @Override
        public int getItemCount() {
            //con organizzazione orrizzontale (drawable-land) bisonga raddoppiare
            if (screenWidth < screenHeight)
                return MuCore.countPages();
            else
                return (MuCore.countPages() / 2) + 1;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each item is a full-size ViewPDFPage, so one item fills the gallery.
            ViewPDFPage viewPDFPage = new ViewPDFPage(getApplicationContext());
            final RecyclerView.LayoutParams lp =
                    new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.MATCH_PARENT);
            viewPDFPage.setLayoutParams(lp);
            return new ViewHolder(viewPDFPage);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            int indexPage = getPageNumber(position);

            // Linking the PDFPage and its view both ways lets resetZoom and the search code reach
            // the bound view through the adapter.
            holder.viewPDFPage.setTag(pdfPages.get(indexPage));
            pdfPages.get(indexPage).setViewPDFPage(holder.viewPDFPage);
            // Binding a page stops any video the overlay manager is playing, then draws the page
            // unzoomed.
            PageOverlayManager.getInstance().stopVideo();


            holder.viewPDFPage.changePage = true;
            holder.viewPDFPage.setZoomOrig();
            holder.viewPDFPage.drawPage();
        }

        /**
         * Doubles the index in landscape so item n maps to the left page of its spread.
         */
        private int getPageNumber(int indexPage) {
            if (screenWidth > screenHeight)
                indexPage = indexPage * 2;
            return indexPage;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            ViewPDFPage viewPDFPage;

            ViewHolder(ViewPDFPage viewPDFPage) {
                super(viewPDFPage);
                this.viewPDFPage = viewPDFPage;
            }

        }
    }

    /**
     * Opens the result list; request code 1 is the one onActivityResult accepts.
     */
    public void setSearchResult(String searchString, int[] searchResult) {
        Intent intent = new Intent(this, SearchResultActivity.class);
        intent.putExtra("searchString", searchString);
        intent.putExtra("numPage", searchResult);
        startActivityForResult(intent, 1);
    }

    /**
     * Shows the spinner only if search() has already created it.
     */
    public void startProgressUpdate() {
        if (progressDialog != null)
            progressDialog.show();
    }

    /**
     * Cancels the running search with interruption and closes the spinner. It is also the
     * spinner's cancel listener, so cancelling the dialog stops the task.
     */
    public void killSearch() {
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
            this.searchTask = null;
        }
        if (progressDialog != null)
            progressDialog.cancel();
    }

    /**
     * Creates the spinner without showing it, since startProgressUpdate does that, then starts the
     * search off the main thread on MuCore.
     */
    public void search(String text) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Cerca");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                killSearch();
            }
        });

        searchTask = new AsyncSearchTaskSimple(PDFActivity.this, MuCore);
        searchTask.execute(text);
    }

    /**
     * The dialog is prefilled with the last search text. OK starts a search but leaves the dialog
     * open until searchNotFound or closeDialogSearch dismisses it.
     */
    public void showFindDialog() {
        dialogSearch = new Dialog(this);
        dialogSearch.setTitle(getString(R.string.find_dialog_title));
        dialogSearch.setContentView(R.layout.dialog_search);
        final EditText editSearch = dialogSearch.findViewById(R.id.editTextSearch);
        editSearch.setText(searchText);

        Button buttonOK = dialogSearch.findViewById(R.id.buttonOk);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText = editSearch.getText().toString();
                search(searchText);
            }
        });

        Button buttonCancel = dialogSearch.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                killSearch();
                dialogSearch.dismiss();
            }
        });
        dialogSearch.show();
    }

    /**
     * Exceptions are swallowed, for example when either dialog was never created.
     */
    public void searchNotFound() {
        try {
            dialogSearch.dismiss();
            progressDialog.dismiss();
        } catch (Exception e) {

        }
    }

    /**
     * Dismisses the spinner both through myHandler and directly; exceptions are swallowed.
     */
    public void closeDialogSearch() {
        try {
            dialogSearch.dismiss();
            showMessageOnOutput("closeProgress");
            progressDialog.dismiss();
        } catch (Exception e) {

        }
    }

    /**
     * Stores the results where onActivityResult can read the chosen hit by index and sends the
     * page number of each hit to SearchResultActivity. A null or empty list does nothing.
     */
    public void setSearchResult(ArrayList<SearchTaskResultSimple> searchResultArray) {
        if (searchResultArray != null && searchResultArray.size() > 0) {
            GeneralScopeVariable.searchResult = searchResultArray;
            int[] pagNumber = new int[searchResultArray.size()];
            for (int i = 0; i < searchResultArray.size(); i++)
                pagNumber[i] = searchResultArray.get(i).pageNumber;
            setSearchResult(searchResultArray.get(0).searchString, pagNumber);
        }
    }

    //when scroller scrolled this method is called sending the current position. when change orientation screen
    //the value is -1 and we use the global actualNumberPage;

    public void setPageIntoGalleryPage(int position, Boolean smoothScroll) {
        // Old search boxes go first, because their positions belong to the page being left.
        removeOldSearch();
        if (galleryPages == null)
            return;
        // A negative position keeps actualNumberPage, as onCreate does with -1.
        if (position >= 0)
            actualNumberPage = position;
        // Flings scroll smoothly; buttons, the outline and search results jump.
        if (smoothScroll) {
            galleryPages.smoothScrollToPosition(actualNumberPage);
        } else
            galleryPages.scrollToPosition(actualNumberPage);
        //segna pagina
        setImageIconBookmark(bookmarkButton, BookmarkManager.pageIsBookmarked(getApplicationContext(), idIssue, getActualBasePage()));
        // Zoom, media and overlays are reset after the scroll call, so overlays are rebuilt for
        // the new actualNumberPage.
        resetZoom();
        stopVideo();
        getOverlayForPage(true, 1, 0, 0, 0, 0);

        // With a chosen hit, its boxes are drawn on the page just shown.
        if (pageSearch == -1)
            return;
        setSearchResultIntoPdfPage(actualNumberPage);
    }

    //metodo di callback quando si torna dalla pagina di scelta della ricerca effettuata
    @Override
    protected void onActivityResult(int requestcode, int resultcode,
                                    Intent intent) {
        // Request code 1 is the one used when opening SearchResultActivity. The result code is
        // RESULT_FIRST_USER plus the index of the chosen entry in the shared result list, so a
        // cancel and any value outside that list are ignored.
        super.onActivityResult(requestcode, resultcode, intent);
        // A result of RESULT_FIRST_USER + 2 becomes index 2; a cancel goes negative and is
        // ignored.
        resultcode -= RESULT_FIRST_USER;
        if (GeneralScopeVariable.searchResult != null && resultcode >= 0 && GeneralScopeVariable.searchResult.size() > resultcode && requestcode == 1) {
            pageSearch = GeneralScopeVariable.searchResult.get(resultcode).pageNumber;
            int pageToGo = pageSearch;
            // In landscape the hit's page becomes a spread: page 7 goes to item (7 + 1) / 2 = 4.
            if (screenWidth > screenHeight)
                pageToGo = (pageToGo + 1) / 2;

            pointerSearchResult = resultcode;
            setPageIntoGalleryPage(pageToGo, false);
            stopVideo();
        }
    }

    /**
     * Waits 10 ms when the page view is already bound, otherwise 500 ms so the RecyclerView can
     * bind it after the scroll. It then reads that view's current transform and draws the boxes.
     */
    private void setSearchResultIntoPdfPage(final int numPage) {
        if (GeneralScopeVariable.searchResult != null && GeneralScopeVariable.searchResult.size() > pointerSearchResult) {
            if (galleryPages == null || galleryPages.getAdapter() == null)
                return;
            PDFPage pdfPage = ((PageAdapterRecyclerView) galleryPages.getAdapter()).getItem(numPage);
            int delay = 500;
            if (pdfPage != null && pdfPage.getViewPDFPage() != null)
                delay = 10;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    PDFPage pdfPage = ((PageAdapterRecyclerView) galleryPages.getAdapter()).getItem(numPage);
                    if (pdfPage != null && pdfPage.getViewPDFPage() != null) {
                        int y = pdfPage.getViewPDFPage().getMyTop();
                        int x = pdfPage.getViewPDFPage().getMyLeft();
                        int oldStartX = pdfPage.getViewPDFPage().getOldStartX();
                        int oldStartY = pdfPage.getViewPDFPage().getOldStartY();
                        float zoomFactor = pdfPage.getViewPDFPage().getScaleFactor();
                        float sumFactor = pdfPage.getViewPDFPage().getSumFactor();
                        int leftMargin = pdfPage.getLeftMargin();
                        int topMargin = pdfPage.getTopMargin();
                        boolean rescale = pdfPage.getViewPDFPage().getRestartScaled();
                        refreshSearchResultIntoPdfPage(pageSearch, pdfPage.getWidth(), x, y, oldStartX, oldStartY, rescale, zoomFactor, sumFactor, leftMargin, topMargin);
                    }
                }
            }, delay);
        }
    }

    /**
     * Search boxes are in document coordinates and both axes are scaled by rendered width /
     * document page width. A 600-wide page rendered at 1200 gives coefficient 2, so left 50
     * becomes 100 at zoom 1; zoom and pan then apply as for overlays.
     */
    private void refreshSearchResultIntoPdfPage(int numPage, float pageWidth, int x, int y, int oldStartX, int oldStartY, boolean rescale, float zoomFactor, float sumFactor, int leftMargin, int topMargin) {
        removeOldSearch();
        // devo calcolare la grandezza in scala della pagina rispetto alla vista orriginale
        float coefPageWidth = pageWidth / MuCore.getPageSize(getActualBasePage()).x;
        if (pointerSearchResult < 0)
            return;
        RectF[] searchResultRect = GeneralScopeVariable.searchResult.get(pointerSearchResult).searchBoxes;
        if (searchResultRect == null)
            return;
        // calcolo le diffrenze di bordo rispetto alla vista originale
        for (RectF rectF : searchResultRect) {
            float left = rectF.left * zoomFactor * coefPageWidth - oldStartX + (int) (x * zoomFactor);
            float top = rectF.top * zoomFactor * coefPageWidth - oldStartY + (int) (y * zoomFactor);
            float right = rectF.right * zoomFactor * coefPageWidth - oldStartX + (int) (x * zoomFactor);
            float bottom = rectF.bottom * zoomFactor * coefPageWidth - oldStartY + (int) (y * zoomFactor);

            // In landscape, an odd numPage is placed on the left with the margin added when
            // unzoomed. Page 0 and the other even pages shift into the right half, losing the
            // scaled margin when zoomed.
            if (screenWidth > screenHeight) {
                if (numPage == 0) {
                    left = left + ((screenWidth / 2) * zoomFactor);
                    right = right + ((screenWidth / 2) * zoomFactor);
                    if (zoomFactor != 1) {
                        left -= leftMargin * zoomFactor;
                        right -= leftMargin * zoomFactor;
                    }
                } else if (((numPage + 1) % 2) == 0) {
                    if (zoomFactor == 1) {
                        left += leftMargin;
                        right += leftMargin;
                    }
                } else {
                    left = left + ((screenWidth / 2) * zoomFactor);
                    right = right + ((screenWidth / 2) * zoomFactor);
                    if (zoomFactor != 1) {
                        left -= leftMargin * zoomFactor;
                        right -= leftMargin * zoomFactor;
                    }
                }
            } else {
                // In portrait, boxes move down by the page's top margin, scaled when zoomed.
                if (zoomFactor != 1) {
                    top += topMargin * zoomFactor;
                    bottom += topMargin * zoomFactor;
                } else {
                    top += topMargin;
                    bottom += topMargin;
                }
            }

            // Each box becomes a semi-transparent red view on the root layout, recorded so
            // removeOldSearch can detach it.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
            lp.width = (int) (right - left);
            lp.height = (int) (bottom - top);
            lp.leftMargin = (int) left;
            lp.topMargin = (int) top;
            View view = new View(this);
            view.setBackgroundColor(Color.argb(50, 255, 0, 0));
            view.setVisibility(View.VISIBLE);
            activityLayout.addView(view, lp);
            listSearchView.add(view);
        }
    }

    /**
     * Detaches every highlight view recorded in listSearchView from the root layout.
     */
    private void removeOldSearch() {
        for (View view : listSearchView) {
            activityLayout.removeView(view);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        // Saves the item index; onCreate converts it if the orientation changes.
        savedInstanceState.putInt("pageNumber", actualNumberPage);

        if (screenWidth < screenHeight)
            savedInstanceState.putBoolean("wasPortrait", true);
        else
            savedInstanceState.putBoolean("wasPortrait", false);
    }

    /**
     * Cues, without playing, only on a fresh initialization with a film set, and hides the
     * fullscreen button.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        if (!wasRestored && !youtubeFilm.isEmpty()) {
            youtubePlayer = player;
            player.setShowFullscreenButton(false);
            player.cueVideo(youtubeFilm);
        }
    }

    /**
     * Supplies the superclass with the first YouTubePlayerView among the root's direct children,
     * or null if none was opened.
     */
    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return findYoutubePlayerView();
    }

    private YouTubePlayerView findYoutubePlayerView() {
        for (int i = 0; i < activityLayout.getChildCount(); i++) {
            View child = activityLayout.getChildAt(i);
            if (child instanceof YouTubePlayerView) {
                return (YouTubePlayerView) child;
            }
        }
        return null;
    }

    /**
     * Reads the launch extras. Besides filling its own fields, it sets the outer dirCache and
     * actualNumberPage and tells PageOverlayManager the issue. It returns null when there are no
     * extras.
     */
    private class SetDataFromIntent {
        private String nomeFile;
        private String numberIssue;
        private int idIssue;

        String getNomeFile() {
            return nomeFile;
        }

        String getNumberIssue() {
            return numberIssue;
        }

        int getIdIssue() {
            return idIssue;
        }

        SetDataFromIntent invoke() {
            Bundle extras = getIntent().getExtras();
            if (extras == null)
                return null;
            nomeFile = extras.getString("nomeFile");
            numberIssue = extras.getString("numberIssue");
            // Bundle.getInt gives 0 for a missing key, so an absent "idIssue" becomes issue 0.
            idIssue = extras.getInt("idIssue");
            PageOverlayManager.getInstance().setIssue(idIssue);
            dirCache = extras.getString("dirCache");
            try {
                // Without a "page" extra this sets actualNumberPage to 0.
                actualNumberPage = extras.getInt("page");
            } catch (Exception ignored) {
            }
            return this;
        }
    }
}
