package com.norraVo;

/**
 * Receives Shoutcast stats for one item and forwards them to the activity.
 */
final class Audio335027$16 implements ShoutcastStatsTask.Listener {
    final Audio335027 this$0;
    final AudioItem val$item;
    
    Audio335027$16(final Audio335027 audio, final AudioItem item) {
        this$0 = audio;
        val$item = item;
    }
    
    @Override
    public final void onStatsError(final String html, final int code) {
        // Only error codes -3 and -1 keep the returned HTML; other codes leave lastBadHtml
        // unchanged.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = html;
        }
    }
    
    @Override
    public final void onStatsLoaded(final ShoutcastStats shoutcastStats) {
        this$0.showTrackInfo(val$item, shoutcastStats);
    }
}
