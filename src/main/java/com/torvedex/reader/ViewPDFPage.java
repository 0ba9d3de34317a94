/*
 * Shows one rendered page bitmap, or two side by side in landscape, and lets the user zoom with a
 * pinch or a double tap and pan once zoomed. Touches go through onTouch to an ACTION_UP handler, a
 * GestureDetector and a ScaleGestureDetector, which all update shared zoom state: scaleFactor,
 * sumFactor, the zoom centre and the pan offsets left and top. drawPage then starts
 * AsyncImageRetrieve renders, the setPdfBitmap* callbacks store the results in bSave, and onDraw
 * paints them. The view's tag must be a PDFPage, which supplies mode, sizes, margins and page
 * numbers, and the PageOverlayManager singleton is kept in step with every zoom and pan.
 */
package com.torvedex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.torvedex.reader.overlay.PageOverlayManager;

/**
 * Registers itself as its own touch listener in the constructor, so every touch on the view
 * reaches onTouch.
 */
public class ViewPDFPage extends View implements View.OnTouchListener {
    /**
     * Lower bound of the pinch clamp in onScale; 1 is the unzoomed page.
     */
    private static float MIN_SCALE_FACTOR = 1.f;
    /**
     * Upper pinch bounds per mode; the double tap also steps through fractions of these values.
     */
    private static float MAX_SCALE_FACTOR_LANDSCAPE = 2.2f;
    private static float MAX_SCALE_FACTOR_PORTRAIT = 3.0f;

    // Variabili per l'offset e la dimensione degli elementi all'interno del PDFPage
    private int top = 0;
    /**
     * left and top are pan offsets in unscaled page units: onScroll adds -distance / scaleFactor,
     * and drawing and render requests multiply them back by scaleFactor.
     */
    private int left = 0;
    /**
     * Pixel offset of the zoomed area's origin, computed by the drawPage* methods; a later rescale
     * starts from it, and it is passed to the overlay manager.
     */
    private int oldStartX = 0;
    private int oldStartY = 0;

    /**
     * All three handlers are created in setTouchDetector, which the constructor runs before any
     * touch can arrive.
     */
    private OnTouchListener gestureListener = null;
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleGestureDetector = null;
    /**
     * While true, the next portrait bitmap also becomes bSave, and a landscape half may start a
     * merge; each bitmap callback and onScaleBegin set it to false.
     */
    protected Boolean changePage = true;
    /**
     * scaleFactor is the absolute zoom; factor is the ratio of the last pinch step, and
     * previousScale is the scale before that step.
     */
    private float scaleFactor = 1;
    private float factor = 1;
    private float previousScale = 1;
    /**
     * Set when onScroll actually moves the page; the ACTION_UP handler clears it and re-renders at
     * the new position.
     */
    private Boolean scrolling = false;

    /**
     * The pinch paths switch on anti-aliasing, filtering and dither and never switch them off, so
     * later draws with this paint keep them.
     */
    private Paint paint = new Paint();


    /**
     * sumFactor is the product of the step ratios since the current pinch began, that is, the zoom
     * change of this pinch; saveSumFactor keeps the first pinch's value so landscape can stack it
     * when a second pinch starts.
     */
    private float saveSumFactor = 1;
    private float sumFactor = 1;
    /**
     * Zoom centre in view pixels, taken from the pinch focus or the double-tap point; a rescale
     * recomputes it.
     */
    private int xCenterZoom = 0;
    private int yCenterZoom = 0;
    private int saveXCenterZoom = 0;
    private int saveYCenterZoom = 0;
    /**
     * Bitmap that is scaled during a landscape pinch and in the fallback draw path; in landscape
     * it is two page widths wide.
     */
    private Bitmap bSave = null;
    /**
     * When set, the portrait rendering pass paints white instead of MuPdfBitmap.
     */
    private boolean isInvalid;

    /**
     * Latest portrait render; the DX bitmap is drawn in the right half of a landscape spread and
     * the SX bitmap in the left half.
     */
    private Bitmap MuPdfBitmap = null;
    private Bitmap MuPdfBitmapDX = null;
    private Bitmap MuPdfBitmapSX = null;

