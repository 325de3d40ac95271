/*
 * Shows a playlist of audio tracks, drives playback through a bound player service, and adds
 * per-track actions on top: a track info dialog, setting a track as ringtone, notification or
 * alarm sound, sharing, and caching downloads. onCreate either builds the playlist at once from
 * four resource arrays or asks a playlist manager service to load a saved copy, whose
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast later swaps the new playlist in. onStart binds
 * the player and cache services and registers three broadcast receivers, and onStop releases them,
 * so player broadcasts reach the screen only between those two calls. The playlist field, the two
 * service references and the persisted shuffle and repeat modes are shared by the click handlers,
 * the receivers and the background cache sync task.
 */
package com.galnozo.murottalulinnuhamp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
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

import com.galnozo.murottalulinnuhamp3.Playlist.AdvanceReason;
import com.galnozo.murottalulinnuhamp3.Playlist.PlaylistBuilder;
import com.galnozo.murottalulinnuhamp3.Playlist.RepeatMode;
import com.galnozo.murottalulinnuhamp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that listens for clicks on its own playback controls and for taps and long-press menus
 * on the playlist rows, which the PlaylistAdapter reports back with the row's track index.
 */
public class Audio202225
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
	PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Name of the shared preferences file that stores the shuffle and repeat mode names;
	 * getShuffleMode, getRepeatMode and their setters all read or write it, so a chosen mode
	 * outlives the activity.
	 */
	private static final String AUDIO_SHARED_PREFERENCES_NAME =
		"com.galnozo.murottalulinnuhamp3.AudioActivity";
	private static final String PLAYLIST_MODE_PREFERENCE_KEY =
		"PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";
	/**
	 * Passed to the playlist manager on LOAD, EXPAND and SAVE, so all three work on the same saved
	 * playlist file.
	 */
	private static final String DEFAULT_PLAYLIST_FILENAME = "Audio202225_playlist.json";
	/**
	 * Folder given to every playlist built here, and prefixed to a local track's path before its
	 * asset is opened for track info.
	 */
	private static final String DEFAULT_PLAYLIST_FOLDER = "Audio202225/playlist_677390_504518_202225";
	/**
	 * Ids for the managed dialogs; showDialog with one of them leads to onCreateDialog on first
	 * use and to onPrepareDialog on each show.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Cache file the cache service is told to load once it connects, in cacheConnection.
	 */
	private static final String DEFAULT_CACHE_FILENAME = "Audio202225_cache.dat";
	/**
	 * Group ids of the track context menu. onContextItemSelected switches on the group id, while
	 * each entry's item id holds the index of the track the menu was opened on.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	/**
	 * The two download groups differ only in the autoplay flag sent to the cache service: true for
	 * download-and-play, false for a plain download.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * the ringtone flow.
	 */
	private static final int MY_PERMISSIONS_WRITE_SETTINGS = 50;
	/**
	 * Request codes for the storage permission step; they come back in onRequestPermissionsResult
	 * and also pick the ringtone type in requestStoragePermission. Their values equal the ringtone
	 * context menu group ids, but the two sets are used in different places.
	 */
	private static final int MY_PERMISSIONS_CONTEXT_MENU_RINGTONE = 1;
	private static final int MY_PERMISSIONS_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int MY_PERMISSIONS_CONTEXT_MENU_ALARM_SOUND = 3;
	
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it with this
	 * activity and a style name.
	 */
	static private AndromoActivity.ParentChecker parentChecker =
		new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Position of this class's name in the activity_000_classes array, or -1 when it is absent;
	 * onCreate fills it once and the share actions use it to look up a fallback title.
	 */
	int listActivityIndex = -1;
	private int toolbarColor;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Background pass that reconciles cache flags with the files on disk; started when the cache
	 * service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver serviceReceiver;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitleText. It survives recreation through the saved state, and
	 * the STOPPED and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * -1 means no pending request.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index of the pending ringtone request; set and reset together with pendingRequestCode
	 * so the permission callbacks know which track to use.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * True from the moment the info dialog is shown until OK or cancel; it is saved so a recreated
	 * activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is saved as a Parcelable so that after recreation
	 * onPrepareDialog for the progress dialog can start the fetch again.
	 */
	AudioItem pendingTrackItem;
	TrackInfoLoader trackInfoTask;
	private View trackInfoView;
	/**
	 * Declared volatile; restored from saved state and compared by isDifferentFromLastHtml against
	 * a live stream's url, and when they match the online metadata fetch is skipped.
	 */
	volatile String lastHtml;
	int trackInfoScrollY;
	
	/**
	 * True when a saved playlist exists. onStop then asks the manager to save the playlist, and
	 * onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView call may start playback at
	 * track 0 and resets the flag; onCreate sets it false.
	 */
	private boolean refreshPending;
	/**
	 * Read from the podcast preferences in each onStart.
	 */
	private StreamMode streamMode = StreamMode.STREAM;
	private Toast toast = null;
	private int iconColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
	 * acts on the matching group.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled each time the blink task runs, so the current-time text alternates between visible
	 * and invisible.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Whether the refresh item stays in the options menu; set when a saved playlist exists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingTask pendingTask;
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Same resource array that onCreate searches to compute listActivityIndex.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	/**
	 * Picks the control colors. A color of -1 means take the text color from the toolbar theme;
	 * any other value is used as given. Play, pause, previous, next, title and times get
	 * iconColor, while the shuffle and repeat indicators get accentColor, which the indicator
	 * updaters later swap for iconColor when a mode is active.
	 */
	private void applyToolbarColors(int color)
	{
		// If the theme has no toolbar style here, iconColor keeps its previous value.
		if (color == -1)
		{
			int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0)
			{
				int titleColor = ThemeUtils.getThemeStyle(this, toolbarStyle);
				this.iconColor = ThemeUtils.toolbarColorFrom(titleColor);
			}
		}
		else
		{
			this.iconColor = color;
		}
		
		// accentColor starts equal to iconColor and is replaced by a theme-derived value only when
		// a toolbar theme resolves.
		this.accentColor = this.iconColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			int titleColor = ThemeUtils.getThemeStyle(this,
				toolbarThemeId);
			this.accentColor = ThemeUtils.toolbarColorFrom(
				titleColor, this.iconColor);
		}
		
		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.iconColor, Mode.SRC_IN);
		imageView = (ImageView)this.findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.iconColor, Mode.SRC_IN);
		
		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.iconColor);
		textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.iconColor);
		
		imageView = (ImageView)this.findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.iconColor, Mode.SRC_IN);
		imageView = (ImageView)this.findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.iconColor, Mode.SRC_IN);
		
		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, Mode.SRC_IN);
		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, Mode.SRC_IN);
		
		textView = (TextView)this.findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.iconColor);
	}
	
	/**
	 * The spinner can only sit on the refresh menu item; if the menu is not built yet,
	 * progressPending remembers the request instead.
	 */
	private void startRefreshIndicator()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(this.refreshMenuItem,
				R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		}
		else
		{
			this.progressPending = true;
		}
	}
	
	/**
	 * Clears progressPending even when there is no item, so a stale request is not replayed on the
	 * next menu build.
	 */
	private void stopRefreshIndicator()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.progressPending = false;
	}

	/**
	 * Share is forced into the toolbar when enabled, and refresh is kept only when
	 * needRefreshAction is set; the refresh item is remembered so the spinner methods can reach
	 * it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (this.shareMenuEnabled)
		{
			MenuItem shareMenuItem;
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// A spinner requested before the menu existed is shown here.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
			{
				this.startRefreshIndicator();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * On connect, stores the service, refreshes the seek bar and reconciles playlists: a service
	 * with no or an empty playlist takes this one without autostart, and a service already holding
	 * an equal playlist gives its own instance to this activity and the adapter. When the service
	 * holds a different playlist nothing is exchanged, and the receivers then ignore its
	 * broadcasts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			
			// Runs after audioService is set because updateSeekBar enables the bar only when a
			// service is present.
			updateSeekBar();
			if (audioService.getPlayerState()
				== AudioService.PlayerState.Paused)
			{
				startBlinkIfIdle();
			}
			
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					
					if (servicePlaylist == null ||
						servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}
					else if (playlist.isSameAs(servicePlaylist) == true)
					{
						// Adopting the service's instance means index and player state changes
						// made by the service show up here without copying.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{	
							adapter.setPlaylist(servicePlaylist);
						}
					}
					
					// When refreshPending is set, track 0 starts once the playlist is handed over,
					// and the flag is cleared so this happens once.
					if (refreshPending)
					{
						playTrackAt(0);
						refreshPending = false;
					}
				}
			}
			
			// Refreshed here because getShuffleMode and getRepeatMode can fall back to the
			// service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, points the cache service at this activity's cache file: load it if the service
	 * has none, save the service's current file first and queue ours in pendingLoadFile if it
	 * holds another, or clear pendingLoadFile if it already holds ours. Then a CacheSyncTask
	 * checks the cache entries against the disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
	    public void onServiceConnected(ComponentName className, IBinder binder)
	    {
	    	cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
	    	cacheBound = true;
	    	
	    	AudioCacheService service = cacheService;
	        if (DEFAULT_CACHE_FILENAME.length() > 0)
	        {
	        	if (service.defaultFileName == null ||
	        		service.defaultFileName.length() == 0)
	        	{
	        		service.loadCache(DEFAULT_CACHE_FILENAME);
	        	}
	        	else if (DEFAULT_CACHE_FILENAME.equals(
	        		service.defaultFileName) == false)
	        	{
	        		service.pendingLoadFile = DEFAULT_CACHE_FILENAME;
	        		service.saveCache(service.defaultFileName);
	        	}
	        	else
	        	{
	        		service.pendingLoadFile = "";
	        	}
	        }
	        // With the cache service bound, the cache flags are brought in line with the disk.
	        cacheTask = new CacheSyncTask();
	        // The task reads the playlist and both services through this field.
	        cacheTask.activity = Audio202225.this;
	        cacheTask.execute();
	    }

		// With cacheBound false, the next onStart binds the cache service again.
		@Override
	    public void onServiceDisconnected(ComponentName name)
	    {
	    	cacheBound = false;
	        pendingTask = null;
	    }
	};
	
	/**
	 * Blink task for a paused player: each run flips the current-time text between visible and
	 * invisible. startBlinkIfIdle posts it, and stopBlinking removes it and leaves the text
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
				    currentTimeView.setVisibility(View.INVISIBLE);
				}
				    
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Polls the service once a second while it plays; a position of -1 means none is known and
	 * shows 0:00. The task reposts itself only while isPlaying is true, so the loop ends on its
	 * own when playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
	    public void run()
	    {
	        if (audioService != null && seekBar != null)
	        {
	            int pos = audioService.getPosition();
	            if (pos != -1)
	            {
	                seekBar.setProgress(pos);
	                setCurrentTimeText(TimeFormatter.format(pos));
	            }
	            else
	            {
	                seekBar.setProgress(pos);
	                setCurrentTimeText("0:00");
	            }
	            
	            if (audioService.isPlaying() == true)
	            {
	                seekBar.postDelayed(progressUpdater, 1000);
	            }
	        }
	    }
	};

	/**
	 * Turns player broadcasts into screen updates. Every action is ignored while the service plays
	 * a playlist different from this activity's, so that playback cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (isServicePlayingPlaylist() == false) return;
			
			if ("com.galnozo.murottalulinnuhamp3.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra(
						"com.galnozo.murottalulinnuhamp3.extra.STATE");
				// The STATE extra must hold a PlayerState constant name. Any app can send this
				// action, so a missing or unknown name is ignored.
				AudioService.PlayerState state;
				try
				{
					state = AudioService.PlayerState.valueOf(stateString);
				}
				catch (IllegalArgumentException | NullPointerException e)
				{
					return;
				}
				
				// Maps each player state to button visibility, the seek bar and the blinking time
				// text; after any state the list is redrawn so the row states match.
				switch (state)
				{
					case Playing:
						// updateSeekBar also restarts the once-a-second progress updater when the
						// service is playing.
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Preparing:
						// A new track is being prepared: show its title and reset the time to 0:00
						// before its duration is known.
						if (audioService != null)
						{
							setTrackTitleText(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared unless it currently shows the no_track message; a
						// null status also leaves it untouched.
						if (statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false)
						{
							setTrackTitleText("");
						}
						break;
					case Paused:
						// Blinking the current time marks the paused state.
						updatePlayPauseButtons(false);
						startBlinkIfIdle();
						break;
					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.galnozo.murottalulinnuhamp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The extra falls back to 0 when missing, which resets the bar to the start.
					int position = intent.getIntExtra(
							"com.galnozo.murottalulinnuhamp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.galnozo.murottalulinnuhamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
					"com.galnozo.murottalulinnuhamp3.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track message; a non-empty text is blanked while the
				// player is stopped and the title is not already the no_track message.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
					statusText != null &&
					statusText.equals(getString(R.string.no_track)) == false)
				{
					nowPlayingText = "";
				}
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.galnozo.murottalulinnuhamp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.galnozo.murottalulinnuhamp3.broadcast.ERROR".equals(action))
			{
				// Only a non-null message replaces the title.
				String errorMessage = intent.getStringExtra(
					"com.galnozo.murottalulinnuhamp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitleText(errorMessage);
			}
		}
	}

	/**
	 * Binds the player service once: serviceStarted is set before the connection arrives, so a
	 * second onStart in that gap does not bind again. The cache service is bound whenever
	 * cacheBound is false, and each receiver is registered only while its field is null, which
	 * onStop restores.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.streamMode = PodcastPreferences.getStreamMode(this);
		
		if (this.serviceBound == false && this.serviceStarted == false)
		{
			this.serviceStarted = true;
			Intent intent;
			intent = new Intent("com.galnozo.murottalulinnuhamp3.audio.action.START",
								null, this, AudioService.class);
			// PLAYER_TYPE 0 is sent the same way by the play button.
			intent.putExtra(
				"com.galnozo.murottalulinnuhamp3.extra.PLAYER_TYPE",
				0);
			this.bindService(intent, this.playerConnection,
				BIND_AUTO_CREATE);
		}
		if (this.cacheBound == false)
		{
			this.bindService(new Intent(this, AudioCacheService.class),
				this.cacheConnection, BIND_AUTO_CREATE);
		}
		
		// The player receiver listens for state, position, now-playing text, track change and
		// error broadcasts.
		if (this.serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.galnozo.murottalulinnuhamp3.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.galnozo.murottalulinnuhamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
				"com.galnozo.murottalulinnuhamp3.broadcast.POSITION_CHANGED");
			filter.addAction(
				"com.galnozo.murottalulinnuhamp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.galnozo.murottalulinnuhamp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.serviceReceiver = this.new AudioServiceReceiver();
			if (this.serviceReceiver != null)
			{
        		this.registerReceiver(this.serviceReceiver, filter);
			}
		}
		
		// Receives results from the ringtone service.
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter(
				"com.galnozo.murottalulinnuhamp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
				"com.galnozo.murottalulinnuhamp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = this.new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
        		this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		
		// Receives the playlist manager's results: loaded, not loaded, saved, expanded and error.
		if (this.playlistReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter(
				"com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = this.new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.registerReceiver(this.playlistReceiver, filter);
	        }
		}
		
		// If the service is not connected yet the bar stays disabled; the connection callback
		// calls updateSeekBar again.
		this.updateSeekBar();
	}
	
	/**
	 * Undoes onStart. The playlist is saved first when a saved playlist is in use and no save is
	 * already running, then the cache task is cancelled, both bindings and all three receivers are
	 * released, and cached views are dropped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (this.playlistExpandable &&
			Audio202225_PlaylistManager.isSaving(this) == false)
		{
			this.savePlaylist();
		}
		
		// Cancelling with true may interrupt the background pass, which also checks isCancelled
		// for each track.
		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		
		// A bind whose connection has not arrived yet, or has dropped, is undone as well.
		if (this.serviceBound == true || this.serviceStarted == true)
		{
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStarted = false;
		}
		// onStart binds the cache service whenever cacheBound is false, so there is always a
		// binding to undo.
		this.unbindService(this.cacheConnection);
		this.cacheBound = false;
		
		// Each receiver field is nulled after unregistering so the next onStart registers a fresh
		// one.
		if (this.serviceReceiver != null)
		{
    		this.unregisterReceiver(this.serviceReceiver);
			this.serviceReceiver = null;
        }
		
		if (this.ringtoneReceiver != null)
		{
    		this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
        }
		
		if (this.playlistReceiver != null)
		{
    		this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
        }
		
		// titleView and seekBar are looked up again on next use; a null titleView also makes
		// updateSeekBar rewrite the title.
		this.titleView = null;
		this.seekBar = null;
		
		// Removes any spinner and clears progressPending.
		this.stopRefreshIndicator();
	}
	
	/**
	 * Cancels a running track info fetch and drops the service reference kept after unbinding.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
	}
	
	/**
	 * Saves the list scroll position and playback state on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		this.savePlaybackState();
		this.retainingInstance = false;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Return from the system write-settings screen. If the app can now write settings and a
	 * request is pending, it moves on to the storage permission step with the saved code and
	 * track; otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(
		int requestCode, int resultCode, Intent data)
	{
		if (requestCode == MY_PERMISSIONS_WRITE_SETTINGS)
		{
			if (this.canWriteSettings() == true)
			{
				if (this.pendingRequestCode != -1 &&
					this.pendingTrackIndex != -1)
				{
					this.requestStoragePermission(this.pendingRequestCode,
						this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A background of -1 leaves the controls' background unchanged; the text color is passed on,
	 * where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorBackground, int colorText)
	{
		if (colorBackground != -1)
		{
			this.toolbarColor = colorBackground;
			LinearLayout musicControls =
				(LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}
		this.applyToolbarColors(colorText);
	}
	
	/**
	 * Checks the submenu items that match the current modes. Any shuffle mode other than
	 * SEQUENTIAL checks the on item, and an unknown repeat mode falls through to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null)
			{
				int checkedItemId = R.id.shuffle_mode_on;
				if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					checkedItemId = R.id.shuffle_mode_off;
				}
				MenuItem checkedItem = shuffleModeMenu.findItem(
					checkedItemId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				int checkedItemId;
				switch (this.getRepeatMode())
				{
					default:
					case OFF:
						checkedItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkedItem = repeatModeMenu.findItem(
					checkedItemId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Share builds its text from, in order, the service's current title and url, the local
	 * playlist's current item, or the activity's own title. Shuffle items leave success false, so
	 * super also receives them; repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success = false;
		
		switch (item.getItemId())
		{
			case R.id.share:
				{
					String text = "";
					// Example: service title "Intro" with url U gives the listening_to text for
					// "Intro", a space and U; a title equal to the no_track message is left out.
					if (this.audioService != null &&
						this.audioService.hasTrack() == true)
					{
						String title = this.audioService.getTrackTitle();
						if (title != null && title.length() > 0 &&
							title.equals(this.getString(R.string.no_track))
								== false)
						{
							text = this.getString(
								R.string.listening_to, title);
						}
						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null && audioItem.hasUrl() == true)
						{
							if (text.length() > 0) text += " ";
							text += audioItem.url;
						}
					}
					else if (this.playlist != null &&
						this.playlist.currentIndex() != -1)
					{
						// formatTrackTitle already wraps the text in the listening_to string.
						text = this.formatTrackTitle(
							this.playlist.getCurrentItem());
					}
					if (text.length() == 0)
					{
						text = this.getString(R.string.listening_to,
							TitleUtils.getActivityTitle(this,
								this.listActivityIndex));
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					this.startActivity(intent);
				}
				success = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt.
				this.savePlaybackState();
				// expandPlaylist replaces the playlist through the manager and shows the spinner
				// until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
				this.expandPlaylist();
				success = true;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					this.setRepeatMode(RepeatMode.OFF, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				break;
			// Stop goes through startService with the service's own stop action rather than a
			// direct call.
			case R.id.stop:
				if (this.audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					this.startService(intent);
				}
				success = true;
				break;
			// Only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				success = true;
				break;
			default:
				break;
		}

		if (success) return success;
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Control bar clicks. Play hands the activity's playlist to the service and starts it at the
	 * playlist's current index, or 0 without a playlist. Previous and next go through the service
	 * only when it plays this playlist; otherwise they just move the local selection and redraw
	 * the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		int id = v.getId();
        if (id == R.id.play)
        {
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(),
										   null, this,
										   this.audioService.getClass());
				intent.putExtra("com.galnozo.murottalulinnuhamp3.extra.TRACK_INDEX",
								this.playlist != null ?
								this.playlist.currentIndex() : 0);
				intent.putExtra("com.galnozo.murottalulinnuhamp3.extra.PLAYER_TYPE", 0);
				this.startService(intent);
        	}
        }
        else if (id == R.id.pause)
        {
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getPauseAction(),
										   null, this,
										   this.audioService.getClass());
				this.startService(intent);
        	}
        }
        else if (id == R.id.stop)
        {
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getStopAction(),
										   null, this,
										   this.audioService.getClass());
				this.startService(intent);
        	}
        }
        else if (id == R.id.prev)
        {
        	// With a different playlist or none in the service, the selection moves without
        	// starting playback.
        	if (this.isServicePlayingPlaylist() == true)
        	{
				Intent intent = new Intent(this.audioService.getPrevAction(),
										   null, this,
										   this.audioService.getClass());
				this.startService(intent);
        	}
        	else if (this.playlist != null)
        	{
        		this.playlist.previous();
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) adapter.notifyDataSetChanged();
        	}
        	else
        	{
        		Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
        	}
        }
        else if (id == R.id.next)
        {
        	if (this.isServicePlayingPlaylist() == true)
        	{
				Intent intent = new Intent(this.audioService.getNextAction(),
										   null, this,
										   this.audioService.getClass());
				this.startService(intent);
	        }
        	else if (this.playlist != null)
        	{
        		this.playlist.advance(AdvanceReason.MANUAL);
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) adapter.notifyDataSetChanged();
        	}
        	else
        	{
        		Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
        	}
        }
        else if (id == R.id.indicator_shuffle)
        {
        	// The shuffle button toggles between the two modes and shows a toast naming the new
        	// one.
        	if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL)
        	{
        		this.setShuffleMode(ShuffleMode.SHUFFLE,
        			this.getString(R.string.audio_shuffle_is_on));
        	}
        	else
        	{
        		this.setShuffleMode(ShuffleMode.SEQUENTIAL,
        			this.getString(R.string.audio_shuffle_is_off));
        	}
        }
        else if (id == R.id.indicator_repeat)
        {
        	// Each tap moves repeat one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        	RepeatMode repeatMode = this.getRepeatMode();
    		switch (repeatMode)
    		{
				case OFF:
        			this.setRepeatMode(RepeatMode.ONE_TRACK,
        				this.getString(R.string.repeating_current_song));
    				break;
				case ONE_TRACK:
        			this.setRepeatMode(RepeatMode.ALL_TRACKS,
        				this.getString(R.string.repeating_all_songs));
    				break;
				case ALL_TRACKS:
        			this.setRepeatMode(RepeatMode.OFF,
        				this.getString(R.string.repeat_is_off));
    				break;
				default:
					break;
    		}
        }
	}
	
	/**
	 * Sets up the controls and list, restores dialog and status state, then picks the playlist
	 * source: a saved playlist is loaded through the manager service, otherwise one is built at
	 * once from four resource arrays. If the manager is already loading, nothing is started and
	 * its broadcast delivers the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setToolbarTitle(R.string.Audio202225_activity_title);
		
		// The controls are loaded lazily from a ViewStub filled with the music_controls layout.
		ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			viewStub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden.
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		
	    if (this.playButton == null)
	    {
	    	this.playButton = (ImageButton)
	    		this.findViewById(R.id.play);
	    }
	    if (this.playButton != null)
	    	this.playButton.setOnClickListener(this);
	    
	    if (this.pauseButton == null)
	    {
	    	this.pauseButton = (ImageButton)
	    		this.findViewById(R.id.pause);
	    }
	    if (this.pauseButton != null)
	    	this.pauseButton.setOnClickListener(this);
	    
		ImageButton imageButton;
		imageButton = (ImageButton)this.findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
	    
		imageButton = (ImageButton)this.findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		
		imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		
		imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// A fixed size lets the list skip re-measuring itself when only the adapter's contents
		// change.
		this.recyclerView.setHasFixedSize(true);
		
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		
		// Finds this class's position in activity_000_classes by comparing its full name with the
		// package name, a dot and each entry. Example: entries "Main" and "Audio202225" match at
		// position 1, so the index becomes 1; no match leaves -1.
		if (this.listActivityIndex == -1)
		{
			int index = -1;
			int position = 0;
			boolean found = false;
			
			String[] parentArray = this.getResources().getStringArray(
				R.array.activity_000_classes);
			String className = this.getClass().getName();
			String packagePrefix = this.getPackageName() + ".";
			
			for (String parentClassName : parentArray)
			{
				if (className.equals(packagePrefix + parentClassName))
				{
					found = true;
					break;
				}
				position++;
			}
			if (found == true)
			{
				index = position;
			}		

			this.listActivityIndex = index;
		}
		
		// Whether the track info dialog was showing or still loading
		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingTrackItem = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// The dialog counts as pending if it was showing or an item's info was still being
			// fetched.
			trackInfoPending = this.pendingTrackItem != null ||
				this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved title text is shown again before any service broadcast arrives.
			this.statusText =
				savedInstanceState.getString("StatusText");	
			if (this.statusText != null)
			{
				this.setTrackTitleText(this.statusText);
			}
			
			// These three flags restore the refresh action state; the manager-loading branch below
			// keeps them.
			this.progressPending =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Auto-play after a refresh is off for a new instance.
		this.refreshPending = false;
		
		// When the manager is busy loading, starting another load is skipped.
		if (Audio202225_PlaylistManager.isLoading(this) == false)
		{
			// Whether a saved playlist exists decides between loading it and building a fresh one.
			this.playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (this.playlistExpandable == true)
			{
				this.needRefreshAction = true;
				// One day. When the track info dialog is being restored, 0 is sent instead.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (this.showingTrackInfo == true || trackInfoPending == true) maxAge = 0;
				
				// The manager answers with PLAYLIST_LOADED, handled by PlaylistManagerReceiver, or
				// PLAYLIST_NOT_LOADED, which makes the receiver rebuild the playlist through
				// expandPlaylist.
				Intent intent = new Intent(
					"com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.action.LOAD",
					null, this, Audio202225_PlaylistManager.class);
				intent.putExtra(
					"com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.FILENAME",
					Audio202225.DEFAULT_PLAYLIST_FILENAME);
				intent.putExtra(
					"com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxAge);
				this.startService(intent);
			}
			else
			{
        		/*
        		 * Build the playlist from the bundled track arrays
        		 */
        		PlaylistBuilder builder = new PlaylistBuilder(this);
        		// Same folder and track arrays as expandPlaylist, so both ways yield the same
        		// tracks.
        		builder.folder = Audio202225.DEFAULT_PLAYLIST_FOLDER;
        		builder.expanderState =
        			Playlist.PlaylistBuilder.PlaylistExpanderState.DEFAULT;
        		
        		Resources resources = this.getResources();
        		builder.addTracks(
        			resources.getStringArray(R.array.Audio202225_track_files),
        			resources.getStringArray(R.array.Audio202225_track_titles),
        			resources.getStringArray(R.array.Audio202225_track_descriptions),
        			resources.getStringArray(R.array.Audio202225_track_types));
        		
        		// The builder takes the persisted shuffle and repeat modes so the new playlist
        		// starts in the user's last modes.
        		builder.source = Playlist.PlaylistSource.AUTOMATIC;
        		builder.shuffleMode = this.getShuffleMode();
        		builder.repeatMode = this.getRepeatMode();
        		builder.ownerClass = this.getClass().getName();
        		
        		this.playlist = builder.build();
        		// refreshPending is false here, so this only fills the list and starts no
        		// playback.
        		this.refreshPlaylistView();
			}
		}
		else
		{
			// A fresh instance recomputes the flags; a recreated one keeps the saved ones.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.hasSavedPlaylist(this);
				this.needRefreshAction = this.playlistExpandable;
			}
			// An expansion in progress shows the spinner now; the receiver stops it on
			// PLAYLIST_EXPANDED.
			if (Audio202225_PlaylistManager.isExpanding(this) == true)
			{
				this.startRefreshIndicator();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.init();
		
		// The current display rotation is kept in rotation.
		Display display = ((WindowManager)this.getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		rotation = display.getRotation();
		
		// Theme colors apply until onToolbarSwatchReady supplies others.
		this.applyToolbarColors(-1);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Saves the info dialog fields, the pending item, the flags and the status text under the keys
	 * onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (this.pendingTrackItem != null)
		{
	        outState.putParcelable("GettingTrackInfo",
	        	this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The dialog's scroll position is read only while it is showing; otherwise no scroll key
		// is saved and onCreate falls back to 0.
		if (this.showingTrackInfo &&
			this.trackInfoView != null)
		{
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
			this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Ads are refreshed on restart only when a saved playlist is in use.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable == true)
		{
			AdManager.refresh();
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * retainingInstance is set here and cleared in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void updateModeIndicators()
	{
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}
	
	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
	 * to the row stored by savePlaybackState. With refreshPending set and a service present, it
	 * decides whether to start track 0 and clears the flag.
	 */
	private void refreshPlaylistView()
	{
		if (this.recyclerView != null)
		{
			if (this.recyclerView.getAdapter() == null)
			{
				this.recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, this.playlist));
			}
			else
			{
				PlaylistAdapter adapter =
					(PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null)
				{	
					adapter.setPlaylist(this.playlist);
				}
			}
			
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listPosition = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null)
					this.layoutManager.scrollToPosition(listPosition);
			}
			
			if (this.refreshPending &&
				this.playlist != null &&
				this.audioService != null)
			{
				boolean shouldAutoPlay = false;
				boolean samePlaylist = this.playlist.isSameAs(
					this.audioService.getPlaylist());
				
				// Auto-play happens when the service is preparing, or paused on a different
				// playlist; a playing or stopped service, or one paused on this same playlist, is
				// left alone.
				if (this.audioService.isPreparing() == true)
				{
					shouldAutoPlay = true;
				}
				else if (this.audioService.isPaused() == true)
				{
					if (samePlaylist == false)
					{
						shouldAutoPlay = true;
					}
				}
				if (shouldAutoPlay == true)
				{
					this.playTrackAt(0);
				}
				this.refreshPending = false;
			}
		}
	}
	
	/**
	 * True only when both the service and a playlist exist and the service's playlist isSameAs
	 * this one.
	 */
	private boolean isServicePlayingPlaylist()
	{
		boolean isSame = false;
		
		if (this.audioService != null && this.playlist != null)
		{
			Playlist playingPlaylist = this.audioService.getPlaylist();
			if (this.playlist.isSameAs(playingPlaylist) == true)
			{
				isSame = true;
			}
		}		
		return isSame;
	}
	
	/**
	 * Re-finds the seek bar, then enables it only when the service plays this playlist. With a
	 * track loaded it sets the range to the duration, shows position and total, starts the
	 * progress updater while playing, and installs a listener that seeks on user drags.
	 */
	private void updateSeekBar()
	{
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (this.seekBar != null)
		{
			if (this.audioService != null && this.isServicePlayingPlaylist())
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack() == true)
				{	
		            // Position, duration and progress share one scale here, so a dragged progress
		            // value goes straight to seekTo.
		            this.seekBar.setMax(this.audioService.getDuration());
		            
		            // The title is written only when titleView has been dropped, as onStop and
		            // playTrackAt do.
		            if (this.titleView == null)
		            	this.setTrackTitleText(this.audioService.getTrackTitle());
		            
		            int pos = this.audioService.getPosition();
		            if (pos != -1)
		            {
		            	this.seekBar.setProgress(pos);
		                this.setCurrentTimeText(TimeFormatter.format(pos));
		            }
		            else
		            {
		            	this.seekBar.setProgress(0);
		                this.setCurrentTimeText("0:00");
		            }
		            
		            // A duration of -1 shows 0:00.
		            int duration = this.audioService.getDuration();
		            if (duration != -1)
		            {
		                this.setTotalTimeText(TimeFormatter.format(duration));
		            }
		            else
		            {
		                this.setTotalTimeText("0:00");
		            }
		            
		            if (this.audioService.isPlaying() == true)
		            {
		            	this.seekBar.postDelayed(this.progressUpdater, 1000);
		            }
				}
	            else
	            {
	            	this.seekBar.setProgress(0);
	            }
				// The listener is replaced on each call.
				this.seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(
							SeekBar seekBar, int progress,
							boolean fromUser)
						{
							// fromUser is false for setProgress calls from the updater and the
							// receivers, so those do not loop back into seekTo.
							if (fromUser == true &&
								audioService != null)
							{
								// When another playlist is playing, the time text follows the
								// finger but no seek is sent.
								if (isServicePlayingPlaylist())
								{
					                audioService.seekTo(progress);
								}
				                setCurrentTimeText(
				                	TimeFormatter.format(progress));
							}
						}
		
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
		
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);
				// The buttons follow the service's current state each time the bar is refreshed.
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Negative indices from the adapter are ignored.
	 */
	@Override
	public final void onTrackClick(int index)
	{
		if (index >= 0) this.playTrackAt(index);
	}
	
	/**
	 * Builds the long-press menu for a valid index. Each entry's group id picks the action and its
	 * item id holds the track index. The ringtone entry also requires hasPhoneService.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index)
	{
		if (this.playlist != null && this.playlist.isValidIndex(index))
		{
			AudioItem item = this.playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				
				menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, index, 0,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (this.ringtoneEnabled && this.hasPhoneService())
				menu.add(CONTEXT_MENU_RINGTONE, index, 0,
					R.string.audio_context_menu_ringtone);
			if (this.notificationEnabled)
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0,
					R.string.audio_context_menu_notification_sound);
			if (this.alarmEnabled)
				menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0,
					R.string.audio_context_menu_alarm_sound);
			if (this.shareEnabled)
				menu.add(CONTEXT_MENU_SHARE, index, 0,
					R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Item id -1 means no track, in which case only super handles the item. Each handled group
	 * reports success even when its conditions stopped it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean success = false;
		int menuItemIndex = item.getItemId();
		if (menuItemIndex != -1)
		{
			switch (item.getGroupId())
			{
				// The item is stored and the progress dialog shown; onPrepareDialog starts the
				// fetch from pendingTrackItem.
				case CONTEXT_MENU_SHOW_TRACK_INFO:
					if (this.playlist != null)
					{
						AudioItem trackItem =
							this.playlist.getItem(menuItemIndex);
						if (trackItem != null)
						{
							this.pendingTrackItem = trackItem;
							this.showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					success = true;
					break;
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_RESUME:
					this.playTrackAt(menuItemIndex);
					success = true;
					break;
				// Pause and stop act only when the service plays this playlist and the index is
				// selectable; the intent carries no index, so the service pauses or stops its own
				// current track.
				case CONTEXT_MENU_PAUSE:
					if (this.audioService != null && this.playlist != null &&
						this.playlist.isSameAs(this.audioService.getPlaylist()) &&
						this.playlist.canSelect(menuItemIndex))
					{
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						Intent intent =
							new Intent(this.audioService.getPauseAction(),
								null, this, this.audioService.getClass());
						this.startService(intent);
					}
					success = true;
					break;
				case CONTEXT_MENU_STOP:
					if (this.audioService != null && this.playlist != null && 
						this.playlist.isSameAs(this.audioService.getPlaylist()) &&
						this.playlist.canSelect(menuItemIndex))
					{
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						Intent intent =
							new Intent(this.audioService.getStopAction(), null,
									   this, this.audioService.getClass());
						this.startService(intent);
					}
					success = true;
					break;
				// Restart seeks the service to 0 and zeroes the cached progress when the service
				// plays this playlist; otherwise only the cached progress is zeroed, which needs
				// the cache service. The list is redrawn after either.
				case CONTEXT_MENU_RESTART:
					if (this.audioService != null && this.playlist != null)
					{
						boolean changed = false;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
							this.playlist.canSelect(menuItemIndex))
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							
							if (this.cacheService != null)
							{
								this.cacheService.setProgress(
									this.playlist.getItemUrl(menuItemIndex), 0);
							}
							changed = true;
						}
						else if (this.cacheService != null)
						{
							this.cacheService.setProgress(
								this.playlist.getItemUrl(menuItemIndex), 0);
							changed = true;
						}
						
						if (changed)
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					success = true;
					break;
				// The ringtone-style actions need write-settings access first, then storage
				// access. The track index travels as the second argument, which is stored in
				// pendingTrackIndex.
				case CONTEXT_MENU_RINGTONE:
					if (this.ringtoneEnabled)
					{
						// Below Android M canWriteSettings returns true, so the flow goes straight
						// to the storage step.
						if (this.canWriteSettings())
						{
							this.requestStoragePermission(
								MY_PERMISSIONS_CONTEXT_MENU_RINGTONE,
								menuItemIndex);
						}
						else
						{
							this.requestWriteSettingsPermission(
								MY_PERMISSIONS_CONTEXT_MENU_RINGTONE,
								menuItemIndex);
						}
					}
					success = true;
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (this.notificationEnabled)
					{
						if (this.canWriteSettings())
						{
							this.requestStoragePermission(
								MY_PERMISSIONS_CONTEXT_MENU_NOTIFICATION_SOUND,
								menuItemIndex);
						}
						else
						{
							this.requestWriteSettingsPermission(
								MY_PERMISSIONS_CONTEXT_MENU_NOTIFICATION_SOUND,
									menuItemIndex);
						}
					}
					success = true;
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					if (this.alarmEnabled)
					{
						if (this.canWriteSettings())
						{
							this.requestStoragePermission(
								MY_PERMISSIONS_CONTEXT_MENU_ALARM_SOUND,
								menuItemIndex);
						}
						else
						{
							this.requestWriteSettingsPermission(
								MY_PERMISSIONS_CONTEXT_MENU_ALARM_SOUND,
									menuItemIndex);
						}
					}
					success = true;
					break;
				// Shares one track's formatted title, falling back to the activity title when it
				// is empty; a missing item or playlist shows an error toast.
				case CONTEXT_MENU_SHARE:
					if (this.shareEnabled)
					{
						String text = "";
						Intent intent;
						if (this.playlist != null)
						{
							AudioItem audioItem =
								this.playlist.getItem(menuItemIndex);
							if (audioItem != null)
							{
								text = this.formatTrackTitle(audioItem);
								if (text.length() == 0)
								{
									text = this.getString(R.string.listening_to,
										TitleUtils.getActivityTitle(this,
											this.listActivityIndex));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								intent = null;
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									  Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							this.startActivity(intent);
						}
					}
					success = true;
					break;
				// Only remote, non-live items are downloaded. With the cache service bound the
				// call goes straight to it; otherwise a DOWNLOAD intent with the url and autoplay
				// false starts the service.
				case CONTEXT_MENU_DOWNLOAD:
					if (this.playlist != null)
					{
						AudioItem audioItem =
							this.playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							if (audioItem.isRemote() == true &&
								audioItem.kind.isLive() == false)
							{
								if (this.cacheService != null)
								{
									this.cacheService.startDownload(audioItem.url, false, false);
								}
								else
								{
									Intent intent = new Intent(
										"com.galnozo.murottalulinnuhamp3.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra(
										"com.galnozo.murottalulinnuhamp3.extra.FROM_URI",
										audioItem.url);
							        intent.putExtra(
							        	"com.galnozo.murottalulinnuhamp3.extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}
					}
					success = true;
					break;
				// Same as the plain download, but with autoplay true.
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					if (this.playlist != null)
					{
						AudioItem audioItem =
							this.playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							if (audioItem.isRemote() == true &&
								audioItem.kind.isLive() == false)
							{
								if (this.cacheService != null)
								{
									this.cacheService.startDownload(audioItem.url, false, true);
								}
								else
								{
									Intent intent = new Intent(
										"com.galnozo.murottalulinnuhamp3.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra(
										"com.galnozo.murottalulinnuhamp3.extra.FROM_URI",
										audioItem.url);
							        intent.putExtra(
							        	"com.galnozo.murottalulinnuhamp3.extra.AUTOPLAY", true);
									this.startService(intent);
								}
							}
						}
					}
					success = true;
					break;
				// Needs the bound cache service; a CANCEL intent for the url goes to the
				// downloader only when the cache reports the item as DOWNLOADING.
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if (this.playlist != null && this.cacheService != null)
					{
						AudioItem audioItem =
							this.playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							AudioCacheService service = this.cacheService;
							String url = audioItem.url;
							if (service.cache != null && url != null &&
								url.length() > 0)
							{
								CacheItem.CacheStatus status =
									service.cache.getStatus(url);
								if (status == CacheItem.CacheStatus.DOWNLOADING)
								{
									Intent intent = new Intent(
										"com.galnozo.murottalulinnuhamp3.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(),
										FileDownloader.class);
									intent.putExtra(
										"com.galnozo.murottalulinnuhamp3.extra.FROM_URI",
										url);
									service.startService(intent);
								}
							}
						}
					}
					success = true;
					break;
				// Deletes the cached copy directly, or through a DELETE intent when the cache
				// service is not bound.
				case CONTEXT_MENU_DELETE_DOWNLOAD:
					if (this.playlist != null)
					{
						AudioItem audioItem =
							this.playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							if (this.cacheService != null)
							{
								this.cacheService.deleteItem(audioItem.url);
							}
							else
							{
								Intent intent = new Intent(
									"com.galnozo.murottalulinnuhamp3.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.galnozo.murottalulinnuhamp3.extra.FROM_URI",
									audioItem.url);
								this.startService(intent);
							}
						}
					}
					success = true;
					break;
				default:
					break;
			}
		}
		if (success) return success;
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Finishes a file or asset info fetch. It clears the task and pending item at once, then on
	 * the handler closes the progress dialog, stores the fields with null turned into empty
	 * strings, clears the stream block and scroll, and shows the info dialog.
	 */
	private void showTrackInfo(final String html, final String title,
		final String artist, final String album, final String year,
		final String description)
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null)
		{
			// Posting to the handler moves the dialog work onto the thread that created the
			// activity, whichever thread delivered the result.
			this.handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(Audio202225.TRACK_INFO_PROGRESS_DIALOG);
						if (title != null)
						{
							trackInfoTitle = title;
						}
						else
						{
							trackInfoTitle = "";
						}
						if (artist != null)
						{
							trackInfoArtist = artist;
						}
						else
						{
							trackInfoArtist = "";
						}
						if (album != null)
						{
							trackInfoAlbum = album;
						}
						else
						{
							trackInfoAlbum = "";
						}
						if (year != null)
						{
							trackInfoYear = year;
						}
						else
						{
							trackInfoYear = "";
						}
						if (description != null)
						{
							trackInfoDescription = description;
						}
						else
						{
							trackInfoDescription = "";
						}
						trackInfoShoutcast = "";
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(Audio202225.TRACK_INFO_DIALOG);
					}
				}
			);
		}
	}
	
	/**
	 * Finishes a live-stream info fetch. With real metadata, the stream's current title is
	 * appended to the item title and a stream block lists status, current and unique listeners,
	 * peak, maximum and bitrate, one per line; without it only the item title shows. Artist, album
	 * and year are blanked for streams.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata data)
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null)
		{
			this.handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(Audio202225.TRACK_INFO_PROGRESS_DIALOG);
						if (data != null &&
							data != TrackMetadata.empty())
						{
							String lineSeparator = System.getProperty("line.separator");
							
							// Example: item "Radio" with stream title "Song" gives "Radio", two
							// line separators, then "Song".
							if (data.getTitle().length() > 0)
							{
								trackInfoTitle = item.title +
									lineSeparator + lineSeparator + data.getTitle();
							}
							else
							{
								trackInfoTitle = item.title;
							}
							
							// A non-zero online value selects the online status text.
							trackInfoShoutcast = (data.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)
							) +
							lineSeparator +
							getString(
								R.string.metadata_current_listeners,
								data.currentListeners,
								data.uniqueListeners) +
							lineSeparator +
							getString(
								R.string.metadata_peak_listeners,
								data.peakListeners) +
							lineSeparator +
							getString(
								R.string.metadata_max_listeners,
								data.maxListeners) +
							lineSeparator +
							getString(
								R.string.metadata_bitrate,
								data.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(Audio202225.TRACK_INFO_DIALOG);
					}
				}
			);
		}
	}
	
	/**
	 * Fills dialogs before each show. For the info dialog, the title falls back to
	 * track_has_no_title, and each optional row's heading, line and text appear only when its
	 * field has text. For the progress dialog, it starts the fetch that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
		case TRACK_INFO_DIALOG:
			if (this.showingTrackInfo == true &&
				this.trackInfoView != null)
			{
				TextView textView = (TextView)this.trackInfoView.findViewById(
					R.id.title_text);
				if (textView != null)
				{
					if (this.trackInfoTitle != null &&
						this.trackInfoTitle.length() > 0)
					{
						textView.setText(this.trackInfoTitle);
					}
					else
					{
						textView.setText(this.getString(
							R.string.track_has_no_title));
					}
				}
				
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null &&
					this.trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null &&
					this.trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null &&
					this.trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null &&
					this.trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null &&
					this.trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Restoring the scroll waits for a post so the text is laid out before
						// scrollTo.
						final ScrollView scrollView =
							(ScrollView)this.trackInfoView.findViewById(
								R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(
											0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
		// Non-live items are read from app assets when local, otherwise through their url with a
		// file task. Live streams are queried online unless their url equals lastHtml, in which
		// case the dialog opens with empty metadata.
		case TRACK_INFO_PROGRESS_DIALOG:
			final AudioItem trackItem = this.pendingTrackItem;
			if (trackItem != null)
			{
				if (trackItem.kind.isLive() == false)
				{
					TrackInfoTaskListener listener =
						new TrackInfoTaskListener()
						{
							@Override
							public void onTrackInfoReady(
								AudioItem item)
							{
								showTrackInfo(item.url, item.title,
									item.artist, item.album, item.year,
									item.description);
							}
						};
					if (trackItem.isLocal() == true)
					{
						AssetTrackInfoTask loader =
						   	new AssetTrackInfoTask(listener);
						this.trackInfoTask = loader;
						try
						{
							// Example: url "a.mp3" with playlist folder F becomes "F/a.mp3"; a
							// null or empty folder leaves the url unchanged.
							String assetPath = trackItem.url;
							// A restored dialog can come back while a saved playlist still loads;
							// both ways of building the playlist use the default folder.
							String folder = this.playlist != null ?
								this.playlist.folder : Audio202225.DEFAULT_PLAYLIST_FOLDER;
							if (folder != null && "".equals(folder) == false)
							{
								assetPath = folder + "/" + assetPath;
							}
							loader.execute(new AssetFileDescriptor[] {
								this.getAssets().openFd(assetPath) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still opens, showing the
							// track title and no other fields.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							
							if (this.handler != null)
							{
								this.handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(
												trackItem.title,
												trackItem.title,
												"", "", "", "");
										}
									}
								);
							}
						}
					}
					else
					{
						// A non-live item that is not local is handed to the file task by its url.
						FileTrackInfoTask loader =
						   	new FileTrackInfoTask(listener);
						this.trackInfoTask = loader;
						loader.execute(new String[] { trackItem.url });
					}
				}
				else
				{
					if (isDifferentFromLastHtml(trackItem.url))
					{
						MetadataTaskListener listener = new MetadataTaskListener()
							{
								@Override
								public void onTaskComplete(TrackMetadata metadata)
								{
									showTrackInfo(trackItem, metadata);
								}
							};
						OnlineTrackInfoTask loader =
							new OnlineTrackInfoTask(listener);
						this.trackInfoTask = loader;
						loader.execute(new String[] { trackItem.url });
					}
					else
					{
						this.showTrackInfo(
							trackItem, TrackMetadata.empty());
					}
				}
			}
			else
			{
				// With no pending item, an empty info dialog is shown.
				if (this.handler != null)
				{
					this.handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								showTrackInfo("", "", "", "", "", "");
							}
						}
					);
				}
			}
			break;
		}
	}
	
	/**
	 * Builds a dialog the first time its id is shown; the activity keeps it until removeDialog.
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case Audio202225.TRACK_INFO_DIALOG:
			this.trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info, null);              
			android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			dialog = builder
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing by OK or cancel clears showingTrackInfo so the dialog is not
						// treated as open after recreation.
						showingTrackInfo = false;
					}
				}
			)
			.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}
			)
			.create();
			break;
		case TRACK_INFO_PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(
				this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog so the next
			// request builds a fresh one.
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(
								Audio202225.TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				}
			);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * These three arrays and trackInfoFields share one order (artist, album, year, stream block,
	 * description), so index i ties a field to its heading, line and text views.
	 */
	private static final int[] TRACK_INFO_HEADING_IDS = { R.id.artist_heading, R.id.album_heading,
		R.id.year_heading, R.id.shoutcast_heading, R.id.description_heading };
	private static final int[] TRACK_INFO_LINE_IDS = { R.id.artist_line, R.id.album_line,
		R.id.year_line, R.id.shoutcast_line, R.id.description_line };
	private static final int[] TRACK_INFO_TEXT_IDS = { R.id.artist_text, R.id.album_text,
		R.id.year_text, R.id.shoutcast_text, R.id.description_text };
	
	/**
	 * A new array on each call, read by the static helpers below.
	 */
	private String[] trackInfoFields()
	{
		return new String[] { this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear,
			this.trackInfoShoutcast, this.trackInfoDescription };
	}
	
	/** Clears the track info fields. */
	static void resetTrackInfo(Audio202225 owner)
	{
		// Empty strings rather than null, so the dialog's length checks treat each field as
		// absent.
		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = "";
		owner.trackInfoScrollY = 0;
	}
	
	/** Writes the track info fields into the info dialog's texts, once the dialog has been made. */
	static void populateTrackInfoViews(Audio202225 owner)
	{
		// Does nothing until onCreateDialog has inflated the view; the title is set on its own
		// because it has no heading or line views.
		if (owner.trackInfoView == null) return;
		((TextView)owner.trackInfoView.findViewById(R.id.title_text)).setText(owner.trackInfoTitle);
		String[] fields = owner.trackInfoFields();
		for (int i = 0; i < fields.length; i++)
			((TextView)owner.trackInfoView.findViewById(TRACK_INFO_TEXT_IDS[i])).setText(fields[i]);
	}
	
	/** Shows each row of the info dialog only while its field has text. */
	static void updateTrackInfoViews(Audio202225 owner)
	{
		if (owner.trackInfoView == null) return;
		String[] fields = owner.trackInfoFields();
		for (int i = 0; i < fields.length; i++)
		{
			// Example: an empty album hides the album heading, line and text together; an album of
			// "B" shows all three.
			int visibility = fields[i] != null && fields[i].length() > 0 ? View.VISIBLE : View.GONE;
			owner.trackInfoView.findViewById(TRACK_INFO_HEADING_IDS[i]).setVisibility(visibility);
			owner.trackInfoView.findViewById(TRACK_INFO_LINE_IDS[i]).setVisibility(visibility);
			owner.trackInfoView.findViewById(TRACK_INFO_TEXT_IDS[i]).setVisibility(visibility);
		}
	}
	
	/**
	 * A null url counts as not different, so such a live item opens with empty metadata instead of
	 * a fetch.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		return (html != null && html.equals(this.lastHtml) == false);
	}
	
	/**
	 * The running flag keeps the task from being posted twice; the first run comes after one
	 * interval.
	 */
	private void startBlinkIfIdle() {
		if (this.blinkTimer != null && this.blinkTimer.running == false)
		{
			this.blinkTimer.handler.postDelayed(this.blinkTimer.task,
				this.blinkTimer.interval);
			this.blinkTimer.running = true;
		}
	}
	
	/**
	 * Does nothing when currentTimeView has not been found yet; otherwise removes the pending task
	 * and leaves the time visible.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null)
		{
			this.blinkTimer.handler.removeCallbacks(this.blinkTimer.task);
			this.blinkTimer.running = false;
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while playing this playlist, play
	 * otherwise. Each button is looked up when its field is null.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && this.isServicePlayingPlaylist();
		
	    if (this.playButton == null)
	    {
	    	this.playButton = (ImageButton)
	    		this.findViewById(R.id.play);
	    }
	    if (this.playButton != null)
	    {
			if (showPause == true)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
	    }
	    
	    if (this.pauseButton == null)
	    {
	    	this.pauseButton = (ImageButton)
	    		this.findViewById(R.id.pause);
	    }
	    if (this.pauseButton != null)
	    {
			if (showPause == true)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
	    }
	}

	/**
	 * Each of these setters finds its view on first use and ignores the call while the view is
	 * absent.
	 */
	private void setTotalTimeText(String timeText)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (this.currentTimeView== null)
		{
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is recorded even when no title view exists, so the text can be saved and
	 * restored.
	 */
	private void setTrackTitleText(String statusText)
	{
		this.statusText = statusText;
		if (this.titleView == null)
		{
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleView != null)
		{
			this.titleView.setText(statusText);
		}
	}
	
	/**
	 * Builds the title followed by artist, album and year in parentheses, using only the parts
	 * that exist, then a space and the url when the item has one, all wrapped in the listening_to
	 * string. An item with no title uses its url alone. Example: title "Intro", artist "A", album
	 * "B" and no year gives "Intro (A, B)".
	 */
	private String formatTrackTitle(AudioItem audioItem)
	{
		String trackTitle = "";
		
		if (audioItem != null)
		{
			if (audioItem.title == null || audioItem.title.length() == 0)
			{
				if (audioItem.url != null && audioItem.url.length() > 0)
				{
					trackTitle = audioItem.url;
				}
			}
			else
			{
				trackTitle = audioItem.title;
				
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbumName = album != null && album.length() > 0;
				boolean hasAlbumYear = year != null && year.length() > 0;
				if (hasArtist == true || hasAlbumName == true || hasAlbumYear == true)
				{
					trackTitle += " (";
					
					if (hasArtist == true)
					{
						trackTitle += artist;
						if (hasAlbumName == true)
						{
							trackTitle += ", " + album;
						}
						if (hasAlbumYear == true)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasAlbumName == true)
					{	
						trackTitle += album;
						if (hasAlbumYear == true)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasAlbumYear == true)
					{
						trackTitle += year;
					}
					
					trackTitle += ")";
				}
				if (audioItem.hasUrl() == true)
				{
					if (trackTitle.length() > 0) trackTitle += " ";
					trackTitle += audioItem.url;
				}
			}
		}

		return this.getString(R.string.listening_to, trackTitle);
	}
	
	/**
	 * Only the three ringtone types are accepted; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int which)
	{
		String typeName = null;
		switch (which)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + which);
		}
		return typeName;
	}
	
	/**
	 * Writing system settings needs a runtime grant only from Android M on; earlier versions
	 * report true.
	 */
	private boolean canWriteSettings()
	{
		boolean approved = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			approved = Settings.System.canWrite(this);
		}
		
		return approved;
	}
	
	/**
	 * Counts as having phone service unless the telephony manager reports PHONE_TYPE_NONE; a
	 * missing manager counts as having it.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;
		TelephonyManager telephony =
			(TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		if (telephony != null &&
			telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			hasService = false;
		}
		return hasService;
	}
	
	/**
	 * Stores the pending code and track, then asks the user. OK opens the system write-settings
	 * screen for this package, whose result returns to onActivityResult; the other button or a
	 * cancel clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
		int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(
			this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
					       Intent intent = new Intent(
					    		   Settings.ACTION_MANAGE_WRITE_SETTINGS);
					       intent.setData(Uri.parse(
					    		   "package:com.galnozo.murottalulinnuhamp3"));
					       startActivityForResult(intent,
					    		   MY_PERMISSIONS_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	/**
	 * Second step of the ringtone flow. With storage access already granted it applies the sound
	 * at once and clears the pending pair. Otherwise it asks the system, first showing a rationale
	 * dialog when the platform suggests one; the answer arrives in onRequestPermissionsResult,
	 * which reads the stored track.
	 */
	private void requestStoragePermission(final int requestCode, int trackIndex)
	{
		String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, permissionName) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				permissionName))
			{
		        this.showConfirmDialog(
		        	this.getString(R.string.file_save_permission_request),
		        	new DialogInterface.OnClickListener()
			        {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The stored code goes with the request so
									// onRequestPermissionsResult can pick the ringtone type.
									ActivityCompat.requestPermissions(
										Audio202225.this, new String[] {
										   Manifest.permission
										   .WRITE_EXTERNAL_STORAGE
									   }, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
			        },
			        new DialogInterface.OnCancelListener()
			        {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
			        }
		        );
			}
			else
			{
		        ActivityCompat.requestPermissions(this,
		            new String[] { permissionName }, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case MY_PERMISSIONS_CONTEXT_MENU_RINGTONE:
					this.setAsRingtone(trackIndex,
						RingtoneManager.TYPE_RINGTONE);
					break;
				case MY_PERMISSIONS_CONTEXT_MENU_NOTIFICATION_SOUND:
					this.setAsRingtone(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MY_PERMISSIONS_CONTEXT_MENU_ALARM_SOUND:
					this.setAsRingtone(trackIndex,
						RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Applies the sound when the first result is a grant. The pending pair is cleared whatever the
	 * outcome, and unknown codes go to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_CONTEXT_MENU_RINGTONE:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MY_PERMISSIONS_CONTEXT_MENU_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MY_PERMISSIONS_CONTEXT_MENU_ALARM_SOUND:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}
	
	/**
	 * Back or a tap outside calls cancelListener; the negative button reaches the click listener
	 * with BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener positiveButtonClickListener,
		DialogInterface.OnCancelListener cancelListener)
	{   
		android.support.v7.app.AlertDialog.Builder builder =
			new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveButtonClickListener);
		// Cancel button shares the listener of the positive button
		builder.setNegativeButton(android.R.string.cancel, positiveButtonClickListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for the ringtone type only, that the device has phone
	 * service. Each failed check shows its own toast; passing all of them sends the item, folder
	 * and type to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem item;
				
				if (this.playlist.isValidIndex(index))
				{
					item = this.playlist.getItem(index);
				}
				else
				{
					item = null;
				}
				
				if (item != null)
				{
					if (item.kind.isLive() == false)
					{
						if (this.hasPhoneService() == true ||
							ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent;
							
							intent = new Intent(
								this, SetRingtoneService.class);
							intent.putExtra(
								"com.galnozo.murottalulinnuhamp3.SetRingtoneService.AUDIO_ITEM",
								item);
							intent.putExtra(
								"com.galnozo.murottalulinnuhamp3.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
							intent.putExtra(
								"com.galnozo.murottalulinnuhamp3.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
							this.startService(intent);
						}
						else
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							this.getString(
								R.string.unable_to_set_live_stream,
								this.getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(
				R.string.unable_to_set_no_external_storage,
				this.getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Rebuilds the playlist through the manager: an empty playlist with the current modes becomes
	 * the manager's current playlist, and the intent carries the resource ids of the four track
	 * arrays, the file name and a flag to save afterwards. The spinner runs until the receiver
	 * stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.action.EXPAND",
			null,
			this.getApplicationContext(), Audio202225_PlaylistManager.class);
		
		/*
		 * Create a new, empty playlist
		 */
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.folder = Audio202225.DEFAULT_PLAYLIST_FOLDER;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClass = this.getClass().getName();
		Audio202225_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra(
			"com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio202225_track_files);
		intent.putExtra(
			"com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio202225_track_titles);
		intent.putExtra(
			"com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio202225_track_descriptions);
		intent.putExtra(
			"com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio202225_track_types);
		intent.putExtra(
			"com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.FILENAME",
			Audio202225.DEFAULT_PLAYLIST_FILENAME);
		intent.putExtra(
			"com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		this.startService(intent);
		
		this.startRefreshIndicator();
	}
	
	/**
	 * Reads the repeat mode name from preferences, defaulting to OFF. The playlist, then the
	 * service, then OFF are consulted only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences preferences;
		
		preferences = this.getSharedPreferences(AUDIO_SHARED_PREFERENCES_NAME,
			MODE_PRIVATE);
		if (preferences != null)
		{
			String savedRepeatModeName = preferences.getString(
				REPEAT_MODE_PREFERENCE_KEY, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(savedRepeatModeName);
		}
		
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode for shuffle, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode playlistMode = null;
		SharedPreferences preferences;
		
		preferences = this.getSharedPreferences(AUDIO_SHARED_PREFERENCES_NAME,
			MODE_PRIVATE);
		if (preferences != null)
		{
			String savedPlaylistModeName = preferences.getString(
				PLAYLIST_MODE_PREFERENCE_KEY, ShuffleMode.SEQUENTIAL.name());
			playlistMode = ShuffleMode.valueOf(savedPlaylistModeName);
		}
		if (playlistMode == null)
		{
			if (this.playlist != null)
			{
				playlistMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				playlistMode = this.audioService.getShuffleMode();
			}
			else
			{
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	/**
	 * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; active modes
	 * use iconColor and OFF uses accentColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView imageView;
		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
    		switch (repeatMode)
    		{
				case ONE_TRACK:
					imageView.setImageDrawable(
						this.getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(
						this.iconColor, Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
						this.getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.iconColor, Mode.SRC_IN);
					break;
				case OFF:
				default:
					imageView.setImageDrawable(
						this.getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.accentColor, Mode.SRC_IN);
					break;
    		}
		}
	}
	
	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, persists it
	 * with a synchronous commit, and shows the message when one is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences;
		preferences = this.getSharedPreferences(AUDIO_SHARED_PREFERENCES_NAME,
			MODE_PRIVATE);
		if (preferences != null)
		{
			Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREFERENCE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			this.showToast(message);
	}
	
	/**
	 * SHUFFLE only recolors the current icon; SEQUENTIAL also resets the drawable to the shuffle
	 * icon.
	 */
	private void updateShuffleIndicator(ShuffleMode playlistMode)
	{
		ImageView imageView;
		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
    		switch (playlistMode)
    		{
				case SHUFFLE:
					imageView.setColorFilter(this.iconColor, Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageView.setImageDrawable(
						this.getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(this.accentColor, Mode.SRC_IN);
					break;
    		}
		}
	}
	
	/**
	 * Applies shuffle to the local playlist, reshuffling it when turned on, then to the service's
	 * playlist. The service copies the local shuffle order when the sizes match or it has no
	 * items, so both walk tracks in one order; otherwise it shuffles on its own. The mode is then
	 * persisted and the message shown.
	 */
	private void setShuffleMode(ShuffleMode playlistMode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE)
			{
				boolean sameShuffleOrder = false;
				if (this.playlist != null && this.playlist.shuffleOrder != null)
				{
					// Example: a local order of 10 with 10 service items is copied; with 12
					// service items the service shuffles by itself.
					if (servicePlaylist.items == null ||
						servicePlaylist.items.size() == 0 ||
						this.playlist.shuffleOrder.size() ==
						  servicePlaylist.items.size())
					{
						servicePlaylist.shuffleOrder =
							new ArrayList<>(this.playlist.shuffleOrder);
						sameShuffleOrder = true;
					}
				}
				if (sameShuffleOrder == false)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
    	this.updateShuffleIndicator(playlistMode);
    	
		SharedPreferences preferences = this.getSharedPreferences(AUDIO_SHARED_PREFERENCES_NAME,
			MODE_PRIVATE);
		if (preferences != null)
		{
			Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREFERENCE_KEY,
					playlistMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			this.showToast(message);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
	 * current index, in this activity's private preferences; refreshPlaylistView reads listIndex
	 * back.
	 */
	private void savePlaybackState()
	{
		int listPosition = 0;
		if (this.layoutManager != null)
		{
			listPosition = this.layoutManager.
				findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1) listPosition = 0;
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listPosition);
					if (this.playlist != null)
					{
						editor.putString("playerState",
							this.playlist.playerState.name());
						editor.putInt("currentTrack",
							this.playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * One Toast is reused so quick messages replace each other instead of queueing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	
	/**
	 * The playlist is handed to the manager through its static current playlist before the SAVE
	 * intent starts it.
	 */
	private void savePlaylist()
	{
		Intent intent;
		
		intent = new Intent(
			"com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.action.SAVE",
			null,
			this, Audio202225_PlaylistManager.class);
		
		intent.putExtra(
			"com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.FILENAME",
			Audio202225.DEFAULT_PLAYLIST_FILENAME);
		Audio202225_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	/**
	 * True only with a bound cache service, a non-empty url and an existing file at the cache
	 * path.
	 */
	private boolean cachedFileExists(String url)
	{
		return this.cacheService != null && url != null && url.length() > 0 &&
			new File(this.cacheService.getFilePath(url)).exists();
	}
	
	/*
	 * Hands a freshly loaded playlist to the audio service, carrying over
	 * the current track and player state when the service already plays
	 * the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Decides whether the service's playlist matches the current one, first by identity, then
		// field by field. When they differ, the new playlist is handed over only if the service's
		// playlist isSameAs it, and the current track is carried over: the service's index if it
		// still names the playing item, else the first equal item, else the first item whose url
		// matches ignoring case. The player state is then copied and the service takes the new
		// playlist; a service without a playlist takes it directly.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				Playlist currentPlaylist = this.playlist;
				boolean samePlaylist = false;
				if (currentPlaylist == servicePlaylist)
				{
					samePlaylist = true;
				}
				else if (currentPlaylist != null)
				{
					if (PlaylistEquality.same(
						servicePlaylist.source, currentPlaylist.source
					) &&
					PlaylistEquality.same(
						servicePlaylist.initialShuffleMode,
						currentPlaylist.initialShuffleMode
					) &&
					PlaylistEquality.same(
						servicePlaylist.initialRepeatMode,
						currentPlaylist.initialRepeatMode
					) &&
					PlaylistEquality.same(
						servicePlaylist.folder,
						currentPlaylist.folder
					) &&
					PlaylistEquality.same(
						servicePlaylist.shuffleMode,
						currentPlaylist.shuffleMode
					) &&
					PlaylistEquality.same(
						servicePlaylist.title,
						currentPlaylist.title
					) &&
					PlaylistEquality.same(
						servicePlaylist.repeatMode,
						currentPlaylist.repeatMode
					) &&
					PlaylistEquality.same(
						servicePlaylist.lastIndex,
						currentPlaylist.lastIndex
					) &&
					PlaylistEquality.same(
						servicePlaylist.items,
						currentPlaylist.items
					) &&
					PlaylistEquality.same(
						servicePlaylist.shuffleOrder,
						currentPlaylist.shuffleOrder
					)
					) {
						samePlaylist = true;
					}
				}
				
				if (samePlaylist == false)
				{
					if (servicePlaylist.isSameAs(newPlaylist) == false)
					{
						return;
					}
					
					int index = servicePlaylist.currentIndex();
					// Example: the service plays "x.mp3" but its index now names another item, so
					// the new playlist is searched, and a match at position 3 becomes the new
					// current index.
					if (index == -1 || AudioItem.isSameItem(
						servicePlaylist.getItem(index),
						this.audioService.getCurrentItem()) == false)
					{
						index = -1;
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}
							if (index == -1)
							{
								String url = currentItem.url;
								if (newPlaylist.items != null && url != null)
								{
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++)
									{
										if (url.equalsIgnoreCase(
											newPlaylist.items.get(i).url))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index still at -1 leaves the new playlist's current index as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getPlayerState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's current playlist with the
	 * persisted modes, sync it to the service and redraw. The service gets it only if it had no
	 * playlist or was playing the old one, decided before the field is replaced. A load also saves
	 * the playlist and refreshes the seek bar, an expansion stops the spinner, and
	 * PLAYLIST_NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
				action))
			{
				boolean syncPlaylists = true;
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					audioService.getPlaylist().isSameAs(playlist) == false) {
					syncPlaylists = false;
				}
				
				// The persisted modes win over those stored in the loaded playlist.
				RepeatMode savedRepeatMode = getRepeatMode();
				ShuffleMode savedPlaylistMode = getShuffleMode();
				
				Playlist loadedPlaylist =
					Audio202225_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedPlaylistMode;
					
					Audio202225.this.syncServicePlaylist(playlist);
					Audio202225.this.refreshPlaylistView();
					Audio202225.this.updateModeIndicators();
					Audio202225.this.savePlaylist();
					
					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					if (audioService != null && isServicePlayingPlaylist() &&
						audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinkIfIdle();
					}
				}
			} else if ("com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
				action))
			{
				expandPlaylist();
			} else if ("com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
				action))
			{
				boolean syncPlaylists = true;
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					audioService.getPlaylist().isSameAs(playlist) == false) {
					syncPlaylists = false;
				}
				
				RepeatMode savedRepeatMode = getRepeatMode();
				ShuffleMode savedPlaylistMode = getShuffleMode();
				
				Playlist loadedPlaylist =
					Audio202225_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedPlaylistMode;
					
					Audio202225.this.syncServicePlaylist(playlist);
					Audio202225.this.refreshPlaylistView();
					Audio202225.this.updateModeIndicators();
					
					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				Audio202225.this.stopRefreshIndicator();
			} else if ("com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
				action))
			{
			} else if ("com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.ERROR".equals(
				action))
			{
				String message = intent.getStringExtra(
					"com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.STATUS");
				if (message != null)
				{
					// Only ERROR_EXPANDING has a visible effect: it ends the refresh spinner. Any
					// app can send this action, so a STATUS that names no constant is ignored.
					PlaylistStatus status;
					try
					{
						status = PlaylistStatus.valueOf(message);
					}
					catch (IllegalArgumentException e)
					{
						return;
					}
					switch (status)
					{
						case ERROR_EXPANDING:
							Audio202225.this.stopRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Both ringtone results are received but change nothing on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galnozo.murottalulinnuhamp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galnozo.murottalulinnuhamp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Makes the tapped track current and reads it from the adapter's playlist. With an item and a
	 * service, it hands this playlist over and sends a play intent with the index; titleView is
	 * dropped so updateSeekBar rewrites the title. If the service is not bound, the same intent is
	 * used to bind it.
	 */
	private void playTrackAt(int index)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}
		
		AudioItem item = null;
		PlaylistAdapter adapter =
			(PlaylistAdapter)this.recyclerView.getAdapter();
		if (adapter != null && adapter.playlist != null)
		{
			item = adapter.playlist.getItem(index);
		}
		if (item != null)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoStart(false);
				Intent intent = new Intent(this.audioService.getPlayAction(),
										   null, this,
										   this.audioService.getClass());
				intent.putExtra("com.galnozo.murottalulinnuhamp3.extra.TRACK_INDEX", index);
				this.startService(intent);
				this.titleView = null;
				if (this.serviceBound == false)
				{
					this.serviceStarted = true;
					this.bindService(intent, this.playerConnection,
						BIND_AUTO_CREATE);
				}
				else
				{
					this.updateSeekBar();
				}
			}
		}
	}

	/**
	 * Background check of cache entries against the playlist. Without a service it only clears
	 * downloaded flags whose file is gone. With a service it also starts queued downloads on
	 * Wi-Fi, marks PLAYING or STREAMING entries STOPPED unless they are the service's current
	 * track, and sets the current track to STREAMING, PLAYING or PAUSED. The list is redrawn only
	 * if something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio202225 activity;
		
		@Override
		protected final void onPostExecute(Object value)
		{
			Boolean changed = (Boolean)value;
			if (this.isCancelled() == false && changed.booleanValue() == true &&
				this.activity.recyclerView != null)
			{	
				RecyclerView.Adapter adapter =
					this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;
			if (this.activity.playlist != null &&
				this.activity.cacheService != null)
			{
				String state = Environment.getExternalStorageState();
				boolean externalStorageAvailable = false;
				boolean isMediaMounted = Environment.MEDIA_MOUNTED.equals(state) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				if (isMediaMounted) externalStorageAvailable = true;
				
				// Wi-Fi is checked once for the whole pass.
				boolean isOnWiFi = NetworkUtils.isWifi();
				if (this.activity.audioService != null)
				{
					boolean isPlayingService = this.activity.playlist.isSameAs(
						this.activity.audioService.getPlaylist());
					// An empty item is used when the service plays a different playlist; the
					// status updates below also require isPlayingService.
					AudioItem serviceItem = AudioItem.empty();
					if (isPlayingService == true)
					{
						serviceItem = this.activity.audioService.getCurrentItem();
					}
					
					int count = this.activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						// Checked for each track so a cancel from onStop ends the pass early.
						if (this.isCancelled()) break;
						
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean sameTrack = false;
							if (serviceItem != null && item.url != null &&
								serviceItem.url != null)
							{
								// Urls are compared after normalizeUrl and ignoring case.
								sameTrack = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(
									AudioItem.normalizeUrl(serviceItem.url));
							}
							if (this.activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								boolean downloaded = cacheItem.downloaded;
								boolean fileExists = false;
								if (externalStorageAvailable == true)
								{
									fileExists = this.activity.cachedFileExists(uri);
								}
								// Example: an entry marked downloaded whose file is missing
								// becomes not downloaded and triggers a redraw. While storage is
								// unmounted fileExists stays false, so every downloaded entry is
								// cleared.
								if (downloaded == true && fileExists == false)
								{
									this.activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								
								CacheItem.CacheStatus status = cacheItem.status;
								if (isOnWiFi == true &&
									status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isRemote() == true &&
										item.kind.isLive() == false)
									{
										this.activity.cacheService.startDownload(
											item.url, false, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING)
								{
									if (isPlayingService == false || sameTrack == false)
									{
										this.activity.cacheService.setStatus(uri,
											CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							if (isPlayingService == true && sameTrack == true)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.cacheService.setStatus(uri,
											CacheItem.CacheStatus.STREAMING);
										changed = true;
									}
									else
									{
										this.activity.cacheService.setStatus(uri,
											CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.cacheService.setStatus(uri,
										CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = this.activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (this.isCancelled()) break;
						
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if (this.activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								boolean downloaded = cacheItem.downloaded;
								boolean fileExists = false;
								if (externalStorageAvailable == true)
								{
									fileExists = this.activity.cachedFileExists(uri);
								}
								if (downloaded == true && fileExists == false)
								{
									this.activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed for onPostExecute, which unboxes it.
			return Boolean.valueOf(changed);
		}
	}
}
