/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, started by
 * intents whose action picks the job, and reports each outcome to in-process receivers through
 * local broadcasts. Every step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so static helpers such as readStatus and isLoading can check progress from
 * any ContextWrapper without binding to the service. A loaded or expanded playlist is kept in a
 * static field shared with callers, and expanding works on whatever that field holds, so a load or
 * setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or expander plus a cancelled field that the handler
 * checks.
 */
package com.nordeto.draketopofsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.nordeto.draketopofsong.Audio472452.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.nordeto.draketopofsong.PlaylistManager.extra.";
	/**
	 * Name of the private preferences file where setStatus stores the status and readStatus reads
	 * it back.
	 */
	private static final String PREFERENCES_NAME = "com.nordeto.draketopofsong.Audio472452.PlaylistManager";

	/**
	 * getActionPrefix() returns ACTION_PREFIX, a compile-time constant, so it is already set when
	 * these static initializers run.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Receivers register with LocalBroadcastManager for these actions; every broadcast sent here
	 * also carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * The four resource-ID extras each name a string array that EXPAND reads through
	 * getResources().
	 */
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Used only when a LOAD intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private final static int DEFAULT_MAX_AGE_MILLISECS = 86400000; // No. of milliseconds in one day
	private static final String STATUS_EXTRA_NAME = "STATUS";

	/**
	 * Passes a max age of 0, which loadPlaylist treats as "accept any age", so loads started here
	 * never end STALE.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it outlives one service instance; the handler replaces it after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the header read failed
	 * or was cancelled. A cancelled read leaves the caller's LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, final long maxAgeMilliSecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taking the time before load keeps the reading time out of the computed file age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age is measured against the loader's timestamp field rather than file system
					// metadata.
					long declaredLastModified = playlistLoader.timestamp;
					long ageOfFileMilliSecs = now - declaredLastModified;
					// With the one-day default and a timestamp three hours old, age is 10,800,000,
					// which is in range, so the playlist is read; a timestamp in the future gives
					// a negative age and STALE, and a max age of 0 or less skips the check.
					if (maxAgeMilliSecs <= 0 ||
							(ageOfFileMilliSecs >= 0 && ageOfFileMilliSecs <= maxAgeMilliSecs)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// or broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been written yet; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_EXTRA_NAME)) {
			final String statusString =
					sharedPreferences.getString(STATUS_EXTRA_NAME, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio472452_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Only a successful save returns early after broadcasting SAVED; a null playlist, a null or
	 * empty file name, or an IOException all fall through to ERROR_SAVING and an error broadcast
	 * carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);

					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
					broadcaster.sendBroadcast(localIntent);
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * The field is updated first, then commit() writes the preferences synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_EXTRA_NAME, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, which is why each caller sets the failure status before
	 * calling this; the file name and ID go in only when non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, since an expand ends with a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, as every job path broadcasts through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while SAVING so a save in progress is not cut short; otherwise
		// only a pending or running loader or expander is stopped.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Tell this to stop loading
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the file name is checked, so readers see the job has
				// started even if it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);

				// Cancellation from any of three sources wins over the result: even a playlist
				// already read is dropped and CANCELLED_LOADING is reported instead.
				if (!cancelled &&
						(playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver calling getCurrentPlaylist
							// gets the new playlist.
							setCurrentPlaylist(playlist);
							localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
						broadcaster.sendBroadcast(localIntent);
					}
					return;
				}

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				// Expanding needs a playlist already held in the static field; without one the job
				// ends at ERROR_EXPANDING with no ID in the error broadcast.
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					final Intent intentToExecute = intent;
					final int filesResId = intentToExecute.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesResId = intentToExecute.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descriptionsResId = intentToExecute.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int relativeTrackTypesResId = intentToExecute.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistToFileName = intentToExecute.getStringExtra(EXTRA_PLAYLIST_FILENAME);

					// A missing file-name extra is null, which passes the empty check, so the save
					// is still attempted and savePlaylist reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(savePlaylistToFileName)
							&& intentToExecute.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						if (unexpandedPlaylist != null) {
							android.content.res.Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (playlistExpander != null) {
									final String[] relativeMediaFileUris = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] relativeTrackTypes = res.getStringArray(relativeTrackTypesResId);
									// Position, shuffle, selection and repeat are copied so
									// playback state carries over to the expanded playlist.
									playlistExpander.position = unexpandedPlaylist.position;
									playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
									playlistExpander.selection = unexpandedPlaylist.selection;
									playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
									expandedPlaylist = playlistExpander.expand(relativeMediaFileUris, titles, descriptions, relativeTrackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns, so a cancel that arrived during expansion
					// discards the built playlist.
					if (playlistExpander != null &&
							playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						// AudioService is told first, then the static playlist is replaced and
						// broadcast, then the optional save runs; the save sets its own status,
						// replacing EXPANDED with SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savePlaylistToFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist the static field holds, from the last load, expand or
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(getCurrentPlaylist(), playlistFileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches a job the worker is
		// still busy with; super still queues the intent, where onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which again stops any pending or
				// running loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }
}
