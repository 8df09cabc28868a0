/*
 * Calls the given toggle on the main thread every 500 ms, from the first tick after start() until
 * stop(); the tick runs the toggle and then reposts itself.
 */
package com.miritix.backstreetboys;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its toggle on the main thread every half second between start() and stop().
 */
public class Blinker {
  private static final long PERIOD_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable toggle;
  private boolean running;
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      toggle.run();
      handler.postDelayed(this, PERIOD_MILLIS);
    }
  };

  public Blinker(Runnable toggle) {
    this.toggle = toggle;
  }

  /**
   * The running guard stops a second start() from posting a second tick chain, which would double
   * the rate; stop() clears it so a later start() works again.
   */
  public void start() {
    if (!running) {
      running = true;
      handler.postDelayed(tick, PERIOD_MILLIS);
    }
  }

  public void stop() {
    running = false;
    // Removing the pending tick ends the chain, because each tick only reposts itself after it has
    // run.
    handler.removeCallbacks(tick);
  }
}
