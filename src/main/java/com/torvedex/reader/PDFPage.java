package com.torvedex.reader;

import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.File;

//возвращает режим просмотра страници

public class PDFPage {
    //возможные режимы отображения
    enum Mode {
        PORTRAIT,//книжный режим
        LANDSCAPE//альбомный/
    };

    private Mode mode = Mode.PORTRAIT;//режим по умолчанию книжный
    private int leftMargin = 0,topMargin = 0;// отступ левый для альбомного режима и отступ сверху для книжного режима
    private int height = 0,width = 0;//итоговые размеры
    private final int screenHeight,screenWidth;//высота и ширина экрана
    private int pageNumber = 0;
    private ViewPDFPage viewPDFPage = null;

    private MuPDFCore muPdfCore;
    private final File dirCache;


    PDFPage(int pageNumber,File dirCache,MuPDFCore muPdfCore,int screenWidth,int screenHeight) {//страница/,корень кеша/,ядро муПДФ/,ширтна экрана/, высота экрана/
        this.pageNumber = pageNumber;//номер станицы
        this.muPdfCore=muPdfCore;//ядро пдф
        this.dirCache=dirCache;//корень кеша приложения/
        this.screenWidth=screenWidth;
        this.screenHeight=screenHeight;
        PointF pageSize = muPdfCore.getPageSize(pageNumber);//возвращает актуальные размеры страници

        // Portrait is used on tall screens and also on any screen of at most 800*480 pixels in
        // area, even a wide one. Width fills the screen and height keeps the page ratio: a 600x800
        // page on a 480x854 screen gives height 640 and topMargin 107.
        if (screenWidth< screenHeight || screenWidth*screenHeight<=800*480) {  // book mode
            mode = Mode.PORTRAIT;//книжный режим
            this.width=screenWidth;//ширина экрана=ширение эбъекта страници
            this.height = (int)(width*pageSize.y /pageSize.x);//высота объекта страници равна произведению
            // ширины экрана на на высоту страници разделенную на широту страници
            topMargin = (screenHeight-height)/2;//отступ сверху - половина свободного места по высоте
        } else {
            mode = Mode.LANDSCAPE;//иначе альбомный режим
            this.height=screenHeight;//высота  объекта страници = высоты экрана
            // Landscape fits the height to the screen and leaves room for two pages side by side.
            // A 600x800 page on a 1280x800 screen gives width 600 and leftMargin (1280-1200)/2 =
            // 40; a negative margin means the pair is wider than the screen.
            this.width = (int)(height*pageSize.x / pageSize.y);//делу ширины объекта страници = произведению
            // высоты экрана на на широту страници разделенную на высоту страници
            leftMargin = (screenWidth-width*2)/2;//две страницы рядом, отступ - половина свободного места по ширине
        }

    }

    public int getWidth() {//возвращает ширину
        return  width;
    }

    public int getHeight() {//возвращает высоту
        return  height;
    }

    int getScreenWidth() {//возвращает ширину экрана
        return  screenWidth;
    }

    int getScreenHeight() {//возвращает высоту экрана
        return  screenHeight;
    }

    ViewPDFPage getViewPDFPage() {
        return viewPDFPage;
    }

    void setViewPDFPage(ViewPDFPage viewPDFPage) {
        this.viewPDFPage = viewPDFPage;
    }


    Mode getMode() {//возвращает режим страници
        return  mode;
    }

    int getLeftMargin() {
        return leftMargin;
    }

    int getTopMargin(){ return topMargin; }

    int getPageNumber() {return pageNumber; }

    int getNumPages() {
        if (muPdfCore==null) return 0;
        return muPdfCore.countPages();
    }

    MuPDFCore getMuCore() {
        return muPdfCore;
    }

    File getDirCache() {
        return  dirCache;
    }
};
