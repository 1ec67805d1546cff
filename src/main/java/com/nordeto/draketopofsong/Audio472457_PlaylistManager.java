package com.nordeto.draketopofsong;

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

//-----------------------------------------------------------------------------
//													   Audio472457_PlaylistManager
//-----------------------------------------------------------------------------
/**
 * Loads, expands and saves playlists.
 *
 */
public class Audio472457_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share this prefix; extra keys use EXTRA_PREFIX, which is a
	 * different string.
	 */
	private static final String ACTION_PREFIX = "com.nordeto.draketopofsong.Audio472457.PlaylistManager.";

	/**
	 * <p>Creates an Intent that starts this service to load a playlist.</p>
	 * <p>If the playlist load succeeds, a <code>PLAYLIST_LOADED</code> broadcast is sent. If it fails, a
	 * <code>PLAYLIST_NOT_LOADED</code> or <code>ERROR</code> broadcast is sent.</p>
	 * The following extras are set on the intent:
	 * <ul>
	 *   <li><code>EXTRA_FILENAME</code>: The name of the file to load the playlist from.</li>
	 *   <li><code>EXTRA_MAX_AGE_MILLISECS</code>: Set to zero, meaning there is no age limit.</li>
	 * </ul>
	 *
	 * @param filename The name of the file to load the playlist from.
	 * @return an Intent that can be used to start the service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// This action string must equal ACTION_LOAD, or onHandleIntent ignores the intent.
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
			context, Audio472457_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

		// Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls
		// back to one day.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l);

		return intent;
	}

	//-------------------------------------------------------------------------
	//														  getCurrentPlaylist
	//-------------------------------------------------------------------------
	/**
	 * <p>Get the most recently loaded or expanded Playlist.</p>
	 *
	 * @return the most recently loaded or expanded Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives this service instance and is shared with callers such as
		// AudioService.
		return currentPlaylist;
	}

	//-------------------------------------------------------------------------
	//														  setCurrentPlaylist
	//-------------------------------------------------------------------------
	/**
	 * <p>Set the current Playlist.</p>
	 *
	 * @param playlist the new current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//-------------------------------------------------------------------------
	//														  Audio472457_PlaylistManager
	//-------------------------------------------------------------------------
	public Audio472457_PlaylistManager() {
		// IntentService runs queued intents one at a time on a worker thread with this name.
		super("Audio472457_PlaylistManager");
	}

	//-------------------------------------------------------------------------
	//														   getActionPrefix
	//-------------------------------------------------------------------------
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	//-------------------------------------------------------------------------
	//															   isExpanding
	//-------------------------------------------------------------------------
	/**
	 * Indicates whether the current status is
	 * {@link PlaylistStatus#EXPANDING EXPANDING}.
	 *
	 * @param context The Context for accessing SharedPreferences.
	 * @return whether the current status is
	 * {@link PlaylistStatus#EXPANDING EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus	status;

		// Reads the persisted value, so it reflects the last status any instance wrote, even after
		// a process restart.
		status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	//-------------------------------------------------------------------------
	//													   isLoadingOrExpanding
	//-------------------------------------------------------------------------
	/**
	 * Indicates whether the current status is
	 * {@link PlaylistStatus#EXPANDING EXPANDING}
	 * or
	 * {@link PlaylistStatus#LOADING LOADING}.
	 *
	 * @param context The Context for accessing SharedPreferences.
	 * @return whether the current status is
	 * {@link PlaylistStatus#EXPANDING EXPANDING}
	 * or
	 * {@link PlaylistStatus#LOADING LOADING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus	status;

		status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	//-------------------------------------------------------------------------
	//													   isSavingOrExpanding
	//-------------------------------------------------------------------------
	/**
	 * Indicates whether the current status is
	 * {@link PlaylistStatus#EXPANDING EXPANDING}
	 * or
	 * {@link PlaylistStatus#SAVING SAVING}.
	 *
	 * @param context The Context for accessing SharedPreferences.
	 * @return whether the current status is
	 * {@link PlaylistStatus#EXPANDING EXPANDING}
	 * or
	 * {@link PlaylistStatus#SAVING SAVING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus	status;

		status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	//-------------------------------------------------------------------------
	//															   loadPlaylist
	//-------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null on a stale, missing, failed or cancelled load; status records which case
		// happened. A cancelled loader leaves status at LOADING.
		long			age;
		long			fresh;
		Playlist		playlist;
		PlaylistStatus	status;

		playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so time spent loading does not count toward
				// the age.
				fresh = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					age = fresh -  playlistLoader.timestamp;
					// A future timestamp (negative age) also counts as stale. Example:
					// maxAgeMillis 86,400,000 and a file written 2 days earlier gives age
					// 172,800,000, so the result is STALE and null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
					else {
						playlist = playlistLoader.readPlaylist(this);
						status = PlaylistStatus.FRESH;
						// FRESH is stored before AudioService is notified, so readStatus already
						// reports it during the callback.
						setStatus(status);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}

		return playlist;
	}

	//-------------------------------------------------------------------------
	//																onCreate
	//-------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();

		// Store a reference to the broadcast manager for use later
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//-------------------------------------------------------------------------
	//															   onDestroy
	//-------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// Abort the load, unless a save is already in progress.
		if (status != PlaylistStatus.SAVING) {
			// savePlaylist reuses playlistLoader for saving, so cancelling it during SAVING would
			// interrupt the save.
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Abort any expansion.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	//-------------------------------------------------------------------------
	//															 onHandleIntent
	//-------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {

		// Abort if intent is null
		if (intent == null) {
			return;
		}

		String			action;
		Playlist		playlist;

		action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename check, so even a rejected request changes the
			// persisted status.
			setStatus(PlaylistStatus.LOADING);
			final String		filename;
			final long			maxAgeMillis;

			filename = intent.getStringExtra(EXTRA_FILENAME);
			maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				// Tell the rest of the app.
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillis);

			// cancelled is set on the main thread by onStartCommand; a cancel that arrives during
			// the load is caught here after loadPlaylist returns.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				// Tell the rest of the app.
				broadcastError(filename, null);
				return;
			}

			// status now holds STALE, NOT_FOUND, ERROR_LOADING or FRESH, and receivers read it
			// from EXTRA_STATUS.
			if (playlist == null) {
				// Load failed.

				// Tell the rest of the app.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(notLoadedIntent);
			}
			else {
				// Playlist loaded.

				// Tell the rest of the app.
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set before broadcasting, so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
		}

		// Expand the additions to the current playlist.
		else if (ACTION_EXPAND.equals(action)) {

			final Playlist			current;
			final int				descriptionsResId;
			final Playlist.PlaylistExpander	expander;
			final int				filesResId;
			final String			filename;
			final String			playlistId;
			final boolean			save;
			Resources				resources;
			final int				trackTypesResId;
			final int				titlesResId;

			setStatus(PlaylistStatus.EXPANDING);

			// Snapshot, so a concurrent setCurrentPlaylist does not change the playlist being
			// expanded.
			current = currentPlaylist;
			if (current == null) {
				// No playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Kept separately for the error broadcasts sent after expansion.
			playlistId = current.id;

			// Extract the parameters from the intent.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename still honours the flag, and
			// savePlaylist then reports ERROR_SAVING.
			if ("".equals(filename)) {
				save = false;
			}
			else {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled) {
				// Cancelled while pending.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				playlist = null;
				return;
			}
			else if ((resources = getResources()) == null) {
				// Failed to initialize.
				playlist = null;
			}
			else {
				// Expand the playlist.
				playlist = null;

				// Stored in the field so onStartCommand and onDestroy can cancel it while it runs.
				playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);

				if ((expander = playlistExpander) != null) {
					final String[]	filesArray = resources.getStringArray(filesResId);
					final String[]	titlesArray = resources.getStringArray(titlesResId);
					final String[]	descriptionsArray = resources.getStringArray(descriptionsResId);
					final String[]	trackTypesArray = resources.getStringArray(trackTypesResId);

					expander.creator = current.creator;
					expander.info = current.info;
					expander.annotation = current.annotation;
					expander.image = current.image;
					playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
				}
			}

			// Checked before the result, so a cancelled expansion is reported as cancelled even if
			// build returned a playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// Cancelled while expanding.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				// Playlist expanded

				setStatus(PlaylistStatus.EXPANDED);

				// Called with the expanded playlist while currentPlaylist still holds the
				// pre-expansion one; it is replaced below.
				AudioService.onPlaylistExpanded(playlist);

				// Tell the rest of the app.
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(expandedIntent);
				}

				// Saving follows the EXPANDED broadcast, so status moves on to SAVING and then
				// SAVED or ERROR_SAVING.
				if (save) {
					// Save the playlist
					savePlaylist(playlist, filename);
				}
			}
			else {
				// Playlist expand failed.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}

		// Save the current playlist to a file.
		else if (ACTION_SAVE.equals(action)) {
			String			filename;	// The name of the file to save the playlist to.

			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist or a missing filename ends as ERROR_SAVING with an ERROR
			// broadcast.
			savePlaylist(currentPlaylist, filename);
		}

		// Cancellation is handled in onStartCommand.
		else if (ACTION_CANCEL.equals(action)) {
		}
	}

	//-------------------------------------------------------------------------
	//														 onStartCommand
	//-------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so the cancel reaches in-flight work instead of
		// waiting in the queue behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset, so every later LOAD or EXPAND handled by this instance also ends as
			// cancelled.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	//-------------------------------------------------------------------------
	//														 readStatus
	//-------------------------------------------------------------------------
	/**
	 * Reads the current status of playlist loading and saving from shared preferences.
	 *
	 * @param context the Context to get the SharedPreferences for.
	 * @return the current playlist status from shared preferences. If no prefs exist or no status is
	 * stored, {@link PlaylistStatus#UNKNOWN UNKNOWN} is returned.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus		result;
		SharedPreferences	sharedPrefs;

		result = PlaylistStatus.UNKNOWN;
		sharedPrefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
			// setStatus stores status.name(), which valueOf maps back; any other string throws
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	//-------------------------------------------------------------------------
	//														 savePlaylist
	//-------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus	status;

		if (playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left from a load; this is why onDestroy skips cancellation while
		// SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				// Reached only if save returned without an IOException.
				status = PlaylistStatus.SAVED;
				setStatus(status);

				// Tell the rest of the app about the new playlist.
				Intent intent = new Intent();
				intent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);
			}
    		catch (IOException e) {
    			e.printStackTrace();
        		status = PlaylistStatus.ERROR_SAVING;
        		setStatus(status);
        		broadcastError(filename, null);
			}
		}
	}

	//-------------------------------------------------------------------------
	//														 setStatus
	//-------------------------------------------------------------------------
	/*
	 * Sets the status and saves it in shared preferences so it can be retrieved by restarted activities etc.
	 *
	 * @param status the new playlist status.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences.Editor	editor;
		SharedPreferences	sharedPrefs;

		// The field is set first because broadcastError, called right after by most callers, reads
		// it.
		this.status = status;

		// Save the current status in shared preferences so it can be retrieved by restarted activities etc.
		sharedPrefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously; it runs on the worker thread, and readStatus sees
				// the new value once this returns.
				editor.commit();
			}
		}
	}

	//-------------------------------------------------------------------------
	//													   broadcastError
	//-------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId) {

		// Tell the rest of the app.
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast." + ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus first; this is how receivers tell the cause of an error.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Action requesting that a playlist be loaded.
	 */
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	/**
	 * Action sent in an Intent when a playlist expansion is requested.
	 */
	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action sent in an Intent when the current playlist is to be saved to a file.
	 */
	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	/**
	 * Action sent in an Intent when playlist loading or expanding is to be cancelled.
	 */
	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast intent sent when a playlist finishes saving.
	 */
	public static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";

	/**
	 * Broadcast intent sent when a playlist finishes loading.
	 */
	public static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";

	/**
	 * Broadcast intent sent when a playlist finishes expanding.
	 */
	public static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";

	/**
	 * Broadcast intent sent when a playlist fails to load.
	 */
	public static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast intent sent when an error occurs during playlist loading, expansion or saving
	 */
	private static final String
		ERROR = "ERROR";

	/**
	 * Receivers must read extras with these keys; note that this prefix differs from
	 * ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.nordeto.draketopofsong.PlaylistManager.extra.";

	// Extras
	private static final String
		// (String) The name of the file containing the playlist
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",

		// (long) the max age in milliseconds that the file can be to be considered fresh.
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",

		// (String) The status (normally an error status) to broadcast
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",

		// (int) The resource ID of the array of filenames to add to the playlist
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",

		// (int) The resource ID of the array of titles for the new tracks
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",

		// (int) The resource ID of the array of descriptions for the new tracks
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",

		// (int) The resource ID of the array of track types for the new tracks
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",

		// (boolean) Whether the playlist should be saved after expansion
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",

		// (String) the ID of the playlist
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// SharedPreferences file name and keys
	private static final String
		// The name of the preferences file
		SHARED_PREFS_KEY = "com.nordeto.draketopofsong.Audio472457.PlaylistManager",

		// Prefs keys
		// String The current playlist status
		KEY_STATUS = "STATUS";

	/** The most recently loaded or expanded playlist, unless replaced via {@link #setCurrentPlaylist}. */
	private static Playlist currentPlaylist;
	/**
	 * volatile because these fields are written on the main thread (onStartCommand, onDestroy) and
	 * read on the worker thread.
	 */
	private volatile boolean						cancelled;
	private volatile PlaylistStatus					status;
	private LocalBroadcastManager					broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	{
		// The status starts as UNKNOWN, so status.name() never meets a null before the first
		// setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

}
