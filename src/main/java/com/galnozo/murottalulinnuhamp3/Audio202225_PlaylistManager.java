/*
 * Runs playlist work on a background worker: LOAD reads a saved playlist file and checks its age,
 * EXPAND rebuilds the current playlist from string-array resources and can save it afterwards, and
 * SAVE writes the current playlist to a private file. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static isLoading, isSaving and isExpanding
 * queries can read progress from any component. Results and failures go out as broadcasts that
 * carry the filename, playlist id or status as extras. A CANCEL request is caught in
 * onStartCommand on the calling thread, which sets the cancelled flag and marks the playlistFile
 * and expander objects that the worker checks after each step. The playlist that a load or an
 * expansion produces is kept in a static field shared by the whole process.
 */
package com.galnozo.murottalulinnuhamp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists on a separate handler thread.
 */
public class Audio202225_PlaylistManager extends IntentService {

    /**
     * The currently active {@link Playlist}.
     */
    private static Playlist currentPlaylist;

    /**
     * An object with methods for reading data from a playlist
     * file into memory.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * An object with methods for expanding previously loaded
     * playlist data into a complete {@link Playlist} instance.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The current status of the {@link IntentService}. It is also stored
     * in the shared preferences so that other application components can
     * query it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set when a cancellation request arrives, since an {@link IntentService}
     * does not interrupt its ongoing task when sent another {@code Intent}.
     */
    private volatile boolean cancelled;

    /**
     * Constructs a new instance and names its worker thread.
     */
    public Audio202225_PlaylistManager() {
        super("Audio202225_PlaylistManager");
    }

    /**
     * Returns the currently active playlist.
     *
     * @return    {@code Playlist}
     */
    static Playlist getCurrentPlaylist() {
        // Holds whatever the last successful LOAD or EXPAND stored, or null if neither has
        // succeeded yet; SAVE and EXPAND both read it.
        return currentPlaylist;
    }

