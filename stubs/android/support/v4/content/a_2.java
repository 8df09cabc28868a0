/*
 * Stand-in for the support library's ContextCompat under the obfuscated name that a screen uses
 * (android.support.v4.content.a_2). No package serves that name; this hands on to the real
 * ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

public class a_2 {

  public static int checkSelfPermission(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission);
  }
}
