/*
 * Connects a loader's callbacks to one owner and item: a successful load passes the result,
 * together with the item, to the owner's showTrackInfo, while an error only records its message.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Passes a finished download to the owner; only errors with code -3 or -1 are kept.
 */
final class Audio39416ResultListener implements MediaLoader.LoadCallback {
 	final Audio39416 owner;
 	final AudioItem item;
 	Audio39416ResultListener(final Audio39416 owner, final AudioItem item) {
 		this.owner = owner;
 		this.item = item;
 	}

 	@Override
 	public final void onLoaded(final StreamMetadata result) {
 		this.owner.showTrackInfo(item, result);
 	}

 	@Override
 	public final void onError(final String msg, final int code) {
 		  // Other error codes are dropped and leave lastErrorMessage unchanged.
 		  if (code == -3 || code == -1) {
 			owner.lastErrorMessage = msg;
 		  }
 	}
 }
