package com.galnozo.murottalulinnuhamp3;

import android.widget.Toast;

final class Audio202225TrackInfoErrorRunnable implements Runnable {
   final Audio202225 owner;

   Audio202225TrackInfoErrorRunnable(Audio202225 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is dismissed before the toast. A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
