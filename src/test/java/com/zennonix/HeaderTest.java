package com.zennonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HeaderTest {

	/**
	 * Both location permissions, used when granting them and as the array passed back in
	 * permission results.
	 */
	static String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

	@Test
	public void headerButtons() throws Exception {
		Backend.start();
		Backend.signIn();
		Activity account = Robolectric.buildActivity(UpdateAccount.class).setup().get();
		// The header's QR code and account buttons start their screens, and back finishes the
		// current one.
		account.findViewById(R.id.qrcode_imageview).performClick();
		assertEquals(".QRCode", HomeTest.nextName(account));
		account.findViewById(R.id.account_imageview).performClick();
		assertEquals(".UpdateAccount", HomeTest.nextName(account));
		account.findViewById(R.id.back_imageview).performClick();
		assertTrue(account.isFinishing());

		SerializableObject product = new SerializableObject();
		// Product data is fetched with Utils.getData and passed to the Product screen wrapped in a
		// SerializableObject under the extra another.
		product.object = Utils.getData("http://203.0.113.18/zennonix/SelectProductServlet?member_type=0&device_type=0&id=1", account);
		Activity page = Robolectric.buildActivity(Product.class, new Intent().putExtra("another", product)).setup().get();
		((TextView) page.findViewById(R.id.search_edittext)).setText("Scarf");
		page.findViewById(R.id.search_imageview).performClick();
		// Searching from the product page opens ProductList2 with the typed key.
		Intent search = Backend.next(page);
		assertEquals(".ProductList2", search.getComponent().getShortClassName());
		assertEquals("Scarf", search.getStringExtra("search_key"));

		final Order order = Robolectric.buildActivity(Order.class, new Intent().putExtra("customer_id", 1)).setup().get();
		// Order 1's price arrives from the server, so the test waits for 387 before paying; the
		// payment screen's coin button then opens RechargeList.
		Backend.waitFor(() -> "387".equals(((TextView) order.findViewById(R.id.price_textview)).getText().toString()));
		order.findViewById(R.id.payment_button).performClick();
		Activity payment = Robolectric.buildActivity(com.zennonix.wxapi.WXPayEntry.class, Backend.next(order)).setup().get();
		payment.findViewById(R.id.coin_textview).performClick();
		assertEquals(".RechargeList", HomeTest.nextName(payment));
	}

	/**
	 * Needs the surefire argLine --add-opens java.base/java.io=ALL-UNNAMED: Robolectric closes the
	 * media file through java.io.FileDescriptor.
	 */
	@Test
	public void shareTheApp() throws Exception {
		Backend.start();
		Backend.signIn();
		Activity account = Robolectric.buildActivity(UpdateAccount.class).setup().get();
		account.findViewById(R.id.share_imageview).performClick();
		// The started intent carries the actual send intent in EXTRA_INTENT, and that intent must
		// attach a stream and mention the download page.
		Intent share = Backend.next(account).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://203.0.113.20/download.html"));
	}

	@Test
	public void noNetworkClosesScreen() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the screen shows the no-network alert, and its OK button
		// finishes the screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity about = Robolectric.buildActivity(AboutUs.class).setup().get();
		assertEquals(about.getString(R.string.alert_no_network_title), AccountTest.message());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		assertTrue(about.isFinishing());
	}

	/**
	 * Waits until the app has a GPS request registered, because a fix simulated before that would
	 * reach no listener; it then expects a location request in which the fix 22.3193, 114.1694
	 * arrives as 22.316551, 114.174367.
	 */
	static void sendsFix(StandInServer server, LocationManager gps) throws Exception {
		Backend.waitFor(() -> !shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.3193);
		fix.setLongitude(114.1694);
		shadowOf(gps).simulateLocation(fix);
		Backend.waitFor(() -> server.requests().contains(
				"/zennonix/UpdateMemberLocationServlet?member_type=0&device_type=0&id=1&latitude=22.316551&longitude=114.174367"));
	}

	@Test
	public void locationFixIsSentAsGcj02() throws Exception {
		StandInServer server = Backend.start();
		Backend.signIn();
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		Robolectric.buildActivity(AboutUs.class).setup();
		sendsFix(server, gps);
		// The server stores the converted latitude for member 1.
		assertEquals("22.316551", server.get("members", 1, "latitude"));
	}

	@Test
	public void locationStopsWithTheScreen() throws Exception {
		Backend.start();
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		ActivityController<AboutUs> about = Robolectric.buildActivity(AboutUs.class).setup();
		Backend.waitFor(() -> !shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		// Destroying the screen removes its GPS request.
		about.destroy();
		assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		// A screen that is created and destroyed without being started must not register a request
		// later either; the 2.5 s sleep and the idle let any delayed work run first.
		Robolectric.buildActivity(AboutUs.class).create().destroy();
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void locationAllowedAtSecondAsk() throws Exception {
		StandInServer server = Backend.start();
		Backend.signIn();
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
		int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
		// Denying the first request, code 1001, makes the screen ask again with code 1002, and
		// granting that one leads to a fix being sent.
		about.onRequestPermissionsResult(1001, LOCATION, denied);
		Backend.waitFor(() -> shadowOf(about).getLastRequestedPermission() != null
				&& shadowOf(about).getLastRequestedPermission().requestCode == 1002);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		about.onRequestPermissionsResult(1002, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		sendsFix(server, gps);
	}
}
