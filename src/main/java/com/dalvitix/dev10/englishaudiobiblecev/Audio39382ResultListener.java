/*
 * Passes the result of a `MediaLoader` lookup for one item back to the activity. A successful load
 * hands the item and its `StreamMetadata` to `showTrackInfo`. An error can only record the failing
 * URL in `lastInvalidUrl`; it never shows anything itself. The item is bound at construction, so a
 * new listener is needed for each lookup.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback that hands the loaded stream metadata for one item back to the activity.
 */
final class Audio39382ResultListener implements com.dalvitix.dev10.englishaudiobiblecev.MediaLoader.LoadCallback
{
    final com.dalvitix.dev10.englishaudiobiblecev.Audio39382 activity;
    final com.dalvitix.dev10.englishaudiobiblecev.AudioItem item;
    
    Audio39382ResultListener(final com.dalvitix.dev10.englishaudiobiblecev.Audio39382 activity1, final com.dalvitix.dev10.englishaudiobiblecev.AudioItem item1) {
        this.activity = activity1;
        this.item = item1;
    }
    
    @Override
    public final void onLoaded(final com.dalvitix.dev10.englishaudiobiblecev.StreamMetadata streamMetadata) {
    	this.activity.showTrackInfo(this.item, streamMetadata);
    }
    
    @Override
    public final void onError(final String url, final int errCode) {
        // Only error codes -3 and -1 record the URL as the last invalid one. Other codes are
        // ignored.
        if (errCode == -3 || errCode == -1) {
            this.activity.lastInvalidUrl = url;
        }
    }
}
