/*
 * Forwards one item's stream-metadata lookup to the owner. A success opens track info for that
 * item, and some failures store the failing page.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Result callback for a metadata lookup on one item. Results go to the outer activity.
 */
final class Audio39399ResultListener implements MediaLoader.LoadCallback {
	final Audio39399 owner;
	final AudioItem item;

	Audio39399ResultListener(final Audio39399 audio39399, final AudioItem item) {
		super();
		owner = audio39399;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamMetadata streamMetadata) {
		// The item bound at construction is passed back so the owner knows which track the
		// metadata describes.
		owner.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(final String page, final int errorCode) {
		// Only codes -3 and -1 record the page as invalid. Any other error is ignored here.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastInvalidInfoPage = page;
		}
	}
}
