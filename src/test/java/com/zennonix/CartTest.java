package com.zennonix;

import static com.zennonix.Backend.next;
import static com.zennonix.ShopTest.open;
import static com.zennonix.ShopTest.row;
import static com.zennonix.Backend.signIn;
import static com.zennonix.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.zennonix.wxapi.ProductWXPayEntry;

import common.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Stores one cart line under the key id; the later assertions show that the fourth field is
	 * the quantity and the fifth the unit price. Id 1 gets the tea box name and any other id gets
	 * the cookies, so put(1, 2, "110.0") stores 1&0&Green Tea Gift Box&2&110.0&1&3.
	 */
	static void put(int id, int amount, String price) {
		Utils.storeObject(app(), "cart", "" + id, id + "&0&" + (id == 1 ? "Green Tea Gift Box" : "Almond Cookies") + "&"
				+ amount + "&" + price + "&1&3");
	}

	/**
	 * Every stored cart line, which the tests compare as a list whose first entry is item 1.
	 */
	static List<String> cart() {
		return Utils.loadAllObject(app(), "cart", String.class);
	}

	/**
	 * The paid flag the app writes after a payment: null until one has been recorded, and "1" once
	 * it has.
	 */
	static String paid() {
		return Utils.loadObject(app(), "paid_message", "paid_message", String.class);
	}

	/**
	 * Message text of the most recent dialog, or null when no dialog was shown or the dialog has
	 * no message view.
	 */
	static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		android.widget.TextView t = d == null ? null : d.findViewById(R.id.message_textview);
		return t == null ? null : t.getText().toString();
	}

	/**
	 * Last URL loaded into the payment web view, or null until the app has loaded one; the tests
	 * poll it to know that the order requests have come back.
	 */
	static String webUrl(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.payment_webview)).getLastLoadedUrl();
	}

	@Test
	public void cartListsChangesDeletesClearsAndChecksOut() throws Exception {
		Backend.start();
		signIn();
		put(1, 2, "110.0");
		put(2, 1, "56.0");
		final ProductCartList c = Robolectric.buildActivity(ProductCartList.class).setup().get();
		final View first = row(c, 0);
		assertEquals(Arrays.asList("Green Tea Gift Box", "110.0", "2"), Arrays.asList(text(first, R.id.name_textview),
				text(first, R.id.price_textview), text(first, R.id.amount_edittext)));
		// Row images load in the background, so the test waits for the drawable before going on.
		Backend.waitFor(() -> ((ImageView) first.findViewById(R.id.imageview)).getDrawable() != null);
		ShopTest.imageComesBack(c);
		first.findViewById(R.id.add_button).performClick();
		assertEquals("3", text(first, R.id.amount_edittext));
		first.findViewById(R.id.minus_button).performClick();
		first.findViewById(R.id.minus_button).performClick();
		// Add raised 2 to 3, and two minus taps leave 1; each change is already written to
		// storage.
		assertEquals("1&0&Green Tea Gift Box&1&110.0&1&3", cart().get(0));
		// Back to 2, so checkout charges 2 x 110.0 + 1 x 56.0 = 276.0 for 2 + 1 = 3 items.
		first.findViewById(R.id.add_button).performClick();

		c.findViewById(R.id.purchase_button).performClick();
		Intent pay = next(c);
		assertEquals(ProductWXPayEntry.class.getName(), pay.getComponent().getClassName());
		// The cart sends payment_id 3, while the other tests open the payment screen with 2 and 1;
		// the price travels as a string.
		assertEquals(3, pay.getIntExtra("payment_id", -1));
		assertEquals(3, pay.getIntExtra("amount", -1));
		assertEquals("276.0", pay.getStringExtra("price"));

		// Deleting the second row removes it from the list and from storage; the adapter updates
		// asynchronously, hence the wait, and clear then empties both.
		row(c, 1).findViewById(R.id.cancel_button).performClick();
		Backend.waitFor(() -> c.getAdapter().getCount() == 1);
		assertEquals(1, cart().size());
		c.findViewById(R.id.clear_button).performClick();
		Backend.waitFor(() -> c.getAdapter().getCount() == 0);
		assertTrue(cart().isEmpty());
	}

	/**
	 * Add at 20 and minus at 1 leave both lines as they were, so the quantity stays within 1 to
	 * 20; no sign-in is needed to edit the cart.
	 */
	@Test
	public void quantityStaysWithinOneToTwenty() throws Exception {
		Backend.start();
		put(1, 20, "110.0");
		put(2, 1, "56.0");
		ProductCartList c = Robolectric.buildActivity(ProductCartList.class).setup().get();
		row(c, 0).findViewById(R.id.add_button).performClick();
		row(c, 1).findViewById(R.id.minus_button).performClick();
		assertEquals(Arrays.asList("1&0&Green Tea Gift Box&20&110.0&1&3", "2&0&Almond Cookies&1&56.0&1&3"), cart());
	}

	@Test
	public void signedOutCheckoutAndPaymentOpenLogin() throws Exception {
		Backend.start();
		put(1, 1, "110.0");
		ProductCartList c = Robolectric.buildActivity(ProductCartList.class).setup().get();
		c.findViewById(R.id.purchase_button).performClick();
		assertEquals(Login.class.getName(), next(c).getComponent().getClassName());

		// The three payment kinds used in the other tests, all opened while signed out: each one
		// starts Login and finishes.
		Intent single = new Intent(app(), ProductWXPayEntry.class).putExtra("payment_id", 2).putExtra("price", "88").putExtra("amount", 1);
		for (Intent i : new Intent[] {single, new Intent(single).putExtra("payment_id", 3), new Intent(single).putExtra("payment_id", 1)}) {
			ProductWXPayEntry p = open(ProductWXPayEntry.class, i);
			assertEquals(Login.class.getName(), next(p).getComponent().getClassName());
			assertTrue(p.isFinishing());
		}
		// as WeChat's callback opens it, with no payment
		assertFalse(open(ProductWXPayEntry.class, new Intent(app(), ProductWXPayEntry.class)).isFinishing());
	}

	@Test
	public void cartPaypalMakesOneOrderPerItemAndWaitsForPayment() throws Exception {
		StandInServer server = Backend.start();
		signIn();
		put(1, 2, "110.0");
		put(2, 1, "56.0");
		ProductCartList c = Robolectric.buildActivity(ProductCartList.class).setup().get();
		c.findViewById(R.id.purchase_button).performClick();
		final ProductWXPayEntry p = open(ProductWXPayEntry.class, next(c));
		// The payment screen joins both names with a newline and shows the quantity 3, the total
		// 276.0 in two places, and an address that is already filled in.
		assertEquals(Arrays.asList("Green Tea Gift Box\nAlmond Cookies", "3", "276.0", "276.0", "1 Queen's Road Central"),
				Arrays.asList(text(p, R.id.name_textview).trim(), text(p, R.id.amount_textview), text(p, R.id.price_textview),
						text(p, R.id.total_price_textview), text(p, R.id.address_textview)));

		// WeChat and Alipay only raise the payment-ready alert here.
		p.findViewById(R.id.wechat_submit_button).performClick();
		assertEquals(p.getString(R.string.alert_payment_ready), dialogMessage());
		p.findViewById(R.id.alipay_submit_button).performClick();
		assertEquals(p.getString(R.string.alert_payment_ready), dialogMessage());

		p.findViewById(R.id.paypal_submit_button).performClick();
		Backend.waitFor(() -> webUrl(p) != null);
		// The PayPal URL carries both new customer rows, 11 and 12, in either order, joined by a
		// comma and followed by _ and digits, plus the total 276.0.
		assertTrue(webUrl(p), webUrl(p).matches(".*paypal_payment\\.jsp\\?customer_id=(11,12|12,11)_\\d+&coin=0&price=276\\.0"));
		// Both orders share one group_id.
		assertEquals(server.get("customers", 11, "group_id"), server.get("customers", 12, "group_id"));
		String inserts = server.requests().toString();
		// One insert per cart line, each priced at quantity times unit price: 2 x 110.0 = 220.0
		// and 1 x 56.0 = 56.0.
		assertTrue(inserts, inserts.contains("product_id=1&amount=2&coin=0&price=220.0"));
		assertTrue(inserts, inserts.contains("product_id=2&amount=1&coin=0&price=56.0"));
		assertEquals(0, server.get("customers", 11, "status"));
		assertNull(paid());
		server.markPaid(11);
		server.markPaid(12);
		Backend.waitFor(() -> "1".equals(paid()));
	}

	@Test
	public void singleProductPaypalChargesTheQuantity() throws Exception {
		StandInServer server = Backend.start();
		signIn();
		// payment_id 2 opens a single product with quantity 3 at price 88, shown as 88.0 with a
		// total of 3 x 88 = 264.0.
		Intent i = new Intent(app(), ProductWXPayEntry.class).putExtra("payment_id", 2).putExtra("item_id", 1)
				.putExtra("item_name", "Green Tea Gift Box").putExtra("merchant_id", 3).putExtra("merchant_name", "Zennonix Mart")
				.putExtra("price", "88").putExtra("amount", 3);
		final ProductWXPayEntry p = open(ProductWXPayEntry.class, i);
		assertEquals(Arrays.asList("Green Tea Gift Box", "88.0", "264.0"), Arrays.asList(text(p, R.id.name_textview),
				text(p, R.id.price_textview), text(p, R.id.total_price_textview)));
		((android.widget.TextView) p.findViewById(R.id.address_textview)).setText("2 New Road");
		// The address typed before submitting, not the one shown at first, is what the order row
		// must hold.
		p.findViewById(R.id.paypal_submit_button).performClick();
		Backend.waitFor(() -> webUrl(p) != null);
		// Exactly one customer row, 11, charged the total 264.0.
		assertTrue(webUrl(p), webUrl(p).matches(".*customer_id=11_\\d+&coin=0&price=264\\.0"));
		assertEquals(Arrays.asList(3, "264.0", "2 New Road", 0), Arrays.asList(server.get("customers", 11, "amount"),
				server.get("customers", 11, "price"), server.get("customers", 11, "address"), server.get("customers", 11, "status")));
		server.markPaid(11);
		Backend.waitFor(() -> "1".equals(paid()));
	}

	@Test
	public void itemPaymentOrdersOneAndStopsPollingWhenLeft() throws Exception {
		StandInServer server = Backend.start();
		signIn();
		// payment_id 1 comes with no amount extra, and the order is stored with amount 1 at 88.0.
		ActivityController<ProductWXPayEntry> c = Robolectric.buildActivity(ProductWXPayEntry.class, new Intent(app(), ProductWXPayEntry.class)
				.putExtra("payment_id", 1).putExtra("item_id", 1).putExtra("item_name", "Green Tea Gift Box").putExtra("price", "88")).setup();
		final ProductWXPayEntry p = c.get();
		// Threads are snapshotted before the tap so that the polling thread the payment starts can
		// be told apart from threads already running.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		p.findViewById(R.id.paypal_submit_button).performClick();
		Backend.waitFor(() -> webUrl(p) != null);
		assertEquals(Arrays.asList(1, "88.0"), Arrays.asList(server.get("customers", 11, "amount"), server.get("customers", 11, "price")));
		Set<Thread> polling = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		polling.removeAll(before);
		// Keeps only new threads whose class is a nested UpdateThread, and exactly one must exist.
		polling.removeIf(t -> !t.getClass().getName().endsWith("$UpdateThread"));
		assertEquals(1, polling.size());
		// Taking the screen through pause, stop and destroy must end that thread within the 10 s
		// that waitFor allows.
		c.pause().stop().destroy();
		Backend.waitFor(() -> !polling.iterator().next().isAlive());
	}

	@Test
	public void weChatCallbackStoresOnlyAReportedSuccess() throws Exception {
		Backend.start();
		signIn();
		// Started with no extras, as the WeChat callback opens it; a further intent finishes the
		// screen, and only an onResp with ERR_OK stores "1", while -2 stores nothing.
		ActivityController<ProductWXPayEntry> wx = Robolectric.buildActivity(ProductWXPayEntry.class,
				new Intent(app(), ProductWXPayEntry.class)).setup();
		wx.newIntent(new Intent(app(), ProductWXPayEntry.class));
		assertTrue(wx.get().isFinishing());
		assertNull(paid());
		wx.get().onResp(resp(-2));
		assertNull(paid());
		wx.get().onResp(resp(BaseResp.ErrCode.ERR_OK));
		assertEquals("1", paid());
	}

	/**
	 * A bare response of type 5 carrying the given error code, which is fed to onResp directly.
	 */
	static BaseResp resp(int code) {
		BaseResp r = new BaseResp() {
			@Override
			public int getType() {
				return 5;
			}
		};
		r.errCode = code;
		return r;
	}
}
