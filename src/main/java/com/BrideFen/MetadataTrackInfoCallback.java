/*
 * Builds the track-info dialog for a file item once its metadata lookup finishes. Artist, album
 * and year come from the lookup, or are blanked when it returned null, while title and description
 * always come from the item.
 */
package com.BrideFen;

final class MetadataTrackInfoCallback implements com.BrideFen.MetadataListener
{

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        // Id 3 is TRACK_INFO_PROGRESS_DIALOG. It is removed rather than dismissed, so the next
        // showDialog(3) builds it again and onPrepareDialog starts a new lookup.
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Clearing the loader before showDialog lets a later progress-dialog cancel find nothing
        // left to cancel.
        activity.trackInfoLoader = null;
        activity.showDialog(Radio127954.TRACK_INFO_DIALOG);
    }

    MetadataTrackInfoCallback(Radio127954 radio127954, AudioItem audioitem) {
        activity = radio127954;
        item = audioitem;
    }

    private final Radio127954 activity;
    private final AudioItem item;
}
