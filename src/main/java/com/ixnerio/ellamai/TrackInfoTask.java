package com.ixnerio.ellamai;

import android.os.AsyncTask;

/**
 * A lookup behind the track info dialog, run off the main thread; the screen keeps the one it
 * started so it can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
