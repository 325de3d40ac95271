/*
 * Keeps one MediaPlayer at a time for the playlist's current item and moves it through Stopped,
 * Preparing, Playing and Paused. Commands arrive in onStartCommand or through the bound getters
 * and setters; Playlist.advance and previous choose the index, and playCurrent builds and prepares
 * a fresh player. The MediaPlayer callbacks finish the work: onPrepared starts playback if it is
 * still wanted, onCompletion moves on, and onError stops. Callbacks from a player that has already
 * been replaced are ignored by comparing it with the player field. All state changes go through
 * setState, which mirrors them into the playlist and broadcasts them.
 */
package com.galnozo.murottalulinnuhamp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.galnozo.murottalulinnuhamp3.Playlist.AdvanceReason;
import com.galnozo.murottalulinnuhamp3.Playlist.RepeatMode;
import com.galnozo.murottalulinnuhamp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a client hands it with the framework MediaPlayer: a local track from the
 * assets, a remote one from its downloaded file when the cache has it, else streamed from its url.
 * Clients bind with ACTION_START and send the other actions with startService. Every change is
 * broadcast with category DEFAULT. All work runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The names are sent in the STATE extra and read back with valueOf. */
	public enum PlayerState {
		/**
		 * Preparing means a track is loading and should start once ready; Paused can also be
		 * entered before preparation has finished.
		 */
		Playing, Preparing, Paused, Stopped
	}

	static final String ACTION_START = "com.galnozo.murottalulinnuhamp3.audio.action.START";
	static final String ACTION_PLAY = "com.galnozo.murottalulinnuhamp3.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.galnozo.murottalulinnuhamp3.audio.action.PAUSE";
	static final String ACTION_STOP = "com.galnozo.murottalulinnuhamp3.audio.action.STOP";
	static final String ACTION_PREV = "com.galnozo.murottalulinnuhamp3.audio.action.PREV";
	static final String ACTION_NEXT = "com.galnozo.murottalulinnuhamp3.audio.action.NEXT";

	static final String BROADCAST_STATE_CHANGED = "com.galnozo.murottalulinnuhamp3.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.galnozo.murottalulinnuhamp3.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.galnozo.murottalulinnuhamp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.galnozo.murottalulinnuhamp3.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.galnozo.murottalulinnuhamp3.broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = "com.galnozo.murottalulinnuhamp3.extra.TRACK_INDEX";
	static final String EXTRA_STATE = "com.galnozo.murottalulinnuhamp3.extra.STATE";
	static final String EXTRA_PLAYER_TYPE = "com.galnozo.murottalulinnuhamp3.extra.PLAYER_TYPE";
	static final String EXTRA_CURRENT_ITEM = "com.galnozo.murottalulinnuhamp3.extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = "com.galnozo.murottalulinnuhamp3.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.galnozo.murottalulinnuhamp3.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.galnozo.murottalulinnuhamp3.extra.ERROR_MESSAGE";

	/** The track a PLAY without a TRACK_INDEX extra, or an auto-start, begins at. */
	public int startIndex;

	/**
	 * When set, setPlaylist starts playing startIndex at once.
	 */
	private boolean autoStart;
	private Playlist playlist;
	private MediaPlayer player;
	/** Whether player has finished preparing, so it can start, pause, seek and tell times. */
	private boolean prepared;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	/**
	 * Set by playCurrent only when a remote track has no downloaded file; cleared by stop and by
	 * every new track.
	 */
	private boolean streaming;

	@Override
	public IBinder onBind(final Intent intent) {
		// A new binder for each bind, wrapping this service so that a client can call its public
		// methods directly.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without a TRACK_INDEX extra startIndex is used, and play falls back further when the
			// index is out of range.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			// A -1 from previous or advance means no move, and nothing is played.
			if (playlist != null && playlist.previous() != -1) {
				playCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(AdvanceReason.MANUAL) != -1) {
				playCurrent();
			}
		}
		// ACTION_START only binds, so it has nothing to do here.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player's native resources before the service goes away.
		releasePlayer();
		super.onDestroy();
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

	public PlayerState getPlayerState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist without stopping the current track; with auto-start on, plays startIndex. */
	public void setPlaylist(final Playlist p) {
		playlist = p;
		if (p != null) {
			// The playlist learns the service's current state at once, without waiting for the
			// next setState.
			p.playerState = state;
			if (autoStart) {
				// play leaves an already loaded, unstopped track alone, so handing over a playlist
				// whose start track is playing does not restart it.
				play(startIndex);
			}
		}
	}

	public void setAutoStart(final boolean autoStart) {
		this.autoStart = autoStart;
	}

	/** The current track's title, its url when it has none, "" without a track. */
	public String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		// A track with a null or empty title shows its url, for example "a.mp3" for a local file.
		return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.url;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The position in ms, -1 when unknown. */
	public int getPosition() {
		// Guarded by prepared because a MediaPlayer reports times only once it is prepared; until
		// onPrepared the result is -1.
		return (player != null && prepared) ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, -1 when unknown. */
	public int getDuration() {
		return (player != null && prepared) ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	/** Whether the current track plays from its url rather than an asset or downloaded file. */
	public boolean isStreaming() {
		return streaming;
	}

	public void seekTo(final int msec) {
		if (player != null && prepared) {
			// The seek completes asynchronously, so the broadcast carries the requested msec, not
			// a position the player has confirmed.
			player.seekTo(msec);
			final Intent i = new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_SEEK_POSITION, msec);
			sendBroadcast(i);
		}
	}

	public RepeatMode getRepeatMode() {
		// Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
		// nothing.
		return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
	}

	public void setRepeatMode(final RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the track at index, or the playlist's current (else first) track when index is out of
	 * range. The track already loaded is resumed if paused and left alone otherwise.
	 */
	private void play(final int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// With 5 tracks, index 7 falls back to currentIndex(); if that is -1 as well,
		// advance(MANUAL) chooses the track.
		int target = playlist.isValidIndex(index) ? index : playlist.currentIndex();
		if (target == -1) {
			target = playlist.advance(AdvanceReason.MANUAL);
		}
		// A track counts as loaded only while the state is not Stopped and the target item equals
		// currentItem by value, so after a stop the same track is built afresh.
		final boolean loaded = state != PlayerState.Stopped
				&& AudioItem.isSameItem(playlist.getItem(target), currentItem);
		// Set before playCurrent, which reads the playlist's current item.
		playlist.setCurrentIndex(target);
		if (!loaded) {
			playCurrent();
		} else if (state == PlayerState.Paused) {
			if (prepared) {
				player.start();
				setState(PlayerState.Playing);
			} else {
				// onPrepared starts it.
				setState(PlayerState.Preparing);
			}
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			// player is non-null here, because Playing is set only while the player that
			// playCurrent created exists.
			player.pause();
			setState(PlayerState.Paused);
		} else if (state == PlayerState.Preparing) {
			// onPrepared then leaves it paused.
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
		// Cleared after setState, so the Stopped broadcast still carries the track that stopped.
		currentItem = null;
		streaming = false;
		// stopSelf ends the started service; a client still bound keeps it alive until it unbinds.
		stopSelf();
	}

	/** Loads the playlist's current track into a new player and prepares it; it starts once ready. */
	private void playCurrent() {
		// The old player is released first and prepared is reset, so late callbacks from it are
		// ignored.
		releasePlayer();
		final AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			// A null current item ends playback just as stop does.
			stop();
			return;
		}
		currentItem = item;
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isLocal()) {
				final String folder = playlist.folder;
				// With folder "audio" and url "a.mp3", the asset opened is "audio/a.mp3"; an empty
				// folder means the root of the assets.
				final String path = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
				// openFd works only for assets stored uncompressed in the package; otherwise it
				// throws an IOException, which is caught below.
				final AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The caller owns the descriptor, and it may be closed as soon as
					// setDataSource returns.
					fd.close();
				}
			} else {
				// A fresh map suffices because getFilePath depends only on the url and the fixed
				// folder, so an existing download is found by its MD5 name without loading the
				// cache.
				final String cached = new AudioCacheMap().getFilePath(item.url);
				if (new File(cached).exists()) {
					player.setDataSource(cached);
				} else {
					// Every url that is not local ends up here, including non-http ones; streaming
					// is set only after setDataSource has accepted the url.
					player.setDataSource(item.url);
					streaming = true;
				}
			}
		} catch (IOException | RuntimeException e) {
			// The title is taken as an argument before fail runs stop, which clears currentItem.
			fail("Cannot play " + getTrackTitle() + ": " + e.getMessage());
			return;
		}
		sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
		final Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
		sendBroadcast(text);
		// onPrepared starts playback only while the state is still Preparing, so a pause that
		// comes before preparation finishes keeps the track paused.
		setState(PlayerState.Preparing);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// A callback from a player already released and replaced is dropped.
		if (mp != player) {
			return;
		}
		prepared = true;
		if (state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/** Moves on as the repeat mode says: the next track, the same one again, or a stop. */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// COMPLETED lets the playlist apply its repeat mode; -1 means there is nothing to play
		// next, and the service stops.
		if (playlist != null && playlist.advance(AdvanceReason.COMPLETED) != -1) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		if (mp == player) {
			fail("Cannot play " + getTrackTitle() + " (error " + what + ", " + extra + ")");
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Stops, then broadcasts ERROR with the message, so that the message outlasts the stop. */
	private void fail(final String message) {
		stop();
		final Intent i = new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(i);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even when there is no player, so getPosition and getDuration read -1 until the
		// next onPrepared.
		prepared = false;
	}

	/** Records the state in the service and its playlist and broadcasts it with the current item. */
	private void setState(final PlayerState s) {
		state = s;
		if (playlist != null) {
			playlist.playerState = s;
		}
		final Intent i = new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATE, s.name());
		i.putExtra(EXTRA_PLAYER_TYPE, 0);
		// May be null, for example before any track has been loaded.
		i.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(i);
	}
}
