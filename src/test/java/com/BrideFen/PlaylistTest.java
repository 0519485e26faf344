/*
 * Checks Playlist's navigation and comparison rules on a three-track list built in code. It covers
 * advance and previous under each repeat mode, shuffle never landing on the current track, and
 * indexes outside the list. It also covers which station resources count as expandable and how
 * matches, isEqualTo and isSameAs differ.
 */
package com.BrideFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The four arrays are parallel and matched by position: track a has title A, an empty
     * description and type LIVE_STREAM, and likewise for b and c.
     */
    private Playlist threeTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        return new Playlist.PlaylistBuilder(context).setName("three")
                .addTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"LIVE_STREAM", "LIVE_STREAM", "LIVE_STREAM"})
                .setRepeatMode(repeat).setShuffleMode(shuffle).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        off.setCurrentIndex(2);
        // With repeat OFF, advancing from the last track returns -1 and leaves the index at 2, and
        // going back from 0 also returns -1.
        assertEquals(-1, off.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertEquals(-1, off.previous());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only when a track ends: TRACK_END from 1 stays on 1, while a MANUAL
        // advance moves on to 2.
        assertEquals(1, one.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, one.advance(Playlist.AdvanceReason.MANUAL));

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps in both directions: forward from 2 to 0, then back from 0 to 2.
        assertEquals(0, all.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        Playlist shuffled = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Twenty advances give a repeat of the current index many chances to show up if shuffle
        // could pick it.
        for (int i = 0; i < 20; i++) {
            int before = shuffled.getCurrentIndex();
            int next = shuffled.advance(Playlist.AdvanceReason.TRACK_END);
            assertNotEquals(before, next);
            assertTrue(shuffled.isValidIndex(next));
        }
    }

    @Test
    public void indexesOutsideTheListAreRefused() {
        Playlist list = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertFalse(list.isValidIndex(-1));
        assertFalse(list.isValidIndex(3));
        assertNull(list.getItem(3));
        // An index outside the list is not taken, and the current index stays at 0.
        list.setCurrentIndex(5);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("c", list.getTrackUri(2));
        assertEquals(2, list.indexOfUri("c"));
    }

    @Test
    public void onlyStationsWithAPlaylistLinkAreExpandable() {
        // The same check the station screens use to decide on Refresh; these two stations' arrays
        // are expected to give opposite answers.
        assertFalse(Playlist.isExpandable(context, R.array.Radio127954_track_types, R.array.Radio127954_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Radio127994_track_types, R.array.Radio127994_track_files));
    }

    @Test
    public void comparisonsTellListSourceAndInstanceApart() {
        Playlist list = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Rebuilt with the same id, name and tracks: matches holds, while the assertion requires
        // isEqualTo to be false.
        Playlist expanded = new Playlist.PlaylistBuilder(list.getId(), list.getName()).setTracks(list.getTracks()).build();
        assertTrue(list.matches(expanded));
        assertFalse(list.isEqualTo(expanded));
        // A playlist with the same name but a different owner is not the same as this one.
        assertFalse(list.isSameAs(new Playlist.PlaylistBuilder(context).setName("three").setOwner("x").build()));
    }
}
