/*
 * Deletes the given paths on a background thread and reports one overall result to an optional
 * callback on the main thread.
 */
package com.miritix.backstreetboys;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface FileDeleteCallback {
    void onFinished(boolean success);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A path that does not exist counts as deleted. Because of &=, a failure does not stop the
      // loop; for three paths where only the second fails, all three are tried and the result is
      // false.
      success &= !file.exists() || file.delete();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (callback != null) {
      callback.onFinished(success);
    }
  }
}
