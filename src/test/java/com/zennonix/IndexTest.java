/*
 * Tests for the Index splash screen, run under Robolectric against the test backend that Backend
 * starts or turns off. Each test builds Index, lets its startup work run, and then reads either
 * the activity it starts next through nextActivity or the update dialog it shows through
 * askUpdate. The cases cover reaching MainList with no server, drawing the logo, leaving before
 * startup ends, and declining or accepting an update whose advertised version is 2.
 */
package com.zennonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {

	/**
	 * Advances the main looper 100 ms per poll until Index has recorded an activity start. peek
	 * leaves the intent queued, so the final get both returns it and consumes it.
	 */
	static Intent nextActivity(final Index index) throws Exception {
		Backend.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(index).peekNextStartedActivity() != null;
		});
		return shadowOf(index).getNextStartedActivity();
	}

	@Test
	public void opensMainListWithoutServer() throws Exception {
		Backend.noServer();
		Intent next = nextActivity(Robolectric.buildActivity(Index.class).setup().get());
		assertEquals(MainList.class.getName(), next.getComponent().getClassName());

		MainList main = Robolectric.buildActivity(MainList.class, next).setup().get();
		ListView list = main.findViewById(R.id.menu);
		// With no server the menu still lists every entry of product_type1, in array order. Each
		// row is inflated fresh so that its name text can be compared.
		String[] types = main.getResources().getStringArray(R.array.product_type1);
		assertEquals(types.length, list.getAdapter().getCount());
		for (int i = 0; i < types.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(types[i], ((TextView) row.findViewById(R.id.name_textview)).getText().toString());
		}
	}

	/**
	 * Native graphics mode gives the compound drawable real pixels. Index 1 is the top drawable,
	 * and its centre pixel must differ from the blue colour resource.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void installedVersionOpensMainList() throws Exception {
		Backend.start();
		Index index = Robolectric.buildActivity(Index.class).setup().get();
		Bitmap logo = ((BitmapDrawable) ((TextView) index.findViewById(R.id.test_textview)).getCompoundDrawables()[1]).getBitmap();
		assertNotEquals(index.getColor(R.color.blue), logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
		Intent next = nextActivity(index);
		assertEquals(MainList.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void leavingTheSplashOpensNothing() throws Exception {
		Backend.start();
		ActivityController<Index> left = Robolectric.buildActivity(Index.class).setup();
		// Waits until startup has created progressAsyncTask, so the back press and destroy happen
		// while that task is running. After 2.5 s of real time and an idle looper, no activity may
		// have been started.
		Backend.waitFor(() -> left.get().progressAsyncTask != null);
		left.get().onBackPressed();
		left.destroy();
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	/**
	 * Waits for the latest dialog and checks that it carries the update message, so callers press
	 * its buttons only after the version check has shown it.
	 */
	static Dialog askUpdate(Index index) throws Exception {
		Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(index.getString(R.string.alert_update_message),
				((TextView) dialog.findViewById(R.id.message_textview)).getText().toString());
		return dialog;
	}

	@Test
	public void newerVersionAsksAndDecliningCloses() throws Exception {
		// A version of 2 in the update descriptor brings up the prompt, and its leave button
		// finishes the splash.
		Backend.start().putFile("/zennonix/apk/zennonix.xml", "<update><version>2</version></update>".getBytes());
		Index index = Robolectric.buildActivity(Index.class).setup().get();
		askUpdate(index).findViewById(R.id.leave_button).performClick();
		assertTrue(index.isFinishing());
	}

	@Test
	public void acceptingHandsTheApkToTheInstaller() throws Exception {
		StandInServer server = Backend.start();
		server.putFile("/zennonix/apk/zennonix.xml", "<update><version>2</version></update>".getBytes());
		Index index = Robolectric.buildActivity(Index.class).setup().get();
		askUpdate(index).findViewById(R.id.ok_button).performClick();
		// Accepting fetches the APK path from the server and starts a view intent with the
		// package-archive MIME type, while the splash itself stays open.
		Intent install = nextActivity(index);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertFalse(index.isFinishing());
		assertTrue(server.requests().contains("/zennonix/apk/zennonix.apk"));
	}
}
