package com.torvedex.reader.overlay;

import java.util.ArrayList;

/**
 * The overlays of one page of the overlay JSON; width and height are the page size the overlay
 * rectangles are measured in.
 */
public class PageOverlay {
    private final int num;
    private int width = 0;
    private int height = 0;
    private final ArrayList<Overlay> overlays = new ArrayList<>();

    public PageOverlay(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void put(Overlay overlay) {
        overlays.add(overlay);
    }

    public ArrayList<Overlay> getOverlays() {
        return overlays;
    }
}
