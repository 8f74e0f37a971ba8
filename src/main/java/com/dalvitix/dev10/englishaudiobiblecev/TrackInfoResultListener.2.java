package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Receive the stream information for a track
 */
final class TrackInfoResultListener implements MediaLoader.LoadCallback {

    /** The parent activity */
    final Audio39393 owner;

    /** The track to obtain the metadata description for */
    final AudioItem item;

    /**
     * Constructor
     * @param id  ref to the parent activity
     * @param io  ref to the track to obtain the metadata description for
     */
    TrackInfoResultListener(Audio39393 id, AudioItem io) {
        owner = id;
        item = io;
    }

    /**
     * Pass the specified stream metadata on to the parent activity
     * @param sm  the stream metadata
     */
    @Override
    public final void onStreamMetadata(StreamMetadata sm) {
        // Forwards the track this listener was built for together with the received metadata.
        Audio39393.access$2900(owner, item, sm);
    }

    /**
     * Remember the HTML returned with a failed load
     * @param html       the HTML returned by the server
     * @param resultCode the result from loading the HTML
     */
    @Override
    public final void onResult(String html, int resultCode) {
        // Only result codes -3 and -1 keep the returned HTML. Every other code is ignored, and the
        // last stored value stays.
        if(resultCode == -3 || resultCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
