/*
 * Runnable that dismisses dialog 3, ends the track info request and shows dialog 2 with only the
 * item's title and description, clearing the artist, album, year and Shoutcast fields so no values
 * from a previous track remain.
 */
package com.norraVo;

final class ShowPlainTrackInfo implements Runnable {
    final Audio335027 activity;
    final AudioItem item;
    
    ShowPlainTrackInfo(final Audio335027 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
	public final void run() {
        activity.removeDialog(3);
        activity.handleGetTrackInfoDone();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoBlurb();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
