/*
 * Tests the home screens MainList and MainList_old and the old launcher Index_old, signed in and
 * signed out. Navigation is checked by reading the next started intent, and the drawer helpers
 * open the drawer, tap a row or button, and let it slide shut by advancing the main looper.
 * categoriesAndSearch, drawerRows and showsNotice are shared by the new and old home tests, so
 * both screens must meet the same expectations.
 */
package com.zennonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	/**
	 * Polls until the screen starts something and returns that intent; the one-element array
	 * carries the result out of the lambda, which can only capture effectively final locals.
	 */
	static Intent waitNext(final Activity activity) throws Exception {
		final Intent[] intent = new Intent[1];
		Backend.waitFor(() -> (intent[0] = Backend.next(activity)) != null);
		return intent[0];
	}

	/**
	 * Short class name of the next started screen, such as ".Login", or null when nothing was
	 * started or the intent names no component.
	 */
	static String nextName(Activity activity) {
		Intent intent = Backend.next(activity);
		return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName();
	}

	/**
	 * Lets the drawer slide: the frames that move it are not drawn under Robolectric.
	 */
	static void slide(Activity activity) {
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// Twenty steps of 50 ms, 1 s in all, each followed by computeScroll to move the drawer.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawer.computeScroll();
		}
	}

	/**
	 * Opens the drawer from the menu button, taps the row (or a button of the drawer) and lets it close.
	 */
	static void drawer(Activity activity, int row, int button) {
		activity.findViewById(R.id.open_menu_imageview).performClick();
		slide(activity);
		ListView rows = activity.findViewById(R.id.left_drawer_list);
		// A nonzero button id taps that drawer button; with 0, the row at the given position is
		// tapped instead.
		if (button != 0) {
			activity.findViewById(button).performClick();
		} else {
			// Taps the row's child view, so the row must already be laid out by the first slide.
			rows.performItemClick(rows.getChildAt(row), row, row);
		}
		slide(activity);
	}

	/**
	 * Sends only a touch-down at the current uptime, for views that act on the press.
	 */
	static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	static void categoriesAndSearch(Activity main) {
		ListView list = main.findViewById(R.id.menu);
		// The third category row, index 2, must open ProductList2 with a list whose first map has
		// type 2 and that category's name.
		list.getChildAt(2).performClick();
		Intent intent = Backend.next(main);
		assertEquals(".ProductList2", intent.getComponent().getShortClassName());
		HashMap<String, Object> type = ((List<HashMap<String, Object>>) ((SerializableObject) intent
				.getSerializableExtra("another")).object).get(0);
		assertEquals(2, type.get("type"));
		assertEquals(main.getResources().getStringArray(R.array.product_type1)[2], type.get("name"));

		((TextView) main.findViewById(R.id.key_textview)).setText("Tea");
		// The search icon acts on touch, hence touch here rather than performClick.
		touch(main.findViewById(R.id.search_imageview));
		intent = Backend.next(main);
		assertEquals(".ProductList2", intent.getComponent().getShortClassName());
		assertEquals("Tea", intent.getStringExtra("search_key"));
	}

	static void drawerRows(Activity main, boolean signedIn) {
		// Expected screens for drawer rows 0 to 5: signed out, rows 1 and 2 both go to Login;
		// signed in, row 2 starts the home screen's own class again.
		String[] targets = {".ProductList2", signedIn ? ".ProductOrderList" : ".Login",
				signedIn ? "." + main.getClass().getSimpleName() : ".Login", ".UpdateAccount", ".AboutUs", ".ContactUs"};
		for (int row = 0; row < targets.length; row++) {
			drawer(main, row, 0);
			assertEquals(targets[row], nextName(main));
		}
		// Row 6 opens the agreement page by URL and row 7 starts a view action.
		drawer(main, 6, 0);
		assertEquals("http://203.0.113.18/agreement.html", Backend.next(main).getDataString());
		drawer(main, 7, 0);
		assertEquals(Intent.ACTION_VIEW, Backend.next(main).getAction());
	}

	@Test
	public void homeSignedOut() throws Exception {
		Backend.start();
		MainList main = Robolectric.buildActivity(MainList.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_button).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.logout_button).getVisibility());
		categoriesAndSearch(main);
		drawerRows(main, false);
		drawer(main, 0, R.id.login_button);
		assertEquals(".Login", nextName(main));
	}

	@Test
	public void homeSignedIn() throws Exception {
		Backend.start();
		Backend.signIn();
		ActivityController<MainList> home = Robolectric.buildActivity(MainList.class).setup();
		MainList main = home.get();
		SignInTest.showsMember(main, "Chan Siu Ming");
		drawerRows(main, true);
		// Logging out from the drawer opens Login; after the screen goes through a restart it
		// shows the login button again, and row 1 now leads to Login.
		drawer(main, 0, R.id.logout_button);
		assertEquals(".Login", nextName(main));
		home.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_button).getVisibility());
		drawer(main, 1, 0);
		assertEquals(".Login", nextName(main));
	}

	static void showsNotice(Activity main) throws Exception {
		// Waits for a dialog whose first message line is filled in; the title and message come
		// from the NOTICE extras, and OK must close the dialog without finishing the screen.
		Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message0_textview)).length() > 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Order 3", ((TextView) dialog.findViewById(R.id.title_textview)).getText().toString());
		assertEquals("Your driver is on the way", ((TextView) dialog.findViewById(R.id.message0_textview)).getText().toString());
		dialog.findViewById(R.id.ok_button).performClick();
		assertTrue(!dialog.isShowing() && !main.isFinishing());
	}

	/**
	 * Extras passed to the home screen to make it show a notice.
	 */
	static final Intent NOTICE = new Intent().putExtra("title", "Order 3").putExtra("message", "Your driver is on the way");

	@Test
	public void notificationShowsNotice() throws Exception {
		Backend.start();
		showsNotice(Robolectric.buildActivity(MainList.class, NOTICE).setup().get());
	}

	@Test
	public void aboutAndContact() throws Exception {
		Backend.start();
		MainList main = Robolectric.buildActivity(MainList.class).setup().get();
		drawer(main, 4, 0);
		Activity about = Robolectric.buildActivity(AboutUs.class, Backend.next(main)).setup().get();
		assertEquals(main.getString(R.string.about_us_content), ((TextView) about.findViewById(R.id.content_textview)).getText().toString());
		assertEquals(main.getString(R.string.title_about_us), ((TextView) about.findViewById(R.id.title_textview)).getText().toString());
		about.findViewById(R.id.back_imageview).performClick();
		assertTrue(about.isFinishing());
		drawer(main, 5, 0);
		Activity contact = Robolectric.buildActivity(ContactUs.class, Backend.next(main)).setup().get();
		assertEquals(main.getString(R.string.contact_us_content), ((TextView) contact.findViewById(R.id.content_textview)).getText().toString());
		contact.findViewById(R.id.back_imageview).performClick();
		assertTrue(contact.isFinishing());
	}

	@Test
	public void oldHome() throws Exception {
		Backend.start();
		MainList_old main = Robolectric.buildActivity(MainList_old.class).setup().get();
		// The old home lists one row for each entry of product_type1.
		assertEquals(main.getResources().getStringArray(R.array.product_type1).length,
				((ListView) main.findViewById(R.id.menu)).getAdapter().getCount());
		categoriesAndSearch(main);
		drawerRows(main, false);
		drawer(main, 0, R.id.login_button);
		assertEquals(".Login", nextName(main));

		Backend.signIn();
		// Signed in, the old home must also show the notice and the member's name.
		main = Robolectric.buildActivity(MainList_old.class, NOTICE).setup().get();
		showsNotice(main);
		SignInTest.showsMember(main, "Chan Siu Ming");
	}

	@Test
	public void oldLauncher() throws Exception {
		StandInServer server = Backend.start();
		Index_old signedOut = Robolectric.buildActivity(Index_old.class).setup().get();
		// Signed out, the launcher starts Login, and when that returns RESULT_OK after sign-in it
		// goes on to MainList.
		Intent login = waitNext(signedOut);
		assertEquals(".Login", login.getComponent().getShortClassName());
		Backend.signIn();
		shadowOf(signedOut).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(".MainList", waitNext(signedOut).getComponent().getShortClassName());

		// Counts are taken before the signed-in launch so that only its own effects are checked:
		// one more bound service connection and a registration id request for member 1.
		final int before = server.requests().size();
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		Index_old signedIn = Robolectric.buildActivity(Index_old.class).setup().get();
		assertEquals(".MainList", waitNext(signedIn).getComponent().getShortClassName());
		assertEquals(bound + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		Backend.waitFor(() -> server.requests().subList(before, server.requests().size()).toString()
				.contains("/zennonix/UpdateMemberRegistrationIdServlet?member_type=0&device_type=0&id=1&registration_id="));

		ActivityController<Index_old> left = Robolectric.buildActivity(Index_old.class).setup();
		// Destroys a launcher once its progress task exists; after 2.5 s and an idle, that
		// launcher must not have started any screen.
		Backend.waitFor(() -> left.get().progressAsyncTask != null);
		left.destroy();
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}
}
