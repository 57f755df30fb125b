package com.norraVo;

/**
 * The track-info lookup for a track that is neither an asset nor a live stream. Only a live
 * stream's server keeps statistics, so there are none to report: the dialog shows the track's own
 * title and description.
 */
class RemoteTrackInfoLoader extends TrackInfoTask<String> {
    RemoteTrackInfoLoader(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastStats doInBackground(String... urls) {
        // The URL is never opened; the shared empty instance stands for no statistics.
        return ShoutcastStats.empty();
    }
}
