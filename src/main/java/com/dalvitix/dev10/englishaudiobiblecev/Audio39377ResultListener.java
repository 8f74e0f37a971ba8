package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Reports track metadata once it has loaded; on an error it remembers which URL failed.
 */
final class Audio39377ResultListener implements MediaLoader.LoadCallback {
    final Audio39377 this$0;
    final AudioItem val$item;

    Audio39377ResultListener(final Audio39377 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(final StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 record the URL as invalid; other error codes leave
        // lastInvalidInfoUrl unchanged.
        if (code == -3 || code == -1) {
            this.this$0.lastInvalidInfoUrl = url;
        }
    }
}
