/*
 * Tests the audio playback service under Robolectric. Each test starts the service with an action
 * intent carrying a track index, lets the test host process it, then checks playback state,
 * position, title and the broadcasts sent. The media player shadow reports the same fixed duration
 * for every source, so moving the main looper's clock past that duration stands in for a track
 * reaching its end. broadcasts() reads and then clears what was recorded, so each call sees only
 * what was sent since the previous call.
 */
package com.ixnerio.ellamai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in milliseconds that the shadow reports for every source; finishTrack idles 100 ms
     * beyond it.
     */
    private static final int DURATION = 3000;
    private Application app;
    private TestHost host;
    private AudioService player;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow decodes nothing; it is told each data source's duration, as a decoder would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host = new TestHost(app);
        player = host.service(AudioService.class.getName());
        Playlist.Builder builder = new Playlist.Builder(app);
        // The playlist has three tracks: track 1 is titled Evening, and track 2 is the last track
        // and the source the error test makes fail.
        builder.folder = "Audio351577/playlist_823037_702461_351577";
        playlist = builder.withResources(app, R.array.Audio351577_track_files, R.array.Audio351577_track_titles,
                R.array.Audio351577_track_descriptions, R.array.Audio351577_track_types).build();
        player.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Every action, including pause and stop, carries a track index, even where the service
        // may ignore it.
        app.startService(new Intent(action).setClass(app, AudioService.class).putExtra("com.ixnerio.ellamai.extra.TRACK_INDEX", index));
        // Runs the queued start so that the state and broadcasts are settled before the caller
        // asserts on them.
        host.run();
    }

    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The greedy pattern strips everything up to the last dot, so a full action name
            // becomes STATE_CHANGED, and the state extra then makes it STATE_CHANGED:Playing.
            String name = intent.getAction().replaceFirst(".*\\.", "");
            if (intent.hasExtra("com.ixnerio.ellamai.extra.STATE"))
                name += ":" + intent.getStringExtra("com.ixnerio.ellamai.extra.STATE");
            if (intent.hasExtra("com.ixnerio.ellamai.extra.NOW_PLAYING_TEXT"))
                name += ":" + intent.getStringExtra("com.ixnerio.ellamai.extra.NOW_PLAYING_TEXT");
            names.add(name);
        }
        // Clearing the recorded broadcasts keeps later calls from seeing these names again.
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    private void finishTrack() {
        // Idling 3100 ms takes the clock past the 3000 ms track, so completion fires; host.run
        // then processes whatever the service queued in response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        host.run();
    }

    @Test
    public void playingATrackReachesPlayingWithItsTitle() {
        send(player.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Evening", player.getCurrentTitle());
        assertEquals(DURATION, player.getDuration());
        // Preparing comes first and Playing last, with the track change and its now-playing text
        // in between.
        assertEquals(List.of("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Evening", "STATE_CHANGED:Playing"), broadcasts());
    }

    @Test
    public void pauseTogglesAndStopResetsThePosition() {
        send(player.getPlayAction(), 0);
        // One second of play before the pause is what makes the paused position exactly 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(player.getPauseAction(), 0);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        assertEquals(1000, player.getPosition());
        // A second pause action resumes playback rather than staying paused.
        send(player.getPauseAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        send(player.getStopAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        // After stop the position reads -1, not 0.
        assertEquals(-1, player.getPosition());
    }

    @Test
    public void nextAndPrevMoveTheTrack() {
        send(player.getPlayAction(), 0);
        send(player.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Evening", player.getCurrentTitle());
        send(player.getPrevAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
    }

    @Test
    public void aFinishedTrackAdvancesUnderTheRepeatMode() {
        send(player.getPlayAction(), 1);
        finishTrack();
        // Under the default mode, track 1 advances to 2, and finishing track 2, the last one,
        // stops playback.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());

        player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(player.getPlayAction(), 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());

        // From the last index 2, ALL_TRACKS wraps round to 0 instead of stopping.
        player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(player.getPlayAction(), 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
    }

    @Test
    public void aSourceThatFailsToOpenSendsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8642/live"), new IOException("Connection refused"));
        send(player.getPlayAction(), 2);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        // Only the last broadcast is checked, so the earlier Preparing broadcast does not matter.
        Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.ixnerio.ellamai.broadcast.ERROR", error.getAction());
        assertEquals("Connection refused", error.getStringExtra("com.ixnerio.ellamai.extra.ERROR_MESSAGE"));
    }

    @Test
    public void timeFormatterBoundaries() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Negative times clamp to 0:00, and 59999 ms truncates to 0:59 rather than rounding up.
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // An hour field appears only from 3600000 ms onward.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