     /**
     * Reads serialized data from a playlist file and turns it
     * into a new instance of a {@code Playlist}.
     *
     * @param  filename    <code>java.lang.String</code>
     * @param  maxAge      <code>long</code>
     * @return             <code>Playlist</code>
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A read is rejected when it was cancelled, ended FAILED, or produced data that is too old
        // or too new; only an accepted read yields a non-null Playlist.
        boolean rejected
            , readFailed
        ;
        long readStartedAt;
        Playlist p = null;

        // The new reader is stored in the field before the read starts, so onStartCommand or
        // onDestroy can mark this read as cancelled while it is running.
        playlistFile = new Playlist.PlaylistFile();
        if (null != playlistFile)
        {
            try
            {
                // The clock is read before the file is read, so the time the read takes does not
                // count toward the data's age.
                readStartedAt = System.currentTimeMillis();

                playlistFile.read(this, filename);

                // True only when the read ended in the FAILED state. Such a read stores
                // ERROR_LOADING, so the status does not stay LOADING; the caller decides what to
                // broadcast.
                readFailed =
                    playlistFile.state
                    ==
                    Playlist.PlaylistFile.PlaylistFileState.FAILED
                ;
                if (readFailed)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled read stores no status of its own and leaves LOADING in place; the
                // caller sees the cancellation through isCancelled and reports CANCELLED_LOADING.
                rejected =
                    playlistFile.isCancelled()
                    ||
                    readFailed
                ;

                if (!rejected)
                {
                    // Example: with the default maxAge of 86,400,000 ms, a readStartedAt of
                    // 100,000,000 and a file timestamp of 10,000,000 give an age of 90,000,000,
                    // which is more than maxAge, so the data is stale.
                    long age = readStartedAt - playlistFile.timestamp;

                    // Data older than maxAge (or from the future) counts as stale
                    rejected = maxAge > 0
                        && ( age < 0
                             || age > maxAge
                           )
                    ;

                    // When maxAge is zero or negative the age test is skipped and any data that
                    // was read without failing is accepted.
                    if ( !rejected )
                    {
                        p = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        // p stays null here, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED with
                        // STALE as the status extra.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // A missing file gets its own status, which is separate from read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // p is null for every outcome other than FRESH.
        return p;
    }

    /**
     * Sets the currently active playlist.
     *
     * @param p    {@code Playlist}
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Persists a playlist to a file.
     *
     * @param p           {@code Playlist}
     * @param filename    <code>java.lang.String</code>
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean saving;
        DataOutputStream dos = null;

        try
        {
            // Nothing is written unless there is a playlist and a non-empty filename; otherwise
            // the code falls through to the ERROR_SAVING report at the end of the method.
            saving =
                null != p
                &&
                null != filename
                &&
                ! "".equals(filename)
            ;

            if (saving) {
                setStatus(PlaylistStatus.SAVING);

                // The field now refers to the writer, which lets onDestroy see its state;
                // onDestroy leaves it alone while the status is SAVING.
                playlistFile = new Playlist.PlaylistFile(p);

                if (null != playlistFile)
                {
                    playlistFile.state =
                        Playlist.PlaylistFile.PlaylistFileState.WRITING
                    ;

                    try
                    {
                        // openFileOutput with MODE_PRIVATE creates or replaces the named file in
                        // the app's private files directory.
                        dos =
                            new DataOutputStream(
                                new BufferedOutputStream(
                                    openFileOutput(filename
                                                   , MODE_PRIVATE
                                    )
                                )
                            )
                        ;

                        playlistFile.write(dos);

                        playlistFile.state =
                            Playlist.PlaylistFile.PlaylistFileState.DONE
                        ;
                    }
                    catch (IOException ioex)
                    {
                        // The state is marked FAILED before the exception is rethrown, so the
                        // outer catch turns it into ERROR_SAVING.
                        playlistFile.state =
                                Playlist.PlaylistFile.PlaylistFileState.FAILED
                        ;
                        throw ioex;
                    }
                    finally
                    {
                        // dos is still null when openFileOutput itself threw, and then there is
                        // nothing to flush or close.
                        if (null != dos)
                        {
                            try
                            {
                                try
                                {
                                    dos.flush();
                                }
                                finally
                                {
                                    // The stream is closed even when the flush fails.
                                    dos.close();
                                }
                            }
                            catch (IOException ioex)
                            {
                                // An exception from flush or close also goes to the outer catch;
                                // if the write had already failed, this one takes its place.
                                throw ioex;
                            }
                        }
                    }

                    // Only reached once the write, flush and close have all finished without an
                    // exception.
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent()
                        .setAction(
                                "com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        )
                        .addCategory(Intent.CATEGORY_DEFAULT)
                    ;
                    i.putExtra("com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                }
            }
        }
        catch (IOException ioex)
        {
            // The catch clears saving so that the check below reports the failure.
            ioex.printStackTrace();
            /**
             * Otherwise, continue delivering the bad news to subscribers
             */
            saving = false;
        }
        // This covers both invalid arguments and I/O failures; filename may be null in the
        // broadcast, in which case broadcastError adds no FILENAME extra.
        if (! saving)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the specified status value to both an instance
     * property and to a long-term settings file.
     *
     * @param newStatus    {@code PlaylistStatus}
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read
        // it straight afterwards.
        status = newStatus;
        // This is the same preferences file that readStatus opens, so the two must use the same
        // name and the same "STATUS" key.
        SharedPreferences s =
                getSharedPreferences(
                        "com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager"
                        , MODE_PRIVATE
                )
        ;

        if (null != s)
        {
            SharedPreferences.Editor editor = s.edit();

            if (null != editor)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is on disk before this method
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error status to subscribers.
     *
     * @param filename      {@code String}
     * @param playlistId    {@code String}
     */
    private void broadcastError(String filename
            , String playlistId) {
        Intent i = new Intent()
            .setAction(
                "com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.ERROR"
            )
            .addCategory(Intent.CATEGORY_DEFAULT)
        ;
        // The status extra is taken from the current field, so callers store the error status
        // before they call this method.
        i.putExtra("com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.STATUS", status.name());
        // Only non-null arguments become extras, which lets receivers tell a missing value apart
        // from an empty one.
        if (null != filename)
        {
            i.putExtra("com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId)
        {
            i.putExtra("com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * Is the PlaylistManager service preparing a playlist for immediate
     * user consumption by expanding data buffered in memory?
     *
     * @param c    {@code ContextWrapper}
     * @return     <code>boolean</code>
     */
    static boolean isExpanding(ContextWrapper c) {
        // The answer comes from shared preferences and not from a service instance, so it works
        // even when the service is not running.
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the PlaylistManager service loading a playlist?
     *
     * @param c    {@code ContextWrapper}
     * @return     <code>boolean</code>
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        // EXPANDING counts as loading here and also as saving in isSaving, so while a playlist is
        // expanding both queries return true.
        return s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the PlaylistManager service saving a playlist?
     *
     * @param c    {@code ContextWrapper}
     * @return     <code>boolean</code>
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        // SAVED, ERROR_SAVING and every other status return false.
        return s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieves the currently active playlist manager status.
     *
     * @param  c    {@code ContextWrapper}
     * @return      {@code PlaylistStatus}
     */
    private static PlaylistStatus readStatus(ContextWrapper c) {
        SharedPreferences s;
        // If no status has been stored yet, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        s = c.getSharedPreferences("com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager"
                , MODE_PRIVATE
        );
        if (null != s
            && s.contains("STATUS")
           )
        {
            // setStatus stores enum names, so valueOf maps them back to the constants; a stored
            // string that matched no constant would make valueOf throw IllegalArgumentException.
            status =
                PlaylistStatus
                    .valueOf(
                                s.getString(
                                        "STATUS"
                                        , PlaylistStatus.UNKNOWN.name()

                                )
                    )
            ;
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels any playlist file work or expansion that is still
     * in progress when this {@code PlaylistManager} is destroyed.
     */
    @Override
    public void onDestroy() {
        // A file that is being written while the status is SAVING is left alone; a pending or
        // active file in any other status is marked CANCELLED so that work checking its state can
        // stop.
        if ( status != PlaylistStatus.SAVING
             && null != playlistFile
             && ( playlistFile.state
                  ==
                  Playlist.PlaylistFile.PlaylistFileState.PENDING
                  ||
                  playlistFile.state
                  ==
                  Playlist.PlaylistFile.PlaylistFileState.WRITING
             )
           )
        {
            playlistFile.state =
                Playlist.PlaylistFile.PlaylistFileState.CANCELLED
            ;
        }

        // Only an expander that is pending or running is cancelled; one that has finished keeps
        // its state.
        if ( null != expander
             && ( expander.state
                  ==
                  Playlist
                      .PlaylistBuilder
                      .PlaylistExpanderState
                      .PENDING
                  ||
                  expander.state
                  ==
                  Playlist
                      .PlaylistBuilder
                      .PlaylistExpanderState
                      .RUNNING
             )
           )
        {
            expander.cancel();
        }
        // The superclass call comes last, after both cancellations have been flagged.
        super.onDestroy();
    }

    /**
     * Handle {@code Action}-specific requests
     * contained in the received {@code Intent} -
     * cancellation being the exception since such
     * a request must be handled immediately without
     * waiting in the {@code IntentService} queue.
     *
     * @param intent    {@code Intent}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the IntentService worker thread, one intent at a time in the order they arrived.
        if (null != intent) {
            final String action = intent.getAction();

            if ("com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.action.LOAD"
                    .equals(action))
            {
                // LOADING is stored before the arguments are checked, so status queries show the
                // load as soon as it starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(
                                "com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.FILENAME"
                        );
                // The default maxAge is 24 hours in milliseconds: 24 * 60 * 60 * 1000 =
                // 86,400,000.
                final long maxAge =
                        intent.getLongExtra(
                                "com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.MAX_AGE_MILLISECS"
                                , 24L * 60 * 60 * 1000
                        );
                Playlist p = null;

                if (null == filename
                    || "".equals(filename)
                   )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    p = loadPlaylist(filename, maxAge);

                    // Any one of three cancellation signals (the service flag, a cancelled file
                    // read, or a cancelled expander) sends the result to CANCELLED_LOADING, even
                    // if a playlist was loaded.
                    if ( ! cancelled
                         &&
                         (        playlistFile == null
                           ||
                           ! playlistFile.isCancelled()
                         )
                         &&
                         (        expander == null
                           ||
                           ! expander.isCancelled()
                         )
                       )
                    {
                        if (null != p)
                        {
                            Intent i = new Intent()
                                .setAction(
                                    "com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.PLAYLIST_LOADED"
                                )
                                .addCategory(Intent.CATEGORY_DEFAULT)
                            ;
                            // The playlist is stored before the broadcast goes out, so receivers
                            // that call getCurrentPlaylist see the new value.
                            Audio202225_PlaylistManager.setCurrentPlaylist(p);
                            i.putExtra(
                                    "com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.FILENAME"
                                    , filename
                            );
                            sendBroadcast(i);
                        }
                        else {
                            Intent i = new Intent()
                                .setAction(
                                        "com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                                )
                                .addCategory(Intent.CATEGORY_DEFAULT)
                            ;
                            // Here the status extra is whatever loadPlaylist stored: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            i.putExtra(
                                    "com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.STATUS"
                                    , status.name()
                            );
                            i.putExtra("com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if ("com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.action.EXPAND"
                    .equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field is taken so that the whole expansion works from
                // one playlist even if another thread changes the field.
                final Playlist current = currentPlaylist;
                Playlist p = null;

                if (null != current) {
                    String playlistId = current.id;
                    // A missing resource id extra defaults to 0.
                    final int
                        filesResId =
                            intent.getIntExtra(
                                "com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.FILES_RES_ID"
                                , 0
                            )
                        , titlesResId =
                            intent.getIntExtra(
                                "com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.TITLES_RES_ID"
                                , 0
                            )
                        , descriptionsResId =
                            intent.getIntExtra(
                                "com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                                , 0
                            )
                        , trackTypesResId =
                            intent.getIntExtra(
                                "com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                                , 0
                            )
                    ;
                    final String filename = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so a save can still be
                    // requested; savePlaylist then rejects the null and reports ERROR_SAVING.
                    final boolean
                            saveAfterExpanding =
                            ! "".equals(filename)
                                    &&
                                    intent.getBooleanExtra(
                                            "com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                                            , false
                                    )
                    ;
                    Resources resources;

                    // A cancellation that arrived before expansion starts skips the work
                    // completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    }
                    else if (      null
                            !=
                            (
                                    resources = getResources()
                            )
                            )
                    {
                        // The builder is stored in the field before expand runs, so onStartCommand
                        // and onDestroy can cancel it while it is running.
                        expander =
                            new Playlist.PlaylistBuilder(current.id, current.title)
                        ;
                        if (null != expander)
                        {
                            // Each array comes from its own resource id, and expand gets all four
                            // arrays together.
                            final String[]
                                files = resources.getStringArray(filesResId)
                                , titles =
                                    resources.getStringArray(titlesResId)
                                , descriptions =
                                    resources.getStringArray(descriptionsResId)
                                , trackTypes =
                                    resources.getStringArray(trackTypesResId)
                                ;

                            // The expanded playlist keeps the current playlist's metadata; only
                            // its tracks come from the resource arrays.
                            expander.description = current.description;
                            expander.language = current.language;
                            expander.category = current.category;
                            expander.version = current.version;

                            p =
                                expander
                                    .expand(
                                        files
                                        , titles
                                        , descriptions
                                        , trackTypes
                                    )
                                    .build()
                            ;
                        }
                    }
                    // Cancellation is checked before the result, so a playlist that was built from
                    // a cancelled expander is not published.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (null != p)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent i = new Intent()
                            .setAction(
                                "com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            )
                            .addCategory(Intent.CATEGORY_DEFAULT)
                        ;
                        // The expanded playlist replaces the current one before the broadcast,
                        // just as a successful load does.
                        currentPlaylist = p;
                        i.putExtra(
                            "com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.PLAYLIST_ID"
                            , p.id
                        );
                        sendBroadcast(i);
                        // The save runs after PLAYLIST_EXPANDED has been sent, so receivers learn
                        // of the expansion first and of the save through its own broadcast later.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    }
                    // A request cancelled before any expander ran has already reported
                    // CANCELLED_EXPANDING above.
                    else if (! cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.action.SAVE"
                    .equals(action))
            {
                // savePlaylist stores SAVING again when its arguments are valid; a null current
                // playlist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.galnozo.murottalulinnuhamp3.PlaylistManager.extra.FILENAME")
                );
            }
            else if ("com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.action.CANCEL"
                    .equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancellation requests immediately, before they reach the
     * worker queue: flags the service as cancelled, cancels any file work
     * or expansion in progress and stops the service.
     *
     * @param intent    {@code Intent}
     * @param flags     <code>int</code>
     * @param startId   <code>int</code>
     * @return          <code>int</code>
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the thread that delivers the start request, before the intent is queued, so a
        // CANCEL can take effect while the worker is busy with an earlier request.
        if (       null != intent
                && "com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())
           )
        {
            // The field is volatile, so the worker thread sees the flag the next time it checks
            // it.
            cancelled = true;

            if (null != playlistFile)
            {
                // The file is marked CANCELLED whatever its state, including during a save; a
                // running loadPlaylist then sees isCancelled and rejects its result.
                playlistFile.state =
                        Playlist.PlaylistFile.PlaylistFileState.CANCELLED
                ;
            }
            if (null != expander)
            {
                expander.cancel();
            }

            // stopSelf is called without a start id, which asks the service to stop.
            this.stopSelf();
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent receives it later and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
