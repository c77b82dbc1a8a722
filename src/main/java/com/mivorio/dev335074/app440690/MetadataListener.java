package com.mivorio.dev335074.app440690;

/**
 * Gets the tags AssetInfoTask or HtmlTrackInfoTask read, or null when the file could not be read.
 */
interface MetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
