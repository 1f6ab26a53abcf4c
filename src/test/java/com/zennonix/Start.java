/*
 * Runs the app from its launcher on a 360×640 dp screen with native graphics. After Backend.start,
 * it builds Index and advances the main looper in 100 ms steps until Index starts another
 * activity. It then builds MainList with that intent and lets one more second pass. Finally it
 * prints the text of every visible, non-empty TextView in the window and saves the drawn window as
 * target/start.png.
 */
package com.zennonix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -q test -Dtest=Start): the stand-in server, then the launcher under Robolectric
 * until MainList shows; prints the screen's texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	@Test
	public void start() throws Exception {
		Backend.start();
		final Index index = Robolectric.buildActivity(Index.class).setup().get();
		Backend.waitFor(() -> {
			// Advancing the paused main looper lets Index's delayed work run; peek keeps the
			// intent, so getNextStartedActivity can take it next.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(index).peekNextStartedActivity() != null;
		});
		Intent next = shadowOf(index).getNextStartedActivity();
		MainList main = Robolectric.buildActivity(MainList.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View screen = main.getWindow().getDecorView();
		System.out.println("Screen: " + main.getClass().getSimpleName());
		printTexts(screen);
		// The decor view must already be laid out, since createBitmap rejects a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	static void printTexts(View view) {
		// An invisible or gone view returns here before its children are visited, so its whole
		// subtree is left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
