// Stand-in for MuPDF's outline entry (MuPDF is a native renderer no registry serves here).
package com.artifex.mupdfdemo;

public class OutlineItem {
    public final int level;
    public final String title;
    public final int page;

    OutlineItem(int level, String title, int page) {
        this.level = level;
        this.title = title;
        this.page = page;
    }
}
