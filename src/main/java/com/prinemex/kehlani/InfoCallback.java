/*
 * Callback interface through which a loaded TrackInfo is handed back.
 */
package com.prinemex.kehlani;

public interface InfoCallback {
    void onInfoLoaded(TrackInfo info);
}
