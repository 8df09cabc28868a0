/*
 * Stand-in for the ad network's banner helper: ads are not rebuilt here, so it shows no ad and
 * leaves the screen's ad space empty.
 */
package com.miritix.backstreetboys;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

  private AdHelper() {
  }

  /**
   * Would put a banner into the layout; shows none.
   */
  public static void showBanner(Activity activity, LinearLayout adLayout) {
    if (adLayout != null) {
      adLayout.removeAllViews();
    }
  }

  /**
   * Would resume the ads after the screen comes back; there are none.
   */
  public static void resume() {
  }
}
