/*
 * Stores only the text after the first "v=" up to any next "v=", e.g. "watch?v=abc" gives "abc"; a
 * URL without "v=" throws ArrayIndexOutOfBoundsException.
 */
package com.torvedex.reader.overlay;

import android.os.Parcelable;

import com.torvedex.reader.overlay.Overlay.OptionsType;

public class YoutubeContent extends Content implements Parcelable {
    public YoutubeContent(String contentUrl) {
            super(OptionsType.youtube, contentUrl.split("v=")[1]);
    }
}
