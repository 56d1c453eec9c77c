/*
 * Runs queued requests to load, expand and save one shared playlist on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Callers start it with an action intent.
 * onStartCommand handles a cancel request at once on the main thread, even while earlier work is
 * still running; onHandleIntent handles the other requests one after another. Loading and saving
 * go through Playlist.Store and expanding goes through Playlist.PlaylistExpander. Each step writes
 * a PlaylistStatus to shared preferences, which the static helpers read back. The playlist that
 * was loaded or expanded last is kept in a static field that SAVE and EXPAND later work on.
 */
package com.music.diljitdosanjhsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService to handle loading, expanding and saving of playlists,
// and to report the stored status of that work.
public class Audio469267_PlaylistManager extends IntentService {
	private static final String ACTIONPREFIX =
		"com.music.diljitdosanjhsongs.Audio469267.PlaylistManager.";
	private static final String EXTRAPREFIX =
		"com.music.diljitdosanjhsongs.PlaylistManager.extra";
	public final static String ACTION_LOAD =
		ACTIONPREFIX + "action.LOAD";
	public final static String ACTION_SAVE =
		ACTIONPREFIX + "action.SAVE";
	public final static String ACTION_EXPAND =
		ACTIONPREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL =
		ACTIONPREFIX + "action.CANCEL";
	public final static String ACTION_PLAYLIST_LOADED =
		ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED =
		ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED =
		ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_SAVED =
		ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String ACTION_ERROR =
		ACTIONPREFIX + "broadcast.ERROR";
	public final static String EXTRA_FILENAME =
		EXTRAPREFIX + ".FILENAME";
	public final static String EXTRA_STATUS =
		EXTRAPREFIX + ".STATUS";
	public final static String EXTRA_PLAYLIST_ID =
		EXTRAPREFIX + ".PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS =
		EXTRAPREFIX + ".MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID =
		EXTRAPREFIX + ".FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
		EXTRAPREFIX + ".TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRAPREFIX + ".DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
		EXTRAPREFIX + ".TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRAPREFIX + ".SAVE_AFTER_EXPANDING";
	/**
	 * Shared preferences file and key that hold the last status name. They outlive this service
	 * instance, so other components can query progress through getStoredStatus without binding.
	 */
	private final static String PREFSFILENAME =
		"com.music.diljitdosanjhsongs.Audio469267.PlaylistManager"; 
	private final static String STATUSPREFSKEY = "STATUS";
	/**
	 * Shared by every instance of this service and set only by the broadcast helpers and
	 * setCurrentPlaylist. EXPAND and SAVE read it, so a playlist must be loaded or set before
	 * either is requested, or they end in ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the stored status, which the broadcast helpers put into EXTRA_STATUS. It
	 * is volatile because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile Playlist.Store playlistStore = null;
	/**
	 * Set only by a cancel intent and never cleared, so once it is set every later LOAD or EXPAND
	 * handled by this instance reports a cancellation.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;

	public Audio469267_PlaylistManager() {
		super("Audio469267_PlaylistManager");
	}

	/**
	 * Intent for startService. The max-age extra is set explicitly because onHandleIntent would
	 * otherwise treat a loaded playlist older than one day as stale.
	 */
	static Intent getLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio469267_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 means the stored playlist never gets stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	/**
	 * These helpers read only the persisted value, which may have been written by an earlier run
	 * of the service that has since stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING)) {
			return true;
		} // end if
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING)) {
			return true;
		} // end if
		return false;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every broadcast helper sends through it.
        broadcaster =
        	LocalBroadcastManager
        		.getInstance(Audio469267_PlaylistManager.this);
    } // end onCreate
	
	@Override
	public void onDestroy() {
		// Cancel loading or expanding that is still going on;
		// a running save is left alone.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
			// Only a store still in PENDING or RUNNING is marked cancelled; a store that has
			// finished or failed keeps its state.
			if ((playlistStore.state == 
					Playlist.Store.State.PENDING)
				|| (playlistStore.state == 
					Playlist.Store.State.RUNNING)) {
				playlistStore.state = 
					Playlist.Store.State.CANCELLED;
			} // end if
		} // end if
		if (playlistExpander != null) {
			if ((playlistExpander.state == 
					Playlist.PlaylistExpander.State.PENDING)
				|| (playlistExpander.state == 
					Playlist.PlaylistExpander.State.RUNNING)) {
				playlistExpander.cancel();
			} // end if
		} // end if
		super.onDestroy();
	} // end onDestroy

	/**
	 * Runs on the main thread as each intent is delivered, before the intent is queued. This is
	 * what lets a cancel reach a load, save or expand that is currently running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			cancelled = true;
    			if (playlistStore != null) {
    				playlistStore.state = 
    					Playlist.Store.State.CANCELLED;
    			} // end if
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			} // end if
    			// stopSelf leads to onDestroy, which also cancels a pending or running expander.
    			stopSelf();
    		} // end if
    	} // end if
		return super.onStartCommand(intent, flags, startId);
	} // end onStartCommand

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
    	if (intent == null) {
    		return;
    	} // end if
    	final String action = intent.getAction();

		 if (ACTION_LOAD.equals(action)) {
			 	setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day by default
				long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} // end if
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any cancellation flag, whether on the service, the store or the expander, takes
				// precedence over a returned playlist.
				if (cancelled 
					|| ((playlistStore != null) 
							&& playlistStore.isCancelled())
					|| ((playlistExpander != null) 
							&& playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// A null result covers stale, missing and unreadable files. The broadcast
					// carries the status that loadPlaylist set, for example STALE or NOT_FOUND.
					broadcastPlaylistNotLoaded(filename);
				} // end if
		 } else if (ACTION_EXPAND.equals(action)) {
			 setStatus(PlaylistStatus.EXPANDING);
			 // Expansion always starts from the shared playlist, so the playlist ID in error
			 // broadcasts comes from that base playlist.
			 Playlist basePlaylist = currentPlaylist;
			 if (basePlaylist == null) {
				 setStatus(PlaylistStatus.ERROR_EXPANDING);
				 broadcastError(null, null);
				 return;
			 } // end if
			 Playlist expandedPlaylist = null;
			 String playlistID = basePlaylist.id;
			 // Each missing extra yields 0, which getStringArray cannot resolve, so all four array
			 // resource IDs must be supplied.
			 int filesResID = 
				 intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			 int titlesResID = 
				 intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			 int descriptionsResID = 
				 intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			 int trackTypesResID = 
				 intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			 Resources resources;
			 int saveAfterExpanding = 0;
			 filename = intent.getStringExtra(EXTRA_FILENAME);
			 // A null filename also passes this check. If saving is requested with a null
			 // filename, savePlaylist then ends in ERROR_SAVING.
			 if (!"".equals(filename)) {
				 saveAfterExpanding = 
					 intent.getBooleanExtra(
						 EXTRA_SAVE_AFTER_EXPANDING, false)
						 ? 1
						 : 0;
			 } // end if
			 if (cancelled) {
				 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				 broadcastError(null, basePlaylist.id);
			 } else if (basePlaylist != null) {
				 resources = getResources();
				 if (resources != null) {
					 playlistExpander =
						 new Playlist.PlaylistExpander(basePlaylist.id,
								 basePlaylist.title);
					 String[] files = resources
						 .getStringArray(filesResID);
					 String[] titles = resources
						 .getStringArray(titlesResID);
					 String[] descriptions = resources
						 .getStringArray(descriptionsResID);
					 String[] trackTypes = resources
						 .getStringArray(trackTypesResID);
					 // Copies the playback settings onto the expander so the expanded playlist
					 // keeps the base playlist's repeat, sort and shuffle modes.
					 playlistExpander.dataSize = basePlaylist.dataSize;
					 playlistExpander.repeatMode = basePlaylist.repeatMode;
					 playlistExpander.sortOrder = basePlaylist.sortOrder;
					 playlistExpander.shuffleMode = basePlaylist.shuffleMode;
					 expandedPlaylist =
						 playlistExpander.expand(files, titles,
								 descriptions, trackTypes).build();
				 } // end if
			 } // end if
			 // The expander's cancel state is checked first, so an expand that was cancelled
			 // part-way reports CANCELLED_EXPANDING even if build() returned a playlist.
			 if ((playlistExpander != null)
				 && playlistExpander.isCancelled()) {
				 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				 broadcastError(null, playlistID);
				 return;
			 } else if (expandedPlaylist != null) {
				 // The order here is: record EXPANDED, tell AudioService, then broadcast, which
				 // also replaces currentPlaylist. Only after that does the optional save run on
				 // the same worker thread, so the status then moves on to SAVING and SAVED.
				 setStatus(PlaylistStatus.EXPANDED); 
				 AudioService.onPlaylistExpanded(expandedPlaylist);
				 broadcastPlaylistExpanded(expandedPlaylist);
				 if (saveAfterExpanding != 0) {
					 savePlaylist(expandedPlaylist, filename);
				 } // end if
			 } else {
				 setStatus(PlaylistStatus.ERROR_EXPANDING);
				 broadcastError(null, playlistID);
			 } // end if
		 } else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whichever playlist was loaded, expanded or set last.
			savePlaylist(currentPlaylist, 
				intent.getStringExtra(EXTRA_FILENAME));
		} else if(ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		} // end if
	} // end onHandleIntent

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored string is not
	 * a constant name; saveStatusValue only ever writes names.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences playlistPreferences = 
    		contextWrapper.getSharedPreferences(
    			PREFSFILENAME, Context.MODE_PRIVATE);
    	if ((playlistPreferences != null)
    		&& playlistPreferences.contains(STATUSPREFSKEY)) {
    		status = PlaylistStatus.valueOf(
    			playlistPreferences.getString(STATUSPREFSKEY, 
    				PlaylistStatus.UNKNOWN.name()));
    	} // end if
    	return status;
	}
	
	private void saveStatusValue(String key, PlaylistStatus status) {
    	SharedPreferences playlistPreferences = 
    		getSharedPreferences(PREFSFILENAME, Context.MODE_PRIVATE);
    	if (playlistPreferences != null) {
        	SharedPreferences.Editor editor = playlistPreferences.edit();
        	if (editor != null) {
	        	editor.putString(key, status.name());
	        	// commit writes synchronously, so a getStoredStatus call made after setStatus
	        	// returns sees the new value.
	        	editor.commit();
        	} // end if
    	} // end if
	}
	
	/**
	 * The field is updated before the value is persisted, and the broadcasts sent afterwards read
	 * the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusValue(STATUSPREFSKEY, status);
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected before any store is created.
	 * Replacing playlistStore lets onDestroy see this store, but onDestroy skips cancelling it
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist outputPlaylist,
		String filename) {
		if ((outputPlaylist == null) 
			|| (filename == null) 
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} // end if
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.Store(outputPlaylist);
		try {
			playlistStore.save(
				Audio469267_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} // end try/catch
	} // end savePlaylist
	
	/**
	 * The time is taken before the load so that the load's own duration is not counted in the age.
	 * Example with the one-day limit: a playlist stamped one hour earlier has an age of 3,600,000
	 * ms and is FRESH; one stamped 90,000,000 ms earlier is STALE. A timestamp in the future gives
	 * a negative age, which counts as STALE unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename,
		   long maxAgeInMilliseconds) {
		playlistStore = new Playlist.Store();
		try {
			long currentTime = System.currentTimeMillis();
			playlistStore.load(
				Audio469267_PlaylistManager.this, filename);
			if (!playlistStore.isCancelled()
				&& (playlistStore.state != 
						Playlist.Store.State.FAILED)) {
				long age = currentTime
					- playlistStore.timestamp;
				if ((maxAgeInMilliseconds <= 0)
					|| ((age >= 0) && (age <= maxAgeInMilliseconds))) {
					Playlist playlist = new Playlist(playlistStore,
						Audio469267_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				} // end if
			} else {
				return null;
			} // end if
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		} // end try/catch
	} // end loadPlaylist
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null) {
			return;
		} // end if
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is set before sending, so receivers that call getCurrentPlaylist see
		// the new playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	} // end broadcastPlaylistLoaded

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		} // end if
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	} // end broadcastPlaylistExpanded

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell apart why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	} // end broadcastPlaylistNotLoaded

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	} // end broadcastPlaylistSaved

	/**
	 * Filename and playlist ID are added only when known, so receivers must allow for either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		} // end if
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		} // end if
		broadcaster.sendBroadcast(intent);
	} // end broadcastError

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // end getCurrentPlaylist

	/**
	 * Lets other components supply the playlist that later EXPAND or SAVE requests act on, without
	 * a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // end setCurrentPlaylist
} // end class Audio469267_PlaylistManager
