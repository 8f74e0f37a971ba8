/*
 * Passes loaded stream metadata on to the owner's showTrackInfo, and remembers the URL of a failed
 * load for the owner.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class AudioTrackLoadListener implements MediaLoader.LoadCallback {
        AudioTrackLoadListener(Audio39401 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        final AudioItem item;
        final Audio39401 owner;

        @Override
        public final void onLoaded(StreamMetadata streamMetadata) {
            this.owner.showTrackInfo(this.item, streamMetadata);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only codes -3 and -1 store the URL in owner.failedUrl; any other code is ignored,
            // and no dialog changes either way.
            switch (errorCode) {
                case -3:
                case -1:
                    owner.failedUrl = url;
                    break;

                default:
                    break;
            }
        }
    }
