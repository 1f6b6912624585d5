package com.prinemex.kehlani;

/**
 * Tags read from a cached audio file.
 */
public class TrackInfo {
    public String artist = "", album = "", year = "";
}
