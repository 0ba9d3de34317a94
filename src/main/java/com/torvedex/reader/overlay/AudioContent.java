/*
 * Content of audio type whose only data is the URL passed to the constructor.
 */
package com.torvedex.reader.overlay;

public class AudioContent extends Content {

    public AudioContent(String contentUrl) {
        super(Overlay.OptionsType.audio, contentUrl);
    }

}