    /**
     * pinchActive lasts for one pinch; rendering is a one-shot request for the next onDraw; scaled
     * marks that a pinch has ended; rescale asks the next drawPage* to build on oldStartX/Y;
     * readyPartOfBitmap marks one landscape half as waiting; restartScaled marks a second pinch.
     */
    private Boolean pinchActive = false;
    private Boolean rendering = false;
    private Boolean scaled = false;
    private Boolean rescale = false;
    private Boolean readyPartOfBitmap = false;
    private Boolean restartScaled = false;

    /**
     * Returns the pan offset, not the layout position that View.getLeft() reports.
     */
    public int getMyLeft() {
        return left;
    }

    public int getMyTop() {
        return top;
    }

    public int getOldStartX() {
        return oldStartX;
    }

    public int getOldStartY() {
        return oldStartY;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public float getSumFactor() {
        return sumFactor;
    }

    /**
     * Builds the scroll, double-tap and scale handlers; all of them read and write this view's
     * fields directly.
     */
    private void setTouchDetector() {
        GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent event) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                // At scale 1 the page cannot be dragged, and the event stays unconsumed.
                if (scaleFactor == 1)
                    return false;
                // Moves of up to 4 px on both axes are ignored as jitter; a larger move stops any
                // playing video first.
                if (Math.abs(distanceX) > 4 || Math.abs(distanceY) > 4) {
                    PageOverlayManager.getInstance().stopVideo();

                } else {
                    return false;
                }

                // The horizontal result is passed into the vertical check, so both axes are always
                // evaluated and a move on either one triggers the redraw.
                if (setMoveVertical(distanceY, setMoveHorizontal(distanceX))) {
                    invalidate();
                    // Overlays and search highlights follow the new pan only when some axis
                    // actually moved.
                    PageOverlayManager.getInstance().refreshOverlay(scaleFactor, oldStartX, oldStartY, left, top);
                    PageOverlayManager.getInstance().refreshSearch(((PDFPage) getTag()).getWidth(), oldStartX, oldStartY, left, top, rescale,
                            scaleFactor, sumFactor, ((PDFPage) getTag()).getLeftMargin(), ((PDFPage) getTag()).getTopMargin());
                }

                return true;
            }

            @SuppressWarnings("SuspiciousNameCombination")
            private Boolean setMoveVertical(float distanceY, Boolean moveVertical) {

                // Page height in screen pixels at the current zoom.
                float heightScreen = ((PDFPage) getTag()).getHeight() * scaleFactor;
                float topMargin = ((PDFPage) getTag()).getTopMargin() * scaleFactor;

                Log.d("Lavoro", "distanceY" + distanceY + " heightScreen - oldStartY + top * scaleFactor - distanceY" +
                        (heightScreen - oldStartY + top * scaleFactor - distanceY));
                Log.d("Lavoro", "((PDFPage)ViewPDFPage.this.getTag()).getScreenHeight()" + ((PDFPage) getTag()).getScreenHeight());


                // During a second pinch the top margin is left out of the vertical bounds.
                if (restartScaled)
                    topMargin = 0;

                // Scrolling down is allowed while the scaled page's bottom edge stays below the
                // screen, and scrolling up while its top edge stays above 0. Example: height 1000
                // at scale 2 gives 2000; with margin 0, oldStartY 500, top 0 and distanceY 10,
                // 2000 - 500 - 10 = 1490 exceeds a 1200 px screen, so it moves.
                if (distanceY > 0 && heightScreen + topMargin - oldStartY + top * scaleFactor - distanceY >
                        ((PDFPage) getTag()).getScreenHeight() || distanceY < 0 && topMargin -
                        oldStartY + top * scaleFactor - distanceY < 0) {
                    // The compound assignment casts back to int and truncates toward zero:
                    // distanceY 5 at scale 2 gives -2.5, so top drops by 2.
                    top += -distanceY / scaleFactor;
                    scrolling = true;
                    moveVertical = true;
                }

                return moveVertical;
            }

