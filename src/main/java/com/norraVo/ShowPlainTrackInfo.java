package com.norraVo;

/**
 * Shows track info with only the title and description, leaving all metadata fields blank.
 */
final class Audio335027$18 implements Runnable {
    final Audio335027 this$0;
    final AudioItem val$item;
    
    Audio335027$18(final Audio335027 audio, final AudioItem item) {
        this$0 = audio;
        val$item = item;
    }
    
    @Override
	public final void run() {
        this$0.removeDialog(3);
        this$0.handleGetTrackInfoDone();
        // Here the dialog is prepared before the fields are set, unlike in the metadata callback.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.setTrackInfoBlurb();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
