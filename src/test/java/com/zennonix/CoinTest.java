package com.zennonix;

import static com.zennonix.Backend.signIn;
import static com.zennonix.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;

/**
 * Recharge packages, exchange rates, payment history and gifts.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinTest {

	/**
	 * Returns the menu list once its adapter is set; screens that load rows from the server have
	 * no adapter until then, and waitFor fails after 10 s.
	 */
	static ListView loadedList(Base screen) throws Exception {
		final ListView list = screen.findViewById(R.id.menu);
		Backend.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/**
	 * Resource id that the drawable in the given ImageView was created from, so a flag icon can be
	 * compared with R.drawable values.
	 */
	static int flag(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rechargeListsPackagesAndSignedOutTapOpensLogin() throws Exception {
		Backend.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RechargeList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		RechargeList recharge = Robolectric.buildActivity(RechargeList.class, intent).setup().get();
		ListView list = recharge.findViewById(R.id.menu);
		// Three packages are listed, and the third row's title and coin count are checked as
		// rendered.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Top up HK$200000.0", text(row, R.id.title_textview));
		assertEquals("Get coins x204200", text(row, R.id.content_textview));
		// The row is tapped while signed out, so the screen must start Login.
		list.performItemClick(row, 2, 2);
		assertEquals(Login.class.getName(), shadowOf(recharge).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ratesShowBothWaysWithFlagsAndChargeListWithLabels() throws Exception {
		// Rate 1 is set to 0.8 on the server; the reverse row shows 1 / 0.8 = 1.25, and both are
		// printed to four decimals.
		Backend.start().set("rates", 1, "rate", 0.8);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ListView list = loadedList(Robolectric.buildActivity(RateList.class, intent).setup().get());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("HK$ RMB 0.8000", text(row, R.id.title_textview0) + " " + text(row, R.id.title_textview1) + " " + text(row, R.id.content_textview));
		assertEquals(R.drawable.hk, flag(row, R.id.title_flag0));
		assertEquals(R.drawable.cn, flag(row, R.id.title_flag1));
		row = list.getAdapter().getView(1, null, list);
		assertEquals("RMB HK$ 1.2500", text(row, R.id.title_textview0) + " " + text(row, R.id.title_textview1) + " " + text(row, R.id.content_textview));
		assertEquals(R.drawable.cn, flag(row, R.id.title_flag0));
		assertEquals(R.drawable.hk, flag(row, R.id.title_flag1));

		// ChargeList reads the same rates but labels its rows with currency codes, and the first
		// icon of its second row is the generic image.
		list = loadedList(Robolectric.buildActivity(ChargeList.class).setup().get());
		row = list.getAdapter().getView(0, null, list);
		assertEquals("HKD to RMB 0.8000", text(row, R.id.title_textview) + " " + text(row, R.id.content_textview));
		row = list.getAdapter().getView(1, null, list);
		assertEquals("RMB to HKD 1.2500", text(row, R.id.title_textview) + " " + text(row, R.id.content_textview));
		assertEquals(R.drawable.ic_image, flag(row, R.id.title_flag0));
	}

	@Test
	public void paymentsPageWithMoreAndReloadWithRefresh() throws Exception {
		StandInServer server = Backend.start();
		// Adds payments 4 to 30 for member 1, so the full list reaches 30 rows, more than the
		// first page of 24.
		for (int id = 4; id <= 30; id++) {
			server.set("member_payments", id, "user_id", 1);
			server.set("member_payments", id, "order_id", id);
			server.set("member_payments", id, "product_id", 0);
			server.set("member_payments", id, "purchase_time", "1717600000000");
		}
		signIn();
		PaymentList payments = Robolectric.buildActivity(PaymentList.class).setup().get();
		final ListView list = loadedList(payments);
		assertEquals(24, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("10 4 " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(1717490000000L)),
				text(row, R.id.order_id_textview) + " " + text(row, R.id.product_id_textview) + " " + text(row, R.id.date_textview));

		// The more button acts on a touch-down, so a raw ACTION_DOWN event is sent instead of a
		// click; the next page brings the count to 30.
		payments.findViewById(R.id.more_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Backend.waitFor(() -> list.getAdapter().getCount() == 30);
		// Selecting the last row and letting layout run for 100 ms brings it on screen, where it
		// must show order 30.
		list.setSelection(29);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("30", text(list.getChildAt(list.getChildCount() - 1), R.id.order_id_textview));

		// Refresh reloads from the first page: the count falls back to 24 and payment 1's new
		// order id 99 shows in row 0.
		server.set("member_payments", 1, "order_id", 99);
		payments.findViewById(R.id.refresh_button).performClick();
		Backend.waitFor(() -> list.getAdapter().getCount() == 24);
		assertEquals("99", text(list.getAdapter().getView(0, null, list), R.id.order_id_textview));
	}

	/**
	 * How many of the row's five coin views are visible, from 0 to 5.
	 */
	static int coins(View row) {
		int n = 0;
		for (int id : new int[] {R.id.coin0, R.id.coin1, R.id.coin2, R.id.coin3, R.id.coin4}) {
			n += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return n;
	}

	@Test
	public void giftsDrawCoinsFiveToARowAndGiftButtonOpensOrder() throws Exception {
		// Member 1 gets 502 coins; once signed in, the list has 103 rows and its last four rows
		// show 5, 2, 0 and 0 coins.
		Backend.start().set("members", 1, "coin0", 502);
		GiftList gifts = Robolectric.buildActivity(GiftList.class).setup().get();
		// Discards whatever the screen started while loading, so the next check sees only what the
		// gift button started.
		shadowOf(gifts).getNextStartedActivity();
		gifts.findViewById(R.id.gift_button_textview).performClick();
		assertEquals(Login.class.getName(), shadowOf(gifts).getNextStartedActivity().getComponent().getClassName());

		signIn();
		gifts = Robolectric.buildActivity(GiftList.class).setup().get();
		final TextView gift = gifts.findViewById(R.id.gift_button_textview);
		Backend.waitFor(() -> gift.getText().toString().equals("Free Ride Coupon coinX100"));
		assertEquals("One ride up to HK$100 off", text(gift.getRootView(), R.id.gift_remark_textview));
		ListView list = gifts.findViewById(R.id.menu);
		assertEquals(103, list.getAdapter().getCount());
		// Scrolls one list height at a time and lets layout run until row 102 is drawn, so the
		// last four children are the final rows.
		while (list.getLastVisiblePosition() < 102) {
			list.scrollListBy(list.getHeight());
			shadowOf(Looper.getMainLooper()).idle();
		}
		int last = list.getChildCount() - 1;
		assertEquals("5 2 0 0", coins(list.getChildAt(last - 3)) + " " + coins(list.getChildAt(last - 2)) + " "
				+ coins(list.getChildAt(last - 1)) + " " + coins(list.getChildAt(last)));

		gift.performClick();
		assertEquals(Order.class.getName(), shadowOf(gifts).getNextStartedActivity().getComponent().getClassName());
	}
}
