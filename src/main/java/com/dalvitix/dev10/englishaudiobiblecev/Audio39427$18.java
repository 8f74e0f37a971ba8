package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39427$18 implements Runnable {
    final AudioItem val$item;
    final Audio39427 outer;

    Audio39427$18(Audio39427 audio39427, AudioItem audioItem) {
        this.outer = audio39427;
        this.val$item = audioItem;
    }

    /**
     * Fallback when the track's metadata cannot be read: shows only the item's title and
     * description.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio39427.access$4500(this.outer);
        // Called here before the fields are set, unlike the metadata callback.
        Audio39427.access$4700(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio39427.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
