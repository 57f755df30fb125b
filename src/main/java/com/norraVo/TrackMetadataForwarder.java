package com.norraVo;

/**
 * Fills the track-info fields from fetched metadata, then shows the info dialog.
 */
final class Audio335027$17 implements TrackMetadataCallback {
    final Audio335027 this$0;
    final AudioItem val$item;
    
    Audio335027$17(final Audio335027 audio, final AudioItem item) {
        this$0 = audio;
        val$item = item;
    }
    
    @Override
    public final void onTrackMetadata(final TrackMetadata metadata) {
        // Removes dialog 3 before dialog 2 is shown, so the two are never open together.
        this$0.removeDialog(3);
        this$0.handleGetTrackInfoDone();
        this$0.trackInfoTitle = val$item.title;
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.setTrackInfoBlurb();
        this.this$0.showingTrackInfo = true;
        // The fields must be set before prepareTrackInfoDialog and showDialog so the dialog reads
        // the new values.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
