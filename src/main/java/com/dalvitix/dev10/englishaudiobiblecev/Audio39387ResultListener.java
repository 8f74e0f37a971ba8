/*
 * Links one item's load request back to the owner. A successful load passes the stream metadata to
 * the owner's showTrackInfo together with the item. An error can leave its message on the owner.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39387ResultListener implements MediaLoader.LoadCallback {

	final Audio39387 owner;
	final AudioItem item;

Audio39387ResultListener(Audio39387 activity, AudioItem audioitem)
{
     owner = activity;
     
     item = audioitem;
    
}

 
    @Override
    public final void onLoaded(StreamMetadata sm) {
        owner.showTrackInfo(item, sm);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only error codes -3 and -1 keep their message on the activity; any other error is
        // silently dropped.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastInvalidHtml = errorMsg;
        }
         
    }

	
}
