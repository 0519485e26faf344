/*
 * Posted when an asset cannot be opened for a metadata lookup. It closes the progress dialog and
 * shows the track-info dialog with only the item's title and description.
 */
package com.BrideFen;

final class TrackInfoFallback implements Runnable
{

    @Override
    public final void run() {
        activity.removeDialog(Radio127954.TRACK_INFO_PROGRESS_DIALOG);
        activity.trackInfoItem = null;
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.getTitle();
        // Blanking the metadata fields makes onPrepareDialog hide the artist, album, year and
        // stream sections.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Radio127954.TRACK_INFO_DIALOG);
    }

    TrackInfoFallback(Radio127954 radio127954, AudioItem audioitem) {
        activity = radio127954;
        item = audioitem;
    }

    private final Radio127954 activity;
    private final AudioItem item;
}
