/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast and recording each phase in shared preferences so other components can read
 * it through the static status helpers. A load fills the static currentPlaylist, expand reads and
 * replaces it, and save writes it to a file, so expand and save need an earlier load or
 * setCurrentPlaylist. A cancel request is caught in onStartCommand, which marks the loader, the
 * expander and the cancelled flag; the worker checks these after each step.
 */
package com.nordeto.draketopofsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.draketopofsong.Playlist.PlaylistExpander;
import com.nordeto.draketopofsong.Playlist.PlaylistLoader;
import com.nordeto.draketopofsong.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.nordeto.draketopofsong.Audio472459.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.nordeto.draketopofsong.PlaylistManager.";
	
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; a later expand or save in a new instance still finds it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
	 * the worker thread is running.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	
	/**
	 * Set only by a cancel request, and never cleared within this instance.
	 */
	private volatile boolean cancelled = false;

	
	// Intent actions handled
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	
		
	// Intent extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Intent broadcasts sent
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	
	
	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only tests it when it is
	 * above 0; an intent without this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, 
				null, context, Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or the loader failed, setting the
	 * matching status. If the loader was cancelled, it returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader == null) { return playlist; }
		
		try {
			// Read before loading, so the age is measured from the start of the call. Example:
			// timestamp 1000 ms before now with maxAge 500 gives age 1000 > 500, so STALE; a
			// timestamp in the future gives a negative age and is also STALE.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
			if (loader.isCancelled() || loader.hasFailed()) { return playlist; }
			
			long age = now-loader.timestamp;
			if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the stored status, so callers can check the state without a service instance. valueOf
	 * throws IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after ACTION_PREFIX without its trailing dot, the same
		// name setStatus writes to.
		SharedPreferences storage = 
				context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);		
		if (storage != null && storage.contains("STATUS")) {
			String statusName = storage.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Every action and broadcast name here starts with this prefix, so receivers can build their
	 * filters from it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that a later expand or save will use, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing filename, or no playlist, ends with ERROR_SAVING and an error
		// broadcast; a null filename leaves the filename extra out.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new PlaylistLoader(playlist);
		if (loader == null) { return; }
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus in this process sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences storage = 
				getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);		
		if (storage != null) {
			SharedPreferences.Editor editor = storage.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so each caller sets the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers show the last recorded phase, not whether a job is still running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so the broadcast code can use broadcaster without
		// a null check.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel if saving
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				// Marks the loader cancelled directly through its state field.
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status, unlike the loader.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) { expander.cancel(); }
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is checked, so observers see the request has
			// started even when it fails at once.
			setStatus(PlaylistStatus.LOADING);
			
			// Filename must be specified
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Without this extra the max age is 86400000 ms, one day.
			long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Cancellation is checked first, so a cancel that lands even after a good read is
			// reported as CANCELLED_LOADING, and currentPlaylist is not replaced.
			if (cancelled || 
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);				
				return;
			}
			else if (playlist == null) {
				// Message that playlist was not successfully loaded
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);				
				return;
			}
			else {
				if (playlist != null) {
					// Message that playlist was successfully loaded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored so a later expand or save works on this playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				return;
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// A local copy of the static field, so later steps keep using one playlist even if
			// setCurrentPlaylist replaces it meanwhile.
			Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);              
				return;
			}
			String id = unexpandedPlaylist.id;

			// Each id defaults to 0 when its extra is missing; all four arrays are looked up
			// below.
			int files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypes_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename still lets the flag through, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = 
					("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			// This catches a cancel that arrived before expansion began.
			if (cancelled) {
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);              
				return;
			}
			else if (unexpandedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(files_res);
						String[] titles = resources.getStringArray(titles_res);
						String[] descriptions = resources.getStringArray(descriptions_res);
						String[] trackTypes = resources.getStringArray(trackTypes_res);
						
						expander.title = unexpandedPlaylist.title;
						expander.author = unexpandedPlaylist.author;
						expander.description = unexpandedPlaylist.description;
						expander.artwork = unexpandedPlaylist.artwork;
						
						// The four arrays go to the expander, and build yields the expanded
						// Playlist.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel during expansion wins even if a playlist was built, and the id of the
			// unexpanded playlist is reported.
			if (expander != null && expander.isCancelled()) {
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);              
				return;
			}
			else	if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, which also becomes currentPlaylist.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					// Message that playlist was successfully expanded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the unexpanded one, so a later save writes
					// the expanded version.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}

				// Saving comes after the expanded broadcast, so listeners get EXPANDED first and
				// then SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}

		}
		else if (ACTION_SAVE.equals(action)) {
			// SAVING is set again inside savePlaylist; a null currentPlaylist ends there as
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a job the worker is already running.
		if (intent != null) {
			 String action = intent.getAction();
			 if (ACTION_CANCEL.equals(action)) {
				 cancelled = true;
				 if (loader !=null) {
					 loader.state = LoaderState.CANCELLED;
				 }
				 if (expander != null) {
					 expander.cancel();
				 }
				 stopSelf();
			 }
		}
		// Calling super still queues the cancel intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
