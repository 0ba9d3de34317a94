/*
 * Base media payload of an overlay: a type, a URL, a second URL and a flag, set by the
 * constructors and carried between components as a Parcelable. The parcel constructor reads the
 * fields back in the exact order writeToParcel writes them (flag byte, two strings, type ordinal),
 * so the two methods must always change together, and subclasses that extend the layout repeat
 * this order before their own fields.
 */
package com.torvedex.reader.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvedex.reader.overlay.Overlay.OptionsType;

public class Content implements Parcelable {
    protected OptionsType typeLink;
    protected boolean linkWeb = true;
    public String contentUrl = "";
    public String contentUrlSfondo = "";

    protected Content(Parcel in) {
        linkWeb = in.readByte() != 0;
        contentUrl = in.readString();
        contentUrlSfondo = in.readString();
        // The type travels as its ordinal, so reordering or inserting OptionsType constants
        // changes what already written parcels decode to.
        typeLink = OptionsType.values()[in.readInt()];
    }

    public Content(OptionsType typeLink, String contentUrl) {
        this.typeLink = typeLink;
        this.contentUrl = contentUrl;
    }

    public boolean getLinkWeb() {
        return linkWeb;
    }

    public OptionsType getTypeLink() {
        return typeLink;
    }

    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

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
    }
}
