/*
 * Load callback for one item's stream lookup: a success passes the item and stream metadata to the
 * owner's loadTrackInfo, and a failure can only record the failing source on the owner.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39394ResultListener implements MediaLoader.LoadCallback {
    final Audio39394 owner;
    final AudioItem item;

    Audio39394ResultListener(Audio39394 me, AudioItem afitem) {
        owner = me;
        item = afitem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        // The item captured at construction goes along, so the owner knows which track the
        // metadata belongs to.
        owner.loadTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String src, int error) {
        // Only error codes -1 and -3 record the source as the last bad track-info URL; other codes
        // are ignored.
        switch(error) {
        default:
            break;
        case -3:
        case -1:
            owner.lastBadTrackInfoUrl = src;
            break;
        }
    }
}
