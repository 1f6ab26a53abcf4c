/*
 * Tests the product order list and a single product order screen against the test backend after
 * sign-in. orders opens ProductOrderList and waits for ids 10 and 8. order then opens order 8, a
 * group of two products, in ProductOrder. The tests check row text, the sold and cancel buttons,
 * stepping through the group's products, opening a product, saving edits to the server, and the
 * message shown for each invalid field.
 */
package com.zennonix;

import static com.zennonix.CartTest.dialogMessage;
import static com.zennonix.ShopTest.column;
import static com.zennonix.Backend.next;
import static com.zennonix.ShopTest.open;
import static com.zennonix.ShopTest.row;
import static com.zennonix.Backend.signIn;
import static com.zennonix.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductOrderTest {

	static ProductOrderList orders() throws Exception {
		final ProductOrderList list = open(ProductOrderList.class, new Intent(RuntimeEnvironment.getApplication(), ProductOrderList.class));
		// Rows arrive newest first. Id 10 is a single product, and id 8 is a group whose names
		// join each product with its count.
		Backend.waitFor(() -> column(list, "id").equals(Arrays.asList(10, 8)));
		return list;
	}

	@Test
	public void ordersListGroupsSetsStatusAndOpens() throws Exception {
		StandInServer server = Backend.start();
		server.set("customers", 8, "status", 2);
		signIn();
		ProductOrderList list = orders();
		final View sold = row(list, 0), group = row(list, 1);
		assertEquals(Arrays.asList("Silk ScarfX1", "Chan Siu Ming", "Hong Kong"), Arrays.asList(text(sold, R.id.name_textview),
				text(sold, R.id.user_name_textview), text(sold, R.id.district_textview)));
		assertEquals("Almond CookiesX1, Green Tea Gift BoxX2", text(group, R.id.name_textview));
		// The expected date uses the same pattern in the default time zone, so the check holds in
		// any zone.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(1717920000000L)), text(sold, R.id.date_textview));
		Backend.waitFor(() -> sold.findViewById(R.id.imageview).getVisibility() == View.VISIBLE);

		// Sold writes status 2 to order 10 and disables both of its buttons. Cancelling the group
		// writes status 0 to order 8.
		sold.findViewById(R.id.status_sold_button).performClick();
		Backend.waitFor(() -> !sold.findViewById(R.id.status_cancelled_button).isEnabled());
		assertFalse(sold.findViewById(R.id.status_sold_button).isEnabled());
		assertEquals(2, server.get("customers", 10, "status"));
		group.findViewById(R.id.status_cancelled_button).performClick();
		Backend.waitFor(() -> !group.findViewById(R.id.status_sold_button).isEnabled());
		assertEquals(0, server.get("customers", 8, "status"));
		// Rebinding the group row to position 0 must bring both of its buttons back.
		assertTrue(OrderListTest.buttonsReset(list.getAdapter().getView(0, group, list.findViewById(R.id.menu))));

		group.performClick();
		Intent order = next(list);
		assertEquals(ProductOrder.class.getName(), order.getComponent().getClassName());
		ShopTest.imageComesBack(list);
	}

	/**
	 * Opens order 8 from the second row and waits until its first product is shown.
	 */
	static ProductOrder order() throws Exception {
		ProductOrderList list = orders();
		row(list, 1).performClick();
		final ProductOrder o = open(ProductOrder.class, next(list));
		Backend.waitFor(() -> text(o, R.id.name_textview).equals("Green Tea Gift Box"));
		return o;
	}

	@Test
	public void orderShowsStepsThroughGroupOpensProductAndUpdates() throws Exception {
		StandInServer server = Backend.start();
		// The price 176.50 is shown as 176.5 and HK$176.5, and is sent back as 176.5 on update.
		server.set("customers", 8, "price", "176.50");
		signIn();
		final ProductOrder o = order();
		assertEquals(Arrays.asList("1 Queen's Road Central", "Hong Kong", "176.5", "HK$176.5", "2", "186809", "Product 1", "Chan Siu Ming"),
				Arrays.asList(text(o, R.id.address_textview), text(o, R.id.district_textview), text(o, R.id.price_textview), text(o, R.id.price_textview2),
						text(o, R.id.amount_textview), text(o, R.id.verification_code_textview), text(o, R.id.name_title_textview),
						text(o, R.id.user_name_textview)));
		// 19 is the length of a timestamp in yyyy/MM/dd HH:mm:ss form.
		assertEquals(19, text(o, R.id.date_textview).length());

		// Each click on the name moves to the group's next product and wraps around, so two clicks
		// return to Product 1.
		o.findViewById(R.id.name_textview).performClick();
		Backend.waitFor(() -> text(o, R.id.name_textview).equals("Almond Cookies"));
		assertEquals("Product 2", text(o, R.id.name_title_textview));
		o.findViewById(R.id.name_textview).performClick();
		Backend.waitFor(() -> text(o, R.id.name_textview).equals("Green Tea Gift Box"));
		assertEquals("Product 1", text(o, R.id.name_title_textview));

		Backend.waitFor(() -> o.findViewById(R.id.imageview0_layout).getVisibility() == View.VISIBLE);
		o.findViewById(R.id.imageview0).performClick();
		// A one-element array lets the lambda store the intent it polls for.
		final Intent[] product = new Intent[1];
		Backend.waitFor(() -> (product[0] = next(o)) != null);
		assertEquals(Product.class.getName(), product[0].getComponent().getClassName());

		// Choosing the first type sends product_id 1. The block value A & B reaches the server
		// intact, so its ampersand survives the request.
		o.findViewById(R.id.type_textview).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((TextView) o.findViewById(R.id.address_textview)).setText("2 New Road");
		((TextView) o.findViewById(R.id.block_textview)).setText("A & B");
		o.findViewById(R.id.update_button).performClick();
		Backend.waitFor(() -> o.getString(R.string.alert_update_order_success).equals(dialogMessage()));
		assertEquals(Arrays.asList("2 New Road", "A & B", "Chan Siu Ming", "176.5"), Arrays.asList(server.get("customers", 8, "address"),
				server.get("customers", 8, "block"), server.get("customers", 8, "user_name"), server.get("customers", 8, "price")));
		assertTrue(server.requests().toString().contains("&product_id=1&"));
	}

	@Test
	public void updateChecksItsFields() throws Exception {
		Backend.start();
		signIn();
		ProductOrder o = order();
		// Each case sets one field to a bad value, presses update and expects its message, then
		// restores the field so later cases fail only on their own field. For example, amount 0
		// gives alert_amount_4 and amount 61 gives alert_amount_12.
		int[] fields = {R.id.name_textview, R.id.name_textview, R.id.type_textview, R.id.district_textview, R.id.price_textview,
				R.id.amount_textview, R.id.amount_textview, R.id.amount_textview, R.id.address_textview};
		String[] values = {"", "A", "", "", "", "", "0", "61", ""};
		int[] messages = {R.string.alert_name_empty, R.string.alert_name_short, R.string.alert_type_empty, R.string.alert_district_empty,
				R.string.alert_price_empty, R.string.alert_amount_empty, R.string.alert_amount_4, R.string.alert_amount_12,
				R.string.alert_address_empty};
		((TextView) o.findViewById(R.id.type_textview)).setText("Food");
		// The type is filled in before the loop so that the other cases are not stopped by the
		// type check.
		for (int i = 0; i < fields.length; i++) {
			TextView field = o.findViewById(fields[i]);
			CharSequence kept = field.getText();
			field.setText(values[i]);
			o.findViewById(R.id.update_button).performClick();
			assertEquals(o.getString(messages[i]), dialogMessage());
			field.setText(kept);
		}
	}
}
