/*
 * Stand-in for the support library's MenuItemCompat under the obfuscated name that the screens
 * use (android.support.v4.view.g). No package serves that name; this hands on to the real
 * MenuItemCompat: b(item) puts a progress spinner in the item's place, a(item) takes it away.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {

  public static void a(MenuItem item) {
    MenuItemCompat.setActionView(item, null);
  }

  public static void b(MenuItem item) {
    MenuItemCompat.setActionView(item, com.miritix.backstreetboys.R.layout.refresh_progress);
  }
}
