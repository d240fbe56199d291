/*
 * Drives the app from launch to a screenshot on the Robolectric host. If start.number is set, that
 * number is registered first and every activity is then closed. MainActivity is then started from
 * the launcher and the host runs for start.seconds. Finally a PNG of the shown activity's decor
 * view is written to start.png. The printed lines give the registered activity, the shown activity
 * and the image path.
 */
package org.jalronor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.jalronor.tapurtupur.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches MainActivity from the launcher under Robolectric, lets the
 * host run for -Dstart.seconds (default 5), prints the activity shown and writes a PNG of its
 * screen to -Dstart.png (default target/screen.png). With -Dstart.number=+E164 a new user first
 * registers that number (code from the SMS), then closes and reopens the app. Not a
 * test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		// The seconds are parsed as an int, so a value that is not a number throws
		// NumberFormatException before anything starts. The default of 5 gives 5000 ms.
		long millis = 1000L * Integer.parseInt(System.getProperty("start.seconds", "5"));
		String number = System.getProperty("start.number");
		if (number != null) {
			// register returns the activity reached after registration; only its class name is
			// printed.
			System.out.println("Registered: " + host.register(number).getClass().getName());
			// the user closes the app and opens it again
			host.finishAll();
		}
		host.launch(launcher);
		Activity shown = host.run(millis);
		System.out.println("Shown: " + shown.getClass().getName());
		View root = shown.getWindow().getDecorView();
		// The decor view must have been laid out during run, because createBitmap throws for a
		// width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// the tests run in target/: a relative path is taken from the project's folder
		File png = new File(System.getProperty("basedir")).toPath().resolve(System.getProperty("start.png", "target/screen.png")).toFile();
		// resolve keeps an absolute start.png as given. The target folder must already exist,
		// because FileOutputStream does not create folders.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png);
		host.close();
	}
}
