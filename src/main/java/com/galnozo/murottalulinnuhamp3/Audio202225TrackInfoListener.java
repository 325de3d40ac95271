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
      // Only a page with the wrong field count or one that is not parseable stores the HTML on the
      // owner. Every other status is ignored.
      switch(status) {
      case TrackMetadataLoader.STATUS_WRONG_FIELD_COUNT:
      case TrackMetadataLoader.STATUS_NOT_PARSEABLE:
         this.owner.lastHtml = html;
      default:
      }
   }
}
