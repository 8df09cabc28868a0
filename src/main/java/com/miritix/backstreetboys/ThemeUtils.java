/*
 * resolveColor and resolveThemeRef do the theme lookups, and getDefaultColor and getContrastColor
 * build on resolveColor. themedContext wraps a context so that the same lookups see another theme.
 */
package com.miritix.backstreetboys;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from a theme.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /**
   * The colour that the context's theme gives the attribute, 0 when it gives none.
   */
  public static int resolveColor(Context context, int attr) {
    TypedArray values = context.obtainStyledAttributes(new int[] { attr });
    int color = values.getColor(0, 0);
    // The TypedArray must be recycled once its value is read, as obtainStyledAttributes requires.
    values.recycle();
    return color;
  }

  /**
   * The style resource that the context's theme gives the attribute, 0 when it gives none.
   */
  public static int resolveThemeRef(Context context, int attr) {
    TypedValue value = new TypedValue();
    // Passing true follows attribute references through to the final resource before its id is
    // taken.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  public static Context themedContext(Context context, int themeRes) {
    return new ContextThemeWrapper(context, themeRes);
  }

  /**
   * The theme's primary text colour: what shows on its background.
   */
  public static int getDefaultColor(Context themed) {
    return resolveColor(themed, android.R.attr.textColorPrimary);
  }

  /**
   * A dimmer colour than the given one for things that are off: the theme's secondary text
   * colour, or the given one at half its opacity where the theme has none.
   */
  public static int getContrastColor(Context themed, int color) {
    int secondary = resolveColor(themed, android.R.attr.textColorSecondary);
    // The half-opacity fallback also applies when the secondary colour equals the given one; e.g.
    // opaque 0xFF202020 gives 0x7F202020, as 255/2 rounds down to 127.
    return secondary != 0 && secondary != color ? secondary
        : Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
  }
}
