/*
 * Content of web type holding the given URL; it adds nothing to the base parcel layout.
 */
package com.torvedex.reader.overlay;

import android.os.Parcelable;

import com.torvedex.reader.overlay.Overlay.OptionsType;

public class WebContent extends Content implements Parcelable {
    public WebContent(String contentUrl) {
        super(OptionsType.web, contentUrl);
    }
}
