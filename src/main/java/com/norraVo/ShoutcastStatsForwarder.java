/*
 * Relays a ShoutcastStatsTask's outcome to the activity: loaded stats go to showTrackInfo for the
 * held item, and codes -3 or -1 store the HTML in lastBadHtml.
 */
package com.norraVo;

final class ShoutcastStatsForwarder implements ShoutcastStatsTask.Listener {
    final Audio335027 activity;
    final AudioItem item;
    
    ShoutcastStatsForwarder(final Audio335027 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onStatsError(final String html, final int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = html;
        }
    }
    
    @Override
    public final void onStatsLoaded(final ShoutcastStats shoutcastStats) {
        activity.showTrackInfo(item, shoutcastStats);
    }
}
