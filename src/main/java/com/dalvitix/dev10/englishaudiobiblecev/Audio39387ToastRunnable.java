/*
 * Closes loading dialog 3 and shows a long toast saying that the track info could not be read.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.widget.Toast;

final class Audio39387ToastRunnable implements Runnable {

	final Audio39387 owner;

Audio39387ToastRunnable(Audio39387 activity)
{
     owner = activity;
     
 
    
}

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
}
