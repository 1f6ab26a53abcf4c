/*
 * Tests order status notifications, push message handling and messaging token upload against the
 * test backend. OrderNotificationService is created directly and registered as the bind target for
 * its own component, so the app's bind calls reach this instance, and its polling thread is
 * stopped at the end. FcmMessageService and FcmInstancelIDService are driven by calling their
 * callbacks. Assertions read posted notifications from the shadow NotificationManager and sent
 * requests from StandInServer.
 */
package com.zennonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import common.Utils;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

/**
 * The order status service, push messages and the messaging token.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Joins the title and body text with a slash separator, so one string comparison checks both.
	 */
	static String text(Notification notification) {
		return notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void orderStatusChangeIsNotifiedAndTapOpensHomeWithNotice() throws Exception {
		StandInServer server = Backend.start();
		Application app = RuntimeEnvironment.getApplication();
		OrderNotificationService service = Robolectric.setupService(OrderNotificationService.class);
		// Registering this binder makes a bindService call for the component receive this service
		// instance, so the test can call updateOrder and read its thread directly.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OrderNotificationService.class), service.onBind(null));
		// The stored customer id 3 is the order the service follows, and its notification is read
		// under id 3.
		Utils.storeObject(app, "Base", "customer_id", "3");
		try {
			Backend.signIn();
			Backend.waitFor(() -> shadowOf(notifications()).getNotification(3) != null);
			assertEquals("Driver:Lee Kaxxxx / On the trip", text(shadowOf(notifications()).getNotification(3)));

			// After clearing, neither an unchanged status nor merchant_status 1 posts a
			// notification, while status 30 posts one with the Finished text.
			notifications().cancelAll();
			service.updateOrder(3);
			server.set("customers", 3, "merchant_status", 1);
			service.updateOrder(3);
			assertNull(shadowOf(notifications()).getNotification(3));
			server.set("customers", 3, "merchant_status", 30);
			service.updateOrder(3);
			Notification notification = shadowOf(notifications()).getNotification(3);
			assertEquals("Driver:Lee Kaxxxx / Finished", text(notification));

			// Tapping the notification starts MainList, which then shows a notice dialog with the
			// same title and status text.
			notification.contentIntent.send();
			Intent home = shadowOf(app).getNextStartedActivity();
			assertEquals(MainList.class.getName(), home.getComponent().getClassName());
			Robolectric.buildActivity(MainList.class, home).setup();
			Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
			final Dialog notice = ShadowDialog.getLatestDialog();
			Backend.waitFor(() -> ((TextView) notice.findViewById(R.id.message0_textview)).getText().toString().equals("Finished"));
			assertEquals("Driver:Lee Kaxxxx", ((TextView) notice.findViewById(R.id.title_textview)).getText().toString());

			// onDestroy must end the polling thread within one second.
			Thread polling = service.thread;
			service.onDestroy();
			polling.join(1000);
			assertFalse(polling.isAlive());
		} finally {
			// Clearing the start flag stops the poller even when an earlier assertion failed, so
			// it does not keep polling after a failed test.
			if (service.thread != null) {
				service.thread.start = false;
			}
		}
	}

	static boolean sent(StandInServer server, String query) {
		return server.requests().contains("/zennonix/UpdateMemberRegistrationIdServlet?member_type=0&device_type=0&" + query);
	}

	@Test
	public void pushIsNotifiedAndNewTokenIsSentForTheMember() throws Exception {
		StandInServer server = Backend.start();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("title", "Zennonix");
		data.put("body", "Your car is here");
		data.put("customer_id", "3");
		FcmMessageService fcm = Robolectric.setupService(FcmMessageService.class);
		// The data payload's title and body become the notification text, and its customer_id
		// travels as a string extra on the content intent.
		fcm.onMessageReceived(new RemoteMessage("sender", data));
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Zennonix / Your car is here", text(notification));
		assertEquals("3", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("customer_id"));

		// A token that arrives before sign-in is never sent. After signIn, the next token is
		// uploaded for member id 1 through the registration servlet.
		fcm.onNewToken("token-1");
		Backend.signIn();
		fcm.onNewToken("token-2");
		assertFalse(server.requests().toString().contains("token-1"));
		assertTrue(sent(server, "id=1&registration_id=token-2"));
	}

	@Test
	public void refreshedTokenIsSentForTheMemberAndRegisteredAtSignIn() throws Exception {
		final StandInServer server = Backend.start();
		final String token = FirebaseInstanceId.getInstance().getToken();
		// A refresh before sign-in sends no registration id.
		Robolectric.setupService(FcmInstancelIDService.class).onTokenRefresh();
		assertFalse(server.requests().toString().contains("registration_id"));

		Backend.signIn();
		// Sign-in itself uploads the current token. After the server field is blanked, a refresh
		// restores it, and the value is read without waiting, so the refresh sends it before
		// returning.
		Backend.waitFor(() -> token.equals(server.get("members", 1, "registration_id")));
		server.set("members", 1, "registration_id", "");
		Robolectric.setupService(FcmInstancelIDService.class).onTokenRefresh();
		assertEquals(token, server.get("members", 1, "registration_id"));
	}
}
