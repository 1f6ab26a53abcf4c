package com.zennonix;

import static com.zennonix.Backend.next;
import static com.zennonix.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.provider.AlarmClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import common.CoordinateTransformUtil;
import common.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RideTest {

	/**
	 * Signs the member in as Login does: the SelectMemberServlet row stored as "me".
	 */
	static HashMap<String, Object> signIn(int id) {
		Context app = RuntimeEnvironment.getApplication();
		// Takes the first row of the servlet's answer, so an id the server lacks fails here rather
		// than signing in nobody.
		HashMap<String, Object> me = Utils.getData("http://203.0.113.10/zennonix/SelectMemberServlet?id=" + id, app).get(0);
		Utils.storeObject(app, "me", "me", me);
		return me;
	}

	/**
	 * Shared by dialogText, which sets it, and ok, which clicks it; ok needs a dialogText call
	 * before it.
	 */
	static Dialog dialog;

	/**
	 * The message of the newest app dialog showing (progress dialogs left out), once there is one.
	 */
	static String dialogText() throws Exception {
		// Rescans on each poll and resets dialog first, so a dialog that was closed since the last
		// pass is never returned.
		Backend.waitFor(() -> {
			dialog = null;
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Only dialogs whose layout has message_textview qualify. The last match in shown
				// order wins, which makes it the newest.
				if (d.isShowing() && d.findViewById(R.id.message_textview) != null) {
					dialog = d;
				}
			}
			return dialog != null;
		});
		return ((TextView) dialog.findViewById(R.id.message_textview)).getText().toString();
	}

	static void ok() {
		dialog.findViewById(R.id.ok_button).performClick();
	}

	/**
	 * Ends the sleep of the app's polling threads started from the given class, as their timer would.
	 */
	static void wake(Class<?> c) {
		// polling(c) finds the threads by their stack frames; the interrupt cuts short their sleep
		// so they poll at once.
		for (Thread t : polling(c)) {
			t.interrupt();
		}
	}

	static Order order(int id) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Order.class).putExtra("customer_id", id);
		Order order = Robolectric.buildActivity(Order.class, i).setup().get();
		// Waiting for id_textview to show the requested id means the first server load has reached
		// the screen before callers read other fields.
		Backend.waitFor(() -> text(order, R.id.id_textview).equals(String.valueOf(id)));
		return order;
	}

	static Intent confirmIntent(String to) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Confirm.class);
		i.putExtra("service_type", 0);
		// Region, booking time and remark are URL-encoded and the addresses are not; Confirm shows
		// them decoded and joined with a space, as in "Hong Kong Central".
		i.putExtra("from_region", URLEncoder.encode("Hong Kong", "UTF-8"));
		i.putExtra("from_address", "Central");
		i.putExtra("to_region", URLEncoder.encode("Hong Kong", "UTF-8"));
		i.putExtra("to_address", to);
		i.putExtra("stop", "1");
		i.putExtra("passenger_amount", "3");
		i.putExtra("booking_time", URLEncoder.encode("2030/01/02 10:30", "UTF-8"));
		// An empty return time stands for a one-way ride here; the other extras are strings even
		// where they hold counts.
		i.putExtra("return_time", "");
		i.putExtra("remark", URLEncoder.encode("Two bags", "UTF-8"));
		return i;
	}

	@Test
	public void confirmShowsPriceAndPlacesOrder() throws Exception {
		Backend.start();
		// With nobody signed in yet, Confirm hands over to Login instead of pricing the ride.
		assertEquals(".Login", HomeTest.nextName(Robolectric.buildActivity(Confirm.class, confirmIntent("Airport")).setup().get()));
		signIn(1);
		Confirm confirm = Robolectric.buildActivity(Confirm.class, confirmIntent("Airport")).setup().get();
		// Price, distance and duration come back asynchronously, so the test waits for a non-empty
		// price before checking any of them.
		Backend.waitFor(() -> text(confirm, R.id.price_textview).length() > 0);
		assertEquals("Hong Kong Central", text(confirm, R.id.from_address_textview));
		assertEquals("Hong Kong Airport", text(confirm, R.id.to_address_textview));
		assertEquals("Two bags", text(confirm, R.id.remark_textview));
		assertEquals("32.3", text(confirm, R.id.distance_textview));
		assertEquals("48.4", text(confirm, R.id.duration_textview));
		assertEquals("437", text(confirm, R.id.price_textview));
		assertEquals("402.04", text(confirm, R.id.price_textview2));
		assertEquals("12", text(confirm, R.id.price_per_km_textview));
		assertEquals("15", text(confirm, R.id.price_per_km_night_textview));

		confirm.findViewById(R.id.submit_button).performClick();
		assertEquals(confirm.getString(R.string.alert_order_success), dialogText());
		ok();
		// Clicking OK on the success alert starts Order for the new ride, which the server numbers
		// 11.
		Order order = Robolectric.buildActivity(Order.class, next(confirm)).setup().get();
		Backend.waitFor(() -> text(order, R.id.id_textview).equals("11"));
		assertEquals("Hong Kong Airport", text(order, R.id.to_address_textview));
		assertEquals("437", text(order, R.id.price_textview));
	}

	@Test
	public void confirmSaysWhenItCannotOrder() throws Exception {
		StandInServer server = Backend.start();
		signIn(1);
		Confirm confirm = Robolectric.buildActivity(Confirm.class, confirmIntent("Nowhere")).setup().get();
		// "Nowhere" gets no distance, so the failure alert shows as soon as the screen opens.
		assertEquals(confirm.getString(R.string.alert_distance_calculate_failed), dialogText());
		ok();
		confirm.findViewById(R.id.submit_button).performClick();
		assertEquals(confirm.getString(R.string.alert_distance_calculate_failed), dialogText());
		// Submitting with no distance shows the same alert again and never sends
		// InsertCustomerServlet, so no order is placed.
		assertFalse(server.requests().toString().contains("InsertCustomerServlet"));
		ok();

		// an account the server no longer has
		HashMap<String, Object> me = signIn(1);
		// The stored member now points at id 99, which the server has no row for, so pricing still
		// works but placing the order fails.
		me.put("id", 99);
		Utils.storeObject(confirm, "me", "me", me);
		confirm = Robolectric.buildActivity(Confirm.class, confirmIntent("Airport")).setup().get();
		// A copy in an effectively final variable, because the lambda below cannot capture
		// confirm, which is reassigned.
		Confirm c = confirm;
		Backend.waitFor(() -> text(c, R.id.price_textview).length() > 0);
		confirm.findViewById(R.id.submit_button).performClick();
		assertEquals(confirm.getString(R.string.alert_order_failed), dialogText());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void orderShowsRideDriverAndRefreshes() throws Exception {
		StandInServer server = Backend.start();
		signIn(1);
		Order order = order(2);
		ImageView photo = order.findViewById(R.id.driver_imageview);
		// The scores and the driver photo load separately and late, so the wait covers both before
		// anything is read.
		Backend.waitFor(() -> text(order, R.id.score4_textview).length() > 0 && photo.getDrawable() instanceof BitmapDrawable);
		// texts[i] goes with ids[i]; the two arrays must stay the same length and in the same
		// order.
		String[] texts = {"Not paid", "Order accepted", "Round trip", "Hong Kong Tsim Sha Tsui", "Shenzhen Futian", "0", "2",
				"2024/06/03 09:30", "2024/06/03 18:00", "38.6", "58.0", "927", "852.84", "12", "15",
				"Lee Ka Fai", "AB1234", "粵Z1234港", "Toyota Alphard", "0", "1", "2", "5", "12"};
		int[] ids = {R.id.customer_status_textview, R.id.driver_status_textview, R.id.service_type_textview, R.id.from_address_textview,
				R.id.to_address_textview, R.id.stop_textview, R.id.passenger_amount_textview, R.id.booking_time_textview,
				R.id.return_time_textview, R.id.distance_textview, R.id.duration_textview, R.id.price_textview, R.id.price_textview2,
				R.id.price_per_km_textview, R.id.price_per_km_night_textview, R.id.driver_name_textview, R.id.license_textview,
				R.id.license_textview2, R.id.car_type_textview, R.id.score0_textview, R.id.score1_textview, R.id.score2_textview,
				R.id.score3_textview, R.id.score4_textview};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(texts[i], text(order, ids[i]));
		}
		// NATIVE graphics mode gives real pixels. The photo is cut to a circle, so the corner
		// pixel is see-through (alpha 0) and the centre is opaque (alpha 255).
		Bitmap round = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		assertEquals(0, Color.alpha(round.getPixel(0, 0)));
		assertEquals(255, Color.alpha(round.getPixel(round.getWidth() / 2, round.getHeight() / 2)));

		// merchant_status 20 shows as "On the trip" once the woken poll reads it back.
		server.set("customers", 2, "merchant_status", 20);
		wake(Order.class);
		Backend.waitFor(() -> text(order, R.id.driver_status_textview).equals("On the trip"));
	}

	@Test
	public void orderWithNoOrderLoadedKeepsAsking() throws Exception {
		StandInServer server = Backend.start();
		signIn(4);
		// No customer_id extra and member 4, so no ride loads and Order keeps polling
		// SelectCustomerServlet.
		ActivityController<Order> screen = Robolectric.buildActivity(Order.class).setup();
		Order order = screen.get();
		wake(Order.class);
		// At least two requests means the first load plus at least one more poll after wake.
		Backend.waitFor(() -> server.requests().stream().filter(r -> r.contains("SelectCustomerServlet") && r.contains("user_id=4")).count() >= 2);
		assertEquals("", text(order, R.id.id_textview));

		// Keeps the thread from before pause, because resume puts a new thread in order.thread.
		Thread polling = order.thread;
		screen.pause();
		// join waits up to one second for pause to stop the poll, then the test checks that it has
		// ended.
		polling.join(1000);
		assertFalse(polling.isAlive());
		screen.resume();
		assertTrue(order.thread.isAlive());
	}

	@Test
	public void unpaidOrderPaysAcceptsAndCancels() throws Exception {
		StandInServer server = Backend.start();
		signIn(1);
		// merchant_status 0 is the unpaid state, which brings up the payment and accept buttons.
		server.set("customers", 2, "merchant_status", 0);
		Order order = order(2);
		order.findViewById(R.id.payment_button).performClick();
		Intent pay = next(order);
		assertEquals(com.zennonix.wxapi.WXPayEntry.class.getName(), pay.getComponent().getClassName());
		assertEquals(2, pay.getIntExtra("customer_id", -1));
		assertEquals("927", pay.getStringExtra("price"));

		// Each of the three buttons is refused on an unpaid ride. After OK, each starts a screen
		// that is given customer_id 2.
		for (int id : new int[] {R.id.phone_button, R.id.driver_button, R.id.location_button}) {
			order.findViewById(id).performClick();
			assertEquals(order.getString(R.string.alert_paid_failed), dialogText());
			ok();
			assertEquals(2, next(order).getIntExtra("customer_id", -1));
		}

		assertTrue(order.findViewById(R.id.accept_order_button).isShown());
		order.findViewById(R.id.accept_order_button).performClick();
		// Accepting writes merchant_status 1 on the server; the test polls the row, not the UI.
		Backend.waitFor(() -> server.get("customers", 2, "merchant_status").equals(1));

		order.findViewById(R.id.cancel_button0).performClick();
		assertEquals(order.getString(R.string.alert_cancel_order), dialogText());
		ok();
		Backend.waitFor(() -> text(order, R.id.driver_status_textview).equals("Cancelled by passenger"));
	}

	@Test
	public void orderOpensAddressesAlarmsAndLinks() throws Exception {
		Backend.start();
		signIn(1);
		Order order = order(2);
		order.findViewById(R.id.from_address_imageview).performClick();
		// Map addresses join region and address with no space, unlike the text shown on screen.
		assertEquals("Hong KongTsim Sha Tsui", next(order).getStringExtra("address"));
		order.findViewById(R.id.to_address_imageview).performClick();
		assertEquals("ShenzhenFutian", next(order).getStringExtra("address"));

		order.findViewById(R.id.booking_time_imageview).performClick();
		Intent alarm = next(order);
		// The alarm is set 30 minutes early: booking 09:30 gives 9:00, and return 18:00 gives
		// 17:30.
		assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
		assertEquals(9, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
		assertEquals(0, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
		order.findViewById(R.id.return_time_imageview).performClick();
		alarm = next(order);
		assertEquals(17, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
		assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));

		order.findViewById(R.id.fee_textview).performClick();
		assertEquals("http://203.0.113.10/index.jsp#outer_div1", next(order).getDataString());
		order.findViewById(R.id.rate_textview).performClick();
		assertEquals(RateList.class.getName(), next(order).getComponent().getClassName());
	}

	@Test
	public void finishedOrderAsksScoreAndUsesGift() throws Exception {
		StandInServer server = Backend.start();
		signIn(1);
		Order order = order(4);
		// A finished ride opens the score dialog on its own; the sleep and the looper idle let a
		// repeat poll run before the count shows only one.
		Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ScoreConfirmDialog);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ScoreConfirmDialog).count());
		Dialog stars = ShadowDialog.getLatestDialog();
		// The fifth star (star4) raises the merchant's score4 count on the server, which the test
		// waits for.
		stars.findViewById(R.id.star4_imageview).performClick();
		stars.findViewById(R.id.ok_button).performClick();
		Backend.waitFor(() -> server.get("merchants", 2, "score4").equals(8));

		order.findViewById(R.id.use_coin0_button).performClick();
		assertTrue(dialogText().endsWith(order.getString(R.string.alert_use_coin_success)));
		ok();
		// Using gift coin0 leaves 400 on the member's row; with coin0 set to 0, a second use
		// fails.
		assertEquals(400, server.get("members", 1, "coin0"));
		server.set("members", 1, "coin0", 0);
		order.findViewById(R.id.use_coin0_button).performClick();
		assertEquals(order.getString(R.string.alert_use_coin_failed), dialogText());
	}

	@Test
	public void paidOrderOpensDriverPhoneProfileAndMap() throws Exception {
		StandInServer server = Backend.start();
		signIn(1);
		// ACTION_CALL needs CALL_PHONE; the grant lets the phone button dial at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		Order order = order(3);
		Backend.waitFor(() -> text(order, R.id.car_type_textview).length() > 0);
		order.findViewById(R.id.phone_button).performClick();
		Intent call = next(order);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("+85261234567", call.getData().getSchemeSpecificPart());

		order.findViewById(R.id.driver_button).performClick();
		MerchantAccount driver = Robolectric.buildActivity(MerchantAccount.class, next(order)).setup().get();
		Backend.waitFor(() -> text(driver, R.id.name_textview).length() > 0
				&& ((ImageView) driver.findViewById(R.id.imageview0)).getDrawable() instanceof BitmapDrawable);
		// texts[i] goes with ids[i]; the empty string is the driver's missing third phone number.
		String[] texts = {"1", "Lee Ka Fai", "fai@example.com", "+85261234567", "+13912345678", "", "fai_driver", "Fai",
				"Cross-border driver", "0", "1", "2", "5", "12"};
		int[] ids = {R.id.id_textview, R.id.name_textview, R.id.email_textview, R.id.tel_no_textview, R.id.tel_no2_textview,
				R.id.tel_no3_textview, R.id.wechat_textview, R.id.nickname_textview, R.id.description_textview,
				R.id.score0_textview, R.id.score1_textview, R.id.score2_textview, R.id.score3_textview, R.id.score4_textview};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(texts[i], text(driver, ids[i]));
		}
		driver.findViewById(R.id.tel_no2_textview).performClick();
		assertEquals("+13912345678", next(driver).getData().getSchemeSpecificPart());

		order.findViewById(R.id.location_button).performClick();
		OrderMap orderMap = Robolectric.buildActivity(OrderMap.class, next(order)).setup().get();
		GoogleMap map = map(orderMap);
		Backend.waitFor(() -> !map.getMarkers().isEmpty());
		Marker marker = map.getMarkers().get(0);
		assertEquals("Fai", marker.getTitle());
		// The server holds GCJ-02 coordinates, longitude first. gcj02towgs84 returns them
		// longitude first too, so LatLng takes wgs[1] as latitude and wgs[0] as longitude.
		double[] wgs = CoordinateTransformUtil.gcj02towgs84(114.17, 22.30);
		assertEquals(new LatLng(wgs[1], wgs[0]), marker.getPosition());
		assertEquals(marker.getPosition(), map.getCameraPosition().target);

		// Moving the driver's latitude from 22.30 to 22.31 must move the same marker and the
		// camera, with no second marker added.
		server.set("merchants", 1, "latitude", "22.310000");
		wake(OrderMap.class);
		LatLng moved = new LatLng(CoordinateTransformUtil.gcj02towgs84(114.17, 22.31)[1], CoordinateTransformUtil.gcj02towgs84(114.17, 22.31)[0]);
		Backend.waitFor(() -> moved.equals(marker.getPosition()) && moved.equals(map.getCameraPosition().target));
		assertEquals(1, map.getMarkers().size());

		order.findViewById(R.id.location_button).performClick();
		// Snapshots the OrderMap threads that already exist, so the removeAll below leaves only
		// those started by the second screen.
		Set<Thread> polling = polling(OrderMap.class);
		ActivityController<OrderMap> again = Robolectric.buildActivity(OrderMap.class, next(order)).setup();
		// A full pause, stop, restart and resume cycle must still leave exactly one new polling
		// thread, not one per resume.
		again.pause().stop().restart().resume();
		Backend.waitFor(() -> !map(again.get()).getMarkers().isEmpty());
		Set<Thread> started = polling(OrderMap.class);
		started.removeAll(polling);
		assertEquals(1, started.size());
	}

	static GoogleMap map(Base screen) {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		return map[0];
	}

	/**
	 * The platform geocoder, which Robolectric lacks for getFromLocationName(String, int): answers the named place.
	 */
	@Implements(Geocoder.class)
	public static class ShadowPlaces {
		/**
		 * Static so the test can read what the screen asked for and on which thread.
		 */
		static String asked;
		static boolean onMain;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			asked = name;
			onMain = Looper.myLooper() == Looper.getMainLooper();
			// Always one fixed address, whatever name is asked, so the marker position in the test
			// is known ahead of time.
			Address a = new Address(Locale.US);
			a.setLatitude(22.2976);
			a.setLongitude(114.1722);
			List<Address> l = new ArrayList<Address>();
			l.add(a);
			return l;
		}
	}

	@Test
	@Config(shadows = ShadowPlaces.class)
	public void addressMapShowsThePlace() throws Exception {
		Backend.start();
		signIn(1);
		Order order = order(2);
		order.findViewById(R.id.from_address_imageview).performClick();
		Map screen = Robolectric.buildActivity(Map.class, next(order)).setup().get();
		Backend.waitFor(() -> !map(screen).getMarkers().isEmpty());
		assertEquals("Hong KongTsim Sha Tsui", ShadowPlaces.asked);
		// The address lookup must run off the main thread; onMain records which thread made the
		// call.
		assertFalse(ShadowPlaces.onMain);
		GoogleMap map = map(screen);
		Marker marker = map.getMarkers().get(0);
		assertEquals("Hong KongTsim Sha Tsui", marker.getTitle());
		assertEquals(new LatLng(22.2976, 114.1722), marker.getPosition());
		assertEquals(marker.getPosition(), map.getCameraPosition().target);

		screen.findViewById(R.id.qrcode_imageview).performClick();
		assertEquals(QRCode.class.getName(), next(screen).getComponent().getClassName());
		screen.findViewById(R.id.share_imageview).performClick();
		assertEquals(Intent.ACTION_CHOOSER, next(screen).getAction());
		screen.findViewById(R.id.account_imageview).performClick();
		assertEquals(UpdateAccount.class.getName(), next(screen).getComponent().getClassName());
	}

	/**
	 * The live threads running code of the given class's inner classes, as the app's polling threads do.
	 */
	static Set<Thread> polling(Class<?> c) {
		// A HashSet, so a thread with several matching frames is counted once.
		Set<Thread> threads = new HashSet<Thread>();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : e.getValue()) {
				// Inner classes, lambdas and anonymous classes are named Outer$..., so this
				// matches threads running code nested in c, not c itself.
				if (f.getClassName().startsWith(c.getName() + "$")) {
					threads.add(e.getKey());
				}
			}
		}
		return threads;
	}
}
