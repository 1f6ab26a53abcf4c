/*
 * Robolectric tests of signing in, run with native graphics so the avatar bitmap has real pixels
 * to inspect. The first test builds the home list and uses HomeTest to check that the login button
 * leads to Login. It then signs in through Backend and cycles the home activity through stop and
 * restart before showsMember checks its header. The second test checks the alerts for an empty and
 * for an unknown phone number, and that no account is left signed in.
 */
package com.zennonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

	/**
	 * The home header shows the member's name and round avatar, and the logout button.
	 */
	static void showsMember(final Activity main, String name) throws Exception {
		final ImageView avatar = main.findViewById(R.id.member_imageview);
		// Polls until the drawable is a BitmapDrawable, because the cast below fails on any other
		// drawable type.
		Backend.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
		assertEquals(name, ((TextView) main.findViewById(R.id.account_textview)).getText().toString());
		Bitmap round = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		// A clear corner and an opaque centre show the bitmap was cut round: on a 100×100 bitmap,
		// pixel (0,0) lies outside the circle and (50,50) inside it.
		assertEquals(Color.TRANSPARENT, round.getPixel(0, 0));
		assertEquals(0xFF, Color.alpha(round.getPixel(round.getWidth() / 2, round.getHeight() / 2)));
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.logout_button).getVisibility());
		assertEquals(android.view.View.GONE, main.findViewById(R.id.login_button).getVisibility());
	}

	@Test
	public void signInReturnsToHomeShowingMember() throws Exception {
		Backend.start();
		ActivityController<MainList> home = Robolectric.buildActivity(MainList.class).setup();
		HomeTest.drawer(home.get(), 0, R.id.login_button);
		assertEquals(".Login", HomeTest.nextName(home.get()));
		final Login login = Backend.login("852", "91234567");
		Backend.waitFor(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Sends home through pause, stop, restart, start and resume, so its lifecycle callbacks
		// run again after Login has finished.
		home.pause().stop().restart().start().resume();
		showsMember(home.get(), "Chan Siu Ming");
	}

	@Test
	public void emptyOrUnknownSaysSoAndStays() throws Exception {
		Backend.start();
		Login login = Backend.login("852", "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.alert_login_empty), ((TextView) dialog.findViewById(R.id.message_textview)).getText().toString());
		dialog.findViewById(R.id.ok_button).performClick();

		final Login unknown = Backend.login("852", "11112222");
		// The failure alert may come later, so the test waits until the latest dialog is no longer
		// the first one.
		Backend.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
		assertEquals(login.getString(R.string.alert_login_failed),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_textview)).getText().toString());
		assertFalse(login.isFinishing() || unknown.isFinishing());
		assertNull(login.getAccount());
	}
}
