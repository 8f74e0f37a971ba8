package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: track-info helper).

import android.os.AsyncTask;

/** Base of the three track info tasks, so one field can hold whichever runs. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
