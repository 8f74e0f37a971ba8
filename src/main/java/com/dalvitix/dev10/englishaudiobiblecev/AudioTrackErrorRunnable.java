/*
 * Falls back to the AudioItem alone when track info cannot be read: it clears the owner's pending
 * task and item, fills in the title and description, blanks the album, artist, year and comment,
 * swaps dialog 3 for dialog 2, and logs an analytics detail.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class AudioTrackErrorRunnable implements Runnable {
        AudioTrackErrorRunnable(Audio39401 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        final AudioItem item;
        final Audio39401 owner;

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.pendingAudioItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.trackInfoReady = true;
            owner.showDialog(2);
            Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
