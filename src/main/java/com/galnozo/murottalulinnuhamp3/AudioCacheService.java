/*
 * Runs the app's audio download cache as an Android service around a CacheStore map, forwarding
 * the store's calls to it and returning neutral defaults once the map has been dropped. Downloads,
 * saving of the map and loading of the map are handed by intent to the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services. Their result broadcasts come back through three
 * inner receivers registered in onCreate, which update item status in the map and rebroadcast
 * outcomes under AudioCache actions. Status changes the map reports are sent as STATUS_CHANGE
 * broadcasts and to the bound listener. The saving and loading names tie each result to the
 * request that started it, and onDestroy saves the map to the last loaded file before dropping it.
 */
package com.galnozo.murottalulinnuhamp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.galnozo.murottalulinnuhamp3.CacheItem.CacheStatus;
import com.galnozo.murottalulinnuhamp3.CacheStore.CacheListener;
import com.galnozo.murottalulinnuhamp3.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Name of the file the last completed load came from; onDestroy saves to it, and while it is
	 * still empty saveCache does nothing.
	 */
	String defaultFileName = "";
	/**
	 * Listener for a bound client; it is not passed to the map, which instead holds a wrapper that
	 * broadcasts the change and then calls this field.
	 */
	private CacheListener listener;
	/**
	 * Backing map for all lookups; it is replaced by a completed load and set to null in
	 * onDestroy, which is why every delegate checks it.
	 */
	CacheStore cache = new AudioCacheMap();
	
	@Override
	public final CacheItem getCacheItem(final String fromUri) {
		// Falls back to CacheItem.empty() when the map is gone, so callers after onDestroy still
		// get an object.
		return (cache != null) ? cache.getCacheItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() {
		return (cache != null) ? cache.getCacheDirPath() : "";
	}
	 
	@Override
	public final void setListener(CacheListener listener) {
	    // Only stored here; the map keeps the wrapper from onCreate or the last load, which reads
	    // this field on each change.
	    this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int percentComplete) {
		if (cache != null) {
			cache.setProgress(fromUri, percentComplete);
		}
	}

	@Override
	public final void setItemStatus(String fromUri, int percentComplete,
			CacheStatus status) {
		if (cache != null) {
			cache.setItemStatus(fromUri, percentComplete, status);
		}
	}
	
	@Override
	public final void setStatus(String fromUri, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}
	
	@Override
	public final void setItemPath(String fromUri, String toPath) {
		if (cache != null) {
			cache.setItemPath(fromUri, toPath);
		}
	}
	
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fromUri, downloaded);
		}
	}
	
	/**
	 * Queues a download through FileDownloader or, when the file is already on disk, reports it as
	 * ready at once. Returns false for a null or empty uri, a missing map or no network, and true
	 * otherwise. Example: overwrite false, item marked downloaded and its file present gives READY
	 * plus an ALREADY_IN_CACHE broadcast with no network needed.
	 */
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay) {
		if (((cache != null) && (fromUri != null) && (fromUri.length() > 0))) {
			// With overwrite off, a downloaded item is checked on disk, because the map can mark
			// an item downloaded whose file has since been removed.
			if (!overwrite && cache.isDownloaded(fromUri)) {
				final String filePath = cache.getFilePath(fromUri);
				File file = new File(filePath);
				if (!file.exists()) {
					if (NetworkUtils.isConnected()) {
						// Marked QUEUED before the downloader starts, so its DOWNLOADING broadcast
						// moves the item on from a known state.
						cache.setStatus(fromUri, CacheStatus.QUEUED);
						
						final File cacheDir = new File(cache.getCacheDirPath());
						// The directory must exist before the downloader writes into it; the
						// mkdirs result is not checked.
						cacheDir.mkdirs();
						final String downloadFilePath = cache.getTempPath(fromUri);
						// While downloading, the item's path points at the temp path, but the
						// downloader is given the final file path as TO_PATH.
						cache.setItemPath(fromUri, downloadFilePath);
						final Intent i = new Intent(this, FileDownloader.class);
						i.putExtra("com.galnozo.murottalulinnuhamp3.extra.FROM_URI", fromUri);
						i.putExtra("com.galnozo.murottalulinnuhamp3.extra.TO_PATH", cache.getFilePath(fromUri));
						i.putExtra("com.galnozo.murottalulinnuhamp3.extra.ACCEPT_HEADER", "audio/*");
						i.putExtra("com.galnozo.murottalulinnuhamp3.extra.AUTOPLAY", autoplay);
						// The file was found missing, so nothing is there to overwrite.
						i.putExtra("com.galnozo.murottalulinnuhamp3.extra.OVERWRITE", false);
						final ArrayList<String> unacceptableTypes = new ArrayList<String>();
						// text/html is the only type passed as unacceptable to the downloader.
						unacceptableTypes.add("text/html");
						i.putStringArrayListExtra("com.galnozo.murottalulinnuhamp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
						startService(i);
					} else {
						return false;
					}
				} else {
					// File already exists so mark it as ready
					cache.setStatus(fromUri, CacheStatus.READY);
					// ALREADY_IN_CACHE carries the same FROM_URI, TO_PATH and AUTOPLAY extras as
					// the DOWNLOADED broadcast, so receivers can handle both in the same way.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FROM_URI", fromUri);
		    		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.TO_PATH", filePath);
		    		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.AUTOPLAY", autoplay);
		    		sendBroadcast(broadcastIntent);					
				}
			} else {
				// Reached when overwrite is requested or the item is not yet downloaded; here the
				// caller's overwrite flag is passed through as given.
				if (NetworkUtils.isConnected()) {
					cache.setStatus(fromUri, CacheStatus.QUEUED);
					
					final File cacheDir = new File(cache.getCacheDirPath());
					cacheDir.mkdirs();
					final String downloadFilePath = cache.getTempPath(fromUri);
					cache.setItemPath(fromUri, downloadFilePath);
					final Intent i = new Intent(this, FileDownloader.class);
					i.putExtra("com.galnozo.murottalulinnuhamp3.extra.FROM_URI", fromUri);
					i.putExtra("com.galnozo.murottalulinnuhamp3.extra.TO_PATH", cache.getFilePath(fromUri));
					i.putExtra("com.galnozo.murottalulinnuhamp3.extra.ACCEPT_HEADER", "audio/*");
					i.putExtra("com.galnozo.murottalulinnuhamp3.extra.AUTOPLAY", autoplay);
					i.putExtra("com.galnozo.murottalulinnuhamp3.extra.OVERWRITE", overwrite);
					final ArrayList<String> unacceptableTypes = new ArrayList<String>();
					unacceptableTypes.add("text/html");
					i.putStringArrayListExtra("com.galnozo.murottalulinnuhamp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
					startService(i);
				} else {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	 	
	/**
	 * Generic error broadcast whose FILE extra is empty, used when no uri or message is at hand.
	 */
	final void sendError() {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status travels as its enum name, so a receiver needs CacheStatus.valueOf to turn it
	 * back.
	 */
	final void sendStatus(final String fromUri, final CacheStatus status) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FILE", fromUri);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public final boolean hasItem(String fromUri) {
		return (cache != null) ? cache.hasItem(fromUri) : false;
	}
	
	@Override
	public final boolean isDownloaded(String fromUri) {
		return (cache != null) ? cache.isDownloaded(fromUri) : false;
	}
	
	@Override
	public final CacheStatus getStatus(String fromUri) {
		return (cache != null) ? cache.getStatus(fromUri) : CacheStatus.NONE;
	}
	
	@Override
	public final String getFilePath(String fromUri) {
		return (cache != null) ? cache.getFilePath(fromUri) : "";
	}
	
	@Override
	public final String getFileName(String fromUri) {
		return (cache != null) ? cache.getFileName(fromUri) : "";
	}
	
	@Override
	public final String getTempPath(String fromUri) {
		return (cache != null) ? cache.getTempPath(fromUri) : "";
	}
	
	/**
	 * saving and savingFile mark a save in progress; saveCache refuses a second save to the same
	 * name until the saver reports back.
	 */
	private boolean saving;
	private String savingFile;
	 
	/**
	 * Handles the saver's results. Only a result whose FILENAME equals savingFile is acted on, and
	 * each of the three outcomes clears the save state and then starts any load named in
	 * pendingLoadFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
        	final String filename;
            if ("com.galnozo.murottalulinnuhamp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	filename = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                	final Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCache.broadcast.SAVED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME", filename);
                	sendBroadcast(broadcastIntent);
                	saving = false;
                	savingFile = "";
                	// A non-empty pendingLoadFile is loaded now that the save has finished;
                	// loadCache clears it too, and it is also cleared here.
                	if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                		loadCache(pendingLoadFile);
                		pendingLoadFile = "";
                	}
                }
            } else if ("com.galnozo.murottalulinnuhamp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	filename = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                	sendCancelled(filename);
                	saving = false;
                	savingFile = "";
                	if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                		loadCache(pendingLoadFile);
                		pendingLoadFile = "";
                	}
                }
            } else if ("com.galnozo.murottalulinnuhamp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            	filename = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                	sendError();
                	saving = false;
                	savingFile = "";
                	if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                		loadCache(pendingLoadFile);
                		pendingLoadFile = "";
                	}
                }
            }
        }
    }
	
	/**
	 * loading and loadingFile mirror the save state for the loader; pendingLoadFile names a load
	 * to run once the current save ends.
	 */
	private boolean loading;
	private String loadingFile;
	String pendingLoadFile = "";
	
	/**
	 * Handles the loader's results, matching them against loadingFile the same way the saver
	 * receiver matches savingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
        	final String filename;
            if ("com.galnozo.murottalulinnuhamp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	filename = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFile)) {
                	// The loaded file becomes the one onDestroy saves back to.
                	defaultFileName = filename;
                	// The whole map is replaced by the parcelled one from the loader; a fresh
                	// listener wrapper is attached below so the new map reports status as the old
                	// one did.
                	cache = (AudioCacheMap) intent.getParcelableExtra("com.galnozo.murottalulinnuhamp3.extra.AUDIO_CACHE");
                	if (filename.equals(pendingLoadFile)) {
                		pendingLoadFile = "";
                	}
                	cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(final String fromUri, final CacheStatus status) {
							sendStatus(fromUri, status);
							if (listener != null) {
								listener.onStatusChanged(fromUri, status);
							}
						}
					});
                	final Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCache.broadcast.LOADED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME", filename);
                	sendBroadcast(broadcastIntent);
                	loading = false;
                	loadingFile = "";
                }
            } else if ("com.galnozo.murottalulinnuhamp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	filename = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME");
                // A cancelled or failed load leaves the current map and defaultFileName unchanged.
                if ((filename != null) && filename.equals(loadingFile)) {
                	sendCancelled(filename);
                	loading = false;
                	loadingFile = "";
                }
            } else if ("com.galnozo.murottalulinnuhamp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            	filename = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFile)) {
                	sendError();
                	loading = false;
                	loadingFile = "";
                }
            }
        }
    }
	
	
	/**
	 * Hands a copy of the map to AudioCacheSaver by intent. The cast requires the map to be an
	 * AudioCacheMap. A null or empty name, a missing map or a name already being saved is ignored;
	 * for example, onDestroy with defaultFileName still empty starts no save.
	 */
	final void saveCache(final String filename) {
		if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFile)) {
			final Intent i = new Intent(this, AudioCacheSaver.class);
			i.putExtra("com.galnozo.murottalulinnuhamp3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			i.putExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(i);
		}		
	}
	
	/**
	 * Starts AudioCacheLoader for the named file; the result arrives in AudioCacheLoaderReceiver,
	 * which swaps in the new map. A repeat request for the name already loading is ignored.
	 */
	final void loadCache(final String filename) {
		if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(loadingFile)) {
			final Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(i);
			if (filename.equals(pendingLoadFile)) {
				pendingLoadFile = "";
			}
		}	
	}

	
	
	/**
	 * Removes a downloaded item's file through FileDeleteTask and reports the outcome as a DELETED
	 * or ERROR broadcast from its callback. Returns false for a bad uri, a missing map, no network
	 * or an item not marked downloaded. It returns true when the delete was started, when the file
	 * was already gone, and when the path is empty, in which case nothing changes.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (((cache != null) && (fromUri != null) && (fromUri.length() > 0))) {
			if (NetworkUtils.isConnected() && cache.isDownloaded(fromUri)) {
				final String filePath = cache.getFilePath(fromUri);
				if ((filePath != null) && (filePath.length() > 0)) {
					File file = new File(filePath);
					if (file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new DeleteCallback() {
								@Override
								public void onResult(boolean result) {
								if (result) { 
									// The service's own calls, since a destroy may have nulled cache.
									setDownloaded(fromUri, false);
									setStatus(fromUri, CacheStatus.READY);
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCache.broadcast.DELETED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FROM_URI", fromUri);
									broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.TO_PATH", filePath);
						    		sendBroadcast(broadcastIntent);
						    		
								} else {
									// The error broadcast carries a formatted message naming the
									// path, and the uri in FILE.
									final String errorMessage = getString(R.string.unable_to_delete_file, filePath);
									final Intent broadcastIntent = new Intent();
						    		broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCache.broadcast.ERROR");
						    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.ERROR_MESSAGE", errorMessage);
						    		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FILE", fromUri);
						    		sendBroadcast(broadcastIntent);
								}
								}
							});
						// The delete runs through the task, so this method returns true before its
						// result is known.
						task.execute(filePath);
					} else {
						// The file is already missing, so the item is reset at once, the same way
						// a successful delete resets it.
						cache.setDownloaded(fromUri, false);
						cache.setStatus(fromUri, CacheStatus.READY);
					}
				}
			} else {
				return false;
			}
			return true;
		}
		return false;
	}
	 
	/**
	 * Reports a cancelled save or load with its file name.
	 */
	final void sendCancelled(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);

	}
	 
	 
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind, rather than onBind again, when a client
		// binds after all clients have unbound.
		return true;
	}
	
	/**
	 * Created on the thread that builds the service and not used by the code here.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Maps FileDownloader results onto item status. Results for uris the map does not hold are
	 * dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galnozo.murottalulinnuhamp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	final String fromUri = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FROM_URI");
                // The map is not null-checked here; it is cleared only in onDestroy, after this
                // receiver has been unregistered.
                if ((fromUri != null) && (fromUri.length() > 0) && cache.hasItem(fromUri)) {
                	final String toPath = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.TO_PATH");
                	cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                	final Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCache.broadcast.DOWNLOADING");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FROM_URI", fromUri);
            		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.TO_PATH", toPath);
            		sendBroadcast(broadcastIntent);            		
                }            	
            } 
            // This is a separate if rather than else-if, but a DOWNLOADING action matches none of
            // the branches below, so each action is handled once.
            if ("com.galnozo.murottalulinnuhamp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.hasItem(fromUri)) {
                	final String toPath = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.TO_PATH");
                	// The downloaded flag is set before the status, so a listener reacting to
                	// DOWNLOADED already sees isDownloaded as true.
                	cache.setDownloaded(fromUri, true);
                	cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                	boolean autoplay = intent.getBooleanExtra("com.galnozo.murottalulinnuhamp3.extra.AUTOPLAY", false);
                	final Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCache.broadcast.DOWNLOADED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FROM_URI", fromUri);
            		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.TO_PATH", toPath);
            		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.AUTOPLAY", autoplay);
            		sendBroadcast(broadcastIntent);
                }
            } else if ("com.galnozo.murottalulinnuhamp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.hasItem(fromUri)) {
                	// A cancel only updates the status; no AudioCache broadcast is sent for it.
                	cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            } else if ("com.galnozo.murottalulinnuhamp3.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.hasItem(fromUri)) {
                	cache.setStatus(fromUri, CacheStatus.ERROR);
                	// A downloader message goes out in the FILE extra of the error broadcast;
                	// without one, sendError sends the generic form.
                	final String errorMessage = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.ERROR_MESSAGE");
                	if ((errorMessage != null) && (errorMessage.length() > 0)) {
                		final Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCache.broadcast.ERROR");
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FILE", errorMessage);
                		sendBroadcast(broadcastIntent);
                	} else {
                		sendError();
                	}
                }
            }
        }
    }
	
	@Override
	public IBinder onBind(Intent intent) {
	   // Binding clients get a ServiceBinder that wraps this instance, so they can call the public
	   // methods directly.
	   return new ServiceBinder<AudioCacheService>(this);
	}
	
	
	@Override
	public void onCreate() {

	    // The shared AudioCacheMap.EMPTY instance is replaced as well as null, so that later
	    // writes go to a map owned by this service.
	    if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
	    	cache = new AudioCacheMap();
	    }
	    
	    // Forward status changes as broadcasts and to the bound listener
    	cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(final String fromUri, final CacheStatus status) {
				sendStatus(fromUri, status);
				if (listener != null) {
					listener.onStatusChanged(fromUri, status);
				}
			}
		});
		// Each receiver is created and registered only when its field is null, so a second
		// onCreate does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.galnozo.murottalulinnuhamp3.FileDownloader.broadcast.DOWNLOADED");
			intentfilter.addAction("com.galnozo.murottalulinnuhamp3.FileDownloader.broadcast.DOWNLOADING");
			intentfilter.addAction("com.galnozo.murottalulinnuhamp3.FileDownloader.broadcast.CANCELLED");
			intentfilter.addAction("com.galnozo.murottalulinnuhamp3.FileDownloader.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentfilter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.galnozo.murottalulinnuhamp3.AudioCacheSaver.broadcast.SAVED");
			intentfilter.addAction("com.galnozo.murottalulinnuhamp3.AudioCacheSaver.broadcast.CANCELLED");
			intentfilter.addAction("com.galnozo.murottalulinnuhamp3.AudioCacheSaver.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentfilter);
				// Registering starts with no save in progress, so a stale savingFile cannot block
				// the first save.
				saving = false;
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.galnozo.murottalulinnuhamp3.AudioCacheLoader.broadcast.LOADED");
			intentfilter.addAction("com.galnozo.murottalulinnuhamp3.AudioCacheLoader.broadcast.CANCELLED");
			intentfilter.addAction("com.galnozo.murottalulinnuhamp3.AudioCacheLoader.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentfilter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * From Android 13, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; older
	 * versions use the plain call.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	
	@Override
    public void onDestroy() {
		
		// Receivers are unregistered first, so no result broadcast can reach a receiver after the
		// map is cleared below.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// The save runs while the map is still set, since saveCache does nothing once cache is
		// null.
		saveCache(defaultFileName);
		
		if (cache != null) {
			// Detaching the wrapper stops the map from calling back into this stopped service.
			cache.setListener(null);
		}
		cache = null;
	}
	
	
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every start intent must carry an action; START and SET_ITEM are matched but do nothing.
        final String action = intent.getAction();
        if (action.equals("com.galnozo.murottalulinnuhamp3.AudioCache.action.START")) {
        	
        } else if (action.equals("com.galnozo.murottalulinnuhamp3.AudioCache.action.SAVE_CACHE")) {
        	String filename = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME");
        	if ((filename == null) || (filename.length() == 0)) {
        		// A missing or empty name falls back to the same default file for both saving and
        		// loading.
        		filename = "com.galnozo.murottalulinnuhamp3_cache.dat";
    		}
        	saveCache(filename);        	  	
        } else if (action.equals("com.galnozo.murottalulinnuhamp3.AudioCache.action.LOAD_CACHE")) {
        	String filename = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME");
        	if ((filename == null) || (filename.length() == 0)) {
        		filename = "com.galnozo.murottalulinnuhamp3_cache.dat";
    		}        	
        	loadCache(filename);
        } else if (action.equals("com.galnozo.murottalulinnuhamp3.AudioCache.action.SET_ITEM")) {
        	
        	
        } else if (action.equals("com.galnozo.murottalulinnuhamp3.AudioCache.action.DOWNLOAD")) {
        	
        	startDownload(intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FROM_URI"), intent.getBooleanExtra("com.galnozo.murottalulinnuhamp3.extra.OVERWRITE", false), intent.getBooleanExtra("com.galnozo.murottalulinnuhamp3.extra.AUTOPLAY", false));
        	
        } else if (action.equals("com.galnozo.murottalulinnuhamp3.AudioCache.action.DELETE")) {
        	
        	deleteItem(intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FROM_URI"));
        	
        }
        
        // A service killed by the system is not restarted until it is started again explicitly.
        return START_NOT_STICKY;
    }

}
