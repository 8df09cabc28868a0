/*
 * Opens one screen, chosen by the "screen" system property, the way a launcher would: it finds
 * that screen among the package's launcher activities. It then prints the title, the laid-out rows
 * and the now-playing bar, and draws the whole window into target/<screen>.png. The test server
 * and a Host run around it, and the try block closes the server even when a step fails.
 */
package com.miritix.backstreetboys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts one screen the way the launcher does and prints what it shows (README):
 * mvn test -Dtest=StartScreen -Dscreen=Audio540853
 * It runs the stand-in server on port 8765, which the track arrays name, and saves
 * target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

  @Test
  public void start() throws Exception {
    // Only the simple class name is given, e.g. "Audio540853", matched below against the end of
    // each activity's full name.
    String screen = System.getProperty("screen", "Audio540830");
    try (StubServer server = new StubServer(8765)) {
      Host host = new Host();
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(host.app.getPackageName());
      // Stays null when no launcher activity matches, and getComponent() below then throws
      // NullPointerException.
      Intent intent = null;
      for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
        if (info.activityInfo.name.endsWith("." + screen)) {
          intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
        }
      }
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
      host.run();
      Activity activity = controller.get();

      System.out.println("Title: " + activity.getTitle());
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
      // Counts only rows laid out on screen, which may be fewer than the adapter holds.
      for (int i = 0; i < list.getChildCount(); ++i) {
        View row = list.getChildAt(i);
        System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.title)).getText()
            + " - " + ((TextView) row.findViewById(R.id.description)).getText());
      }
      System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
          + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
          + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());

      // NATIVE graphics mode makes this draw real pixels; the bitmap takes the decor view's
      // laid-out size.
      View root = activity.getWindow().getDecorView();
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // Resolved against the working directory, so target/ must already exist, as it does under
      // Maven.
      try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot: target/" + screen + ".png");
      controller.pause().stop().destroy();
      host.stop();
    }
  }
}
