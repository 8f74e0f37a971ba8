/*
 * MetadataCallback for one AudioItem of an Audio39436 that overwrites all of the owner's track
 * info fields before showing dialog 2. Title and description always come from the captured item.
 * Artist, album and year come from the metadata when it is present, and shoutcast is always empty.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info panel for the captured item once media metadata arrives, then shows dialog
 * 2 in place of dialog 3.
 */
final class Audio39436MetadataCallback implements MetadataCallback {
    final Audio39436 outer;
    final AudioItem item;
        Audio39436MetadataCallback(Audio39436 audio, AudioItem audioItem) {
            
            outer = audio;
            item = audioItem;
        }

        @Override
        public final void onMetadata(MediaMetadata metadata) {
            
            outer.removeDialog(3);
            // Nulling trackInfoTask and pendingTrackItem first means the owner no longer points at
            // this request once the dialog is open.
            outer.trackInfoTask = null;
            outer.pendingTrackItem = null;
            outer.trackInfoTitle = item.title;
            // Null metadata still shows the panel, with artist, album and year blank.
            if (metadata != null) {
                outer.trackInfoArtist = metadata.artist;
                outer.trackInfoAlbum = metadata.album;
                outer.trackInfoYear = metadata.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
            Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
        }
    }
