/*
 * Holds one MediaPlayer and one Playlist and plays tracks from that playlist. Start intents carry
 * the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. A PLAY for some other playlist records the
 * wanted index, sends the intent's load PendingIntent and waits until onPlaylistLoaded or
 * onPlaylistExpanded delivers a playlist that holds that index, which then plays on the main
 * thread. Each state change is copied into the playlist's playerState and broadcast locally. When
 * a track finishes, Playlist.next picks the following one, and a player error stops playback with
 * an error broadcast.
 */
package com.music.diljitdosanjhsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a {@link MediaPlayer}. Clients bind to it and drive it
 * with the actions it handles; it reports its state as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped is also the state before any
     * track has played.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.music.diljitdosanjhsongs.audio.action.";
    private static final String BROADCAST_PREFIX = "com.music.diljitdosanjhsongs.broadcast.";
    private static final String EXTRA_PREFIX = "com.music.diljitdosanjhsongs.extra.";
    /**
     * Start intents use these actions; getPlayAction and the other getters return the same
     * strings.
     */
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * The service that is running, for the playlist manager's static calls.
     */
    private static AudioService instance;

    /**
     * The track to play once the playlist being loaded arrives.
     */
    volatile int waitingItemIndex;
    private volatile boolean waitingForPlay;
    private volatile Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private LocalBroadcastManager broadcaster;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The most recently created service is the one the static playlist callbacks reach.
        // onDestroy clears it only when no newer service has replaced it.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // With no TRACK_INDEX extra the current index is played again, which resumes a paused
            // track; with no playlist held, index 0 is used.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // When PLAYLIST_ID is missing or names the playlist already held, the track plays
            // straight from the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist is wanted: have it loaded and play once it arrives
                waitingItemIndex = index;
                setWaitingForPlay(true);
                PendingIntent loadIntent = intent.getParcelableExtra(
                        EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // The load happens elsewhere and its result comes back through
                        // onPlaylistLoaded or onPlaylistExpanded. A cancelled intent ends the wait
                        // at once. With no load intent, the wait lasts until a playlist arrives or
                        // setPlaylist is called.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        setWaitingForPlay(false);
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // play ignores any index the playlist rejects, so no check is needed here.
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                // -1 means there is no next track, and then nothing changes.
                if (index != -1) {
                    play(index);
                }
            }
        }
        // START_NOT_STICKY means that a killed process does not restart this service with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Hands a loaded playlist to the running service, which plays the track it waits for.
     * Called on the playlist manager's worker thread.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        onPlaylistReady(loaded);
    }

    /**
     * Hands an expanded playlist to the running service, which plays the track it waits for.
     * Called on the playlist manager's worker thread.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistReady(expanded);
    }

    private static void onPlaylistReady(final Playlist ready) {
        // Read once into a local, so the null check and the posted task refer to the same service.
        final AudioService service = instance;
        if (service == null || ready == null) {
            return;
        }
        // Posted to the main looper, because the callers run on a worker thread while
        // onStartCommand and the player callbacks change the playlist and the player on the main
        // thread.
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A playlist that does not hold the waited-for track leaves the wait in place
                if (service.waitingForPlay && ready.isValidIndex(service.waitingItemIndex)) {
                    int index = service.waitingItemIndex;
                    // setPlaylist ends the wait, so a later delivery of the same or another
                    // playlist plays nothing.
                    service.setPlaylist(ready);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Plays the playlist's track at the index; a paused track at that index resumes.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Resumes only when the paused player holds this exact track: the same index and an equal
        // item (uri, tags and type). In every other case the old player is released and a new one
        // is prepared from the start.
        if (state == State.Paused && player != null && playlist.isCurrentIndex(index)
                && item.equals(currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        releasePlayer();
        // The index and item are recorded before setDataSource, so fail() can name the track if
        // opening it throws.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3", while a null or empty folder uses the uri alone.
                String path = folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                // The asset descriptor can be closed once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
            setState(State.Preparing);
            // Preparation runs asynchronously; onPrepared then starts playback, or onError reports
            // the failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        // A pause is ignored unless a track is playing, so a track that is still Preparing keeps
        // starting.
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Reports that the current track cannot be played, and stops.
     */
    private void fail() {
        // The track is named by its title, or by its uri when it has no title.
        String title = currentItem != null && currentItem.title != null
                ? currentItem.title : String.valueOf(currentItem != null ? currentItem.uri : "");
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Compared with the current player so that callbacks from a player already replaced or
        // released are ignored.
        if (mp == player) {
            player.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // The playlist decides the index after a finished track; -1 means there is none, so
        // playback stops.
        int index = playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist so that list rows such as AudioListAdapter's
            // can mark the current track without asking the service.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes the playlist the one this service plays from; a wait for another playlist ends.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Handing over any playlist, even one the service was not waiting for, ends a pending
        // wait.
        waitingForPlay = false;
        if (newPlaylist != null) {
            // The new playlist takes the current player state, so its rows show the right mark at
            // once.
            newPlaylist.playerState = state;
        }
    }

    public void setWaitingForPlay(boolean waiting) {
        waitingForPlay = waiting;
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Returns true while the current track comes from the network.
     */
    public boolean isStreaming() {
        // Any http or https uri counts, whether the track is a file or a stream, and a stopped
        // service never counts as streaming.
        return currentItem != null && currentItem.isSharableUrl() && state != State.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null && player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Returns the play position in milliseconds, -1 when unknown.
     */
    public int getPosition() {
        // Only in Playing and Paused does the player have a defined position; Preparing and
        // Stopped give -1.
        return player != null && (state == State.Playing || state == State.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /**
     * Returns the track's length in milliseconds, -1 when unknown.
     */
    public int getDuration() {
        return player != null && (state == State.Playing || state == State.Paused)
                ? player.getDuration() : -1;
    }

    /**
     * Moves the play position of the current track.
     */
    public void seekTo(int millis) {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            player.seekTo(millis);
            // The broadcast carries the requested position and goes out without waiting for the
            // seek to finish.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
        }
    }

    /**
     * Returns the current track's title, its address when it has none, or the no-track text.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty title counts as no title, so the uri is shown instead.
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these accessors return defaults, and setRepeatMode drops the change.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
