/*
 * Video Content whose flag records the linkWeb value passed to the public constructor. It parcels
 * exactly the base fields in the base order and declares its own CREATOR, so a parceled
 * VideoContent comes back as a VideoContent rather than a plain Content.
 */
package com.torvedex.reader.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvedex.reader.overlay.Overlay.OptionsType;

public class VideoContent extends Content implements Parcelable {

    protected VideoContent(Parcel in) {
        super(OptionsType.video, "");
        linkWeb = in.readByte() != 0;
        contentUrl = in.readString();
        contentUrlSfondo = in.readString();
        // The parceled type overrides the video type passed to super above.
        typeLink = OptionsType.values()[in.readInt()];
    }

    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public VideoContent createFromParcel(Parcel in) {
            return new VideoContent(in);
        }

        @Override
        public VideoContent[] newArray(int size) {
            return new VideoContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public VideoContent(String contentUrl, boolean linkWeb) {
        super(OptionsType.video, contentUrl);
        super.linkWeb = linkWeb;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (linkWeb ? 1 : 0));
        dest.writeString(contentUrl);
        dest.writeString(contentUrlSfondo);
        dest.writeInt(typeLink.ordinal());
    }
}
