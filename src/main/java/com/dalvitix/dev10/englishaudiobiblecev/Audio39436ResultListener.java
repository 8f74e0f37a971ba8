/*
 * MediaLoader.LoadCallback bound to one Audio39436 and one AudioItem. onLoaded calls the owner's
 * showTrackInfo with the item and the loaded StreamMetadata, and onError may keep the url in
 * lastValidatedUrl.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback that passes stream metadata on to fetchTrackInfo for the captured item.
 */
final class Audio39436ResultListener implements MediaLoader.LoadCallback {
    final Audio39436 outer;
    final AudioItem item;
        Audio39436ResultListener(Audio39436 audio, AudioItem audioItem) {
            
            outer = audio;
            item = audioItem;
        }

        @Override
        public final void onLoaded(StreamMetadata metadata) {
            
            // The captured item is passed on, not whatever item the owner currently holds.
            outer.showTrackInfo(item, metadata);
        }

		@Override
		public final void onError(String url, int statusCode) {
			// only these two status codes keep the url
			if (statusCode == -3 || statusCode == -1) {
				outer.lastValidatedUrl = url;
			}
		}
    }
