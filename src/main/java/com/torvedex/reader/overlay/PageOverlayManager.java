/*
 * Process-wide singleton that answers overlay and page-size queries for one selected issue from
 * the global catalog, and relays zoom, scroll, search and video events to a single attached
 * listener. setIssue must find a match before the query methods return anything but null or 0, and
 * a listener must be attached for the relay methods to have any effect; each relay method is a
 * silent no-op while none is attached.
 */
package com.torvedex.reader.overlay;

import com.solvaza.GeneralScopeVariable;
import com.solvaza.Issue;

import java.util.ArrayList;

public class PageOverlayManager {
    private static PageOverlayManager pageOverlayManager = new PageOverlayManager();
    private Issue issue;
    private PageManagerInterface observer;

    private PageOverlayManager() {

    }

    public static PageOverlayManager getInstance() {
        return pageOverlayManager;
    }

    public void setIssue(int issueId) {
        // With no catalog loaded the previous selection stays in place.
        if (GeneralScopeVariable.catalog == null || GeneralScopeVariable.catalog.issues == null) {
            return;
        }
        // The loop does not break, so if several issues share the id the last one wins; if none
        // matches, the previously selected issue is kept.
        for (Issue issue : GeneralScopeVariable.catalog.issues) {
            if (issue.issueId == issueId) {
                this.issue = issue;
            }
        }
    }

    /**
     * Returns null both when no issue is selected and when the page has no overlay entry, so
     * callers cannot tell these cases apart.
     */
    public ArrayList<Overlay> getOverlayForPage(int page) {
        if (issue == null)
            return null;

        PageOverlay pageOverlay = issue.pagesOverlay.get(page);

        if (pageOverlay == null)
            return null;

        return pageOverlay.getOverlays();
    }

    public interface PageManagerInterface {
        void onRequestRefreshOverlay(float zoomFactor, int oldStartX, int oldStartY, int x, int y);

        void onRequestSearchRefresh(int pageWidth, int oldStartX, int oldStartY, int x, int y, boolean rescale, float zoomFactor, float sumFactor, int leftMargin, int topMargin);

        void onRequestStopVideo();

        void isZoomed(boolean value);

        void setVisibilityAllOverlayPlaceholder(int visibility);
    }

    /**
     * Holds one listener only; attaching another replaces the first.
     */
    public void attachListener(PageManagerInterface observer) {
        this.observer = observer;
    }

    public void refreshOverlay(float zoomFactor, int oldStartX, int oldStartY, int x, int y) {
        if (observer == null)
            return;
        observer.onRequestRefreshOverlay(zoomFactor, oldStartX, oldStartY, x, y);
    }

    public void refreshSearch(int pageWidth, int oldStartX, int oldStartY, int x, int y, boolean rescale, float zoomFactor, float sumFactor, int leftMargin, int topMargin) {
        if (observer == null)
            return;
        observer.onRequestSearchRefresh(pageWidth, oldStartX, oldStartY, x, y, rescale, zoomFactor, sumFactor, leftMargin, topMargin);
    }

    public void stopVideo() {
        if (observer == null)
            return;
        observer.onRequestStopVideo();
    }

    public void setPageZoomed(boolean value) {
        if (observer == null)
            return;
        observer.isZoomed(value);
    }

    public void detachListener() {
        observer = null;
    }

    /**
     * When the page has no entry the previous page's entry is used, e.g. a request for page 7 with
     * no entry reads page 6's width; 0 means neither page has an entry or no issue is selected.
     */
    public int getPageWidth(int page) {
        if (issue == null)
            return 0;

        PageOverlay pageOverlay = issue.pagesOverlay.get(page);

        if (pageOverlay == null)
            pageOverlay = issue.pagesOverlay.get(page - 1);

        if (pageOverlay == null)
            return 0;

        return pageOverlay.getWidth();
    }

    /**
     * Uses the same one-page fallback as getPageWidth, returning 0 in the same cases.
     */
    public int getPageHeight(int page) {
        if (issue == null)
            return 0;

        PageOverlay pageOverlay = issue.pagesOverlay.get(page);

        if (pageOverlay == null)
            pageOverlay = issue.pagesOverlay.get(page - 1);

        if (pageOverlay == null)
            return 0;

        return pageOverlay.getHeight();
    }

    public void setVisibilityAllOverlayPlaceholder(int visibility){
        if(observer == null)
            return;

        observer.setVisibilityAllOverlayPlaceholder(visibility);
    }
}
