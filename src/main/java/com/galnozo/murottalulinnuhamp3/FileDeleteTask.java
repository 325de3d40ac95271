/*
 * Deletes one file on a background thread and hands File.delete's result to an optional callback
 * on the main thread.
 */
package com.galnozo.murottalulinnuhamp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only the first path is used; delete gives false both when the file is absent and when it
		// cannot be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
