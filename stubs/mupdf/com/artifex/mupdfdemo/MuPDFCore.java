// Stand-in for MuPDF's MuPDFCore (a native renderer no registry serves here): it hands the
// work on to Apache PDFBox, so pages, text boxes and the outline come from the real PDF.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MuPDFCore {
    private final PDDocument document;
    private final PDFRenderer renderer;

    public class Cookie {
    }

    public MuPDFCore(Context context, String path) throws IOException {
        document = Loader.loadPDF(new File(path));
        renderer = new PDFRenderer(document);
    }

    /** Closes the document and the file it holds open. */
    public void onDestroy() {
        try {
            document.close();
        } catch (IOException ignored) {
        }
    }

    public int countPages() {
        return document.getNumberOfPages();
    }

    /** A page past either end has the size of the nearest page: the landscape pager asks for 2 x spread. */
    public PointF getPageSize(int page) {
        page = Math.max(0, Math.min(page, countPages() - 1));
        PDRectangle box = document.getPage(page).getCropBox();
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Draws the page scaled to pageW x pageH; the patch of that image at (patchX, patchY), patchW
     * x patchH, lands in bm. What lies outside the page stays white.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY,
                                      int patchW, int patchH, Cookie cookie) throws IOException {
        PointF size = getPageSize(page);
        int w = Math.min(patchW, bm.getWidth());
        int h = Math.min(patchH, bm.getHeight());
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(Color.WHITE);
        g.clearRect(0, 0, w, h);
        g.translate(-patchX, -patchY);
        renderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
        g.dispose();
        bm.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    /**
     * The boxes, in page units, of each place the text stands on the page, case ignored; a match
     * that runs over lines gets one box per line.
     */
    public synchronized RectF[] searchPage(int page, String text) {
        List<RectF> boxes = new ArrayList<>();
        if (text == null || text.isEmpty()) return new RectF[0];
        List<TextPosition> chars = new ArrayList<>();
        StringBuilder pageText = new StringBuilder();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String s, List<TextPosition> positions) {
                    for (TextPosition p : positions) {
                        for (int i = 0; i < p.getUnicode().length(); i++) {
                            pageText.append(p.getUnicode().charAt(i));
                            chars.add(p);
                        }
                    }
                    pageText.append(' ');
                    chars.add(null);
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(page + 1);
            stripper.setEndPage(page + 1);
            stripper.getText(document);
        } catch (IOException e) {
            return new RectF[0];
        }
        String haystack = pageText.toString().toLowerCase(Locale.ROOT);
        String needle = text.toLowerCase(Locale.ROOT);
        for (int at = haystack.indexOf(needle); at >= 0; at = haystack.indexOf(needle, at + 1)) {
            RectF box = null;
            for (int i = at; i < at + needle.length(); i++) {
                TextPosition p = chars.get(i);
                if (p == null) continue;
                RectF r = new RectF(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(),
                        p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
                if (box != null && Math.abs(box.bottom - r.bottom) < 1) {
                    box.union(r);
                } else {
                    box = r;
                    boxes.add(box);
                }
            }
        }
        return boxes.toArray(new RectF[0]);
    }

    /**
     * The outline in reading order, levels from 0 and pages from 0; null when the PDF has none.
     */
    public OutlineItem[] getOutline() {
        PDOutlineNode root = document.getDocumentCatalog().getDocumentOutline();
        if (root == null) return null;
        List<OutlineItem> items = new ArrayList<>();
        addOutline(root, 0, items);
        return items.isEmpty() ? null : items.toArray(new OutlineItem[0]);
    }

    private void addOutline(PDOutlineNode node, int level, List<OutlineItem> items) {
        for (PDOutlineItem item : node.children()) {
            int page = -1;
            try {
                PDPage target = item.findDestinationPage(document);
                if (target != null) page = document.getPages().indexOf(target);
            } catch (IOException ignored) {
            }
            items.add(new OutlineItem(level, item.getTitle(), page));
            addOutline(item, level + 1, items);
        }
    }
}
