/*
 * Tests the order search, the paged order list and the group list against the test backend, signed
 * in as member 1. OrderSearch stores its date and key filters and starts OrderList with them.
 * OrderList loads pages from the server, and its rows mark orders sold or cancelled and open the
 * order. GroupList is checked for row text, photos that become visible, status buttons and opening
 * an order. The static helpers build rows without attaching them, read their text, and check that
 * recycled rows come back with both status buttons reset.
 */
package com.zennonix;

import static com.zennonix.Backend.next;
import static com.zennonix.RideTest.signIn;
import static com.zennonix.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrderListTest {

	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * True only when both status buttons are enabled and visible, which is how a fresh or recycled
	 * row should look.
	 */
	static boolean buttonsReset(View row) {
		View cancel = row.findViewById(R.id.status_cancelled_button);
		View sold = row.findViewById(R.id.status_sold_button);
		return cancel.isEnabled() && sold.isEnabled() && cancel.getVisibility() == View.VISIBLE && sold.getVisibility() == View.VISIBLE;
	}

	/**
	 * Types the key and presses search. The caller builds OrderList from the intent this starts.
	 */
	static OrderSearch search(String key) {
		OrderSearch search = Robolectric.buildActivity(OrderSearch.class).setup().get();
		((TextView) search.findViewById(R.id.key_textview)).setText(key);
		search.findViewById(R.id.search_button).performClick();
		return search;
	}

	@Test
	public void orderListPagesTheFilteredListAndActsOnRows() throws Exception {
		StandInServer server = Backend.start();
		signIn(1);
		// Inserts 25 extra matching orders through the servlet, so the list needs more than one
		// page.
		for (int i = 0; i < 25; i++) {
			Utils.getData("http://203.0.113.10/zennonix/InsertCustomerServlet?user_id=1&service_type=0&from_region=Hong%20Kong"
					+ "&from_address=Central&to_region=Hong%20Kong&to_address=Airport&price=387", RuntimeEnvironment.getApplication());
		}
		OrderList orders = Robolectric.buildActivity(OrderList.class, next(search("Airport"))).setup().get();
		ListView list = orders.findViewById(R.id.menu);
		// The first page holds 24 rows. The more button adds the remaining 3, and the last two of
		// those are the existing orders 4 and 1.
		Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 24);
		// The more button is triggered by a raw touch-down event.
		orders.findViewById(R.id.more_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Backend.waitFor(() -> list.getAdapter().getCount() == 27);
		assertEquals(4, orders.getData().get(25).get("id"));
		assertEquals(1, orders.getData().get(26).get("id"));
		// Scrolls to the end and waits for the last row to be laid out before the rows are read.
		list.setSelection(26);
		Backend.waitFor(() -> list.getLastVisiblePosition() == 26);

		View row = row(list, 25);
		assertEquals("4", rowText(row, R.id.order_id_textview));
		assertEquals("Finished", rowText(row, R.id.merchant_status_textview));
		assertEquals("Paid", rowText(row, R.id.customer_status_textview));
		assertEquals("Airport", rowText(row, R.id.from_address_textview));
		assertEquals("Central", rowText(row, R.id.to_address_textview));
		// Row 25 shows a formatted booking time and a price printed as a double, while row 26
		// shows Right now as its booking time.
		assertEquals("2024/06/04 22:15", rowText(row, R.id.booking_time_textview));
		assertEquals("387.0", rowText(row, R.id.price_textview));
		View row1 = row(list, 26);
		assertEquals("Right now", rowText(row1, R.id.booking_time_textview));

		// Marking order 4 sold writes status 2, disables the button and hides cancel. Cancelling
		// order 1 sends status 0 and hides sold.
		row.findViewById(R.id.status_sold_button).performClick();
		Backend.waitFor(() -> !row.findViewById(R.id.status_sold_button).isEnabled());
		assertEquals(2, server.get("customers", 4, "status"));
		assertEquals(View.GONE, row.findViewById(R.id.status_cancelled_button).getVisibility());
		row1.findViewById(R.id.status_cancelled_button).performClick();
		Backend.waitFor(() -> !row1.findViewById(R.id.status_cancelled_button).isEnabled());
		assertTrue(server.requests().contains("/zennonix/UpdateCustomerStatusServlet?member_type=0&device_type=0&id=1&status=0"));
		assertEquals(View.GONE, row1.findViewById(R.id.status_sold_button).getVisibility());
		// Rebinding the used row to position 0 must re-enable and show both buttons, so a recycled
		// view does not keep another order's state.
		assertTrue(buttonsReset(list.getAdapter().getView(0, row1, list)));

		// A row click opens the order with its id, and the back image returns to MainList.
		row.performClick();
		assertEquals(4, next(orders).getIntExtra("customer_id", -1));
		orders.findViewById(R.id.back_imageview).performClick();
		assertEquals(MainList.class.getName(), next(orders).getComponent().getClassName());
	}

	/**
	 * Opens the date picker behind the given view, sets the date and confirms. Idling the looper
	 * lets the chosen date reach the field.
	 */
	static void pick(int id, OrderSearch search, int year, int month, int day) {
		search.findViewById(id).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void orderSearchKeepsAndClearsFilters() throws Exception {
		StandInServer server = Backend.start();
		signIn(1);
		OrderSearch search = Robolectric.buildActivity(OrderSearch.class).setup().get();
		// DatePicker months start at zero, so month 5 shows as 06. For example, picking 2024, 5, 2
		// displays 2024/06/02.
		pick(R.id.start_date_textview, search, 2024, 5, 2);
		pick(R.id.end_date_textview, search, 2024, 5, 4);
		((TextView) search.findViewById(R.id.key_textview)).setText("Hong Kong");
		search.findViewById(R.id.search_button).performClick();
		OrderList orders = Robolectric.buildActivity(OrderList.class, next(search)).setup().get();
		// The date range and the key leave 3 orders, with the newest id first.
		Backend.waitFor(() -> orders.getData().size() == 3);
		assertEquals(4, orders.getData().get(0).get("id"));
		assertEquals(2, orders.getData().get(2).get("id"));

		// A new search screen restores the saved filters. The remove buttons clear both the fields
		// and the stored end date, after which a search returns all 5 orders.
		search = Robolectric.buildActivity(OrderSearch.class).setup().get();
		assertEquals("2024/06/02", text(search, R.id.start_date_textview));
		assertEquals("2024/06/04", text(search, R.id.end_date_textview));
		assertEquals("Hong Kong", text(search, R.id.key_textview));
		search.findViewById(R.id.remove_start_date_button).performClick();
		search.findViewById(R.id.remove_end_date_button).performClick();
		search.findViewById(R.id.remove_key_button).performClick();
		assertEquals("", text(search, R.id.start_date_textview) + text(search, R.id.key_textview));
		assertNull(Utils.loadObject(search, "search_end_date", "search_end_date", String.class));
		search.findViewById(R.id.search_button).performClick();
		OrderList all = Robolectric.buildActivity(OrderList.class, next(search)).setup().get();
		Backend.waitFor(() -> all.getData().size() == 5);
	}

	@Test
	public void groupListFadesInPhotosAndOpensOrders() throws Exception {
		Backend.start();
		signIn(1);
		GroupList groups = Robolectric.buildActivity(GroupList.class).setup().get();
		ListView list = groups.findViewById(R.id.menu);
		// The group list holds 5 rows and the first id is 5. The photo in the first attached child
		// becomes a visible bitmap once it has loaded.
		Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		View row = row(list, 0);
		assertEquals("5", rowText(row, R.id.id_textview));
		assertEquals("Cancelled by driver", rowText(row, R.id.merchant_status_textview));
		Backend.waitFor(() -> list.getChildCount() > 0);
		ImageView photo = list.getChildAt(0).findViewById(R.id.imageview);
		Backend.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, photo.getVisibility());

		View row1 = row(list, 1);
		// Marking row 1 sold disables its button, and rebinding that view to position 0 resets it.
		row1.findViewById(R.id.status_sold_button).performClick();
		Backend.waitFor(() -> !row1.findViewById(R.id.status_sold_button).isEnabled());
		assertTrue(buttonsReset(list.getAdapter().getView(0, row1, list)));
		row(list, 1).performClick();
		assertEquals(4, next(groups).getIntExtra("customer_id", -1));
		ShopTest.imageComesBack(groups);
	}
}
