package com.music.diljitdosanjhsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener for the list adapter, so button presses and list gestures call straight
 * back into the methods below.
 */
public class Audio469267 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate by
     * comparing package-qualified names. It stays -1 when there is no match and is passed to
     * ActivityTitleHelper to build the fallback share text.
     */
    int activityIndex = -1;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the current instance and the "material" key.
     */
    private static AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();
    private View trackInfoView; // For Track Info dialog
    /**
     * The playlist this screen lists and controls. It is null until onCreate builds it from
     * resources or a PLAYLIST_LOADED/PLAYLIST_EXPANDED broadcast supplies it. When the bound
     * service already holds a matching playlist, this field is switched to the service's instance
     * so both sides share one object.
     */
    private Playlist playlist;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 for none. Whichever
     * of onServiceConnected or refreshPlaylistAdapter finds both a playlist and a service first
     * consumes it and resets it to -1, so autoplay is attempted at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * URI of the last live stream whose metadata fetch ended with the shared empty metadata.
     * onPrepareDialog skips the network fetch for a stream equal to this value, and the value is
     * kept across recreation in the saved-state bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is owned by the playlist manager (loaded, expanded and saved as a
     * file) rather than built once from resources. It decides whether onStop saves the playlist,
     * whether onRestart reloads it and whether the refresh menu item is needed.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played as soon as both the playlist and the service exist. onCreate
     * resets it to false on every creation.
     */
    private boolean autoPlayPending;
    /**
     * Ringtone operation code (1 ringtone, 2 notification sound, 3 alarm sound) kept while the
     * asynchronous permission dialogs run; -1 means nothing is pending. It is set and cleared
     * together with pendingPermissionTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index of the pending ringtone operation, read by onRequestPermissionsResult when the
     * storage permission result arrives. -1 means nothing is pending.
     */
    private int pendingPermissionTrackIndex = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Created lazily by showToast and reused, so consecutive messages go through the same Toast
     * instance instead of creating a new one each time.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh options item whose action view shows loading progress. It is null before the menu is
     * built and whenever the refresh action is not needed; until it exists, progressActionPending
     * remembers a request to show progress.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Records that progress should be shown on the refresh item once it exists. It is saved in the
     * instance state so the progress view survives recreation.
     */
    private boolean progressActionPending;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate from the expandability of
     * the playlist and restored from the saved state after recreation.
     */
    private boolean needRefreshAction;
    /**
     * Obtained from the binder in onServiceConnected and nulled in onDestroy, so every use below
     * checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private int accentColor = -536870913; // Semi-transparent white
    /**
     * Secondary color used for the shuffle and repeat indicators when a mode is off;
     * applyThemeColors recomputes it from accentColor and the toolbar theme.
     */
    private int accentColorDark = -536870913;
    /**
     * Cleared directly in onStop after unbinding and in onServiceDisconnected, and tested in
     * playTrackAt to decide whether a new bind is needed.
     */
    private boolean audioServiceBound = false;
    /**
     * Cleared in onStop after unbinding, so the next onStart binds to the cache service again.
     */
    private boolean cacheServiceBound;
    /**
     * Set when a bind to the audio service has been requested but not yet connected, so onStart
     * does not issue a second bind while the first is pending; onStop resets it.
     */
    private boolean bindingInProgress = false;
    /**
     * Feature switches for the context menu and share actions. They are all initialized to true
     * and tested before each corresponding menu item is added or handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Flipped on every tick of progressHider to alternate the current-time view between visible
     * and invisible while playback is paused.
     */
    private boolean titleHintVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * background task callbacks run on the UI thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text written to the track title view. It is saved in the instance state, and it is
     * compared with the no_track string to decide whether the title may be overwritten with the
     * service's now-playing text.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background task started on each cache service connection and cancelled in onStop; it
     * reconciles cache entries with files on disk.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background color received from onToolbarSwatchReady and applied to the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate from the default display.
     */
    private int lastRotation = -1;
    // Track Info dialog state
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the Track Info dialog. onSaveInstanceState reads it from the live
     * dialog view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Title shown by the Track Info dialog. This field and the five that follow are filled by
     * setTrackInfoFields and saved and restored through the instance-state bundle, so a dialog
     * reopened after recreation shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream status and listener text built by setTrackInfoFields from fetched metadata; it is
     * empty when there is no metadata, which hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is set before showDialog(3) and cleared when the
     * result arrives or the fetch is cancelled. It is saved in the instance state, and its
     * presence after recreation forces onCreate to load the playlist with a zero maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears the reference once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Returns a string describing a set of {@link AudioItem} properties suitable
     * for displaying as track text or sharing.
     */
    private String buildTrackText(AudioItem item) {
        // Starts empty, so a null item, or one with neither a title nor a uri, still produces the
        // listening_to text with an empty argument.
        String trackString = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // Use the title metadata as the base
                String titleString = item.title;
                String albumString = item.album;
                String artistString = item.artist;
                String yearString = item.year;
                // An attribute counts only when it is non-null and non-empty, so an empty album
                // string is treated the same as a missing one.
                boolean hasAlbum = !(albumString == null || (albumString.length() == 0));
                boolean hasArtist = !(artistString == null || (artistString.length() == 0));
                boolean hasYear = !(yearString == null || (yearString.length() == 0));
                // Attributes are joined inside parentheses in the order album, artist, year,
                // separated by commas. For example, title "Song" with album "A" and year "2000"
                // gives "Song (A, 2000)", and artist "B" alone gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackString = titleString + " (";
                    // Format string with attributes
                    if (hasAlbum) {
                        trackString += albumString;
                        if (hasArtist) {
                            trackString += (", " + artistString);
                        }
                        if (hasYear) {
                            trackString += (", " + yearString);
                        }
                    } else {
                        if (hasArtist) {
                            trackString += artistString;
                            if (hasYear) {
                                trackString += (", " + yearString);
                            }
                        } else if (hasYear) {
                            trackString += yearString;
                        }
                    }
                    trackString += ")";
                } else {
                    // Without any attribute the title stands alone, with no parentheses.
                    trackString = titleString;
                }
                // A shareable URL is appended after a space, for example "Song (A)" followed by
                // the item's uri; a non-shareable uri is left out entirely.
                if (item.isSharableUrl()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackString = item.uri;
            }
        }
        // The text is always wrapped in the listening_to format string, so the returned value
        // contains that string's own text even when trackString is empty.
        return getString(R.string.listening_to, trackString);
    }

    /**
     * Requests the {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE}
     * permission for a ringtone operation. If the permission has already been
     * granted, the ringtone operation is performed right away.
     *
     * @param requestCode A code indicating what ringtone operation is being
     *                    requested: 1 (ringtone), 2 (notification sound) or
     *                    3 (alarm sound).
     * @param trackIndex  The index of the track for the requested operation.
     */
    private void requestRingtonePermission(final int requestCode,
                                           final int trackIndex) {
        // store the request code for later use
        pendingPermissionRequest = requestCode;
        // Both values are stored before any dialog appears, because the dialog callbacks and
        // onRequestPermissionsResult run later and need to know which operation and which track to
        // complete.
        pendingPermissionTrackIndex = trackIndex;
        // check if the permission has already been granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // determine if we need to explain why the permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // display a dialog with a button to request the permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // OK requests the storage permission using the stored
                                // pendingPermissionRequest as the request code, so
                                // onRequestPermissionsResult can map the result back to the
                                // operation; any other button clears the pending state.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission
                                        ActivityCompat.requestPermissions(
                                                Audio469267.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Prevent the pending operation from
                                        // being fulfilled later
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrackIndex = -1;
                                        break;
                                    default:
                                        // Prevent the pending operation from
                                        // being fulfilled later
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                // Prevent the pending operation from being
                                // fulfilled later
                                pendingPermissionRequest = -1;
                                pendingPermissionTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in
                // onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted; perform the ringtone operation
            switch (requestCode) {
                // Codes 1 to 3 map to the RingtoneManager types; onRequestPermissionsResult
                // applies the same mapping when the permission is granted later.
                case 1: // RINGTONE:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // ALARM_SOUND:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Shouldn't happen
                    break;
            }
            // Prevent pending operation from being fulfilled later
            pendingPermissionRequest = -1;
            // Cleared here because no permission callback will follow when the permission was
            // already granted.
            pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Plays the track that was tapped in the list.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the RecyclerView value -1 for an item no longer bound, are
        // ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for the track at the given position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item uses its group id for the action and its item id for the track position;
        // onContextItemSelected decodes both. No items are added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track Info is offered only when the item exists; without an item the header
                // falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone additionally requires telephony; hasTelephony also reports true
            // when no TelephonyManager is available.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Load this activity's playlist.
     *
     * @param maxAgeMillisecs The maximum age of a previously loaded playlist
     *                        that may still be used. A value of zero forces
     *                        the playlist to be loaded.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager service to load the JSON playlist file. The result arrives
        // later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver, and the latter leads to an expansion from resources.
        Intent serviceIntent = new Intent(
                "com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.action.LOAD", null,
                this, Audio469267_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.music.diljitdosanjhsongs.PlaylistManager.extra.FILENAME",
                "Audio469267_playlist.json");
        // Callers pass one day in normal cases and zero when track info is shown or pending after
        // recreation, which forces a fresh load.
        serviceIntent.putExtra(
                "com.music.diljitdosanjhsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Creates and shows an alert dialog with a positive and a negative
     * option. Both buttons are handled by the same listener, which receives
     * the button that was pressed.
     *
     * @param message        The dialog message.
     * @param listener       The {@link DialogInterface.OnClickListener} for the dialog's button clicks.
     * @param cancelListener The listener called when the dialog is cancelled.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument;
        // dismissing the dialog with Back goes to cancelListener instead, so both paths must clear
        // any pending state.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the UI for the play and pause control buttons based on the
     * playing state.
     *
     * @param playing If true, the playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playback is active and the service is playing this activity's
        // playlist. When another playlist is playing, this screen shows the play button.
        boolean show = playing && isPlayingThisPlaylist();
        // Both button views are looked up lazily and cached; onStop does not clear these two
        // fields.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the cache file for the given path exists on disk.
     *
     * @param path The cached file's path.
     * @return true if the file exists; false otherwise.
     */
    private boolean isCachedFileOnDisk(String path) {
        // Returns false for a missing cache service or an empty path before touching the file
        // system; the service translates the cached path into the real file path that is checked
        // for existence.
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Returns true if {@code badHtml} is not null and differs from
     * {@link #lastBadHtml}.
     */
    private boolean hasNewBadHtml(String badHtml) {
        // When lastBadHtml is null, any non-null uri counts as new, so the first stream request is
        // always fetched.
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Requests the {@link android.Manifest.permission#WRITE_SETTINGS} permission
     * for a ringtone operation.
     *
     * @param requestCode A code indicating what ringtone operation is being
     *                    requested: 1 (ringtone), 2 (notification sound) or
     *                    3 (alarm sound).
     * @param trackIndex  The index of the track for the requested operation.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
        // store the request code for later use
        pendingPermissionRequest = requestCode;
        // Stored first so that onActivityResult can continue with the same operation and track
        // after the user returns from the system settings screen.
        pendingPermissionTrackIndex = trackIndex;
        // display a dialog with a button to request the permission
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            // OK opens the system screen where this package's write-settings
                            // access is granted. The result returns to onActivityResult with
                            // request code 50, which then continues with the storage permission
                            // step.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system settings screen. The result will be
                                // received in onActivityResult().
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.music.diljitdosanjhsongs"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Prevent the pending operation from being fulfilled later
                                pendingPermissionRequest = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                            default:
                                // Prevent the pending operation from being fulfilled later
                                pendingPermissionRequest = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Prevent the pending operation from being fulfilled later
                        pendingPermissionRequest = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Apply a {@link Playlist} loaded by the playlist manager to the
     * {@link AudioService}.
     *
     * @param loadedPlaylist The loaded playlist.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // Does nothing without a bound service or a loaded playlist; the caller still shows the
        // loaded playlist in the list.
        if (audioService != null && loadedPlaylist != null) {
            // Get the audio service playlist, if there is one
            Playlist serviceList = audioService.getPlaylist();
            // When the service has no playlist, the loaded one is handed over directly without
            // adjusting its index or state.
            if (serviceList != null) {
                Playlist.prepare();
                // Check if this activity's playlist is the one the service uses
                boolean isReferencedPlaylist = true;
                // The activity's playlist counts as the one the service uses when it is the same
                // object or, failing that, when every listed field compares equal.
                if (playlist != serviceList) {
                    // instanceof is false for null, so a missing activity playlist counts as not
                    // referenced.
                    if (playlist instanceof Playlist) {
                        // Compare the playlists
                        isReferencedPlaylist = ObjectUtils.equal(serviceList.loadMode, playlist.loadMode)
                                && ObjectUtils.equal(serviceList.id, playlist.id)
                                && ObjectUtils.equal(serviceList.key,
                                playlist.key)
                                && ObjectUtils.equal(serviceList.folder,
                                playlist.folder)
                                && ObjectUtils.equal(serviceList.shuffleMode,
                                playlist.shuffleMode)
                                && ObjectUtils.equal(serviceList.ownerClassName, playlist.ownerClassName)
                                && ObjectUtils.equal(serviceList.repeatMode,
                                playlist.repeatMode)
                                && ObjectUtils.equal(serviceList.expandState,
                                playlist.expandState)
                                && ObjectUtils.equal(serviceList.items, playlist.items)
                                && ObjectUtils.equal(serviceList.shuffleOrder, playlist.shuffleOrder);
                    } else {
                        isReferencedPlaylist = false;
                    }
                }
                // When the service plays something other than the activity's playlist, the loaded
                // playlist is applied only if isSamePlaylist matches its identifying fields;
                // otherwise the method returns without touching the service.
                if (!isReferencedPlaylist) {
                    // Returning here also leaves loadedPlaylist.playerState unset by this method,
                    // since that assignment comes later.
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        // The loaded playlist has different identifying fields,
                        // so don't apply it to the audio service
                        return;
                    }
                    // Check if the current track is still at the same index
                    int newIndex = serviceList.getCurrentIndex();
                    // The service's current index is kept when its item at that index is still the
                    // item the service is playing; otherwise the current track is searched for in
                    // the loaded list.
                    if (newIndex == -1
                            || !AudioItem.isSameItem(
                            serviceList.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        // Search for the current track in the loaded playlist
                        AudioItem currentTrackItem = audioService
                                .getCurrentItem();
                        newIndex = -1;
                        // The search tries object equality first and then the uri ignoring case.
                        // For example, a current uri of "A.mp3" matches a loaded item with uri
                        // "a.mp3" at index 2, giving newIndex 2.
                        if (currentTrackItem != null) {
                            // Search by identity
                            if (loadedPlaylist.items != null) {
                                int size = loadedPlaylist.items.size();
                                for (int idx = 0; idx < size; idx++) {
                                    if (currentTrackItem.equals(loadedPlaylist.items.get(idx))) {
                                        newIndex = idx;
                                        break;
                                    }
                                }
                            }
                            if (newIndex == -1) {
                                // Search by file name
                                String uri = currentTrackItem.uri;
                                if (loadedPlaylist.items != null && uri != null) {
                                    int size = loadedPlaylist.items.size();
                                    for (int idx = 0; idx < size; idx++) {
                                        if (uri.equalsIgnoreCase(loadedPlaylist.items.get(idx).uri)) {
                                            newIndex = idx;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Set the playlist index
                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        // An index of -1 or one outside the loaded list leaves the loaded
                        // playlist's own current index unchanged.
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Set the playing status of the loaded playlist
                loadedPlaylist.playerState = audioService.getState();
            }
            // Set the playlist in the audio service
            audioService.setPlaylist(loadedPlaylist);
            // Reached in both the referenced and the realigned case, so the loaded playlist
            // replaces the service's playlist and carries over the service's player state set just
            // above; waitingItemIndex is reset to 0 here as in every place that hands a playlist
            // to the service.
            audioService.waitingItemIndex = 0;
        }
    }

    /**
     * Updates the repeat indicator for the given repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Toggle the repeat indicator
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        // Returns quietly when the layout has no repeat indicator.
        if (repeatView == null) return;
        // After the switch, the icon is tinted with color: the secondary color for OFF and the
        // accent color for ONE_TRACK and ALL_TRACKS. The filter set inside the ALL_TRACKS case is
        // replaced by that final tint.
        int color = accentColor;
        switch (repeatMode) {
            case OFF:
                repeatView.setImageDrawable(this.getResources().getDrawable(R
                        .drawable.ic_repeat_black_24dp));
                color = accentColorDark;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(this.getResources().getDrawable(R
                        .drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(this.getResources().getDrawable(R
                        .drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(
                        this,
                        R.attr.colorPrimary));
                break;
            // Any other mode gets the plain repeat icon with the secondary tint and returns before
            // the shared tint step.
            default:
                repeatView.setImageDrawable(this.getResources().getDrawable(R
                        .drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentColorDark,
                        PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the repeat mode on the local {@link Playlist} and the
     * {@link AudioService}, updates the indicator, saves the mode to the
     * SharedPreferences and shows the given message, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        // The service, the local playlist and the indicator are updated before preferences are
        // written, so the mode takes effect even when no preferences object is available.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE. getSavedRepeatMode parses it with
                // valueOf, which throws for a name that is no longer an enum constant.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread and returns once the value is
                // stored.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
           showToast(toastMessage);
        }
    }

    /**
     * Display a {@link Toast} with the {@code message} provided.
     * If the {@code message} is <em>null</em> or empty, nothing will be
     * displayed.
     *
     * @param message The message to display in the {@code Toast}.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and reused, so each message replaces the
            // text of the same instance.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the specified accent color to the controls on the screen.
     *
     * @param newColor The new accent color, or -1 to use the toolbar theme.
     */
    private void applyThemeColors(int newColor) {
        // -1 means the color is taken from the foreground color of the toolbar theme; if that
        // theme attribute is missing, accentColor keeps its previous value.
        if (newColor == -1) {
            // Use the toolbar theme color
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
                accentColor = newColor;
            }
        } else {
            // Use the received color
            accentColor = newColor;
        }
        // The secondary color starts equal to the accent color and is replaced by the theme's
        // secondary color whenever a toolbar theme exists.
        accentColorDark = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme), accentColor);
        }
        // Apply the accent color to the music controls
        ImageView iv = findViewById(R.id.play);
        // Play, pause, previous, next, the title and both time texts use accentColor, while the
        // shuffle and repeat indicators below use accentColorDark; the indicator methods later
        // retint those two by mode.
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators use the secondary color
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColorDark, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColorDark, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Sets the specified audio file as the device's current ringtone, notification sound, or
     * alarm sound.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneOption) {
        // The checks fail in this order: external storage not mounted, no playlist, invalid index,
        // live stream, and a ringtone request on a device without telephony. Each failure shows a
        // long toast and does nothing else.
        if (isExternalStorageMounted()) {
            // Get the selected audio file
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneOption)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Notification and alarm sounds remain possible without telephony; only the
                    // ringtone type is refused.
                    if (!hasTelephony()
                            && ringtoneOption == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Open an Intent to the SetRingtoneService, passing the
                    // selected AudioItem as a Parcelable extra
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The copying and registration happen in SetRingtoneService, which receives
                    // the item, the playlist folder and the ringtone type as extras; its results
                    // come back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                    intent.putExtra(
                            "com.music.diljitdosanjhsongs.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    intent.putExtra(
                            "com.music.diljitdosanjhsongs.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.music.diljitdosanjhsongs.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneOption);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneOption)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the UI for the current play time.
     *
     * @param text A {@code String} containing the current time this
     *             playlist has been playing.
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached; onStop leaves this reference in place.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Start the track at the specified index in the local {@link Playlist}.
     *
     * @param currentTrackIndex The index of the new track to start playing.
     */
    private void playTrackAt(int currentTrackIndex) {
        // The index is set on the local playlist first, so when the service is not yet available
        // the selection still moves even though nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(currentTrackIndex);
        }
        // Get a reference to the adapter and the selected item
        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                .getAdapter();
        // The item is taken from the adapter rather than the playlist, and nothing is sent to the
        // service when the adapter has no item at that index.
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter
                    .getItem(currentTrackIndex);
        }
        if (selectedItem != null && audioService != null) {
            // Hand the playlist to the audio service and start or restart it
            audioService.setPlaylist(playlist);
            // This activity's playlist is handed to the service even when the service was playing
            // another playlist, which makes this screen the owner of playback.
            audioService.waitingItemIndex = 0;
            audioService.setWaitingForPlay(false);
            // The play action and the TRACK_INDEX extra tell the service which track to start; the
            // intent is sent with startService, which also starts the service if it is not
            // running.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.music.diljitdosanjhsongs.extra.TRACK_INDEX",
                    currentTrackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the title from the
            // service's now-playing text on its next run.
            trackTitleView = null;
            // Bind to the service if not bound yet
            if (!audioServiceBound) {
                // Without an established binding, the same play intent is used to bind;
                // onServiceConnected then refreshes the UI. Otherwise the UI is refreshed at once.
                bindingInProgress = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Update the user interface
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Updates the UI for the total play time.
     *
     * @param text A {@code String} containing the total time the current
     *             track is expected to play.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Returns the analytics event name for this activity type.
     */
    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Returns a localized label for the specified ringtone type.
     *
     * @param ringtoneType One of {@link RingtoneManager#TYPE_RINGTONE},
     *                     {@link RingtoneManager#TYPE_NOTIFICATION}, or
     *                     {@link RingtoneManager#TYPE_ALARM}.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        // Maps the three RingtoneManager types to label strings used in the failure toasts of
        // setAsRingtoneOrSound.
        int resId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws IllegalArgumentException, so callers must pass one of the
                // three RingtoneManager types.
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Updates the currently playing track status text.
     */
    private void setTrackTitleText(String status) {
        // statusText is recorded even when the view is missing, so the value still reaches the
        // saved state and later comparisons.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Asks the playlist manager service to rebuild the playlist from the four track string
        // arrays and save it to the JSON file; PLAYLIST_EXPANDED or an ERROR broadcast reports the
        // outcome.
        Intent serviceIntent = new Intent(
                "com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio469267_PlaylistManager.class);
        // Register an empty playlist with the current modes
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        // An empty playlist with this key, the effective modes and this class name is registered
        // as the manager's current playlist before the service starts.
        expander.key = "Audio469267/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = expander.build();
        Audio469267_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        serviceIntent.putExtra(
                "com.music.diljitdosanjhsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio469267_track_files);
        serviceIntent.putExtra(
                "com.music.diljitdosanjhsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio469267_track_titles);
        serviceIntent
                .putExtra(
                        "com.music.diljitdosanjhsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio469267_track_descriptions);
        serviceIntent.putExtra(
                "com.music.diljitdosanjhsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio469267_track_types);
        serviceIntent.putExtra(
                "com.music.diljitdosanjhsongs.PlaylistManager.extra.FILENAME",
                "Audio469267_playlist.json");
        serviceIntent.putExtra(
                "com.music.diljitdosanjhsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Started with the application context, unlike loadPlaylist, which passes this activity as
        // the context.
        startService(serviceIntent);
        // Show the progress action view
        updateProgressAction();
    }

    /**
     * Attaches the current playlist to the list, restores the saved scroll position and runs any
     * pending autoplay once a service is available.
     */
    private void refreshPlaylistAdapter() {
        // Nothing happens before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // Get the recycler view adapter
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its click and context-menu
            // listener; later calls only give the existing adapter the new playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist));
        } else {
            AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView
                    .getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        // Restore the scroller to the user's last position
        restoreListScroll();
        // Autoplay needs both a playlist and a service; without them autoPlayTrack and
        // autoPlayPending stay set for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the specified track in autoPlayTrack and clear
                // autoPlayTrack indicating that no playlist autoplay is pending
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. A service paused on this same playlist, or one that is playing, is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isService) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when the service was busy, so the requested track is not played
                // later by another refresh.
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here, leaving autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isService) {
                    playTrackAt(0);
                }
            }
            // Reached after either branch, so both autoplay requests are settled once a playlist
            // and a service are both present.
            autoPlayPending = false;
        }
    }

    /**
     * Returns the SharedPreferences object for this app.
     */
    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat modes, separate from the
        // per-activity getPreferences file used by the scroll methods.
        return getSharedPreferences(
                "com.music.diljitdosanjhsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, falling back to the playlist's, the
     * service's or {@link Playlist.RepeatMode#OFF}.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // getSavedRepeatMode falls back to OFF when nothing was stored, so the playlist and
        // service fallbacks apply only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode, falling back to the playlist's, the
     * service's or {@link Playlist.ShuffleMode#SEQUENTIAL}.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // As for repeat mode, the saved value defaults to SEQUENTIAL, so the playlist and service
        // fallbacks apply only without a preferences object.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Reads the PLAYLIST_MODE key written by setShuffleMode; valueOf throws for a stored name that
     * is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls the list to the position saved by saveListScroll, or to the top when nothing was
     * saved.
     */
    private void restoreListScroll() {
        // Get the shared preferences for this activity
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Get the last saved list index
            int listIndex = prefs.getInt("listIndex", 0);
            // The layout manager is created in onCreate before any caller reaches here, but the
            // null check still guards an early call.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the current scroll position of the list and the playlist state
     * in this activity's preferences.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            // Get the current list index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no item is fully visible, for
            // example with an empty list, and that is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            // Get the shared preferences for this activity
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Besides the scroll position, the playlist's player state (by enum name) and its
            // current index are written, under playerState and currentTrack.
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the current list scroll position
                    editor.putInt("listIndex", listIndex);
                    // Save the playlist status
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the progress UI.
     */
    private void resetProgressDisplay() {
        // The seek bar is looked up again here because onStop clears the cached reference.
        if (seekBar == null) {
          seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The total-time text is left unchanged; only the current position is reset.
        setCurrentTimeText("0:00");
    }

    /**
     * Checks whether the {@link #audioService} is currently using this
     * activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Matching is delegated to isSamePlaylist, so a separate playlist object with the same
        // identifying fields also counts as this activity's playlist.
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Determines whether the app has permission to write to system settings.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Settings.System.canWrite exists only from API 23; earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Returns true if the device has a phone radio or the telephony service
     * is unavailable; false otherwise.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // Devices without a phone radio report PHONE_TYPE_NONE, which is the only case that
        // returns false.
        return (tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the progress hider, which blinks the current time text view to
     * show that the music is paused.
     */
    private void startProgressHider() {
        // The running flag keeps the blink runnable from being posted twice; the first tick runs
        // after intervalMillis, and showTitleHint stops it.
        if (progressHider != null && !progressHider.running) {
            progressHider.handler.postDelayed(progressHider.runnable, progressHider.intervalMillis);
            progressHider.running = true;
        }
    }

    /**
     * Only a writable mount counts here; CacheSyncTask also accepts read-only media because it
     * only checks whether files exist.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the progress action view on the refresh item, or remembers to do
     * so once the menu item exists.
     */
    private void updateProgressAction() {
        // When the refresh item does not exist yet, for example when onCreate starts an expansion
        // before the menu is built, the request is remembered and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    /**
     * Hides the progress action view on the refresh item.
     */
    private void hideProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a request remembered earlier is not applied after
        // the operation has finished.
        progressActionPending = false;
    }

    /**
     * Updates the seek bar, times, track title and play/pause buttons from the
     * audio service.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call because onStop sets seekBar to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only when the service is playing this activity's playlist;
            // otherwise the controls fall through to the idle state below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service when the cached view was cleared, when no
                    // title has been shown yet, or when the no_track placeholder is showing;
                    // otherwise the current title is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    String currentTime;
                    // A position of -1 from the service means it is unknown, and it is shown as 0
                    // and "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeUtils.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeUtils.formatTime(duration) : "0:00");
                    // progressUpdater posts itself again every second while the service is
                    // playing; this post starts that chain.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only on user drags and only while this playlist is playing,
                // but it updates the time text for any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // The return skips the idle-state reset below.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: a disabled bar, zero times, the no_track title with the blink stopped,
            // and a redrawn list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            showTitleHint();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.action.SAVE", null,
                this, Audio469267_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.music.diljitdosanjhsongs.PlaylistManager.extra.FILENAME",
                "Audio469267_playlist.json");
        // The playlist is passed to the manager through its static current-playlist slot, set just
        // before the service starts, rather than inside the intent.
        Audio469267_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Updates the shuffle and repeat indicators with the current modes.
     */
    private void applyPlaybackModes() {
        // Both modes come from the effective values, so saved preferences decide the indicator
        // state even when the playlist holds other modes.
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Stops the progress hider and makes the current time visible again.
     */
    private void showTitleHint() {
        // Runs only once currentTimeView has been found; it stops the blink and leaves the view
        // visible.
        if (progressHider != null && currentTimeView != null) {
            progressHider.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles bound service connection state changes when the {@link #audioService}
     * is started by this activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder audioBinder) {
            // The binder exposes the service through serviceReference; the result of get() is
            // checked for null in the steps below.
            audioService = (AudioService) ((ServiceBinder) audioBinder)
                    .serviceReference.get();
            // Setting the bound flag here lets playTrackAt refresh the UI directly instead of
            // binding again.
            audioServiceBound = true;
            // Update the user interface
            refreshPlaybackUi();
            // A service paused on this playlist makes the current-time view start blinking right
            // away.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                startProgressHider();
            }
            // Without a playlist, for example while an expandable playlist is still loading,
            // handing over the playlist and autoplay wait for the PLAYLIST_LOADED handler.
            if (playlist != null && audioService != null) {
                // Get the playlist managed by the audio service, if it
                // exists
                Playlist serviceList = audioService.getPlaylist();
                // Three cases: an empty service takes this activity's playlist; a service holding
                // the same playlist has its instance adopted so both sides share one object; a
                // different non-empty playlist in the service is left untouched.
                if (serviceList == null || serviceList.size() == 0) {
                    // The audio service does not have a valid
                    // playlist, so hand it this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.waitingItemIndex = 0;
                    audioService.setWaitingForPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Use the playlist managed by the audio service
                    playlist = serviceList;
                    // The adapter is switched to the service's instance too, so the list reflects
                    // the service's current index and state.
                    audioService.waitingItemIndex = 0;
                    audioService.setWaitingForPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Start the track at autoPlayTrack, or the track at
                // track index 0 if autoplay is pending
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack takes precedence over autoPlayPending, and both are cleared
                    // after one attempt. Unlike refreshPlaylistAdapter, this path plays without
                    // checking whether the service is stopped or paused.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are updated on every connection, even when there is no playlist yet.
            applyPlaybackModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference is left as it is.
            audioServiceBound = false;
        }
    };

    /**
     * Handles bound service connection state changes of the
     * {@link AudioCacheService}.
     */
    private CacheServiceHolder cacheServiceHolder;
    /**
     * On connection, switches the cache service to the shared cache file, merges this activity's
     * own cache file into it and starts CacheSyncTask; on disconnection, only the local flags are
     * reset.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder cacheBinder) {
            // The cache service is taken from the binder's serviceReference in the same way as the
            // audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) cacheBinder)
                    .serviceReference.get();
            cacheServiceBound = true;
            // Switch the service to the shared cache file
            AudioCacheService cacheService = audioCacheService;
            // If a cache is loaded under another file, that file is saved and closed before
            // switching; with a cache but no current file, it switches with true as the second
            // argument; with no cache loaded at all, it switches with false.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheFilename.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache(cacheFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.closeCache(cacheService.currentFile);
                            cacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheFilename, false);
                }
            }
            // Merge this activity's own cache file into the shared one
            String activityCacheFilename = "Audio469267_cache.dat";
            // An activity-specific cache file is handed to AudioCacheLoader to be merged into the
            // shared cache and then deleted. This happens only if the service does not already
            // report it as not found and it is not the file currently in use.
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.isNotFound(cacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.music.diljitdosanjhsongs.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.music.diljitdosanjhsongs.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Bring the cache entries of this playlist in line with the files on disk
            cacheSyncTask = new CacheSyncTask();
            // The task reads this activity's fields from its background thread, so it is given the
            // activity before execute; onStop cancels it.
            cacheSyncTask.activity = Audio469267.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Only the flag and the holder are reset; audioCacheService keeps its last reference.
            cacheServiceHolder = null;
        }
    };
    /**
     * Periodically toggles the current time text view to indicate that
     * playback has been paused.
     */
    private RepeatingTask progressHider = new RepeatingTask(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick shows the view if the flag was true and hides it otherwise, then
                    // flips the flag, so the current time blinks while paused.
                    if (currentTimeView != null) {
                        // Blink the current time view
                        currentTimeView.setVisibility(titleHintVisible ? View.VISIBLE
                                : View.INVISIBLE);
                        titleHintVisible = !titleHintVisible;
                    }
                }
            });
    /**
     * Runnable that every 1000ms executes and updates the SeekBar progress.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain stops once the service is no longer playing or onStop has cleared seekBar.
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                // A position of -1 means unknown, and the time text then reads "0:00".
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    // Update the current time text view
                    setCurrentTimeText(TimeUtils.formatTime(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Re-run again in 1000ms
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Gets the localized activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Used as the title reported to analytics, taken from the same string resource as the
        // toolbar title.
        return getString(R.string.Audio469267_activity_title);
    }

    /**
     * Returns the activity type used for analytics tracking.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whether the parent activity can be navigated to.
     */
    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed as it stands to the shared reachability helper.
        return reachability.isReachable(this, "material");
    }

    /**
     * Returns true if the host activity needs a Toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the result of the write settings screen (request code 50).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            // Code 50 is the system write-settings screen opened by
            // requestWriteSettingsPermission. The result code is not used; canWriteSettings checks
            // the actual permission again.
            case(50):
                // User just returned from allowing/disallowing access to the
                // write settings
                if (canWriteSettings()) {
                    // The flow continues only if a pending operation is still recorded; the
                    // storage permission step then completes it or asks for it.
                    if (pendingPermissionRequest != -1
                            && pendingPermissionTrackIndex != -1) {
                        // Continue with the storage permission for the pending operation
                        requestRingtonePermission(pendingPermissionRequest,
                                pendingPermissionTrackIndex);
                    }
                } else {
                    // Prevent the pending operation from being fulfilled later
                    pendingPermissionRequest = -1;
                    pendingPermissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The base class is called for every request code after this handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles a back button press.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles button click events.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands this playlist to the service and starts its current index (0 without a
            // playlist) with player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.waitingItemIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(
                            "com.music.diljitdosanjhsongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.music.diljitdosanjhsongs.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent to the service even when it is playing another playlist.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service is playing this playlist, previous and next go through the
                // service; otherwise only the local current index moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast confirms the new
                // mode.
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The user turned the shuffle mode on
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // The user turned the shuffle mode off
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // effective mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Performs the action of a selected context menu item. The group id
     * identifies the action and the item id the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the position of the selected item in the adapter
        int selectedTrack = item.getItemId();
        // If a valid ID was provided, fulfill the corresponding action
        if (selectedTrack != -1) {
            // The item id is the track position and the group id the action; groups 1 to 4 and 6
            // are the ones added in onCreateItemContextMenu.
            Intent intent = null;
            switch (item.getGroupId()) { // group id = context menu action
                case 1: // Set As Ringtone
                    if (ringtoneEnabled) {
                        // Write-settings access comes first. Without it the settings dialog runs
                        // and onActivityResult then asks for the storage permission; with it the
                        // storage permission is checked right away.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, // RINGTONE
                                    selectedTrack);
                        } else {
                            // Ask user to allow the Write Settings
                            requestWriteSettingsPermission(1, // RINGTONE
                                    selectedTrack);
                        }
                    }
                    break;
                case 2: // Set As Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, // NOTIFICATION_SOUND
                                    selectedTrack);
                        } else {
                            // Ask user to allow the Write Settings
                            requestWriteSettingsPermission(2, // NOTIFICATION_SOUND
                                    selectedTrack);
                        }
                    }
                    break;
                case 3: // Set As Alarm Sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, // ALARM_SOUND
                                    selectedTrack);
                        } else {
                            // Ask user to allow the Write Settings
                            requestWriteSettingsPermission(3, // ALARM_SOUND
                                    selectedTrack);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        if (playlist != null) {
                            // Share builds text with buildTrackText; when the text is empty it
                            // falls back to listening_to with the activity title.
                            String trackString = "";
                            AudioItem selectedItem = playlist
                                    .getItem(selectedTrack);
                            if (selectedItem != null) {
                                String trackText = buildTrackText(selectedItem);
                                if (trackText.length() == 0) {
                                    trackString = getString(
                                            R.string.listening_to,
                                            ActivityTitleHelper.getTitle(this,
                                                    activityIndex));
                                } else {
                                    trackString = trackText;
                                }
                                // Share the track
                                intent = new Intent(
                                        Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackString);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(selectedTrack);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            // showDialog(3) opens the progress dialog, and its onPrepareDialog
                            // starts the metadata task for pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Cache and Play
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(selectedTrack);
                        // Only downloadable items that are not live streams are cached and played.
                        boolean proceed = false;
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            proceed = true;
                        }
                        if (proceed) {
                            PendingIntent playEnqueued = null;
                            // Each of the two PendingIntents gets its own request code from
                            // RequestCodes.next.
                            int enqueuePlayId = RequestCodes.next();
                            Playlist enqueuedPlayPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            // Setup the play intent that will be fired as a
                            // PendingIntent when the download completes
                            Intent enqueuedPlayIntent = new Intent(
                                    "com.music.diljitdosanjhsongs.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);
                            // The PLAY intent carries what the service needs to find the track
                            // later: index, player type, playlist id, manager action prefix,
                            // optional title and a second PendingIntent that loads the playlist
                            // file.
                            enqueuedPlayIntent.putExtra(
                                    "com.music.diljitdosanjhsongs.extra.TRACK_INDEX",
                                    selectedTrack);
                            enqueuedPlayIntent.putExtra(
                                    "com.music.diljitdosanjhsongs.extra.PLAYER_TYPE",
                                    0);
                            if (enqueuedPlayPlaylist != null) {
                                // Send the playlist id so the service can
                                // identify which playlist to play
                                enqueuedPlayIntent.putExtra(
                                        "com.music.diljitdosanjhsongs.extra.PLAYLIST_ID",
                                        enqueuedPlayPlaylist.id);
                            }
                            enqueuedPlayIntent.putExtra(
                                    "com.music.diljitdosanjhsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio469267_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                enqueuedPlayIntent.putExtra(
                                        "com.music.diljitdosanjhsongs.extra.TITLE",
                                        trackTitle);
                            }
                            // Intent that lets the AudioService load the
                            // playlist from the playlist manager
                            Intent loadIntent = Audio469267_PlaylistManager
                                    .getLoadIntent(
                                            this,
                                            "Audio469267_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent
                                    .getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent, 0);
                            enqueuedPlayIntent
                                    .putExtra(
                                            "com.music.diljitdosanjhsongs.extra.PLAYLIST_LOAD_INTENT",
                                            loadPendingIntent);
                            // Add the PendingIntent that calls the
                            // AudioService when the download completes
                            playEnqueued = PendingIntent
                                    .getService(
                                            this,
                                            enqueuePlayId,
                                            enqueuedPlayIntent, 0);
                            // When the cache service is bound the download is requested directly;
                            // otherwise the same request goes through an intent, with the play
                            // PendingIntent as the autoplay action.
                            if (playEnqueued != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri,
                                            false, true,
                                            playEnqueued);
                                } else {
                                    Intent fileDownloadIntent = new Intent(
                                            "com.music.diljitdosanjhsongs.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    fileDownloadIntent
                                            .putExtra(
                                                    "com.music.diljitdosanjhsongs.extra.FROM_URI",
                                                    audioItem.uri);
                                    fileDownloadIntent
                                            .putExtra(
                                                    "com.music.diljitdosanjhsongs.extra.AUTOPLAY",
                                                    true);
                                    fileDownloadIntent
                                            .putExtra(
                                                    "com.music.diljitdosanjhsongs.extra.AUTOPLAY_INTENT",
                                                    playEnqueued);
                                    startService(fileDownloadIntent);
                                }
                                // Analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Could not create the PendingIntent to play
                                // the file
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(selectedTrack);
                        boolean proceed = false;
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            proceed = true;
                        }
                        if (proceed) {
                            // A plain download with autoplay off, either through the bound service
                            // or through an intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent fileDownloadIntent = new Intent(
                                        "com.music.diljitdosanjhsongs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                fileDownloadIntent
                                        .putExtra(
                                                "com.music.diljitdosanjhsongs.extra.FROM_URI",
                                                audioItem.uri);
                                fileDownloadIntent
                                        .putExtra(
                                                "com.music.diljitdosanjhsongs.extra.AUTOPLAY",
                                                false);
                                startService(fileDownloadIntent);
                            }
                        }
                    }
                    break;
                // Cancellation needs the bound cache service because it reads the entry's status.
                // Only QUEUED or DOWNLOADING entries are cancelled through FileDownloader, with a
                // timestamp and the current cache file name; other states are left alone.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist
                                .getItem(selectedTrack);
                        boolean proceed = false;
                        if (audioItem != null) {
                            proceed = true;
                        }
                        if (proceed) {
                            AudioCacheService cacheService = audioCacheService;
                            final String fromUri = audioItem.uri;
                            boolean proceedNow = false;
                            if (cacheService.cache != null && fromUri != null
                                    && fromUri.length() > 0) {
                                proceedNow = true;
                            }
                            if (proceedNow) {
                                CacheItem.CacheStatus status = cacheService.cache
                                        .getStatus(fromUri);
                                if (status == CacheItem.CacheStatus.QUEUED
                                        || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    // Ask the FileDownloader to stop the download of this file
                                    Intent intent2 = new Intent(
                                            "com.music.diljitdosanjhsongs.FileDownloader.action.CANCEL",
                                            null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    intent2.putExtra("com.music.diljitdosanjhsongs.extra.FROM_URI", fromUri);
                                    intent2.putExtra("com.music.diljitdosanjhsongs.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent2.putExtra("com.music.diljitdosanjhsongs.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFile);
                                    cacheService.startService(intent2);
                                }
                            }
                        }
                    }
                    break;
                // Both play groups start the selected track the same way a list tap does.
                case 14: // Play
                case 15: // Play
                    playTrackAt(selectedTrack);
                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the selected track is its current index.
                        boolean found = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (found) {
                            found = playlist.isCurrentIndex(selectedTrack);
                        }
                        if (found) {
                            audioService.waitingItemIndex = 0;
                            audioService.setWaitingForPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean found = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (found) {
                            found = playlist.isCurrentIndex(selectedTrack);
                        }
                        if (found) {
                            audioService.waitingItemIndex = 0;
                            audioService.setWaitingForPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18: // Reset playback position
                    if (audioService != null && playlist != null) {
                        // For the current track the service also seeks to 0. In every case the
                        // cached playback position is set to 0 when the cache service is bound,
                        // and the list is redrawn if either changed.
                        boolean removedFromAudioService = false;
                        boolean removedFromAudioCacheService = false;
                        boolean found = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (found) {
                            found = playlist.isCurrentIndex(selectedTrack);
                        }
                        if (found) {
                            audioService.waitingItemIndex = 0;
                            audioService.setWaitingForPlay(false);
                            audioService.seekTo(0);
                            removedFromAudioService = true;
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(
                                        playlist.getItemUri(selectedTrack),
                                        0);
                                removedFromAudioCacheService = true;
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(
                                        playlist.getItemUri(selectedTrack),
                                        0);
                                removedFromAudioCacheService = true;
                            }
                        }
                        if (removedFromAudioService || removedFromAudioCacheService) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete Cache item
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(selectedTrack);
                        if (audioItem != null) {
                            // Deletion goes through the bound service directly, or through a
                            // DELETE intent to the cache service when unbound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent fileRemoveIntent = new Intent(
                                        "com.music.diljitdosanjhsongs.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                fileRemoveIntent
                                        .putExtra(
                                                "com.music.diljitdosanjhsongs.extra.FROM_URI",
                                                audioItem.uri);
                                startService(fileRemoveIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class, while the known ones report the item as
                // handled even when nothing was done.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // An item id of -1 carries no track position and goes straight to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call the super implementation
        super.onCreate(savedInstanceState);
        // Get a reference to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the activity title
        setToolbarTitle(R.string.Audio469267_activity_title);
        // Resources are kept for building the playlist from its string arrays further down.
        Resources res = getResources();
        // Inflate the music controls
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            // The stub is inflated with the music controls layout; NO_ID leaves the inflated root
            // with the id it has in that layout.
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Get references to the media control buttons
        if (playButton == null) {
            // Every control button routes to onClick, which tells the buttons apart by view id.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Set up the "shuffle" button
        ImageButton indicatorShuffle = findViewById(R
                .id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        // Set up the "repeat" button
        ImageButton indicatorRepeat = findViewById(R
                .id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // The list and its layout manager must exist before refreshPlaylistAdapter or the scroll
        // methods run.
        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Find this activity's index in the list of activity classes
        if (activityIndex == -1) {
            // Entries in the class array are relative to the package; for example an entry
            // "Audio469267" matches the package name plus ".Audio469267".
            String[] classes = getResources().getStringArray(
                    R.array.activity_000_classes);
            final String thisClass = getClass().getName();
            String packageName = getPackageName();
            for (int i = 0, n = classes.length; i < n; i++) {
                if (thisClass.equals(packageName + "." + classes[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        // Records whether a track info fetch was in progress when the activity was recreated; if
        // so, the playlist is loaded fresh below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // After recreation the Track Info state, status text and menu flags are restored, so
            // the dialogs and the refresh progress look the same as before.
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;
            // Restore track info fields
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service connects.
                setTrackTitleText(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new load starts; the result arrives
        // through the receiver registered in onStart.
        if (!Audio469267_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Indicate that the refresh action item is needed
                needRefreshAction = true;
                // Load the saved playlist
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // Force a fresh load if track info is shown or pending
                if (showingTrackInfo || gettingTrackInfo) {
                    // A zero maximum age forces the saved file to be read again instead of reusing
                    // a previously loaded playlist.
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                // A non-expandable playlist is built directly from the four track string arrays
                // and shown at once, without going through the manager service.
                expander.key = "Audio469267/playlist_0";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                expander.addTracks(
                        res.getStringArray(R.array.Audio469267_track_files),
                        res.getStringArray(R.array.Audio469267_track_titles),
                        res.getStringArray(R.array.Audio469267_track_descriptions),
                        res.getStringArray(R.array.Audio469267_track_types));
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = this.getClass()
                        .getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                // Indicate whether the refresh action item is needed
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // The playlist is being expanded elsewhere; show the progress action
            if (Audio469267_PlaylistManager.isExpanding(this)) {
                // If an expansion started elsewhere is still running, progress is shown, or
                // remembered until the menu exists.
                updateProgressAction();
            }
        }
        // Set the volume control stream type to STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the content ad
        AdHelper.loadContentAd(this,
                findViewById(R.id.contentAdLayout));
        // Get the default display to check the rotation
        WindowManager wm = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        // The rotation is recorded only when a default display is available.
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 takes the accent color from the toolbar theme until onToolbarSwatchReady supplies the
        // generated title color.
        applyThemeColors(-1);
    }

    /**
     * Creates the Track Info (id 2) and progress (id 3) dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater factory;
        // Id 2 is the Track Info dialog and id 3 the progress dialog shown while metadata is
        // fetched. Both OK and cancel on the Track Info dialog clear showingTrackInfo, so it is
        // not reopened after recreation.
        switch (id) {
            case 2: // Track Info
                factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case 3: // Progress
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and forgets the pending item; removeDialog(3)
                // discards the managed dialog so the next showDialog(3) builds and prepares a
                // fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the track info task if it's running
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Creates and initializes the options menu items associated with this
     * activity.
     *
     * @param menu An instance of the Menu class.
     * @return True for the menu to be displayed; false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is either forced into the toolbar with its icon or removed from the
        // menu entirely.
        if (showShareAction) {
            // Get a reference to the Share action menu item
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                // Always show the share action in the toolbar
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the share action
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set; a progress request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                updateProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad once the delayed ad load is triggered.
     */
    @Override
    public void onDelayedAdLoad() {
        // Call the method in the superclass
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is being destroyed.
     */
    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled, and the pending item and service references are
        // dropped before the base class finishes destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Remove the pending AudioItem if there is one
        pendingTrackInfoItem = null;
        audioService = null;
        // Call the super implementation
        super.onDestroy();
    }

    /**
     * Handles the options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // consumed stays false for the shuffle items, and for repeat items without a playlist, so
        // super.onOptionsItemSelected also runs for them.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                // The user turned the shuffle mode on
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // The user turned the shuffle mode off
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items act only once a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    consumed = true;
                }
                break;
            // This item always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.share:
                String trackString = "";
                // Share prefers the service's now-playing text when the service has a track,
                // followed by the current item's shareable uri; otherwise it uses the playlist's
                // current item through buildTrackText.
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText
                                    .equals(getString(R.string.no_track))) {
                        trackString = getString(
                                R.string.listening_to,
                                trackText);
                    }
                    AudioItem trackItem = audioService
                            .getCurrentItem();
                    if (trackItem != null && trackItem.isSharableUrl()) {
                        if (trackString.length() > 0) {
                            trackString += " ";
                        }
                        trackString += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackString = buildTrackText(playlist.getCurrentItem());
                }
                // With no track text at all, the share text falls back to listening_to with the
                // activity title.
                if (trackString.length() == 0) {
                    trackString = getString(
                            R.string.listening_to,
                            ActivityTitleHelper.getTitle(this,
                                    activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackString);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent2);
                }
                consumed = true;
                break;
            // The scroll position is saved first so that refreshPlaylistAdapter returns to it once
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                // Save the scroller position
                saveListScroll();
                // Expand the playlist
                expandPlaylist();
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Called as part of the activity lifecycle when an activity is going into
     * the background, but has not (yet) been killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the list scroller position
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Fills the Track Info dialog (id 2) or starts fetching the track info
     * for the progress dialog (id 3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 each section (artist, album, year, stream status, description) is shown only
        // when its text is non-empty; otherwise its heading, divider line and text are all hidden.
        if (id == 2) {
            // Update the Track Info view with any saved data
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title
                TextView title = trackInfoView
                        .findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    title.setText((trackInfoTitle != null && trackInfoTitle
                            .length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Set the artist
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artist = trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the artist UI
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                // Set the album
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView album = trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the album UI
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                // Set the year
                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView year = trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the year UI
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                // Set the Shoutcast data
                View labelHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View labelLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView label = trackInfoView
                        .findViewById(R.id.shoutcast_text);
                // This section shows the stream status and listener text built by
                // setTrackInfoFields.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelHeading != null) {
                        labelHeading.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoShoutcast);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the Shoutcast data UI
                    if (labelHeading != null) {
                        labelHeading.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                // Set the description
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView description = trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scroll = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the pending layout pass has measured
                            // the description; trackInfoScrollY is 0 for a newly opened dialog and
                            // the restored value after recreation.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide the description UI
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // pendingTrackInfoItem was set before calling showDialog(3)
            final AudioItem trackItem = pendingTrackInfoItem;
            // The item comes from pendingTrackInfoItem, which must be set before showDialog(3);
            // without it the dialog just closes.
            if (trackItem != null) {
                // A live stream is fetched only when its uri differs from lastBadHtml; a stream
                // already known to give no metadata opens the dialog straight away with empty
                // metadata.
                if (trackItem.type.isLiveStream()) {
                    if (hasNewBadHtml(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        // Fetch the stream's metadata in the background
                        StreamInfoTask streamTask = new StreamInfoTask(
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfoReady(TrackMetadata info) {
                                        showTrackInfo(trackItem, info);
                                    }
                                });
                        // The task is stored so that cancelling the progress dialog or destroying
                        // the activity can stop it.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // Show the item info without any metadata
                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = trackItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(TrackMetadata info) {
                        showTrackInfo(trackItem, info);
                    }
                };
                // Asset tracks are read from the app's assets, under the playlist folder when one
                // is set; for example folder "music" and uri "a.mp3" give "music/a.mp3".
                if (trackItem.isAsset()) {
                    // Read the metadata from the file in the assets folder
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = trackItem.uri;
                        // Prepend the playlist folder, if there is one
                        String playlistFolder = playlist.folder;
                        String path = playlistFolder != null
                                && !"".equals(playlistFolder) ? playlistFolder + "/"
                                + fileName : fileName;
                        // openFd throws IOException for a missing asset; the catch below handles
                        // that case.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show the item info without any metadata
                                    showTrackInfo(trackItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Read the metadata of a remote file
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                // Any other track is fetched remotely using its uri.
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                return;
            }
            // Nothing to show; close the progress dialog
            if (handler != null) {
                // With nothing to fetch, the progress dialog is removed on a later pass of the UI
                // loop rather than during this prepare call.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the current shuffle and repeat modes in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked shuffle item follows the effective mode: shuffle_mode_off for
                // SEQUENTIAL and shuffle_mode_on otherwise.
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // The checked repeat item defaults to off and changes only for ONE_TRACK and
                // ALL_TRACKS.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Performs the pending ringtone operation once the storage permission
     * has been granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // RINGTONE
                // The operation runs only if the first result is granted; an empty result array
                // does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // NOTIFICATION_SOUND
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // ALARM_SOUND
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whatever the outcome, including for request codes passed on to
        // the base class.
        pendingPermissionRequest = -1;
        pendingPermissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: a stored EXPANDED status expands the playlist again,
        // SAVED reloads it with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio469267_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets the shuffle mode of the local {@link Playlist} and the playlist of
     * the {@link AudioService}, updates the indicator, saves the mode to the
     * SharedPreferences and shows the given message, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        // Modify the local playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // A new shuffle order is generated each time SHUFFLE is chosen, even if the playlist
            // was already shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Regenerate the shuffle order
                playlist.shuffle();
            }
        }
        // Modify the playlist stored in the audio service
        Playlist servicePlaylist = null;
        // The service's playlist may be a different object from the local one, so it is updated
        // separately.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the local shuffle order if it fits the service's playlist
                boolean copied = false;
                // The local order is copied when the service playlist has no items or the same
                // number as the local order. For example, a local order of 12 entries and 12
                // service items are copied; with 10 service items the service playlist shuffles
                // itself.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A new list is made so the two playlists do not share one mutable order.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    // Regenerate the shuffle order
                    servicePlaylist.shuffle();
                }
            }
        }
        // Toggle the shuffle indicator
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The PLAYLIST_MODE key is the one read by getSavedShuffleMode; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the shuffle indicator for the given shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Toggle the shuffle indicator
        ImageButton playModeView = findViewById(R.id.indicator_shuffle);
        if (playModeView == null) return;
        // SEQUENTIAL resets the icon and uses the secondary tint; SHUFFLE keeps the current
        // drawable and uses the accent tint; any other mode resets the icon, applies the secondary
        // tint and returns early.
        int color = accentColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                playModeView.setImageDrawable(this.getResources().getDrawable(R
                        .drawable.ic_shuffle_black_24dp));
                color = accentColorDark;
                break;
            case SHUFFLE:
                break;
            default:
                playModeView.setImageDrawable(this.getResources().getDrawable(R
                        .drawable.ic_shuffle_black_24dp));
                playModeView.setColorFilter(accentColorDark,
                        PorterDuff.Mode.SRC_IN);
                return;
        }
        playModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Saves any persisted or transient data.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a non-null pending item is stored; its presence on restore forces a fresh playlist
        // load in onCreate.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no offset is written and the restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save track info fields
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        // Save the option menu states
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady",
                progressActionPending);
        // The menu flags let onCreateOptionsMenu rebuild the refresh item and its progress view
        // after recreation.
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        // Save the status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the {@link AudioService} and starts listening for its broadcasts.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(
                this);
        // bindingInProgress prevents a second bind while one is pending, for example one started
        // by playTrackAt.
        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            // Bind to the AudioService
            Intent intent = new Intent("com.music.diljitdosanjhsongs.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.music.diljitdosanjhsongs.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound again on each start if it is not bound, and each connection
        // starts a new CacheSyncTask.
        if (!cacheServiceBound) {
            // Bind to the AudioCacheService
            bindService(new Intent("com.music.diljitdosanjhsongs.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered once per start and stop cycle; onStop unregisters them and sets
        // them to null, so they are created again here.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "com.music.diljitdosanjhsongs.broadcast.STATE_CHANGED");
            audioServiceIntentFilter
                    .addAction("com.music.diljitdosanjhsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter
                    .addAction("com.music.diljitdosanjhsongs.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter
                    .addAction("com.music.diljitdosanjhsongs.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter
                    .addAction("com.music.diljitdosanjhsongs.broadcast.ERROR");
            audioServiceIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver,
                    audioServiceIntentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.music.diljitdosanjhsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter
                    .addAction("com.music.diljitdosanjhsongs.SetRingtoneService.ERROR");
            ringtoneIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver,
                    ringtoneIntentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter
                    .addAction("com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter
                    .addAction("com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter
                    .addAction("com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter
                    .addAction("com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    playlistManagerIntentFilter);
        }
        // The UI is refreshed with whatever audioService currently holds; onServiceConnected
        // refreshes it again when the connection completes.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist, unbinds from the service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        boolean savePlaylist = playlistExpandable &&
                !Audio469267_PlaylistManager.isSavingOrExpanding(
                        this);
        if (savePlaylist) {
                savePlaylist();
        }
        // Stop the cache sync task if it is running
        if (cacheSyncTask != null) {
            // The cache task is cancelled before unbinding, because it works on the cache service
            // from a background thread.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            // Flags are cleared here because onServiceDisconnected is not called after a normal
            // unbind.
            audioServiceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unregister BroadcastReceivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views makes them be looked up again; a null seekBar also stops the
        // progressUpdater chain.
        trackTitleView = null;
        seekBar = null;
        // Any progress view on the refresh item is collapsed, and a remembered request is dropped.
        hideProgressAction();
    }

    /**
     * Applies the generated toolbar colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // Set the background color of the music_controls LinearLayout
        if (backgroundColor != -1) {
            // A background of -1 keeps the layout's own background; the title color is applied in
            // either case.
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(
                    R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(
                        toolbarColor);
            }
        }
        // The title color replaces the theme-derived accent color, unless it is -1, in which case
        // the accent color is derived from the theme again.
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing in this implementation
    }

    /**
     * Sets the layout of this activity.
     */
    @Override
    protected void setContentView() {
        // Setup the activity layout
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the Track Info dialog for the given item and metadata.
     *
     * @param finishedItem The {@link AudioItem} whose info is shown.
     * @param trackInfo    The fetched metadata, or the empty metadata.
     */
    private void showTrackInfo(AudioItem finishedItem, TrackMetadata trackInfo) {
        // The track info is no longer pending
        trackInfoTask = null;
        // Called from task listeners. The fields are cleared at once, and the dialog work is
        // posted to the main-thread handler.
        pendingTrackInfoItem = null;
        // Show the dialog on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the fields are filled and the Track
                    // Info dialog is shown, with its scroll reset to the top.
                    removeDialog(3);
                    setTrackInfoFields(finishedItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A stream whose page gave no metadata is not fetched again
                    if (trackInfo == TrackMetadata.empty() && hasNewBadHtml(finishedItem.uri)) {
                        lastBadHtml = finishedItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills this activity's Track Info fields from an {@link AudioItem} and
     * its metadata.
     *
     * @param itemWithInfo The item whose info is shown.
     * @param info         The fetched metadata, or null or the empty metadata.
     */
    private void setTrackInfoFields(AudioItem itemWithInfo, TrackMetadata info) {
        String metaString = "";
        // Both null and the shared empty metadata fall through to the title-only branch.
        if (info != null && info != TrackMetadata.empty()) {
            String delimiter = System.getProperty("line.separator");
            // With a stream title, the title becomes the item title, two line separators and the
            // stream title; for example "Radio" and "Live Set" become "Radio", a blank line, then
            // "Live Set".
            trackInfoTitle = (info.getStreamTitle().length() > 0) ?
                    itemWithInfo.title + delimiter + delimiter + info
                            .getStreamTitle() :
                    itemWithInfo.title;
            // A serverStatus of 0 is shown as offline and any other value as online; the following
            // lines show current listeners against the limit, peak and maximum listeners, and
            // bitrate.
            metaString = getString((info.serverStatus != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + delimiter +
                    getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.listenerLimit) +
                    delimiter +
                    getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners) +
                    delimiter +
                    getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners) +
                    delimiter +
                    getString(
                            R.string.metadata_bitrate,
                            info.bitrate);
        } else {
            // No metadata; just use the item title
            trackInfoTitle = itemWithInfo.title;
        }
        // Without metadata this text is empty, which hides that section; artist, album and year
        // are cleared every time, so those sections are always hidden.
        trackInfoShoutcast = metaString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item itself, not from the fetched metadata.
        trackInfoDescription = itemWithInfo.description;
    }

    /**
     * Handles state, position, text and error events from the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events that arrive while the service is playing another playlist are dropped
            // entirely, including errors.
            String action = intent.getAction();
            // Ignore events for other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.music.diljitdosanjhsongs.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String value = intent
                        .getStringExtra("com.music.diljitdosanjhsongs.extra.STATE");
                intent.getIntExtra("com.music.diljitdosanjhsongs.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string.
                switch (AudioService.State.valueOf(value)) {
                    // Preparing takes the title from the service, shows the pause button, stops
                    // the blink and resets the position display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService
                                    .getNowPlayingText());
                        }
                        // Show the pause button and hide the play button
                        updatePlayPauseButtons(true);
                        showTitleHint();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes everything from the service, which also restarts the
                    // once-per-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        // Show the pause button and hide the play button
                        updatePlayPauseButtons(true);
                        showTitleHint();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        // Show the play button and hide the pause button
                        updatePlayPauseButtons(false);
                        startProgressHider();
                        break;
                    // Stopped resets the position display and blanks the title unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        // Reset the seekbar and current time
                        resetProgressDisplay();
                        // Show the play button and hide the pause button
                        updatePlayPauseButtons(
                                false);
                        showTitleHint();
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        // Do nothing for other states
                        break;
                }
                // The list is redrawn after every state change so its playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.music.diljitdosanjhsongs.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Update the SeekBar position
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing, and the update is
                    // skipped while onStop has cleared seekBar.
                    int progress = intent.getIntExtra("com.music.diljitdosanjhsongs.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(progress);
                    // Update the current time text view
                    setCurrentTimeText(TimeUtils.formatTime(progress));
                }
            } else if ("com.music.diljitdosanjhsongs.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String newTrackStatus = intent
                        .getStringExtra("com.music.diljitdosanjhsongs.extra.NOW_PLAYING_TEXT");
                // Set some fallback text
                if (newTrackStatus == null || newTrackStatus.length() == 0) {
                    // Empty text becomes the no_track placeholder; when stopped, a title other
                    // than the placeholder is blanked instead of replaced.
                    newTrackStatus = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText
                                .equals(getString(R.string.no_track))) {
                    newTrackStatus = "";
                }
                // Set the status text
                setTrackTitleText(newTrackStatus);
            } else if ("com.music.diljitdosanjhsongs.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.music.diljitdosanjhsongs.broadcast.ERROR"
                    .equals(action)) {
                // Show the error message as the status text
                String message = intent
                        .getStringExtra("com.music.diljitdosanjhsongs.extra.ERROR_MESSAGE");
                // The error text replaces the title until the next title update; a broadcast
                // without a message changes nothing.
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Receives the results of the {@link SetRingtoneService}; they need no
     * handling here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.diljitdosanjhsongs.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.music.diljitdosanjhsongs.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Handles state events from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On load, the loaded playlist replaces the local one with the effective modes
            // applied, is handed to the service where appropriate, is shown in the list, is saved
            // back to the file and refreshes the controls.
            if ("com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // An existing playlist has been loaded
                boolean synchronizeService = audioService != null
                        && (audioService
                        .getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist));
                // Saved modes override those stored in the loaded file, and they are read before
                // the playlist is replaced.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The manager passes the loaded playlist through its static current-playlist slot;
                // a null slot leaves the screen unchanged.
                Playlist newPlaylist = Audio469267_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    // synchronizeService, computed above against the old playlist, is true when
                    // the service has no playlist or already holds one matching the previous local
                    // playlist.
                    playlist = newPlaylist;
                    // Set the repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    // Set the loaded playlist in the adapter
                    refreshPlaylistAdapter();
                    applyPlaybackModes();
                    // Written back at once, so the stored file now carries the applied modes.
                    savePlaylist();
                    if (synchronizeService) {
                        audioService.setPlaylist(playlist);
                        audioService.waitingItemIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startProgressHider();
                    }
                }
            } else if ("com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist could not be loaded, so expand a new one
                expandPlaylist();
            } else if ("com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The playlist has been expanded
                boolean synchronizeService = audioService != null
                        && (audioService
                        .getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist));
                // Handled the same way as a load, but without saving, and the progress view on the
                // refresh item is always hidden afterwards.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio469267_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Set the repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    // Set the expanded playlist in the adapter
                    refreshPlaylistAdapter();
                    applyPlaybackModes();
                    if (synchronizeService) {
                        audioService.setPlaylist(playlist);
                        audioService.waitingItemIndex = 0;
                    }
                }
                // Remove the progress action
                hideProgressAction();
            } else if ("com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING has a visible effect; valueOf throws on an unknown status
                // string.
                String status = intent
                        .getStringExtra("com.music.diljitdosanjhsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus
                            .valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            // Hide the progress action view
                            hideProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives events from the {@link AudioCacheService}; they need no
     * handling here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * An {@code AsyncTask} that brings the {@link AudioCacheService} entries of
     * this activity's playlist in line with the files on disk and the
     * playback state of the {@link AudioService}.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's playlist and services from its
         * background thread.
         */
        Audio469267 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever an entry's flag or status is changed, which tells
            // onPostExecute to redraw the list.
            boolean entriesChanged = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // Identify whether the external storage is mounted
                boolean sdStorageAvailable = false;
                String mediaState = Environment.getExternalStorageState();
                // Read-only media counts as available because only the existence of files is
                // checked.
                if (Environment.MEDIA_MOUNTED.equals(mediaState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState)) {
                    sdStorageAvailable = true;
                }
                // Queued downloads are resubmitted only while connected.
                boolean onlineServiceAvailable = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    // With a service, the item it is playing is tracked; when the service holds
                    // another playlist, AudioItem.empty() takes its place, so no item is marked as
                    // played.
                    boolean isServicePlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isServicePlaylist ?
                            activity.audioService
                                    .getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int idx = 0; idx < size && !isCancelled(); idx++) {
                        AudioItem fileItem = activity.playlist
                                .getItem(idx);
                        if (fileItem != null) {
                            String url = fileItem.uri;
                            boolean playedItem = false;
                            if (current != null &&
                                    fileItem.uri != null &&
                                    current.uri != null) {
                                String filename1 = AudioItem.getFileName(
                                        fileItem.uri);
                                String filename2 = AudioItem.getFileName(
                                        current.uri);
                                // File names are compared ignoring case, so uris ending in "A.MP3"
                                // and "a.mp3" are the same item.
                                playedItem = filename1.equalsIgnoreCase(filename2);
                            }
                            if (activity.audioCacheService.isCached(url)) {
                                // Check the saved state of the cached item
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                // Persistent entries whose file is missing lose the flag;
                                // non-persistent DOWNLOADED entries become persistent if the file
                                // exists and are reset to NONE if it does not.
                                if (item.persistent) {
                                    if (!(sdStorageAvailable &&
                                            activity.isCachedFileOnDisk(item.filePath))) {
                                        // The file is gone; clear the persistent flag
                                        activity.audioCacheService.setItemFlag(url, false);
                                        entriesChanged = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (sdStorageAvailable &&
                                            activity.isCachedFileOnDisk(item.filePath)) {
                                        // The file exists; set the persistent flag
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // The file is gone; reset the state
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    entriesChanged = true;
                                }
                                CacheItem.CacheStatus state = item.status;
                                // While connected, QUEUED entries are resubmitted for download;
                                // PLAYING or STREAMING entries that are not the service's current
                                // item become STOPPED.
                                if (onlineServiceAvailable &&
                                        state == CacheItem.CacheStatus.QUEUED) {
                                    // Resume the queued download
                                    if (fileItem.isDownloadable() && !fileItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(fileItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheStatus.PLAYING ||
                                        state == CacheItem.CacheStatus.STREAMING)
                                        && (!isServicePlaylist || !playedItem)) {
                                    // The item is no longer playing
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    entriesChanged = true;
                                }
                            }
                            // Mark the item the service is playing
                            if (isServicePlaylist && playedItem) {
                                // The current item gets STREAMING, PLAYING or PAUSED from the
                                // service; any other service state leaves the entry unchanged.
                                CacheItem.CacheStatus newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                entriesChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run, and no playback statuses are
                    // changed.
                    int size = activity.playlist.size();
                    for (int idx = 0; idx < size && !isCancelled(); idx++) {
                        AudioItem fileItem = activity.playlist.getItem(idx);
                        if (fileItem != null) {
                            String url = fileItem.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                // A persistent entry whose file still exists is skipped without
                                // counting as a change.
                                if (item.persistent) {
                                    if (sdStorageAvailable &&
                                            activity.isCachedFileOnDisk(item.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // Non-persistent entries in any status other than DOWNLOADED
                                    // are skipped.
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (sdStorageAvailable &&
                                            activity.isCachedFileOnDisk(item.filePath)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Every entry that reaches this point was changed, either by a
                                // flag update or by a status reset.
                                entriesChanged = true;
                            }
                        }
                    }
                }
            }
            // Returned boxed as a Boolean, which onPostExecute casts back.
            return entriesChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object values) {
            Boolean entriesChanged = (Boolean) values;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && entriesChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
