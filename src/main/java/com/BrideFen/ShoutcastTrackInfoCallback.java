/*
 * Turns the result of a stream-info lookup into the track-info dialog for a live stream. The
 * stream's song, status, listener counts and bitrate go into the title and into a multi-line
 * stream section. The artist, album and year sections are always blanked.
 */
package com.BrideFen;

final class ShoutcastTrackInfoCallback implements
        com.BrideFen.ShoutcastInfoTask.LocalTrackInfoCallback
{

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // Id 3 is the progress dialog; removing it means the next lookup builds it again.
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        // A result that is the same object as ShoutcastInfo.empty() is treated like null, and only
        // the item's title is shown.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // When a song title is present, it is placed under the station title after a blank
            // line. For example, "Station" and "Track" give "Station", an empty line, then
            // "Track".
            if (shoutcastInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle =
                        item.getTitle() + newLine + newLine + shoutcastInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            StringBuilder builder = new StringBuilder();
            // Any non-zero status counts as online. Each statistic line that follows is built from
            // a formatted resource string and separated by the platform line separator.
            if (shoutcastInfo.getStatus() != 0) {
                builder.append(
                        activity.getString(R.string.metadata_status_online));
            } else {
                builder.append(
                        activity.getString(R.string.metadata_status_offline));
            }
            builder.append(newLine);
            builder.append(activity.getString(
                    R.string.metadata_current_listeners,
                    shoutcastInfo.getCurrentListeners(), shoutcastInfo.getUniqueListeners()));
            builder.append(newLine);
            builder.append(activity.getString(
                    R.string.metadata_peak_listeners, shoutcastInfo.getPeakListeners()));
            builder.append(newLine);
            builder.append(activity.getString(
                    R.string.metadata_max_listeners, shoutcastInfo.getMaxListeners()));
            builder.append(newLine);
            builder.append(activity.getString(
                    R.string.metadata_bitrate, shoutcastInfo.getBitrate()));
            activity.trackInfoShoutcast = builder.toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoLoader = null;
        activity.showDialog(Radio127954.TRACK_INFO_DIALOG);
    }

    ShoutcastTrackInfoCallback(Radio127954 radio127954, AudioItem audioitem) {
        activity = radio127954;
        item = audioitem;
    }

    private final Radio127954 activity;
    private final AudioItem item;
}
