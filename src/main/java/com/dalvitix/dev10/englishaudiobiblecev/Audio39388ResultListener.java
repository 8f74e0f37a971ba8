package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39388ResultListener implements MediaLoader.LoadCallback {
    final /* synthetic */ Audio39388 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio39388ResultListener(final Audio39388 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(final StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // The returned text is kept only for error codes -3 and -1; other errors are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
