package com.galnozo.murottalulinnuhamp3;

import android.os.AsyncTask;

/**
 * The common base of the tasks that load the track info dialog, so the screen can keep any of
 * them in one field and cancel it.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
