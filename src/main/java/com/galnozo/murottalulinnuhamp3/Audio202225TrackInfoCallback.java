/*
 * Callback that receives loaded audio tags and turns them into the owner's track-info fields. The
 * title and description come from the track, and artist, album and year come from the tags. It
 * then fills the views, marks info as showing, refreshes and opens the info dialog.
 */
package com.galnozo.murottalulinnuhamp3;

final class Audio202225TrackInfoCallback implements AudioTagsCallback {
   final Audio202225 owner;
   final AudioItem track;

   Audio202225TrackInfoCallback(Audio202225 owner, AudioItem track) {
      this.owner = owner;
      this.track = track;
   }

   @Override
   public final void onTagsLoaded(AudioTags tags) {
      // The progress dialog is removed and the fields are reset first, and the info dialog is
      // shown only after the views are filled.
      this.owner.removeDialog(Audio202225.TRACK_INFO_PROGRESS_DIALOG);
      Audio202225.resetTrackInfo(this.owner);
      this.owner.trackInfoTitle = this.track.title;
      // With no tags, artist, album and year become empty strings rather than null.
      if (tags != null) {
         this.owner.trackInfoArtist = tags.artist;
         this.owner.trackInfoAlbum = tags.album;
         this.owner.trackInfoYear = tags.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // The shoutcast field is always blank on this path, whether or not tags arrived.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.track.description;
      Audio202225.populateTrackInfoViews(this.owner);
      this.owner.showingTrackInfo = true;
      // Unlike the play runnable, the refresh here runs after showingTrackInfo is true and the
      // fields are set.
      Audio202225.updateTrackInfoViews(this.owner);
      this.owner.showDialog(Audio202225.TRACK_INFO_DIALOG);
   }
}
