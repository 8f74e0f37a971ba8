/*
 * Passes the result of a track load back to the owner: on success, the item and the stream
 * metadata go to owner.showTrackInfo; on error, the failed URL is recorded on the owner for two
 * response codes.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackLoadCallback implements MediaLoader.LoadCallback {
    final Audio39381 owner;
    final AudioItem item;

    TrackLoadCallback(final Audio39381 owner,
                      final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamMetadata shoutcastMetadata) {
        owner.showTrackInfo(item, shoutcastMetadata);
    }

    @Override
    public final void onError(final String audioUrl,
                                  final int responseCode) {
        // remember the URL that failed for these response codes
        if (responseCode == -3) {
            owner.lastBadTrackInfoUrl = audioUrl;
        } else if (responseCode == -1) {
            owner.lastBadTrackInfoUrl = audioUrl;
        }
    }
}
