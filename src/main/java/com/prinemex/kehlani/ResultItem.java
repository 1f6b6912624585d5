package com.prinemex.kehlani;

/**
 * A track's audio that is ready to play: the URI it came from and the cached file.
 */
public class ResultItem {
    public final String uri, path;

    public ResultItem(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
