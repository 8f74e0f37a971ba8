/*
 * Receives media metadata for an AudioItem and fills the owner's track-info fields: the title and
 * description come from the item, and the album, artist and year come from the metadata. It then
 * clears the pending task, resets the scroll, marks the info ready, swaps dialog 3 for dialog 2
 * and logs an analytics detail.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class AudioTrackInfoCallback implements MetadataCallback {
        AudioTrackInfoCallback(Audio39401 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        final AudioItem item;
        final Audio39401 owner;

        @Override
        public final void onMetadata(MediaMetadata metadata) {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.pendingAudioItem = null;
            owner.trackInfoTitle = item.title;
            // With null metadata the three metadata fields become empty strings rather than null,
            // the same as in the error runnable.
            if (metadata != null) {
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoYear = metadata.year;
            } else {
                owner.trackInfoAlbum = "";
                owner.trackInfoArtist = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.trackInfoReady = true;
            owner.showDialog(2);
            Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
        }
    }
