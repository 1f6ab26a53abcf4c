/*
 * Tests the payment screens reached from a ride order, plus the coin shop, against the test
 * backend. pay presses an order's payment button, keeps the started intent in asked, and builds
 * WXPayEntry from it. Each test then presses one payment button and checks the confirm dialogs,
 * the server's coin and order state, the URL loaded into the payment web view, or the activity
 * started next. asked is later used to hand the payment result back to the order. Other cases
 * cover a signed-out payer, the wallet QR screen, and PaypalPayment built from the same extras.
 */
package com.zennonix;

import static com.zennonix.RideTest.dialogText;
import static com.zennonix.Backend.next;
import static com.zennonix.RideTest.ok;
import static com.zennonix.RideTest.order;
import static com.zennonix.RideTest.signIn;
import static com.zennonix.Backend.text;
import static com.zennonix.RideTest.wake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zennonix.wxapi.WXPayEntry;

import common.Utils;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RidePaymentTest {

	/**
	 * The payment screen as the order's Pay button opens it.
	 */
	static Intent asked;

	/**
	 * Waits until the RMB price is filled in, which shows the screen has loaded.
	 */
	static WXPayEntry pay(Order order) throws Exception {
		order.findViewById(R.id.payment_button).performClick();
		asked = next(order);
		WXPayEntry pay = Robolectric.buildActivity(WXPayEntry.class, asked).setup().get();
		Backend.waitFor(() -> text(pay, R.id.price_rmb_textview).length() > 0);
		return pay;
	}

	/**
	 * Returns the last URL loaded into the screen's payment web view.
	 */
	static String page(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.payment_webview)).getLastLoadedUrl();
	}

	@Test
	public void coinPaymentPaysTheOrder() throws Exception {
		StandInServer server = Backend.start();
		signIn(1);
		Order order = order(2);
		WXPayEntry pay = pay(order);
		// Order 2 shows the original price 927, the payable amount 927.0 and 852.8 in RMB.
		assertEquals("927", text(pay, R.id.original_price_textview));
		assertEquals("927.0", text(pay, R.id.price_textview));
		assertEquals("852.8", text(pay, R.id.price_rmb_textview));

		// Confirming a coin charge leaves member 1 with 4073 coins and finishes with RESULT_OK. It
		// also updates the locally stored me map, whose coin reads back as a Double.
		pay.findViewById(R.id.charge_submit_button).performClick();
		assertEquals(pay.getString(R.string.dialog_confirm_charge), dialogText());
		ok();
		assertEquals(pay.getString(R.string.alert_transaction_success), dialogText());
		assertEquals(4073, server.get("members", 1, "coin"));
		ok();
		assertTrue(pay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		Backend.waitFor(() -> Double.valueOf(4073).equals(Utils.loadObject(pay, "me", "me", HashMap.class).get("coin")));

		// Feeding the result back to the order through asked makes the order refresh to Paid.
		shadowOf(order).receiveResult(asked, Activity.RESULT_OK, new Intent());
		Backend.waitFor(() -> text(order, R.id.customer_status_textview).equals("Paid"));
	}

	@Test
	public void coinPaymentWithTooFewCoinsLeadsToRecharge() throws Exception {
		StandInServer server = Backend.start();
		signIn(2);
		// Member 2 cannot pay order 6 with coins. After the failure message the screen opens
		// RechargeList, order 6 keeps status 0, and the member stays at 10 coins.
		WXPayEntry pay = pay(order(6));
		pay.findViewById(R.id.charge_submit_button).performClick();
		dialogText();
		ok();
		assertEquals(pay.getString(R.string.alert_transaction_failed2), dialogText());
		ok();
		assertEquals(RechargeList.class.getName(), next(pay).getComponent().getClassName());
		assertEquals(0, server.get("customers", 6, "status"));
		assertEquals(10, server.get("members", 2, "coin"));
	}

	@Test
	public void paypalLoadsItsPageAndPollsUntilPaid() throws Exception {
		StandInServer server = Backend.start();
		signIn(1);
		WXPayEntry pay = pay(order(2));
		// The PayPal page URL carries the payer, the order, the merchant, the price and the coin
		// count, with the merchant licence percent-encoded in UTF-8.
		pay.findViewById(R.id.paypal_submit_button).performClick();
		assertTrue(page(pay).startsWith("http://203.0.113.10/zennonix/paypal_payment.jsp?user_id=1&user_name=Chan Siu Ming"
				+ "&customer_id=2&merchant_id=1&merchant_name=Lee+Ka+Fai&merchant_license=%E7%B2%B5Z1234%E6%B8%AF%2CAB1234&price=927.0&coin=0"));
		assertTrue(pay.findViewById(R.id.payment_layout).isShown());
		// A wake makes the screen query order 2. The screen stays open until markPaid, and the
		// next wake finishes it.
		wake(WXPayEntry.class);
		Backend.waitFor(() -> server.requests().contains("/zennonix/SelectCustomerServlet?member_type=0&device_type=0&id=2"));
		assertTrue(!pay.isFinishing());
		server.markPaid(2);
		wake(WXPayEntry.class);
		Backend.waitFor(() -> pay.isFinishing());
	}

	@Test
	public void unionPayOnlyForChinaAccounts() throws Exception {
		Backend.start();
		signIn(1);
		WXPayEntry pay = pay(order(2));
		pay.findViewById(R.id.unionpay_submit_button).performClick();
		assertEquals(pay.getString(R.string.alert_not_activate), dialogText());

		signIn(3);
		WXPayEntry china = pay(order(7));
		china.findViewById(R.id.unionpay_submit_button).performClick();
		assertEquals("http://203.0.113.10/zennonix/paydollar_payment.jsp?user_id=3&user_name=Li Wei&customer_id=7&price=481.0&coin=0"
				+ "&payment_method=CHINAPAY", page(china));
	}

	@Test
	public void signedOutPaymentOpensLogin() throws Exception {
		Backend.start();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WXPayEntry.class).putExtra("customer_id", 2).putExtra("price", "927");
		WXPayEntry pay = Robolectric.buildActivity(WXPayEntry.class, i).setup().get();
		assertEquals(Login.class.getName(), next(pay).getComponent().getClassName());
		assertEquals("927", text(pay, R.id.original_price_textview));
	}

	/**
	 * Native graphics mode lets the QR code render as a real bitmap.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void walletsSaveTheirQrCodeAndOpenTheApp() throws Exception {
		Backend.start();
		signIn(1);
		WXPayEntry pay = pay(order(2));
		int[] buttons = {R.id.alipay_submit_button, R.id.wechat_submit_button, R.id.payme_submit_button};
		// Each wallet button starts ChinaPayment with its index in the pay extra, 0 to 2 in button
		// order.
		for (int i = 0; i < 3; i++) {
			pay.findViewById(buttons[i]).performClick();
			Intent wallet = next(pay);
			assertEquals(ChinaPayment.class.getName(), wallet.getComponent().getClassName());
			assertEquals(i, wallet.getIntExtra("pay", -1));
		}

		// Registering a launcher activity for the wallet package gives the screen an app to open.
		// The pictures directory must exist before the QR image can be saved there.
		ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wechat);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wechat, launcher);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();

		// With pay set to 1, the screen shows the wallet's agreement text and a QR bitmap. Its
		// button saves wechat.jpg, and once the success dialog is dismissed it launches the wallet
		// package.
		ChinaPayment qr = Robolectric.buildActivity(ChinaPayment.class, new Intent(pay, ChinaPayment.class).putExtra("pay", 1)).setup().get();
		assertEquals(qr.getString(R.string.wechat_payment_agreement), text(qr, R.id.qrcode_agreement_textview));
		assertTrue(((ImageView) qr.findViewById(R.id.qrcode_imageview2)).getDrawable() instanceof BitmapDrawable);
		qr.findViewById(R.id.payment_button).performClick();
		assertEquals(qr.getString(R.string.alert_download_success_wechat), dialogText());
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wechat.jpg").isFile());
		ok();
		assertEquals("com.tencent.mm", next(qr).getComponent().getPackageName());
	}

	@Test
	public void paypalPaymentLoadsTheOrdersPage() throws Exception {
		Backend.start();
		signIn(1);
		Order order = order(2);
		order.findViewById(R.id.payment_button).performClick();
		// Reuses the extras of the order's payment intent but targets PaypalPayment, whose page
		// uses a different host and has no coin field. Back returns to Order.
		Intent extras = next(order).setClass(order, PaypalPayment.class);
		PaypalPayment paypal = Robolectric.buildActivity(PaypalPayment.class, extras).setup().get();
		assertTrue(page(paypal).startsWith("http://203.0.113.18/zennonix/paypal_payment.jsp?user_id=1&customer_id=2&merchant_name=Lee+Ka+Fai"
				+ "&merchant_license=%E7%B2%B5Z1234%E6%B8%AF%2CAB1234&price=927&invoice="));
		paypal.onBackPressed();
		assertEquals(Order.class.getName(), next(paypal).getComponent().getClassName());
	}

	@Test
	public void shopLoadsThePaypalPageForEachAmount() throws Exception {
		Backend.start();
		signIn(1);
		Shop shop = Robolectric.buildActivity(Shop.class).setup().get();
		// Each coin button loads the PayPal page with its own amount as the price.
		int[] buttons = {R.id.buy_1000_coin_button, R.id.buy_5000_coin_button, R.id.buy_10000_coin_button};
		int[] amounts = {1000, 5000, 10000};
		for (int i = 0; i < 3; i++) {
			shop.findViewById(buttons[i]).performClick();
			assertTrue(page(shop).startsWith("http://203.0.113.10/zennonix/paypal_payment.jsp?user_id=1&price=" + amounts[i] + "&invoice="));
		}
	}
}
