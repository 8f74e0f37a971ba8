package com.dalvitix.dev10.englishaudiobiblecev;

final class AudioTrackErrorRunnable implements Runnable {
        AudioTrackErrorRunnable(Audio39401 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        final AudioItem item;
        final Audio39401 owner;

        /**
         * This fills the same fields as the metadata path, but with empty album, artist and year,
         * so dialog 2 still opens when reading the track fails.
         */
        @Override
        public final void run() {
            owner.removeDialog(3);
            Audio39401.access$4500(owner);
            Audio39401.access$4700(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;
            Audio39401.access$4300(owner);
            owner.trackInfoReady = true;
            owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
