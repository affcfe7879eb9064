/*
 * Runs one MediaPlayer at a time for the bound playlist. play() releases any old player, sets the
 * data source from assets or an address and prepares it asynchronously, after which onPrepared()
 * starts playback. Completion and the NEXT and PREV actions move the Playlist's current index and
 * play again, while errors and the end of the list release the player. Every state change goes
 * through setState(), which mirrors it into the playlist and broadcasts it, so the service, the
 * playlist and the screens agree. A playlist must be set through the binder before PLAY does
 * anything.
 */
package com.ixnerio.ellamai;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with the platform MediaPlayer. The screens bind it to hand it their playlist
 * and read its state, and drive it with started intents whose actions they ask it for. Each
 * change is broadcast with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "com.ixnerio.ellamai.audio.action.START";
    static final String ACTION_PLAY = "com.ixnerio.ellamai.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.ixnerio.ellamai.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ixnerio.ellamai.audio.action.STOP";
    static final String ACTION_PREV = "com.ixnerio.ellamai.audio.action.PREV";
    static final String ACTION_NEXT = "com.ixnerio.ellamai.audio.action.NEXT";
    /**
     * Prefix for every broadcast action; broadcast() appends the name after it, such as
     * STATE_CHANGED or TRACK_CHANGED.
     */
    private static final String BROADCAST = "com.ixnerio.ellamai.broadcast.";
    private static final String EXTRA = "com.ixnerio.ellamai.extra.";

    /**
     * The index a play request without TRACK_INDEX starts at.
     */
    public int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Echoed in every STATE_CHANGED broadcast; a start intent without PLAYER_TYPE keeps the last
     * value.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is tolerated and just falls through to START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null)
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", startIndex);
            // PLAY on the paused current track resumes where it stopped; any other index or any
            // other state starts over from the beginning with a new player.
            if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex())
                resume();
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action)) {
            // PAUSE toggles: it pauses a playing track, resumes a paused one, and is ignored while
            // the player is preparing or stopped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
            else if (state == PlaybackState.Paused)
                resume();
        }
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREV.equals(action)) {
            // Playback restarts only when previousTrack() returns true; the new index is then read
            // back from the playlist.
            if (playlist != null && playlist.previousTrack())
                play(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // The old player is released before the index is checked, so an unplayable index leaves
        // nothing playing.
        release();
        if (playlist == null || !playlist.canPlayAt(index))
            return;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocalAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3", and with no folder the uri is itself the asset path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // Try-with-resources closes the descriptor as soon as the data source is set.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            else
                player.setDataSource(item.uri);
        } catch (IOException | RuntimeException e) {
            // A failure before preparation reports the exception message, or the uri when there is
            // no message, and leaves the service stopped.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getCurrentTitle()));
        // Preparation runs off the main thread and the track starts in onPrepared(); until then
        // isPrepared() is false, so seekTo(), getPosition() and getDuration() ignore the player.
        player.prepareAsync();
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // Screens receive a position of 0 so their progress display resets.
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        release();
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track moves the playlist on under its repeat mode; at the end of a list that
     * does not repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion().
        fail(getString(R.string.error_playing_track, getCurrentTitle()));
        return true;
    }

    /**
     * State changes happen only here, so the playlist's playbackState and the STATE_CHANGED
     * listeners get the same value as the service field.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private static Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service adopts the playlist's repeat mode, so a later setRepeatMode() changes both
     * together.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null)
            repeatMode = playlist.repeatMode;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /**
     * The position in milliseconds, or -1 when no track is prepared.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        // A player that is preparing or stopped is not counted, so position and duration read -1
        // until onPrepared() runs.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * True while a track from an address, not from the app's assets, is playing.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPlaying() && item != null && item.isStreamable();
    }

    public AudioItem getCurrentItem() {
        // Null when no player exists, so after stop() or an error there is no current item even
        // though the playlist keeps its index.
        return player != null && playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
