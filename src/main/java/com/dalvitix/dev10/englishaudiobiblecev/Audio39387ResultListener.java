package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39387ResultListener implements MediaLoader.LoadCallback {

	final Audio39387 this$0;
	final AudioItem item;

Audio39387ResultListener(Audio39387 activity, AudioItem audioitem)
{
     this$0 = activity;
     
     item = audioitem;
    
}

 
    @Override
    public final void onLoaded(StreamMetadata sm) {
        this$0.showTrackInfo(item, sm);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only error codes -3 and -1 keep their message on the activity; any other error is
        // silently dropped.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastInvalidHtml = errorMsg;
        }
         
    }

	
}
