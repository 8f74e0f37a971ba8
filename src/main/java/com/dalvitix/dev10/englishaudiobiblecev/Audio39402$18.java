package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39402$18
    implements Runnable
{
    final Audio39402 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The dialog is prepared here before the fields are set, unlike the metadata path, which
        // sets them first.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // Shows just the item's title and description when no metadata could be read.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio39402$18(Audio39402 Audio39402, AudioItem audioitem)
    {
        owner = Audio39402;
        item = audioitem;
    }
}
