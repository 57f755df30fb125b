package com.norraVo;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * The track-info lookup for a track in the app's assets. Such a track has no stream statistics, so
 * the lookup closes the asset's descriptor, which the activity opened for it, and reports none:
 * the dialog shows the track's own title and description.
 */
class TrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {
    TrackInfoLoader(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastStats doInBackground(AssetFileDescriptor... fds) {
        for (AssetFileDescriptor fd : fds) {
            try {
                // Every descriptor is closed even when an earlier one fails to close.
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returned whether or not closing worked; a close failure is only logged.
        return ShoutcastStats.empty();
    }
}
