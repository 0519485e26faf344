/*
 * A single-value enum; STREAM is the only play mode there is.
 */
package com.BrideFen;

/** How a track is played; PodcastPreferences stores its name as DEFAULT_PLAY_MODE. */
public enum PlayerType {
    STREAM
}
