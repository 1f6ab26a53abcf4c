package com.zennonix;

import static com.zennonix.Backend.next;
import static com.zennonix.Backend.signIn;
import static com.zennonix.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	static void touch(View v) {
		// Only ACTION_DOWN is sent, with zero times and coordinates; the search icons act on the
		// touch, so no click is needed.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	static List<Object> column(BaseListView list, String key) {
		List<Object> l = new ArrayList<Object>();
		// Gives an empty list while the adapter is still null, so waitIds keeps waiting instead of
		// failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			l.add(((Map<?, ?>) list.getAdapter().getItem(i)).get(key));
		return l;
	}

	static void waitIds(BaseListView list, Object... ids) throws Exception {
		// Equality of lists checks order too, so this also asserts how the list is sorted.
		Backend.waitFor(() -> column(list, "id").equals(Arrays.asList(ids)));
	}

	static View row(BaseListView list, int i) {
		// A null convertView makes the adapter inflate a new row each time, detached from any
		// on-screen row.
		return list.getAdapter().getView(i, null, (android.view.ViewGroup) list.findViewById(R.id.menu));
	}

	/**
	 * A row view that loaded the first product's image, then showed the second, shows the first
	 * one's image again after a refresh drops the loaded images.
	 */
	static void imageComesBack(BaseListView list) throws Exception {
		Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// The first refresh gives a known start. Row 0 is built fresh, then the test waits until
		// its image is visible and set.
		list.refresh();
		final View cell = row(list, 0);
		final ImageView image = cell.findViewById(R.id.imageview);
		Callable<Boolean> shown = () -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
		Backend.waitFor(shown);
		ViewGroup parent = list.findViewById(R.id.menu);
		// Reusing cell for row 1 makes it show the second product before it goes back to row 0
		// after the second refresh.
		list.getAdapter().getView(1, cell, parent);
		list.refresh();
		list.getAdapter().getView(0, cell, parent);
		Backend.waitFor(shown);
	}

	static <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static HashMap<String, Object> product(int id) {
		return Utils.getData("http://203.0.113.18/zennonix/SelectProductServlet?member_type=00&id=" + id,
				RuntimeEnvironment.getApplication()).get(0);
	}

	static int icon(Activity a, int id) {
		// Reads the resource id the drawable was made from, so the test can compare it with the up
		// and down arrow icons.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void homeCategoryThenMallNewestFirst() throws Exception {
		Backend.start();
		MainList main = Robolectric.buildActivity(MainList.class).setup().get();
		ListView menu = main.findViewById(R.id.menu);
		// Menu item 1 opens the Clothing category, which holds only product 3.
		menu.getAdapter().getView(1, null, menu).performClick();
		ProductList2 list = open(ProductList2.class, next(main));
		waitIds(list, 3);
		assertEquals("Clothing", text(list, R.id.title_textview));
		assertEquals("Clothing", text(list, R.id.type_textview));
		final View cell = row(list, 0);
		assertEquals(Arrays.asList("3", "Travel Adapter", "129", "45"), Arrays.asList(text(cell, R.id.id_textview),
				text(cell, R.id.name_textview), text(cell, R.id.price_textview), text(cell, R.id.click_textview)));
		Backend.waitFor(() -> cell.findViewById(R.id.imageview).getVisibility() == View.VISIBLE);
		cell.performClick();
		Intent product = next(list);
		assertEquals(Product.class.getName(), product.getComponent().getClassName());
		// The product screen gets a one-row list, wrapped in SerializableObject under "another";
		// this checks that row's id.
		assertEquals(3, ((Map<?, ?>) ((List<?>) ((SerializableObject) product.getSerializableExtra("another")).object).get(0)).get("id"));

		// the drawer's mall carries no category: all products, newest first
		ProductList2 mall = open(ProductList2.class, new Intent(main, ProductList2.class).putExtra("order_create_date", 1));
		waitIds(mall, 2, 1, 4, 3);
		assertEquals("", text(mall, R.id.type_textview));
	}

	@Test
	public void homeKeySearch() throws Exception {
		StandInServer server = Backend.start();
		// Both names contain "Fish", but only "Fish & Chips" matches the whole lowercase key,
		// ampersand included, so only id 2 is listed.
		server.set("products", 1, "name", "Fish Tea");
		server.set("products", 2, "name", "Fish & Chips");
		MainList main = Robolectric.buildActivity(MainList.class).setup().get();
		((TextView) main.findViewById(R.id.key_textview)).setText("fish & chips");
		touch(main.findViewById(R.id.search_imageview));
		ProductList2 list = open(ProductList2.class, next(main));
		waitIds(list, 2);
		assertEquals("fish & chips", text(list, R.id.key_textview));
	}

	@Test
	public void sortsByPriceAndClicksUpThenDown() throws Exception {
		Backend.start();
		ProductCartList cart = Robolectric.buildActivity(ProductCartList.class).setup().get();
		cart.findViewById(R.id.shop_button).performClick();
		Intent all = next(cart);
		ProductList2 list = open(ProductList2.class, all);
		waitIds(list, 1, 2, 3, 4);
		// The first click sorts by price ascending (2, 1, 3, 4) with the collapse icon; the second
		// reverses it (4, 3, 1, 2) with the expand icon.
		list.findViewById(R.id.price_textview).performClick();
		waitIds(list, 2, 1, 3, 4);
		assertEquals(R.drawable.collapse, icon(list, R.id.price_order_button));
		list.findViewById(R.id.price_textview).performClick();
		waitIds(list, 4, 3, 1, 2);
		assertEquals(R.drawable.expand, icon(list, R.id.price_order_button));

		// A new screen resets the sort, so the click sort starts ascending: 3, 4, 1, 2, then
		// reversed to 2, 1, 4, 3.
		list = open(ProductList2.class, all);
		list.findViewById(R.id.click_textview).performClick();
		waitIds(list, 3, 4, 1, 2);
		assertEquals(R.drawable.collapse, icon(list, R.id.click_order_button));
		list.findViewById(R.id.click_textview).performClick();
		waitIds(list, 2, 1, 4, 3);
		assertEquals(R.drawable.expand, icon(list, R.id.click_order_button));
	}

	@Test
	public void typeLabelRefreshAndButtons() throws Exception {
		StandInServer server = Backend.start();
		ProductList2 list = open(ProductList2.class, new Intent(RuntimeEnvironment.getApplication(), ProductList2.class));
		waitIds(list, 1, 2, 3, 4);
		imageComesBack(list);
		list.findViewById(R.id.type_textview).performClick();
		// Item 2 of the type picker is Electronics, which holds only product 4 and becomes the
		// title.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitIds(list, 4);
		assertEquals("Electronics", text(list, R.id.title_textview));

		// The new price reaches row 0 only after the refresh button reloads the list.
		server.set("products", 4, "price", "199");
		list.findViewById(R.id.refresh_button).performClick();
		Backend.waitFor(() -> text(row(list, 0), R.id.price_textview).equals("199"));

		// buttons[i] must open screens[i]; the arrays stay the same length and in the same order.
		int[] buttons = {R.id.search_button, R.id.cart_button, R.id.order_button};
		Class<?>[] screens = {ProductSearch.class, ProductCartList.class, ProductOrderList.class};
		for (int i = 0; i < buttons.length; i++) {
			list.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), next(list).getComponent().getClassName());
		}
	}

	@Test
	public void searchByTypeAndKey() throws Exception {
		StandInServer server = Backend.start();
		// The key differs in case and covers only part of the name, yet must still match the CJK
		// and Latin words of product 1.
		server.set("products", 1, "name", "綠茶 Gift Box");
		ProductSearch search = Robolectric.buildActivity(ProductSearch.class).setup().get();
		search.findViewById(R.id.type_textview).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Food", text(search, R.id.type_textview));
		((TextView) search.findViewById(R.id.key_textview)).setText("綠茶 gift");
		search.findViewById(R.id.search_button).performClick();
		ProductList2 list = open(ProductList2.class, next(search));
		waitIds(list, 1);
		assertEquals("綠茶 gift", text(list, R.id.key_textview));
		assertEquals("Food", text(list, R.id.title_textview));

		// Clearing both type and key, then searching "scarf", finds product 4 with no category
		// filter.
		search.findViewById(R.id.remove_type_button).performClick();
		search.findViewById(R.id.remove_key_button).performClick();
		assertEquals("", text(search, R.id.type_textview));
		assertEquals("", text(search, R.id.key_textview));
		((TextView) search.findViewById(R.id.key_textview)).setText("scarf");
		search.findViewById(R.id.search_button).performClick();
		waitIds(open(ProductList2.class, next(search)), 4);
	}

	@Test
	public void productListFindsOpensAndSearches() throws Exception {
		Backend.start();
		// A search_key extra filters this list at once; "tea" matches only product 1.
		ProductList list = open(ProductList.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductList.class).putExtra("search_key", "tea"));
		waitIds(list, 1);
		row(list, 0).performClick();
		assertEquals(Product.class.getName(), next(list).getComponent().getClassName());

		((TextView) list.findViewById(R.id.key_textview)).setText("almond cookies");
		touch(list.findViewById(R.id.search_imageview));
		ProductList again = open(ProductList.class, next(list));
		waitIds(again, 2);
		assertEquals("Almond Cookies", text(row(again, 0), R.id.name_textview));
		imageComesBack(open(ProductList.class, new Intent(RuntimeEnvironment.getApplication(), ProductList.class)));
	}

	@Test
	public void productShowsDetailAddsToCartAndBuysAfterLogin() throws Exception {
		Backend.start();
		HashMap<String, Object> row = product(1);
		List<HashMap<String, Object>> l = new ArrayList<HashMap<String, Object>>();
		l.add(row);
		SerializableObject so = new SerializableObject();
		so.object = l;
		// Product gets its row the way the list screens pass it: a one-item list inside
		// SerializableObject under "another".
		final Product p = open(Product.class, new Intent(RuntimeEnvironment.getApplication(), Product.class).putExtra("another", so));
		Backend.waitFor(() -> text(p, R.id.company_address_textview).length() > 0
				&& p.findViewById(R.id.imageview1).getVisibility() == View.VISIBLE);
		assertEquals("Green Tea Gift Box", text(p, R.id.name_textview));
		assertEquals("Premium green tea in a gift box.", text(p, R.id.description_textview).trim());
		assertEquals("Ships in 3 days", text(p, R.id.remark_textview));
		assertEquals("88.0", text(p, R.id.price_textview));
		assertEquals("HK$20.0", text(p, R.id.logistics_price_textview));
		assertEquals("Food", text(p, R.id.type_textview));
		assertEquals("Other", text(p, R.id.country_textview));
		assertEquals("Yes", text(p, R.id.verify0_textview));
		assertEquals("4 points", text(p, R.id.score_textview));
		assertEquals("Zennonix Mart Ltd", text(p, R.id.company_name_textview));
		assertEquals("88 Des Voeux Road", text(p, R.id.company_address_textview));
		Backend.waitFor(() -> p.findViewById(R.id.image_button1).getVisibility() == View.VISIBLE);

		p.findViewById(R.id.cart_button).performClick();
		assertEquals(ProductCartList.class.getName(), next(p).getComponent().getClassName());
		// The cart button stores one cart entry string locally, then opens the cart screen.
		assertEquals(Arrays.asList("1&0&Green Tea Gift Box&1&110.0&1&3"), Utils.loadAllObject(p, "cart", String.class));

		((TextView) p.findViewById(R.id.amount_textview)).setText("3");
		p.findViewById(R.id.purchase_button).performClick();
		Intent login = next(p);
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// A cancelled login result must start nothing; only RESULT_OK after signIn goes on to
		// payment.
		shadowOf(p).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertNull(next(p));
		signIn();
		shadowOf(p).receiveResult(login, Activity.RESULT_OK, null);
		Intent pay = next(p);
		assertEquals(com.zennonix.wxapi.ProductWXPayEntry.class.getName(), pay.getComponent().getClassName());
		// The payment intent carries the amount typed (3) and the unit price as the string "88".
		assertEquals(2, pay.getIntExtra("payment_id", -1));
		assertEquals(3, pay.getIntExtra("amount", -1));
		assertEquals("88", pay.getStringExtra("price"));
		assertNotNull(pay.getSerializableExtra("another"));
	}

	@Test
	public void oldListOpensAndLists() throws Exception {
		Backend.start();
		HashMap<String, Object> type = new HashMap<String, Object>();
		// The old list takes its category as a type field inside the passed row; type 0 is Food,
		// products 1 and 2.
		type.put("type", 0);
		List<HashMap<String, Object>> l = new ArrayList<HashMap<String, Object>>();
		l.add(type);
		SerializableObject so = new SerializableObject();
		so.object = l;
		ProductList2_old list = open(ProductList2_old.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductList2_old.class).putExtra("another", so));
		waitIds(list, 1, 2);
		assertEquals("Food", text(list, R.id.title_textview));
		assertEquals("Almond Cookies", text(row(list, 1), R.id.name_textview));
		imageComesBack(list);
	}
}
