/*
 * Content for an image gallery: a list of image strings plus a scroll direction and a fit/fill
 * mode, with the first image also stored as contentUrlSfondo. Its parcel is the base layout
 * followed by the two enum ordinals and the string list, and it declares its own CREATOR so
 * unparceling builds a GalleryContent with those extra fields.
 */
package com.torvedex.reader.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvedex.reader.overlay.Overlay.OptionsType;

import java.util.ArrayList;

public class GalleryContent extends Content implements Parcelable {

    protected GalleryContent(Parcel in) {
        // The type given to super is replaced by the parceled ordinal a few lines below, so the
        // restored object keeps whatever type it was written with.
        super(OptionsType.video, "");
        linkWeb = in.readByte() != 0;
        contentUrl = in.readString();
        contentUrlSfondo = in.readString();
        typeLink = OptionsType.values()[in.readInt()];
        direction = Direction.values()[in.readInt()];
        mode = Mode.values()[in.readInt()];
        images = in.createStringArrayList();
    }

    public GalleryContent(ArrayList<String> images) {
        super(OptionsType.gallery, "");
        this.images = images;
        // With a null or empty list contentUrlSfondo stays the empty string set by the field
        // initializer.
        if (images != null && images.size() > 0) {
            contentUrlSfondo = images.get(0);
        }
    }

    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public GalleryContent createFromParcel(Parcel in) {
            return new GalleryContent(in);
        }

        @Override
        public GalleryContent[] newArray(int size) {
            return new GalleryContent[size];
        }
    };

    public enum Direction {horizontal, vertical}

    public enum Mode {fit, fill}

    public Direction direction = Direction.horizontal;
    public Mode mode = Mode.fit;

    public ArrayList<String> images;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (linkWeb ? 1 : 0));
        dest.writeString(contentUrl);
        dest.writeString(contentUrlSfondo);
        dest.writeInt(typeLink.ordinal());
        dest.writeInt(direction.ordinal());
        dest.writeInt(mode.ordinal());
        dest.writeStringList(images);
    }
}
