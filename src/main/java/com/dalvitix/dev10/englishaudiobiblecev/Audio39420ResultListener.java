package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39420ResultListener implements MediaLoader.LoadCallback {
    final Audio39420 this$0;
    final AudioItem val$item;

    Audio39420ResultListener(Audio39420 audio39420, AudioItem audioitem) {
        this.this$0 = audio39420;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        this$0.showTrackInfo(val$item, streamMetadata);
    }

    @Override
    public final void onError(String err, int layerNum) {
        // Only layer codes -3 and -1 record the message; other layers' errors are ignored here.
        if(layerNum == -3 || layerNum == -1) {
            this$0.streamError = err;
        }
    }
}
