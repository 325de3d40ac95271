/*
 * Runnable for a failed track-info request. It removes the owner's progress dialog and shows a
 * long toast saying the info could not be read.
 */
package com.galnozo.murottalulinnuhamp3;

import android.widget.Toast;

final class Audio202225TrackInfoErrorRunnable implements Runnable {
   final Audio202225 owner;

   Audio202225TrackInfoErrorRunnable(Audio202225 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audio202225.TRACK_INFO_PROGRESS_DIALOG);
      // The progress dialog is dismissed before the toast.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
