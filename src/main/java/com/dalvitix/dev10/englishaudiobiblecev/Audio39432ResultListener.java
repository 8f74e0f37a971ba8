/*
 * Load callback bound to one Audio39432 item. Success hands the item and its stream metadata to
 * showTrackInfo, and failure may store the text in lastBadHtml.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39432ResultListener implements MediaLoader.LoadCallback {

	final Audio39432 outer;
	final AudioItem item;


	Audio39432ResultListener(final Audio39432 audio39432, final AudioItem item) {
		outer = audio39432;
		this.item = item;
	}


	@Override
	public final void onLoaded(final StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}


	/**
	 * Only error types -3 and -1 keep the returned HTML; other errors are ignored here.
	 */
	@Override
	public final void onError(final String html, final int errorType) {
		// For example, errorType -1 stores html, while errorType 0 does nothing.
		if (errorType == -3 || errorType == -1) {
			outer.lastBadHtml = html;
		}
	}

}
