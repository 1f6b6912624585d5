package com.prinemex.kehlani;

/**
 * One track of a playlist: where its audio is, and what the expander was given for it.
 */
public class AudioItem {
    public final String url, title, description, type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
