/*
 * Checks Playlist's navigation, shuffling, identity and expandability against a three-track list
 * built from the Audio351577 resource arrays. Each test builds fresh playlists through music(), so
 * a repeat mode or current index set in one test never carries into another. The index is moved
 * with setCurrentIndex, and the repeat mode by assigning its public field, before each call under
 * test.
 */
package com.ixnerio.ellamai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The four arrays give the files, titles, descriptions and types of the same tracks, so they
     * must list them in the same order; the shuffle test expects three of them.
     */
    private static Playlist music() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.folder = "Audio351577/playlist_823037_702461_351577";
        return builder.withResources(RuntimeEnvironment.getApplication(), R.array.Audio351577_track_files,
                R.array.Audio351577_track_titles, R.array.Audio351577_track_descriptions, R.array.Audio351577_track_types).build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = music();
        // Index 2 is the last of the three tracks, so under the repeat mode the builder leaves, a
        // completed track has nowhere to go: advance returns false and the index stays.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK repeats only when the track completed; a MANUAL skip from 0 still moves on to
        // 1.
        playlist.setCurrentIndex(0);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousTrackStopsAtTheStartUnlessTheListRepeats() {
        Playlist playlist = music();
        // At index 0 with no repeat, previousTrack refuses and reports false; under ALL_TRACKS it
        // wraps from 0 to the last index 2, then steps back normally to 1.
        assertFalse(playlist.previousTrack());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previousTrack());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previousTrack());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist playlist = music();
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertTrue(current.isSameAs(playlist.getCurrentItem()));
            assertEquals(3, playlist.size());
        }
    }

    @Test
    public void identityTracksAndMatching() {
        Playlist one = music();
        Playlist two = music();
        assertTrue(one.isSamePlaylist(two));
        assertTrue(one.hasSameTracks(two));
        assertTrue(one.matches(two));
        // matches also compares the current index, so moving two to track 1 breaks it while both
        // still count as the same playlist.
        two.setCurrentIndex(1);
        assertFalse(one.matches(two));
        assertTrue(one.isSamePlaylist(two));
        assertFalse(one.matches("not a playlist"));

        Playlist.Builder other = new Playlist.Builder(RuntimeEnvironment.getApplication());
        other.folder = "Audio352227/playlist_823037_702461_352227";
        // Built from a different folder and without withResources, so it shares neither identity
        // nor tracks with one.
        Playlist podcast = other.build();
        assertFalse(one.isSamePlaylist(podcast));
        assertFalse(one.hasSameTracks(podcast));
        // evening.ogg is the second entry of the track files array; an item that podcast does not
        // hold gives -1.
        assertEquals(1, one.indexOfUri("evening.ogg"));
        assertEquals(-1, podcast.indexOf(one.getItem(0)));
    }

    @Test
    public void onlyAListWithAFeedIsExpandable() {
        // Takes the ids of a list's types and files arrays, not a built playlist.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio352227_track_types, R.array.Audio352227_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio351577_track_types, R.array.Audio351577_track_files));
    }
}
