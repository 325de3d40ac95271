/*
 * Runnable that shows track info built only from the track itself. It removes the progress dialog,
 * resets and refreshes the owner's info views, and sets the title and description from the track
 * with all other fields blank. It then fills the views, marks info as showing and opens the info
 * dialog.
 */
package com.galnozo.murottalulinnuhamp3;

final class Audio202225PlayTrackRunnable implements Runnable {
   final Audio202225 owner;
   final AudioItem track;

   Audio202225PlayTrackRunnable(Audio202225 owner, AudioItem track) {
      this.owner = owner;
      this.track = track;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audio202225.TRACK_INFO_PROGRESS_DIALOG);
      Audio202225.resetTrackInfo(this.owner);
      // The views are refreshed right after the reset, so here they show the cleared fields before
      // the new values are set.
      Audio202225.updateTrackInfoViews(this.owner);
      this.owner.trackInfoTitle = this.track.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.track.description;
      Audio202225.populateTrackInfoViews(this.owner);
      // The flag is set before showDialog, so the dialog is shown with it already true.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio202225.TRACK_INFO_DIALOG);
   }
}
