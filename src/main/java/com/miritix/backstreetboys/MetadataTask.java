/*
 * Base of the AsyncTasks that load track information and report to a ProgressListener.
 */
package com.miritix.backstreetboys;

import android.os.AsyncTask;

/**
 * The base of the track-info loaders: each reads one track's information off the main thread and
 * hands its result to its listener on the main thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  /**
   * Hears from a live stream's statistics loader: its result, and its trouble on the way (code
   * -1 for a page that is not the statistics, -3 for one that could not be fetched, with the
   * stream's uri as the message).
   */
  public interface ProgressListener {
    /**
     * Called with MetadataResult.empty() when loading fails, after onProgress has given the code.
     */
    void onResult(MetadataResult result);

    void onProgress(String message, int code);
  }
}
