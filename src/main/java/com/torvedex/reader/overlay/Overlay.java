/*
 * Describes one rectangular hot spot on a page: an id, a description, its rectangle, the Content
 * it opens and a LatoOverlay value, plus three Views attached at run time. Only description, id,
 * rect and content go into the parcel; after unparceling, latoOverlay is back to PORTRAIT and the
 * three views are null, so whoever displays the overlay has to set them again.
 */
package com.torvedex.reader.overlay;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

public class Overlay implements Parcelable {
    public enum OptionsType {audio, video, gallery, youtube, web, image}

    public enum LatoOverlay {PORTRAIT, SX, DX}

    protected Overlay(Parcel in) {
        description = in.readString();
        id = in.readInt();
        rect = in.readParcelable(RectF.class.getClassLoader());
        // writeParcelable stores the concrete class name, and readParcelable uses it with this
        // loader to pick that class's CREATOR.
        content = in.readParcelable(Content.class.getClassLoader());
    }

    public static final Parcelable.Creator<Overlay> CREATOR = new Parcelable.Creator<Overlay>() {
        @Override
        public Overlay createFromParcel(Parcel in) {
            return new Overlay(in);
        }

        @Override
        public Overlay[] newArray(int size) {
            return new Overlay[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeInt(id);
        dest.writeParcelable(rect, flags);
        dest.writeParcelable(content, flags);
    }

    public String description;
    public int id;
    public RectF rect = null;
    public Content content;
    public LatoOverlay latoOverlay = LatoOverlay.PORTRAIT;

    private View viewObject;
    private ImageView viewPlaceholder;
    private ImageView viewIcon;

    public Overlay(String description, int id, int left, int top, int right, int bottom) {
        this.description = description;
        this.id = id;
        // The integer edges are stored as floats in a new RectF; nothing here checks that left is
        // below right or top below bottom.
        this.rect = new RectF(left, top, right, bottom);
    }

    public void setViewObject(View viewObject) {
        this.viewObject = viewObject;
    }

    public View getViewObject() {
        return viewObject;
    }

    public void setViewPlaceholder(ImageView viewPlaceholder) {
        this.viewPlaceholder = viewPlaceholder;
    }

    public ImageView getViewPlaceholder() {
        return viewPlaceholder;
    }

    public void setViewIcon(ImageView viewIcon) {
        this.viewIcon = viewIcon;
    }

    public ImageView getViewIcon() {
        return viewIcon;
    }
}
