/*
 * Receives the track metadata lookup result for an item, dismisses dialog 3 and shows dialog 2,
 * taking title and description from the item and artist, album and year from the metadata.
 */
package com.norraVo;

final class TrackMetadataForwarder implements TrackMetadataCallback {
    final Audio335027 activity;
    final AudioItem item;
    
    TrackMetadataForwarder(final Audio335027 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackMetadata(final TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.handleGetTrackInfoDone();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no stale values from an earlier track are shown.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoBlurb();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
