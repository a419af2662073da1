/*
 * Starts whichever activity the manifest marks as the launcher under Robolectric, on a fixed
 * 360×640 dp xhdpi screen with native graphics. It prints the text the screen shows, then draws
 * the window's decor view into a bitmap and saves it as a PNG. The launch intent is looked up
 * through the package manager, so changing the manifest's launcher changes what is shown here.
 */
package com.seltalia.pondy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README: Robolectric is the host. This does the launcher's part only:
 * it starts the activity that the manifest names for MAIN/LAUNCHER, prints what the screen shows
 * and writes a picture of it to target/pondy-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchPondy {
  @Test public void launch() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.seltalia.pondy");
    // getLaunchIntentForPackage returns null when no activity matches MAIN/LAUNCHER; this line
    // would then throw and the run fails before anything is drawn.
    Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() runs create, start and resume, so layout has happened and the decor view has the
    // size the drawing below needs.
    View screen = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();
    print(screen);
    // The bitmap matches the laid-out decor view; at xhdpi (density 2) the 360×640 dp screen is
    // 720×1280 pixels.
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    // The relative path resolves against the working directory, and the target directory must
    // already exist or FileOutputStream throws.
    File png = new File("target/pondy-screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen picture: " + png.getAbsolutePath());
  }
  /**
   * Walks the tree depth first, parent before children; an empty EditText is a TextView too, so it
   * prints its hint in brackets.
   */
  private static void print(View view) {
    if (view instanceof TextView) {
      TextView t = (TextView) view;
      if (t.getText().length() > 0) System.out.println(t.getText());
      else if (t.getHint() != null) System.out.println("[" + t.getHint() + "]");
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
