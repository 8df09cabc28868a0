/*
 * Stand-in for the support library's AlertDialog under the obfuscated name that the screens use
 * (android.support.v7.app.c, builder c.a_2). No package serves that name; this hands on to the
 * real android.support.v7.app.AlertDialog.Builder, with only the members the screens call.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

  /**
   * AlertDialog.Builder: a() cancelable, a(View) view, b(String) message, a(OnClickListener) OK
   * button, b(OnClickListener) Cancel button, a(OnCancelListener) cancel listener, b() create.
   */
  public static class a_2 {
    private final AlertDialog.Builder builder;

    public a_2(Context context) {
      builder = new AlertDialog.Builder(context);
    }

    public a_2 a() {
      builder.setCancelable(true);
      return this;
    }

    public a_2 a(View view) {
      builder.setView(view);
      return this;
    }

    public a_2 b(String message) {
      builder.setMessage(message);
      return this;
    }

    public a_2 a(DialogInterface.OnClickListener listener) {
      builder.setPositiveButton(android.R.string.ok, listener);
      return this;
    }

    public a_2 b(DialogInterface.OnClickListener listener) {
      builder.setNegativeButton(android.R.string.cancel, listener);
      return this;
    }

    public a_2 a(DialogInterface.OnCancelListener listener) {
      builder.setOnCancelListener(listener);
      return this;
    }

    public AlertDialog b() {
      return builder.create();
    }
  }
}
