package com.galnozo.murottalulinnuhamp3;

final class Audio202225TrackInfoListener implements TrackMetadataLoader.Listener {
   final Audio202225 owner;
   final AudioItem track;

   Audio202225TrackInfoListener(Audio202225 owner, AudioItem track) {
      this.owner = owner;
      this.track = track;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.owner.showTrackInfo(this.track, metadata);
   }

   @Override
   public final void onResponse(String html, int status) {
      // Only statuses -3 and -1 store the HTML on the owner. Every other status is ignored.
      switch(status) {
      case -3:
      case -1:
         this.owner.lastHtml = html;
      default:
      }
   }
}
