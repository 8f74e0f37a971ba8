package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39387ToastRunnable implements Runnable {

	final Audio39387 this$0;

Audio39387ToastRunnable(Audio39387 activity)
{
     this$0 = activity;
     
 
    
}

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
}
