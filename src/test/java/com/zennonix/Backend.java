package com.zennonix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import common.Utils;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;

/**
 * Shared by the job tests: the stand-in server on a free port with the setting pointing at it,
 * the order status service bound as Android would, and waiting for answers.
 */
public class Backend {

	static StandInServer server;

	/**
	 * A fresh stand-in (from its seed) for each test.
	 */
	public static StandInServer start() {
		if (server != null) {
			server.stop();
		}
		// Port 0 lets the system pick a free port, so parallel or repeated runs do not collide.
		server = StandInServer.start(0);
		// The app reads its server address from this property, so it must be set before any screen
		// is built.
		System.setProperty(Utils.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
		Application app = RuntimeEnvironment.getApplication();
		// Hands back this service's binder when app code binds OrderNotificationService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OrderNotificationService.class),
				Robolectric.setupService(OrderNotificationService.class).onBind(null));
		return server;
	}

	/**
	 * Points the setting at a port where nothing answers.
	 */
	public static void noServer() throws Exception {
		// Opens and closes a socket to learn a port that was just free. Nothing listens there once
		// it is closed.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty(Utils.SERVER_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
	}

	/**
	 * Runs the main looper until the condition holds, for at most 10 s.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms give about 10 s, plus the time the looper spends running tasks.
		for (int i = 0; i < 500; i++) {
			// Idles first so posted callbacks run before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in 10 s");
	}

	/**
	 * Types the country code and phone number into a new Login screen and taps login.
	 */
	public static Login login(String countryCode, String telNo) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((TextView) login.findViewById(R.id.country_code_edittext)).setText(countryCode);
		((TextView) login.findViewById(R.id.tel_no_edittext)).setText(telNo);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	/**
	 * Signs member 1 in through the Login screen.
	 */
	public static void signIn() throws Exception {
		final Login login = login("852", "91234567");
		waitFor(() -> login.isFinishing());
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The next screen the activity started, past the system's permission and settings screens.
	 */
	public static Intent next(Activity activity) {
		Intent intent;
		// Skips location-settings and permission-request screens. Returns null once no started
		// screen is left.
		do {
			intent = shadowOf(activity).getNextStartedActivity();
		} while (intent != null && intent.getAction() != null
				&& intent.getAction().matches("android.settings.LOCATION_SOURCE_SETTINGS|.*REQUEST_PERMISSIONS"));
		return intent;
	}
}
