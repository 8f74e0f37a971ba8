package com.dalvitix.dev10.englishaudiobiblecev;

final class AudioTrackInfoCallback implements MetadataCallback {
        AudioTrackInfoCallback(Audio39401 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        final AudioItem item;
        final Audio39401 owner;

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            // Dialog 3 is removed before dialog 2 is shown, so the two dialogs are never on screen
            // together.
            owner.removeDialog(3);
            Audio39401.access$4500(owner);
            owner.trackInfoTitle = item.title;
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
            Audio39401.access$4300(owner);
            // The ready flag is set before the dialog is shown.
            owner.trackInfoReady = true;
            Audio39401.access$4700(owner);
            owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
