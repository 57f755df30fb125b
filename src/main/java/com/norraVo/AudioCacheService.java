/*
 * Runs one active audio cache map, named by currentKey, and hands the slow work to helper services
 * that it starts with intents: a downloader, a saver, a loader and an updater. Four inner
 * receivers take those helpers' local broadcasts, update item states in the active map and send
 * AudioCache broadcasts to the rest of the app. A static registry maps cache names to maps, so a
 * map can be reached by name from outside this instance. The foreground notification is kept by
 * counting: queueDownload adds one, and each finished, cancelled or failed pending download takes
 * one away. At zero the service saves if the cache changed and leaves the foreground.
 * lastChangeTime against lastSaveTime tracks the unsaved state, and savingFileName,
 * loadingFileName and pendingLoadFileName keep saves and loads from overlapping.
 */
package com.norraVo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, through onStartCommand actions, and as a bound service,
 * through the AudioCacheController methods below, all acting on the same currentCache.
 */
public class AudioCacheService
	extends Service
	implements AudioCacheController
{
	/**
	 * Size argument passed to every AudioCacheMap this class constructs; getDefaultCacheSize
	 * exposes the same value.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Name of the private preferences file that holds only the not-found flags.
	 */
	private static final String SHARED_PREFS_NAME = "AudioCacheService";
	/**
	 * A flag's key is this prefix followed by the cache file name, so the name "favs" is stored
	 * under "notfound_favs".
	 */
	private static final String KEY_PREFIX_NOT_FOUND = "notfound_";

	/**
	 * Name of the active cache, empty until switchCache sets it; queueDownload stamps it into each
	 * download intent so later broadcasts can be matched to the cache they were queued for.
	 */
	String currentKey = "";
	/**
	 * Built in the constructor, replaced by switchCache or a merge load, and set to null in
	 * onDestroy; every delegating method below checks it for null first.
	 */
	AudioCacheMap currentCache;
	/**
	 * Set on each status change and after each applied load; compared with lastSaveTime to decide
	 * whether there are unsaved changes.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Taken when a save is launched and copied into lastSaveTime only when that save reports
	 * SAVED.
	 */
	private long saveStartTime;
	/**
	 * Obtained in onCreate; every broadcast helper and the status listener use it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of startForeground calls not yet balanced by a finished, cancelled or failed pending
	 * download; it is clamped at zero, and reaching zero saves if needed and removes the
	 * notification.
	 */
	private int foregroundCount;
	/**
	 * Name of the save in flight, or empty; the saver receiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, or empty; loadCache will not start a second load of this name,
	 * and cancel and error results count only when they match it.
	 */
	private String loadingFileName;
	/**
	 * When this holds a name, that load is started as soon as the running save ends, whether it
	 * succeeded, was cancelled or failed.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Optional extra listener; cacheStatusListener forwards each status change to it when it is
	 * set.
	 */
	private CacheStatusListener statusListener;
	/**
	 * Listener this service attaches to each map it makes active; it marks the cache changed,
	 * broadcasts the status and forwards the change.
	 */
	private CacheStatusListener cacheStatusListener;
	/**
	 * Attached to each map made active; turns a map's delete result into a DELETED broadcast when
	 * the flag is true, or into an ERROR broadcast carrying the file name when it is false.
	 */
	private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener()
	{
		@Override
		public final void onDeleteResult(String srcUrl, String fileName, boolean collect)
		{
			if (collect)
			{
				broadcastDeleted(srcUrl, fileName);
			}
			else
			{
				broadcastErrorMessage(srcUrl,
					getString(R.string.unable_to_delete_file, fileName));
			}
		}
	};
	/**
	 * Source URLs with a download in progress; it is null instead of empty, and every removal site
	 * sets it back to null once the last URL is gone.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Static, so it is shared by every instance in the process; it is created lazily by
	 * registerCache and is a ConcurrentHashMap, which accepts no null keys or values, so a null
	 * map removes the entry instead of storing it.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Each call adds one to the count; startForeground reuses one notification id, so repeated
	 * calls update a single notification rather than stacking new ones.
	 */
	private void showForegroundNotification(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty name is ignored; a null map removes that name, and a second map under an
	 * existing name replaces the first.
	 */
	public static void registerCache(String cacheName, AudioCacheMap c)
	{
		if (cacheName != null && cacheName.length() > 0)
		{
			if (cacheRegistry == null)
			{
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null)
			{
				if (c != null)
				{
					cacheRegistry.put(cacheName, c);
				}
				else
				{
					cacheRegistry.remove(cacheName);
				}
			}
		}
	}

	/**
	 * Returns false for an empty name; otherwise true only if markNotFound has stored the flag for
	 * exactly this name.
	 */
	static boolean wasNotFound(Context context, String fileName)
	{
		boolean notFound = false;
		if (fileName.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);
			if (preferences != null)
			{
				String key = KEY_PREFIX_NOT_FOUND + fileName;
				notFound = preferences.getBoolean(key, false);
			}
		}
		return notFound;
	}

	/**
	 * Does nothing when the name is empty, the map is null, or a save of the same name is already
	 * running; a save under a different name replaces savingFileName, so results for the earlier
	 * save are then ignored.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName != null && fileName.length() > 0 &&
			cacheMap != null && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the file name, so the map is registered under that name to
			// make it reachable through getRegisteredCache.
			registerCache(fileName, cacheMap);
			intent.putExtra("com.example.snoringsounds.extra.FILENAME", fileName);
			savingFileName = fileName;
			// Recorded before the saver starts, so changes made while it runs are newer than this
			// time and stay unsaved after SAVED.
			saveStartTime = System.currentTimeMillis();
			// Started as a foreground service; on newer platform versions the started service must
			// call startForeground soon after it begins.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for a null or empty name, before anything has been registered, or for a name
	 * that has no entry.
	 */
	public static AudioCacheMap getRegisteredCache(String cacheName)
	{
		AudioCacheMap c = null;

		if (cacheName != null && cacheName.length() > 0)
		{
			if (cacheRegistry != null)
			{
				c = cacheRegistry.get(cacheName);
			}
		}
		return c;
	}

	/**
	 * apply writes to disk in the background but updates the in-memory preferences at once, so
	 * wasNotFound sees the flag straight away.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					String key = KEY_PREFIX_NOT_FOUND + fileName;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves under currentKey; startSaver skips an empty key, so nothing is saved before
	 * switchCache has named the cache.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			long now = System.currentTimeMillis();
			startSaver(currentKey, currentCache);
		}
	}

	/**
	 * Sent by queueDownload when the item's file is already on disk, instead of starting a
	 * download.
	 */
	private void broadcastAlreadyInCache(String fromUri, String filePath)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.example.snoringsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.example.snoringsounds.extra.FROM_URI", fromUri);
		resultIntent.putExtra("com.example.snoringsounds.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Returns true if the current cache has unsaved changes or false otherwise.
	 * Any change of an item's state since the last save counts as an
	 * "unsaved change".
	 * @return True if this cache has unsaved changes, false otherwise.
	 */
	private boolean hasUnsavedChanges()
	{
		// Both times come from currentTimeMillis and start at zero, so a new service reports no
		// changes; with a change at 1000 and a save started at 1200, SAVED sets lastSaveTime to
		// 1200 and this returns false until another change at, say, 1300.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so text and progress set for one update remain until they are set
	 * again; the channel id must match the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// setOnlyAlertOnce keeps the many progress updates from alerting again after the first
			// one.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so adding a URL twice still leaves one entry to remove.
	 */
	private void addPendingDownload(String srcUrl)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(srcUrl);
	}

	/**
	 * Runs before onCreate, so broadcastManager is still null here; the listener reads it only
	 * when a status actually changes.
	 */
	public AudioCacheService()
 	{
		super();
		cacheStatusListener = new CacheStatusListener()
		{
			@Override
			public final void onStatusChanged(String srcUrl, CacheItem.CacheStatus status)
			{
				// The change is stamped before broadcasting, so any save started after this point
				// includes it.
				lastChangeTime = System.currentTimeMillis();
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.example.snoringsounds.AudioCache.broadcast.STATUS_CHANGE");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status travels as its enum name, a string, not as the enum value.
				resultIntent.putExtra("com.example.snoringsounds.extra.STATUS", status.name());
				resultIntent.putExtra("com.example.snoringsounds.extra.FILE", srcUrl);
				broadcastManager.sendBroadcast(resultIntent);
				//	Notify any caller whose listener is active
				if (statusListener != null)
				{
					statusListener.onStatusChanged(srcUrl, status);
				}
			}
		};
		// This map gets its status listener in onCreate, not here.
		currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
	}

	/**
	 * Handles the loader's results; a MERGE_AND_DELETE flag marks a temporary cache to fold into
	 * the active one, otherwise the load is a normal switch to a named cache.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.snoringsounds.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent
					.getStringExtra("com.example.snoringsounds.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					boolean shouldDelete = intent
						.getBooleanExtra("com.example.snoringsounds.extra.MERGE_AND_DELETE", false);
					if (shouldDelete)
					{
						//	Handle the case of this being a merge/delete request
						boolean success = false;
						// The active cache's own name is excluded, so a merge load can never
						// delete the file of the cache in use.
						if (fileName.length() > 0 &&
							!fileName.equals(currentKey))
						{
							// The loaded map is found through the registry under the loaded file
							// name; if no map is registered there, nothing changes and no LOADED
							// broadcast is sent.
							AudioCacheMap tempCache = AudioCacheService.getRegisteredCache(fileName);
							if (tempCache != null)
							{
								if (tempCache != null)
								{
									tempCache.deleteListener = deleteListener;
									tempCache.statusListener = cacheStatusListener;
									// Items of the current map are merged into the loaded map,
									// which then becomes current and is registered under
									// currentKey; with an empty currentKey, registerCache ignores
									// that step.
									if (!(tempCache == currentCache) && currentCache != null)
									{
										tempCache.mergeFrom(currentCache);
									}
									currentCache = tempCache;
									//	Update the registry
									registerCache(currentKey, currentCache);
								}
								//	Remove temp file
								File tempFile = getFileStreamPath(fileName);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								String tempPath = tempFile.getAbsolutePath();
								if (tempFile.exists())
								{
									// The temporary file is deleted in the background, and the
									// delete result is not used.
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public void onDeleteFinished(boolean success)
										{
											//	The result is ignored.
										}
									}).execute(tempPath);
								}
								//	Mark the merged file as not found.
								markNotFound(AudioCacheService.this, fileName);
								// The temporary name is dropped from the registry, since its map
								// now lives on under currentKey.
								if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
								{
									cacheRegistry.remove(fileName);
								}
								success = true;
							}
						}
						// The merged map is marked changed, so the next saveIfChanged writes it
						// under the active name.
						if (success)
						{
							//	<summary>
							//	The merged cache is now the active cache.
							//	</summary>
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else
					{
						//	<summary>
						//	This is not a merge/delete request; it's a normal
						//	load.
						//	</summary>
						if (fileName.equals(currentKey))
						{
							// Applied only when the loaded name is still the active one; a load of
							// any other name finishes without switching. While loadingFileName
							// still equals this name, the loadCache inside switchCache returns at
							// once, and loadingFileName is cleared only just below.
							switchCache(fileName, true);
							if (fileName.equals(pendingLoadFileName))
							{
								pendingLoadFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
						// Cleared whether or not the load was applied, so the same name can be
						// loaded again.
						if (fileName.equals(loadingFileName))
						{
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.example.snoringsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent
					.getStringExtra("com.example.snoringsounds.extra.FILENAME");
				// Reported only for the load this service is tracking; a cancel for any other name
				// is dropped.
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.example.snoringsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent
					.getStringExtra("com.example.snoringsounds.extra.FILENAME");
				boolean shouldDelete = intent
					.getBooleanExtra("com.example.snoringsounds.extra.MERGE_AND_DELETE", false);
				// In merge mode, a missing temporary file is only flagged as not found; in normal
				// mode the tracked load becomes an ERROR broadcast.
				if (shouldDelete)
				{
					//	<summary>
					//	If this file does not exist then mark it so.
					//	</summary>
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.example.snoringsounds.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent
					.getStringExtra("com.example.snoringsounds.extra.FILENAME");
				boolean shouldDelete = intent
					.getBooleanExtra("com.example.snoringsounds.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped; only the tracked normal load is reported.
				if (!shouldDelete)
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from the updater, which FileDownloaderReceiver starts for downloads that
	 * finished under a cache other than the active one; KEY holds the source URL and PATH the
	 * file.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.snoringsounds.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String srcUrl = intent.getStringExtra("com.example.snoringsounds.extra.KEY");
				if (srcUrl != null && srcUrl.length() > 0)
				{
					String toPath = intent.getStringExtra("com.example.snoringsounds.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.example.snoringsounds.extra.AUTOPLAY", false);
					//	Execute a pending intent
					if (autoPlay)
					{
						// The caller's PendingIntent is sent when autoplay was requested; if it
						// has been cancelled, the send is skipped.
						PendingIntent pending = intent.getParcelableExtra("com.example.snoringsounds.extra.AUTOPLAY_INTENT");
						if (pending != null)
						{
							try
							{
								pending.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}
					//	Remove it from pending list
					if (isPending(srcUrl))
					{
						//	Remove from pending list when download complete.
						if (pendingDownloads != null)
						{
							// Only a URL this service has pending adjusts the count; any other URL
							// just gets the DOWNLOADED broadcast.
							pendingDownloads.remove(srcUrl);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						//	Notify any listeners that the file has been downloaded.
						broadcastDownloaded(srcUrl, toPath);

						//	Only show the foreground notification while there are
						//	downloads pending
						foregroundCount--;
						// With two downloads queued the count is 2; the first result leaves 1 and
						// the notification stays, and the second reaches 0, saves the cache if it
						// changed and removes the notification.
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						//	Notify any listeners that the file has been downloaded.
						broadcastDownloaded(srcUrl, toPath);
					}
				}
			}
			else if ("com.example.snoringsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// A cancel needs the same pending and count bookkeeping as a save, without a
				// DOWNLOADED broadcast.
				String srcUrl = intent.getStringExtra("com.example.snoringsounds.extra.KEY");
				if (srcUrl != null && srcUrl.length() > 0)
				{
					if (isPending(srcUrl))
					{
						//	Remove from pending list.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(srcUrl);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						//	Only show the foreground notification while there are
						//	downloads pending
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.snoringsounds.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// An updater error releases the pending entry and the count the same way, without
				// a broadcast.
				String srcUrl = intent.getStringExtra("com.example.snoringsounds.extra.KEY");
				if (srcUrl != null && srcUrl.length() > 0)
				{
					if (isPending(srcUrl))
					{
						//	Remove from pending list.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(srcUrl);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						//	Only show the foreground notification while there are
						//	downloads pending
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Each of the three results clears savingFileName and then starts any load waiting in
			// pendingLoadFileName, so a waiting load never overlaps a save.
			if ("com.example.snoringsounds.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent
					.getStringExtra("com.example.snoringsounds.extra.FILENAME");
				// Results for an earlier save that has since been replaced are ignored.
				if (fileName != null && fileName.equals(savingFileName))
				{
					// Only SAVED moves lastSaveTime, which is what clears the dirty state. It takes
					// the time the save started, so a change made while the saver ran stays unsaved.
					lastSaveTime = saveStartTime;
					//	Broadcast that the cache has been saved
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.example.snoringsounds.AudioCache.broadcast.SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.example.snoringsounds.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(resultIntent);
					// Cleared before loadCache runs, so the loader starts with no save in flight.
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.example.snoringsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent
					.getStringExtra("com.example.snoringsounds.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					// A cancelled or failed save leaves lastSaveTime alone, so the cache still
					// counts as changed and the next saveIfChanged tries again.
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.example.snoringsounds.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent
					.getStringExtra("com.example.snoringsounds.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// queueDownload put the then-active cache name here; sameFile is true only when the
			// download belongs to the cache still active, so a download queued under "A" after a
			// switch to "B" gives false.
			String earlyFileName = intent.getStringExtra("com.example.snoringsounds.extra.AUDIO_CACHE_FILENAME");
			boolean sameFile = earlyFileName != null && earlyFileName.equals(currentKey);
			if ("com.example.snoringsounds.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				//	<summary>
				//	When the downloader reports that download has BEGUN,
				//	we need to update the cached item state to DOWNLOADING
				//	</summary>
				String srcUrl = intent.getStringExtra("com.example.snoringsounds.extra.FROM_URI");
				// An event that is not for the active cache is still handled when the active map
				// already counts the URL as downloaded.
				if (srcUrl != null && srcUrl.length() > 0)
				{
					//	<summary>
					//	Only handle items that belong to the current cache.
					//	</summary>
					if (sameFile || currentCache.isDownloaded(srcUrl))
					{
						//	File 'from', path 'to'
						String toPath = intent.getStringExtra("com.example.snoringsounds.extra.TO_PATH");

						//	Set new downloading status
						currentCache.setItemState(srcUrl, CacheItem.CacheStatus.DOWNLOADING);

						//	Add to pending download list
						addPendingDownload(srcUrl);

						//	Broadcast the event
						Intent resultIntent = new Intent();
						// Only here does this service learn the downloader has started; it adds
						// the URL to the pending set, but the count is raised only by
						// queueDownload.
						resultIntent.setAction("com.example.snoringsounds.AudioCache.broadcast.DOWNLOADING");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra("com.example.snoringsounds.extra.FROM_URI", srcUrl);
						resultIntent.putExtra("com.example.snoringsounds.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			}
			if ("com.example.snoringsounds.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String srcUrl = intent.getStringExtra("com.example.snoringsounds.extra.FROM_URI");
				if (srcUrl != null && srcUrl.length() > 0)
				{
					if (sameFile || currentCache.isDownloaded(srcUrl))
					{
						//	File 'from', path 'to'
						String toPath = intent.getStringExtra("com.example.snoringsounds.extra.TO_PATH");
						// The item is pinned before it is marked downloaded.
						currentCache.setItemPinned(srcUrl, true);
						currentCache.setItemState(srcUrl, CacheItem.CacheStatus.DOWNLOADED);
						//	Check for autoplay
						boolean autoPlay = intent.getBooleanExtra("com.example.snoringsounds.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							PendingIntent pending = intent.getParcelableExtra("com.example.snoringsounds.extra.AUTOPLAY_INTENT");
							if (pending != null)
							{
								try
								{
									pending.send();
								}
								catch (PendingIntent.CanceledException ignored)
								{
								}
							}
						}
						//	Remove from pending list when download complete.
						boolean decrementForeground = (sameFile || isPending(srcUrl));
						// decrementForeground was read before this removal, because isPending
						// turns false once the URL leaves the set.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(srcUrl);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						//	Notify any listeners that the file has been downloaded.
						broadcastDownloaded(srcUrl, toPath);

						//	Only show the foreground notification while there are
						//	downloads pending
						if (decrementForeground)
						{
							// The count is lowered only for the active cache's own download or for
							// a pending URL, matching the one increment that queueDownload made.
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download that finished under another cache is passed to the updater, so
					// that cache can record it by name; this runs even when the block above was
					// skipped.
					if (!sameFile)
					{
						//	Let the updater mark the item as downloaded in its own cache
						String fileName = intent.getStringExtra("com.example.snoringsounds.extra.TO_PATH");
						if (earlyFileName != null && !earlyFileName.isEmpty() &&
								srcUrl != null && !srcUrl.isEmpty() &&
								fileName != null && !fileName.isEmpty())
						{
							Intent setDownloadedIntent = new Intent("com.example.snoringsounds.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							// All of the downloader's extras are copied first and the three below
							// then override their keys, so PATH receives the TO_PATH value.
							if (intent != null)
								setDownloadedIntent.putExtras(intent.getExtras());
							setDownloadedIntent.putExtra("com.example.snoringsounds.extra.AUDIO_CACHE_FILENAME", earlyFileName);
							setDownloadedIntent.putExtra("com.example.snoringsounds.extra.KEY", srcUrl);
							setDownloadedIntent.putExtra("com.example.snoringsounds.extra.PATH", fileName);
							ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
						}
					}
				}
			}
			else if ("com.example.snoringsounds.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String srcUrl = intent.getStringExtra("com.example.snoringsounds.extra.FROM_URI");
				if (srcUrl != null && srcUrl.length() > 0)
				{
					if (sameFile || currentCache.isDownloaded(srcUrl))
					{
						// The long byte counts are cast to int for setProgress, and a missing
						// extra reads as 0.
						long progressBytes = intent.getLongExtra("com.example.snoringsounds.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.example.snoringsounds.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.example.snoringsounds.extra.TO_PATH");
						String downloadName = "";
						if (toPath != null)
						{
							downloadName = toPath;
							// The last '/' is tried first and '\' only when there is none, so
							// "/data/x/song.mp3" shows as "song.mp3" and a null path shows empty
							// text.
							int slashIndex = downloadName.lastIndexOf('/');
							if (slashIndex < 0)
							{
								slashIndex = downloadName.lastIndexOf('\\');
							}
							if (slashIndex >= 0)
							{
								downloadName = downloadName.substring(slashIndex + 1);
							}
						}
						Notification notification = getNotificationBuilder().setContentText(downloadName)
							.setProgress((int)totalBytes, (int)progressBytes, false).build();
						// The same id as startForeground, so this replaces the text of the
						// foreground notification rather than adding a new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.example.snoringsounds.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				//	If the download is cancelled set the cache item
				//	status to CANCELLED. Then remove the file from pending
				//	list if it is there.
				String srcUrl = intent.getStringExtra("com.example.snoringsounds.extra.FROM_URI");
				if (srcUrl != null && srcUrl.length() > 0)
				{
					if (sameFile || currentCache.isDownloaded(srcUrl))
					{
						currentCache.setItemState(srcUrl, CacheItem.CacheStatus.CANCELLED);
						// The pending set and the count change only under the same rule that
						// DOWNLOADED uses.
						boolean decrementForeground = (sameFile || isPending(srcUrl));
						if (decrementForeground)
						{
							//	Remove from pending list.
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(srcUrl);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							//	Only show the foreground notification while there are
							//	downloads pending
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.example.snoringsounds.FileDownloader.broadcast.ERROR".equals(action))
			{
				//	<summary>
				//	If the downloader reports an error then we want to
				//	set the status of the cache item and then broadcast
				//	an error.
				//	</summary>
				String srcUrl = intent.getStringExtra("com.example.snoringsounds.extra.FROM_URI");
				if (srcUrl != null && srcUrl.length() > 0)
				{
					if (sameFile || currentCache.isDownloaded(srcUrl))
					{
						//	Update the item status
						currentCache.setItemState(srcUrl, CacheItem.CacheStatus.ERROR);
						//	Propagate error message if there is one contained in the
						//	intent. Otherwise, just send a blank error message.
						String errorMessage = intent.getStringExtra("com.example.snoringsounds.extra.ERROR_MESSAGE");
						// The message goes in the FILE extra here, whereas broadcastErrorMessage
						// puts the URL in FILE and the message in ERROR_MESSAGE.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.example.snoringsounds.AudioCache.broadcast.ERROR");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra("com.example.snoringsounds.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(resultIntent);
						}
						else
						{
							broadcastError();
						}
						//	Remove from pending list after failed download.
						boolean decrementForeground = (sameFile || isPending(srcUrl));
						if (decrementForeground)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(srcUrl);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							//	Only show the foreground notification while there are
							//	downloads pending
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Always saves the active map, even under a name other than currentKey; startSaver then
	 * registers the active map under that name as well.
	 */
	final void saveCache(String fileName)
	{
		startSaver(fileName, currentCache);
	}

	/**
	 * This and the other setters below are no-ops when currentCache is null, which is the case
	 * after onDestroy.
	 */
	public final void setItemProgress(
		String srcUrl, int damDownloadProgress)
	{
		if (currentCache != null)
		{
			currentCache.setItemProgress(srcUrl, damDownloadProgress);
		}
	}

	public final void setItemStateWithProgress(
		String srcUrl, int damDownloadProgress, CacheItem.CacheStatus status)
	{
		if (currentCache != null)
		{
			currentCache.setItemStateWithProgress(srcUrl, damDownloadProgress, status);
		}
	}

	public final void setItemState(
		String srcUrl, CacheItem.CacheStatus status)
	{
		if (currentCache != null)
		{
			currentCache.setItemState(srcUrl, status);
		}
	}

	final void broadcastDownloaded(String srcUrl, String toPath)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.example.snoringsounds.AudioCache.broadcast.DOWNLOADED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.example.snoringsounds.extra.FROM_URI", srcUrl);
		resultIntent.putExtra("com.example.snoringsounds.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(resultIntent);

	}

	/**
	 * With no registered map, a fresh empty map becomes current and is filled by an asynchronous
	 * load, so items are missing until LOADED arrives, and the merge flag is not applied. With a
	 * registered map, the listeners are attached and, when merge is set, the old map's items are
	 * merged in. currentKey changes last in both cases.
	 */
	final void switchCache(String name, boolean merge)
	{
		AudioCacheMap newCache = getRegisteredCache(name);
		//	If a cache with this name does not exist yet, create its first cache
		if (newCache == null)
		{
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			currentCache.statusListener = cacheStatusListener;
			//	Register the cache into the map
			registerCache(name, currentCache);
			//	Load the cache from file
			loadCache(name);
		}
		else
		{
			//	If the cache with this name DOES exist, then attach our
			//	listeners to it and make it the current cache.
			newCache.deleteListener = deleteListener;
			newCache.statusListener = cacheStatusListener;
			if (merge && currentCache != null && newCache != currentCache)
			{
				newCache.mergeFrom(currentCache);
			}
			currentCache = newCache;
		}
		currentKey = name;
	}

	/**
	 * Returns true when the URL is already pending, when its file is already on disk, or when a
	 * download was started; it returns false with no cache, an empty URL or no network.
	 */
	public final boolean queueDownload(String from, boolean reload, boolean autoPlay,
		PendingIntent pendingIntent)
	{
		//	Already being downloaded
		if (isPending(from))
		{
			return true;
		}
		boolean success = false;
		//	<summary>
		//	Show the foreground notification. It is removed only when
		//	no downloads are pending any more.
		//	</summary>
		Notification initialNotification = getNotificationBuilder()
			.setContentText("").build();
		// Every call that gets past the pending check adds one to foregroundCount; a call that
		// queues nothing takes it back below.
		showForegroundNotification(initialNotification);
		// Every failure path still reaches the balancing step below, so the count never keeps an
		// increment for nothing queued.
		if (currentCache != null && from != null && from.length() > 0)
		{
			// reload forces a new download; otherwise only an uncached URL is queued.
			boolean addToQueue = (reload || !currentCache.isCached(from));
			if (!addToQueue)
			{
				String toPath = currentCache.getFilePath(from);
				File f = new File(toPath);
				// A cached entry whose file has vanished from disk is downloaded again.
				if (!f.exists())
				{
					addToQueue = true;
				}
				else
				{
					// The item is set to READY before ALREADY_IN_CACHE is broadcast, so listeners
					// reading state see READY.
					currentCache.setItemState(from, CacheItem.CacheStatus.READY);
					//	<summary>
					//	Notify listeners that the audio is already in the cache.
					//	</summary>
					broadcastAlreadyInCache(from, toPath);
					success = true;
				}
			}
			if (addToQueue)
			{
				// With no network, nothing is queued, success stays false and the increment is
				// taken back below.
				if (NetworkChecker.isAvailable())
				{
					//	Mark the item as queued
					currentCache.setItemState(from, CacheItem.CacheStatus.QUEUED);
					//	Create directory in case it didn't exist
					new File(currentCache.getDirectory()).mkdirs();
					//	Stores a new filename for the destination
					String toPath = currentCache.generateFilePath(from);
					// The generated path is stored first, so the TO_PATH extra below reads it back
					// through getFilePath.
					currentCache.setItemPath(from, toPath);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.example.snoringsounds.extra.FROM_URI", from);
					intent.putExtra("com.example.snoringsounds.extra.TO_PATH", currentCache.getFilePath(from));
					intent.putExtra("com.example.snoringsounds.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.example.snoringsounds.extra.AUTOPLAY", autoPlay);
					// Carries the active cache name so the downloader's broadcasts can be matched
					// back to it through sameFile.
					intent.putExtra("com.example.snoringsounds.extra.AUDIO_CACHE_FILENAME", currentKey);
					intent.putExtra("com.example.snoringsounds.extra.TIMESTAMP", System.currentTimeMillis());
					if (pendingIntent != null)
						intent.putExtra("com.example.snoringsounds.extra.AUTOPLAY_INTENT", pendingIntent);
					intent.putExtra("com.example.snoringsounds.extra.OVERWRITE", false);
					//	<summary>
					//	Reject HTML responses.
					//	</summary>
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					// A response typed text/html is listed as unacceptable.
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.example.snoringsounds.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
					// startService is used, not startForegroundService; this service holds the
					// foreground notification for the download.
					startService(intent);
					//	<summary>
					//	Track the download as pending.
					//	</summary>
					addPendingDownload(from);
					success = true;
				}
			}
		}
		// If the URL did not end up pending, for example because its file was already on disk, the
		// increment made above is undone.
		if (!isPending(from))
		{
			foregroundCount--;
			if (foregroundCount <= 0)
			{
				foregroundCount = 0;
				stopForeground(true);
			}
		}
		return success;
	}

	/**
	 * Ignores empty names and a repeat of the load in flight; a different name replaces
	 * loadingFileName, so cancel and error results for the earlier name no longer match.
	 */
	final void loadCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (!fileName.equals(loadingFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.snoringsounds.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);
				//	Clear pending load filename if it was the one added.
				if (fileName.equals(pendingLoadFileName))
				{
					// Clearing here keeps the same load from being started again once the running
					// save ends.
					pendingLoadFileName = "";
				}
			}
		}
	}

	final void broadcastDeleted(String srcUrl, String fileName)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.example.snoringsounds.AudioCache.broadcast.DELETED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.example.snoringsounds.extra.FROM_URI", srcUrl);
		resultIntent.putExtra("com.example.snoringsounds.extra.TO_PATH", fileName);
		broadcastManager.sendBroadcast(resultIntent);
	}

	public final void setItemPinned(String srcUrl, boolean pinned)
	{
		if (currentCache != null)
		{
			currentCache.setItemPinned(srcUrl, pinned);
		}
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message.
	 */
	final void broadcastError()
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.example.snoringsounds.AudioCache.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.example.snoringsounds.extra.FILE", "");
		broadcastManager.sendBroadcast(resultIntent);
	}

	final void broadcastErrorMessage(String srcUrl, String errorMessage)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.example.snoringsounds.AudioCache.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.example.snoringsounds.extra.ERROR_MESSAGE", errorMessage);
		resultIntent.putExtra("com.example.snoringsounds.extra.FILE", srcUrl);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Null-safe: it is false when there is no pending set or no URL.
	 */
	final boolean isPending(String srcUrl)
	{
		return (pendingDownloads != null && srcUrl != null &&
			pendingDownloads.contains(srcUrl));
	}

	public final boolean queueDownload(String from)
	{
		return queueDownload(from, false, false, null);
	}

	/**
	 * Returns true whenever the URL is cached, even though the file delete finishes later; a
	 * failed delete is reported through an ERROR broadcast, not through this result.
	 */
	public final boolean deleteItem(final String srcUrl)
	{
		boolean success = false;
		if (currentCache != null &&
			srcUrl != null && srcUrl.length() > 0)
		{
			if (currentCache.isCached(srcUrl))
			{
				final String fileName = currentCache.getFilePath(srcUrl);
				// The map is captured here because currentCache may be replaced before the
				// background delete calls back.
				final AudioCacheMap cache = currentCache;
				if (fileName != null && fileName.length() > 0)
				{
					File tempFile = new File(fileName);
					if (tempFile.exists())
					{
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
						{
							@Override
							public void onDeleteFinished(boolean result)
							{
								if (result)
								{
									// This callback runs after the task finishes, so it updates
									// the cache that held the item when the delete began.
									cache.setItemPinned(srcUrl, false);
									cache.setItemState(srcUrl,
										CacheItem.CacheStatus.READY);
									broadcastDeleted(srcUrl, fileName);
								}
								else
								{
									broadcastErrorMessage(srcUrl,
										getString(R.string.unable_to_delete_file, fileName));
								}
							}
						});
						// The file is deleted in the background; pin and state change only after
						// it succeeds.
						task.execute(fileName);
					}
					else
					{
						//	Just reset the status without launching the task
						currentCache.setItemPinned(srcUrl, false);
						// With no file on disk, the item is reset at once and no DELETED broadcast
						// is sent.
						currentCache.setItemState(srcUrl, CacheItem.CacheStatus.READY);
					}
				}
				success = true;
			}
		}
		return success;
	}

	/**
	 * Falls back to CacheItem.empty() when there is no active map, so the result is never null on
	 * that path.
	 */
	public final CacheItem getItem(String srcUrl)
	{
		CacheItem item;
		if (currentCache != null)
			item = currentCache.getItem(srcUrl);
		else
			item = CacheItem.empty();
		return item;
	}

	/**
	 * This and the getters below return false or an empty string when there is no active map.
	 */
	public final boolean isDownloaded(String srcUrl)
	{
		boolean downloaded = false;
		if (currentCache != null)
			downloaded = currentCache.isDownloaded(srcUrl);
		return downloaded;
	}

	public final boolean isCached(String srcUrl)
	{
		boolean cached = false;
		if (currentCache != null)
			cached = currentCache.isCached(srcUrl);
		return cached;
	}

	public final String getItemFilePath(String srcUrl)
	{
		String filePath = "";
		if (currentCache != null)
			filePath = currentCache.getFilePath(srcUrl);
		return filePath;
	}

	public final String getItemFileName(String srcUrl)
	{
		String fileName = "";
		if (currentCache != null)
			fileName = currentCache.getFileName(srcUrl);
		return fileName;
	}

	public final String getCacheDirectory()
	{
		String directory = "";
		if (currentCache != null)
			directory = currentCache.getDirectory();
		return directory;
	}

	final void broadcastLoaded(String fileName)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.example.snoringsounds.AudioCache.broadcast.LOADED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.example.snoringsounds.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(resultIntent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.example.snoringsounds.AudioCache.broadcast.CANCELLED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.example.snoringsounds.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(resultIntent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind creates a new binder around this service.
		IBinder binder = new AudioServiceBinder<>(this);
		return binder;
	}

	/**
	 * Sets up the broadcast manager, the notification channel, the active map's listener and the
	 * four receivers, in that order, before any command or bind can use them.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)
			getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on API 26 and above; the channel is low importance,
		// hidden on the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel mChannel = new NotificationChannel(
					"audio_cache",
					name,
					NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		// A map left empty or set to the shared EMPTY instance is replaced by a fresh one before
		// the listener is attached.
		if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY)
		{
			this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		//	Set the current cache's status listener
		currentCache.statusListener = cacheStatusListener;
		// Each receiver is registered at most once while its field is non-null; onDestroy
		// unregisters it and sets the field back to null.
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.example.snoringsounds.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.snoringsounds.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.snoringsounds.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.snoringsounds.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.snoringsounds.FileDownloader.broadcast.ERROR");
			// The filter declares DEFAULT because an intent matches only if the filter contains
			// every category the intent carries.
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.example.snoringsounds.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.snoringsounds.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.snoringsounds.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.example.snoringsounds.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.snoringsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.snoringsounds.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.snoringsounds.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.example.snoringsounds.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.snoringsounds.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.snoringsounds.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Receivers are removed first, so no helper result can arrive during teardown. The save starts
	 * while currentCache still exists, because startSaver needs the map.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		//	Save the cache if it has changed
		saveIfChanged();
		// The map can stay in the static registry after this service dies, so its listeners are
		// cleared to stop callbacks into it.
		if (currentCache != null)
		{
			//	Make sure our listeners are removed so no
			//	callbacks come back to this service
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		//	<summary>
		//	By returning 'true' we are making sure that onRebind
		//	will be called in the future instead of onBind.
		//	</summary>
		return true;
	}

	/**
	 * START_NOT_STICKY means the system does not restart the service after killing it, so no null
	 * intent is delivered on a restart.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.example.snoringsounds.AudioCache.action.START"))
		{
			//	Nothing to do; starting the service is enough.
		}
		else if (action.equals("com.example.snoringsounds.AudioCache.action.SAVE_CACHE"))
		{
			//	Save a cache by name, defaulting to the active cache
			String cacheKey = intent.getStringExtra("com.example.snoringsounds.extra.FILENAME");
			// An empty name falls back to the active cache; if both are empty, startSaver does
			// nothing.
			if ((cacheKey == null || cacheKey.length() == 0) &&
				currentKey != null && currentKey.length() > 0)
			{
				cacheKey = currentKey;
			}
			// With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes.
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.snoringsounds.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(cacheKey);
			}
		}
		else if (action.equals("com.example.snoringsounds.AudioCache.action.LOAD_CACHE"))
		{
			String cacheKey = intent.getStringExtra("com.example.snoringsounds.extra.FILENAME");
			//	Default to loading ACTIVE cache
			if ((cacheKey == null || cacheKey.length() == 0) &&
				currentKey != null && currentKey.length() > 0)
			{
				cacheKey = currentKey;
			}
			//	Load a cache by name
			loadCache(cacheKey);
		}
		else if (action.equals("com.example.snoringsounds.AudioCache.action.SET_ITEM"))
		{
			//	Nothing to do.
		}
		else if (action.equals("com.example.snoringsounds.AudioCache.action.DOWNLOAD"))
		{
			// The OVERWRITE extra is passed as queueDownload's reload flag.
			queueDownload(intent.getStringExtra("com.example.snoringsounds.extra.FROM_URI"),
				intent.getBooleanExtra("com.example.snoringsounds.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.example.snoringsounds.extra.AUTOPLAY", false),
				(PendingIntent)intent.getParcelableExtra("com.example.snoringsounds.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.example.snoringsounds.AudioCache.action.DELETE"))
		{
			deleteItem(intent.getStringExtra("com.example.snoringsounds.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
}