            private Boolean setMoveHorizontal(float distanceX) {
                float pageWidth;
                Boolean moveHorizontal = false;

                // Landscape shows two pages side by side, so the pannable width is doubled.
                if (((PDFPage) getTag()).getMode() == PDFPage.Mode.PORTRAIT) {
                    pageWidth = ((PDFPage) getTag()).getWidth();
                } else {
                    pageWidth = ((PDFPage) getTag()).getWidth() * 2;
                }

                // Same bounds as the vertical check: the right edge must stay past the screen
                // width, and the left edge must stay at or left of 0, with no margin term.
                if (distanceX > 0 && pageWidth * scaleFactor - oldStartX + left * scaleFactor - distanceX >
                        ((PDFPage) getTag()).getScreenWidth() || distanceX < 0 && -oldStartX + left * scaleFactor - distanceX < 0) {
                    left += -distanceX / scaleFactor;
                    scrolling = true;
                    moveHorizontal = true;
                }
                return moveHorizontal;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                                   float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {

            }

        };

        // On finger lift after a real pan, re-renders the area now on screen; other events pass
        // through unconsumed.
        gestureListener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (scrolling) {
                    scrolling = false;
                    drawPage();
                    return true;
                }
            }
            return false;
        };

        gestureDetector = new GestureDetector(this.getContext(), onGestureListener);
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // The tap point becomes the fixed point of the zoom.
                xCenterZoom = (int) event.getX();
                yCenterZoom = (int) event.getY();

                if (((PDFPage) getTag()).getMode() == PDFPage.Mode.PORTRAIT) {
                    // Portrait cycles 1 → 2.0 → 3.0 → 1: a pinched value in [1, 2) jumps to 2, one
                    // in [2, 3) jumps to 3, and 3 or more resets everything through setZoomOrig.
                    if (scaleFactor == 1) {
                        scaleFactor = 2 * MAX_SCALE_FACTOR_PORTRAIT / 3f;
                        PageOverlayManager.getInstance().setPageZoomed(true);
                    } else if (scaleFactor >= MAX_SCALE_FACTOR_PORTRAIT / 3
                            && scaleFactor < 2 * MAX_SCALE_FACTOR_PORTRAIT / 3) {
                        scaleFactor = 2 * MAX_SCALE_FACTOR_PORTRAIT / 3;
                        PageOverlayManager.getInstance().setPageZoomed(true);
                    } else if (scaleFactor >= 2 * MAX_SCALE_FACTOR_PORTRAIT / 3
                            && scaleFactor < MAX_SCALE_FACTOR_PORTRAIT) {
                        scaleFactor = MAX_SCALE_FACTOR_PORTRAIT;
                        PageOverlayManager.getInstance().setPageZoomed(true);
                    } else if (scaleFactor >= MAX_SCALE_FACTOR_PORTRAIT) {
                        PageOverlayManager.getInstance().setPageZoomed(false);
                        scaleFactor = 1;
                        setZoomOrig();
                    }

                } else {

                    // Landscape cycles 1 → 1.1 → 2.2 → 1, with a value in [1.1, 2.2) jumping to
                    // 2.2.
                    if (scaleFactor == 1) {
                        scaleFactor = MAX_SCALE_FACTOR_LANDSCAPE / 2f;
                        PageOverlayManager.getInstance().setPageZoomed(true);
                    } else if (scaleFactor >= MAX_SCALE_FACTOR_LANDSCAPE / 2
                            && scaleFactor < MAX_SCALE_FACTOR_LANDSCAPE) {
                        scaleFactor = MAX_SCALE_FACTOR_LANDSCAPE;
                        PageOverlayManager.getInstance().setPageZoomed(true);
                    } else if (scaleFactor >= MAX_SCALE_FACTOR_LANDSCAPE) {
                        PageOverlayManager.getInstance().setPageZoomed(false);
                        scaleFactor = 1;
                        setZoomOrig();
                    }
                }

                // drawPage runs first because in landscape and portrait it recomputes oldStartX/Y
                // synchronously, and the overlay refresh below reads those values.
                drawPage();
                PageOverlayManager.getInstance().refreshOverlay(scaleFactor, oldStartX, oldStartY, left, top);
                PageOverlayManager.getInstance().refreshSearch(((PDFPage) getTag()).getWidth(), oldStartX, oldStartY, left,
                        top, rescale, scaleFactor, sumFactor, ((PDFPage) getTag()).getLeftMargin(), ((PDFPage) getTag()).getTopMargin());

                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }
        });

        ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Records the scale before this step so the ratio of this step can be computed.
                previousScale = scaleFactor;

                if (((PDFPage) getTag()).getMode() == PDFPage.Mode.PORTRAIT) {
                    // Clamps to [MIN_SCALE_FACTOR, mode maximum]; for example 2.8 × 1.2 = 3.36 in
                    // portrait becomes 3.0.
                    scaleFactor = Math.min(Math.max(scaleFactor * detector.getScaleFactor(), MIN_SCALE_FACTOR),
                            MAX_SCALE_FACTOR_PORTRAIT);
                } else {
                    scaleFactor = Math.min(Math.max(scaleFactor * detector.getScaleFactor(), MIN_SCALE_FACTOR),
                            MAX_SCALE_FACTOR_LANDSCAPE);
                }

                // Results below 1.05 snap to exactly 1 and clear all zoom and pan state; for
                // example 1.03 becomes 1.
                if (scaleFactor < 1.05f) {
                    scaleFactor = 1;
                    setZoomOrig();
                    invalidate();
                    PageOverlayManager.getInstance().setPageZoomed(false);
                } else {
                    PageOverlayManager.getInstance().setPageZoomed(true);
                }

                // Returning false tells ScaleGestureDetector the event was not handled, so it
                // keeps accumulating span until a step changes the scale, such as when the scale
                // is pinned at a bound.
                if (scaleFactor == previousScale) {
                    return false;
                }
                // Example: going from 2.0 to 2.4 gives factor 1.2, and sumFactor is multiplied by
                // 1.2.
                factor = scaleFactor / previousScale;
                sumFactor = sumFactor * factor;

                invalidate();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Reinizializzo il sumFactor
                sumFactor = 1;
                // previousScale is overwritten on the first onScale, but it is reset here along
                // with the other per-pinch values.
                factor = 1;
                previousScale = 1;

                PageOverlayManager.getInstance().stopVideo();
                // With this false, render callbacks that arrive during the pinch leave bSave
                // alone, unless a landscape half is already waiting.
                changePage = false;
                xCenterZoom = (int) detector.getFocusX();
                yCenterZoom = (int) detector.getFocusY();
                pinchActive = true;
                // A pinch that starts after an earlier one has ended is a restart, which changes
                // both the landscape transform and the vertical bounds.
                if (scaled)
                    restartScaled = true;
                // Overlay placeholders stay hidden for the whole pinch and are shown again in
                // onScaleEnd.
                PageOverlayManager.getInstance().setVisibilityAllOverlayPlaceholder(View.GONE);
                PageOverlayManager.getInstance().stopVideo();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // The first pinch end only marks scaled; each later end sets rescale, so the next
                // drawPage* scales the previous offset by sumFactor instead of using the centre
                // alone.
                if (!scaled) {
                    scaled = true;
                } else {
                    restartScaled = false;
                    rescale = true;
                }
                // Renders before refreshing overlays so they receive the updated oldStartX/Y.
                drawPage();
                PageOverlayManager.getInstance().refreshOverlay(scaleFactor, oldStartX, oldStartY, left, top);
                PageOverlayManager.getInstance().refreshSearch(((PDFPage) getTag()).getWidth(), oldStartX, oldStartY, left, top, rescale,
                        scaleFactor, sumFactor, ((PDFPage) getTag()).getLeftMargin(), ((PDFPage) getTag()).getTopMargin());
                PageOverlayManager.getInstance().setVisibilityAllOverlayPlaceholder(View.VISIBLE);
                pinchActive = false;
            }

        };
        scaleGestureDetector = new ScaleGestureDetector(this.getContext(), onScaleGestureListener);

    }

    /**
     * This puts the view back in the unzoomed state. Pan, offsets, accumulated factors and the
     * rescale, scaled and restartScaled flags are all cleared.
     */
    public void setZoomOrig() {
        PageOverlayManager.getInstance().stopVideo();
        saveSumFactor = 1;
        scaleFactor = 1;
        sumFactor = 1;
        top = left = 0;
        oldStartX = oldStartY = 0;
        rescale = false;
        scaled = false;
        restartScaled = false;
    }

    public ViewPDFPage(Context context) {
        super(context);
        // setWillNotDraw(false) makes sure onDraw is called.
        this.setDrawingCacheEnabled(false);
        this.setOnTouchListener(this);
        setTouchDetector();
        this.setWillNotDraw(false);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Order: the ACTION_UP handler, then the gesture detector, then the scale detector;
        // returning true keeps the rest of each gesture coming to this view.
        gestureListener.onTouch(this, event);
        gestureDetector.onTouchEvent(event);
        scaleGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The tag must be a PDFPage, because its mode picks the drawing routine.
        if (((PDFPage) this.getTag()).getMode() == PDFPage.Mode.PORTRAIT) {
            drawPortrait(canvas);
        } else {
            setLandscape(canvas);
        }
    }


    /**
     * Draws in one of three states: a pinch scales bSave live, an armed rendering pass draws the
     * fresh halves directly, and otherwise bSave is drawn scaled and panned.
     */
    private void setLandscape(Canvas canvas) {
        try {
            if (pinchActive) {
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                canvas.save();
                // On a restart the saved transform of the first pinch is applied first, and the
                // current pinch is applied on top of it.
                if (restartScaled) {
                    canvas.scale(saveSumFactor, saveSumFactor, saveXCenterZoom, saveYCenterZoom);
                    canvas.scale(sumFactor, sumFactor, xCenterZoom, yCenterZoom);
                    canvas.drawBitmap(bSave, ((PDFPage) getTag()).getLeftMargin(), 0, paint);
                } else {
                    // On the first pinch the transform is remembered so a later restart can
                    // reproduce it.
                    saveSumFactor = sumFactor;
                    saveXCenterZoom = xCenterZoom;
                    saveYCenterZoom = yCenterZoom;
                    canvas.scale(sumFactor, sumFactor, xCenterZoom, yCenterZoom);
                    canvas.drawBitmap(bSave, ((PDFPage) getTag()).getLeftMargin(), 0, paint);
                }
                canvas.restore();
            } else if (rendering) {
                canvas.save();
                rendering = false;

                // Zoomed: the SX half goes at the origin and the DX half just right of it, using
                // SX's width or the scaled page width when SX is null. Page 0 draws only DX,
                // shifted by the scaled width, the pan and oldStartX, and the last page draws only
                // SX.
                if (scaleFactor != 1) {
                    if (((PDFPage) getTag()).getPageNumber() == 0) {
                        canvas.drawBitmap(MuPdfBitmapDX, ((PDFPage) getTag()).getWidth() * scaleFactor - oldStartX + left * scaleFactor,
                                0, paint);
                    } else if (((PDFPage) getTag()).getPageNumber() == ((PDFPage) getTag()).getNumPages()) {
                        canvas.drawBitmap(MuPdfBitmapSX, 0, 0, paint);
                    } else {
                        if (MuPdfBitmapSX != null && !MuPdfBitmapSX.isRecycled()) {
                            canvas.drawBitmap(MuPdfBitmapSX, 0, 0, paint);
                        }
                        if (MuPdfBitmapDX != null && !MuPdfBitmapDX.isRecycled()) {
                            if (MuPdfBitmapSX != null) {
                                canvas.drawBitmap(MuPdfBitmapDX, MuPdfBitmapSX.getWidth(), 0, paint);
                            } else {
                                canvas.drawBitmap(MuPdfBitmapDX, ((PDFPage) getTag()).getWidth() * scaleFactor, 0, paint);
                            }
                        }
                    }
                } else {
                    // Unzoomed: both halves are shifted by the left margin; with width 500 and
                    // margin 40, SX lands at x 40 and DX at x 540.
                    if (((PDFPage) getTag()).getPageNumber() == 0) {
                        canvas.drawBitmap(MuPdfBitmapDX, ((PDFPage) getTag()).getWidth() * scaleFactor + ((PDFPage) getTag()).getLeftMargin() * scaleFactor,
                                0, paint);
                    } else if (((PDFPage) getTag()).getPageNumber() == ((PDFPage) getTag()).getNumPages()) {
                        canvas.drawBitmap(MuPdfBitmapSX, ((PDFPage) getTag()).getLeftMargin() * scaleFactor, 0, paint);
                    } else {
                        if (MuPdfBitmapSX != null && !MuPdfBitmapSX.isRecycled()) {
                            canvas.drawBitmap(MuPdfBitmapSX, ((PDFPage) getTag()).getLeftMargin() * scaleFactor, 0, paint);
                        }
                        if (MuPdfBitmapDX != null && !MuPdfBitmapDX.isRecycled()) {
                            canvas.drawBitmap(MuPdfBitmapDX, ((PDFPage) getTag()).getLeftMargin() * scaleFactor
                                    + ((PDFPage) getTag()).getWidth() * scaleFactor, 0, paint);
                        }
                    }
                }
                canvas.restore();
            } else {

                // Fallback: scales about the zoom centre and draws bSave at the pan offset plus
                // margin, so a drag shows up immediately before the new render arrives.
                canvas.scale(scaleFactor, scaleFactor, xCenterZoom, yCenterZoom);
                if (bSave != null) {
                    canvas.drawBitmap(bSave, left + ((PDFPage) getTag()).getLeftMargin(), top, paint);

                }
            }
        } catch (Exception ex) {
            // Any drawing exception is printed and the frame is left as drawn so far.
            ex.printStackTrace();
        }
    }

    /**
     * Portrait version of the three states; here the pinch scales MuPdfBitmap rather than bSave.
     */
    private void drawPortrait(Canvas canvas) {
        try {
            if (pinchActive) {
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                canvas.save();
                canvas.scale(sumFactor, sumFactor, xCenterZoom, yCenterZoom);
                canvas.drawBitmap(MuPdfBitmap, 0, 0, paint);
                canvas.restore();
            } else if (rendering) {
                rendering = false;
                canvas.save();
                // drawPage sets isInvalid before invalidating, so the frame stays white until
                // setInvalid(false) is called.
                if (isInvalid){
                    canvas.drawARGB(255, 255,255,255);
                }
                else {
                    canvas.drawBitmap(MuPdfBitmap, 0, 0, paint);
                }
                canvas.restore();
            } else {

                canvas.scale(scaleFactor, scaleFactor, xCenterZoom, yCenterZoom);
                if (bSave != null) {
                    canvas.drawBitmap(bSave, left, top, paint);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Arms the one-shot direct draw for the next onDraw.
     */
    public void rendering() {

        rendering = true;
    }

    /**
     * Null results are ignored.
     */
    public void setPdfBitmapPortrait(Bitmap bitmap) {

        if (bitmap == null)
            return;
        // A bitmap wider than the page is discarded while unzoomed and disarms the pending direct
        // draw, so an oversized render never appears at scale 1.
        if (bitmap.getWidth() > ((PDFPage) ViewPDFPage.this.getTag()).getWidth() && scaleFactor == 1) {
            rendering = false;
        } else {
            MuPdfBitmap = bitmap;
            // Only the first bitmap after changePage is set becomes the bSave base.
            if (changePage)
                bSave = MuPdfBitmap;
            changePage = false;
        }
    }

    /**
     * Stores the DX half and merges the spread when the SX half is already waiting, or at once for
     * page 0, which has no SX half.
     */
    public void setPdfBitmapLandscapeDX(Bitmap bitmap) {

        if (bitmap == null)
            return;

        if (bitmap.getWidth() > ((PDFPage) ViewPDFPage.this.getTag()).getWidth() && scaleFactor == 1) {
            rendering = false;
        } else {
            MuPdfBitmapDX = bitmap;
            // Precedence: readyPartOfBitmap || (page 0 && changePage).
            if (readyPartOfBitmap || ((PDFPage) ViewPDFPage.this.getTag()).getPageNumber() == 0 && changePage) {
                mergePartIntoBsave();
                invalidate();
            } else if (changePage) {
                // The first half to arrive after a page change only marks itself as waiting.
                readyPartOfBitmap = true;
            }
            changePage = false;
        }
    }

    /**
     * Starts the DX render before anything else, even for a null bitmap, so for pages other than 0
     * the SX delivery chains into the DX request.
     */
    public void setPdfBitmapLandscapeSX(Bitmap bitmap) {

        drawPageDX();
        if (bitmap == null)
            return;

        if (bitmap.getWidth() > ((PDFPage) ViewPDFPage.this.getTag()).getWidth() && scaleFactor == 1) {
            rendering = false;
        } else {
            MuPdfBitmapSX = bitmap;
            // Precedence: (waiting && page != 0) || (last page && changePage); the last page has
            // no DX half, so it merges at once.
            if (readyPartOfBitmap && ((PDFPage) ViewPDFPage.this.getTag()).getPageNumber() != 0
                    || ((PDFPage) ViewPDFPage.this.getTag()).getPageNumber() == ((PDFPage) ViewPDFPage.this.getTag()).getNumPages()
                    && changePage) {
                mergePartIntoBsave();
                invalidate();
            } else if (changePage) {
                readyPartOfBitmap = true;
            }
            changePage = false;
        }
    }

    /**
     * Builds a fresh spread two page widths wide, for example 1200×800 for a 600×800 page, with SX
     * at x 0 and DX at x = width; page 0's left half and the last page's right half are filled
     * white.
     */
    private void mergePartIntoBsave() {
        // Cleared first so the next half to arrive starts a new pairing.
        readyPartOfBitmap = false;
        bSave = Bitmap.createBitmap(((PDFPage) getTag()).getWidth() * 2, ((PDFPage) getTag()).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bSave);
        canvas.save();

        if (((PDFPage) getTag()).getPageNumber() != 0) {
            try {
                canvas.drawBitmap(MuPdfBitmapSX, 0, 0, paint);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // This local paint shadows the field and is used only for the white fill.
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, ((PDFPage) getTag()).getWidth(), ((PDFPage) getTag()).getHeight(), paint);
        }

        if (((PDFPage) getTag()).getPageNumber() != ((PDFPage) getTag()).getNumPages()) {
            try {
                canvas.drawBitmap(MuPdfBitmapDX, ((PDFPage) getTag()).getWidth(), 0, paint);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(((PDFPage) getTag()).getWidth(), 0, ((PDFPage) getTag()).getWidth() * 2,
                    ((PDFPage) getTag()).getHeight(), paint);
        }
        canvas.restore();
    }

    // In base al modo (Portrait o Landscape) chiama drawPagePortrait, drawPageDX o drawPageSX.
    public void drawPage() {

        // Portrait blanks the view and arms a direct draw before requesting the render; landscape
        // starts with DX on page 0 and otherwise with SX, which chains into DX.
        if (((PDFPage) this.getTag()).getMode() == PDFPage.Mode.PORTRAIT) {
            setInvalid(true);
            rendering();
            invalidate();
            drawPagePortrait();
        } else {
            if (((PDFPage) this.getTag()).getPageNumber() == 0) {
                drawPageDX();
            } else {
                drawPageSX();
            }
        }
    }

    public void drawPageDX() {

        // Offset that keeps the point under the zoom centre fixed: centre 300 at scale 2 gives 600
        // - 300 = 300, and with a left margin of 40 the zoomed form gives (300 - 40) × 2 - 300 =
        // 220.
        int startX = (int) (xCenterZoom * scaleFactor) - xCenterZoom;
        int startY = (int) (yCenterZoom * scaleFactor) - yCenterZoom;

        if (scaleFactor != 1)
            startX = (int) ((xCenterZoom - ((PDFPage) getTag()).getLeftMargin()) * scaleFactor) - xCenterZoom;

        if (rescale) {
            rescale = false;
            // A rescale grows the previous origin by this pinch's sumFactor, then sets the centre
            // to startX / (scaleFactor - 1), the inverse of the plain formula, so later requests
            // reproduce this offset.
            startX = (int) ((xCenterZoom - ((PDFPage) getTag()).getLeftMargin() + oldStartX) * sumFactor) - xCenterZoom;
            startY = (int) ((oldStartY + yCenterZoom) * sumFactor) - yCenterZoom;
            xCenterZoom = (int) (startX / (scaleFactor - 1));
            yCenterZoom = (int) (startY / (scaleFactor - 1));
        } else {
            // Without a rescale, the new offsets become the origin for overlays and for the next
            // rescale.
            oldStartX = startX;
            oldStartY = startY;
        }

        (new AsyncImageRetrieve(this, ((PDFPage) getTag()).getMuCore(), AsyncImageRetrieve.Tipo.dx, scaleFactor,
                ((PDFPage) getTag()).getDirCache())).
                execute(((PDFPage) getTag()).getPageNumber(),
                        (int) (((PDFPage) getTag()).getWidth() * scaleFactor),
                        (int) (((PDFPage) getTag()).getHeight() * scaleFactor),
                        0, startY - (int) (top * scaleFactor), (int) (((PDFPage) getTag()).getWidth() * scaleFactor),
                        (int) (((PDFPage) getTag()).getHeight() * scaleFactor) -
                                (startY - (int) (top * scaleFactor)));

    }

    /**
     * The render request below uses page number - 1 and sets its origin from startX and startY
     * minus the scaled pan; for example width 500 at scale 2, startX 220 and left -10 give origin
     * 240 and width 1000 - 240 = 760.
     */
    public void drawPageSX() {

        int startX = (int) (xCenterZoom * scaleFactor) - xCenterZoom;
        int startY = (int) (yCenterZoom * scaleFactor) - yCenterZoom;

        if (scaleFactor != 1)
            startX = (int) ((xCenterZoom - ((PDFPage) getTag()).getLeftMargin()) * scaleFactor) - xCenterZoom;

        if (rescale) {
            rescale = false;
            // Unlike the plain path above, this rescale formula does not subtract the left margin.
            startX = (int) ((oldStartX + xCenterZoom) * sumFactor) - xCenterZoom;
            startY = (int) ((oldStartY + yCenterZoom) * sumFactor) - yCenterZoom;
            xCenterZoom = (int) (startX / (scaleFactor - 1));
            yCenterZoom = (int) (startY / (scaleFactor - 1));
        } else {
            oldStartX = startX;
            oldStartY = startY;
        }

        (new AsyncImageRetrieve(this, ((PDFPage) getTag()).getMuCore(), AsyncImageRetrieve.Tipo.sx, scaleFactor,
                ((PDFPage) getTag()).getDirCache())).
                execute(((PDFPage) getTag()).getPageNumber() - 1,
                        (int) (((PDFPage) getTag()).getWidth() * scaleFactor),
                        (int) (((PDFPage) getTag()).getHeight() * scaleFactor),
                        startX - (int) (left * scaleFactor), startY - (int) (top * scaleFactor),
                        (int) (((PDFPage) getTag()).getWidth() * scaleFactor) - (startX - (int) (left * scaleFactor)),
                        (int) (((PDFPage) getTag()).getHeight() * scaleFactor) - (startY - (int) (top * scaleFactor)));
    }

    /**
     * Portrait request: no margin term in startX, the vertical origin is also shifted by the
     * scaled top margin, and the area asked for is the screen size.
     */
    public void drawPagePortrait() {

        int startX = (int) (xCenterZoom * scaleFactor) - xCenterZoom;
        int startY = (int) (yCenterZoom * scaleFactor) - yCenterZoom;

        if (rescale) {
            rescale = false;
            startX = (int) ((oldStartX + xCenterZoom) * sumFactor) - xCenterZoom;
            startY = (int) ((oldStartY + yCenterZoom) * sumFactor) - yCenterZoom;
            // Example: oldStartX 300, centre 200, sumFactor 1.5 give startX (300 + 200) × 1.5 -
            // 200 = 550; at scale 3 the centre becomes 275, and 275 × 3 - 275 = 550 again.
            xCenterZoom = (int) (startX / (scaleFactor - 1));
            yCenterZoom = (int) (startY / (scaleFactor - 1));
        }
        // The overlays and a later rescale build on the new offset.
        oldStartX = startX;
        oldStartY = startY;

        (new AsyncImageRetrieve(this, ((PDFPage) getTag()).getMuCore(), AsyncImageRetrieve.Tipo.neutra, scaleFactor,
                ((PDFPage) getTag()).getDirCache())).
                execute(((PDFPage) getTag()).getPageNumber(),
                        (int) (((PDFPage) getTag()).getWidth() * scaleFactor),
                        (int) (((PDFPage) getTag()).getHeight() * scaleFactor),
                        startX - (int) (left * scaleFactor), startY - (int) (top * scaleFactor) -
                                (int) (((PDFPage) getTag()).getTopMargin() * scaleFactor),
                        ((PDFPage) getTag()).getScreenWidth(),
                        ((PDFPage) getTag()).getScreenHeight());

    }

    /**
     * Returns the same value as getScaleFactor.
     */
    public float getZoomFactor() {
        return scaleFactor;
    }

    public void setInvalid(boolean isInvalid){
        this.isInvalid = isInvalid;
    }

    /**
     * True between the start of a second pinch and its end.
     */
    public boolean getRestartScaled(){
        return restartScaled;
    }

}
