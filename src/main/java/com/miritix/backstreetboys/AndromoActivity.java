/*
 * Base class for the app's screens. onCreate applies R.style.AppTheme, has the subclass set its
 * content, and installs the layout's toolbar as the support action bar when the subclass enables
 * it. It also schedules onDelayedAdLoad one second later. onPostCreate then reads the theme's two
 * colours and passes them to onToolbarSwatchReady, and onDestroy cancels the ad call if it is
 * still waiting.
 */
package com.miritix.backstreetboys;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The screens' base: it applies the app's theme, lets the screen set its content, sets up the
 * support Toolbar as the action bar when the screen wants one, and hands the screen the theme's
 * primary and accent colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  /**
   * How long after its start a screen loads its ads.
   */
  private static final long AD_DELAY_MILLIS = 1000;

  /**
   * Created along with the activity, so it posts to the main thread; onDestroy removes
   * delayedAdLoad from it.
   */
  private final Handler adHandler = new Handler();
  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };

  /**
   * Tells whether the app's theme is of a kind, by the theme's name.
   */
  public static class ThemeHelper {
    public boolean isTheme(Context context, String kind) {
      // The theme id is 0 when the manifest sets none; the check short-circuits then, so
      // getResourceEntryName is never asked for id 0. Both sides are lower-cased in Locale.US, so
      // kind "light" matches an entry named "AppTheme.Light".
      int theme = context.getApplicationInfo().theme;
      return theme != 0 && context.getResources().getResourceEntryName(theme)
          .toLowerCase(java.util.Locale.US).contains(kind.toLowerCase(java.util.Locale.US));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the theme is in force before any view or the support action bar
    // is made.
    setTheme(R.style.AppTheme);
    super.onCreate(savedInstanceState);
    // Content must be set before the toolbar lookup, since findViewById searches it. A layout with
    // no R.id.toolbar leaves the screen without an action bar.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        // The Up arrow shows only when the subclass says its parent is reachable; Up then ends
        // this screen through onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
      }
    }
    // Runs onDelayedAdLoad after AD_DELAY_MILLIS (1000 ms) unless the screen is destroyed first.
    adHandler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
  }

  /**
   * Once the screen has made its views, it gets the theme's colours.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Index 0 is colorPrimary and index 1 colorAccent, and getColor gives -1 for one the theme
    // leaves unset. The TypedArray is recycled once both values are read, before the subclass hook
    // runs.
    TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary, R.attr.colorAccent });
    int primary = colors.getColor(0, -1);
    int accent = colors.getColor(1, -1);
    colors.recycle();
    onToolbarSwatchReady(primary, accent);
  }

  @Override
  protected void onDestroy() {
    adHandler.removeCallbacks(delayedAdLoad);
    super.onDestroy();
  }

  /**
   * The screen sets its content view here.
   */
  protected abstract void setContentView();

  protected void setToolbarTitle(int titleRes) {
    setTitle(titleRes);
  }

  /**
   * The theme's primary and accent colours, -1 for one the theme does not give.
   */
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
  }

  /**
   * Called a while after the screen starts; a screen loads its ads here.
   */
  public void onDelayedAdLoad() {
  }

  /**
   * The base's part of the options menu: it adds no entries of its own.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addEntries) {
    // The inflater and addEntries are ignored; the menu goes straight to the framework's handling.
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * The Up button goes back to the screen this one came from.
   */
  @Override
  public boolean onSupportNavigateUp() {
    finish();
    // Returning true reports Up as handled.
    return true;
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();
}
