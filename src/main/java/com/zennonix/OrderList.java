/*
 * Lists orders page by page from a servlet, on top of BaseListView, which calls back into getURL,
 * setListItemView and refresh. onCreate restores the saved search filters and reads the account
 * id, starting Login if that fails. It registers this object as the base activity, listener and
 * adapter before super.onCreate, wires the more, back, refresh and search controls, then loads the
 * first page. Paging state is `start`: refresh resets it and each press of the more button
 * advances it by END, and getURL builds the query from it together with the filters, admin flag
 * and account id. Each row shows order details and two status buttons that post a change and grey
 * themselves out on success.
 */
package com.zennonix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import common.ListHttpResponseHandler;
import common.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class OrderList extends BaseListView implements ICommon, IBase,
		IBaseListener, IBaseListViewAdapter {

	/**
	 * Offset of the first row to request: refresh sets 0 and each more press adds END, giving 0,
	 * 24, 48 and so on.
	 */
	private int start = 0;
	/**
	 * Page size, sent as the end parameter and also used as the length of interval.
	 */
	private static final int END = 24;

	private ProgressAsyncTask asyncTask = null;

	private int mid = -1;
	/**
	 * Filled in onCreate so that index i holds i * 200, from 0 up to 23 * 200 = 4600.
	 */
	int interval[] = new int[END];

	protected List<HashMap<String, Object>> mainData = new ArrayList<HashMap<String, Object>>();

	protected View mainView = null;

	/**
	 * One hour before the moment this activity object was created.
	 */
	long lastDate = System.currentTimeMillis() - 3600 * 1000;

	String search_start_date = "";
	String search_end_date = "";
	String search_key = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate 000");

		// Each filter may come back null or empty, and getURL leaves such a filter out of the
		// query.
		this.search_start_date = (String) Utils.loadObject(this, "search_start_date",
				"search_start_date", String.class);
		this.search_end_date = (String) Utils.loadObject(this, "search_end_date",
				"search_end_date", String.class);
		this.search_key = (String) Utils.loadObject(this, "search_key", "search_key",
				String.class);

		try {
			// If there is no account or no id, the cast throws, Login is started with request code
			// 2123, mid stays -1 and onCreate carries on.
			mid = (int) getAccount().get("id");
		} catch (Exception e) {
			e.printStackTrace();

			Intent intent = new Intent(this, Login.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 2123);
		}

		// Set ahead of super.onCreate, so they are already in place when the base class's onCreate
		// runs.
		setBaseActivity(this);
		setBaseActivityListener(this);
		setBaseActivityListViewAdapter(this);

		super.onCreate(savedInstanceState);

		mainView = findViewById(R.id.left_drawer);

		TextView tv = findViewById(R.id.title_textview);
		tv.setText(R.string.title_order_history);

		for (int i = 0; i < END; i++) {
			interval[i] = i * 200;
		}

		System.out.println("onCreate 001");

		View v0 = findViewById(R.id.more_button);
		v0.setClickable(true);
		// Paging fires on ACTION_DOWN only, so one touch loads one more page; returning true
		// consumes every event of the gesture.
		v0.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					start = start + END;
					// getURL reads start, so the increment has to come before this call.
					loadMoreListView(getURL());
				}

				return true;
			}

		});

		View backImageView = findViewById(R.id.back_imageview);
		if (backImageView != null) {
			backImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrderList.this, MainList.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout,
							R.drawable.movein);
				}

			});
		}

		View refreshButton = findViewById(R.id.refresh_button);
		if (refreshButton != null)
			refreshButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A click already arrives on the UI thread, where runOnUiThread runs the
					// refresh straight away.
					OrderList.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							refresh();
						}

					});
				}

			});

		View searchButton = findViewById(R.id.search_button);
		if (searchButton != null)
			searchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrderList.this,
							OrderSearch.class);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout,
							R.drawable.movein);
				}

			});

		// First load, with start at 0.
		refresh();
	}

	@Override
	public void refresh() {
		// Resets paging so the base refresh requests from offset 0, and empties imageMap first.
		col = 1;
		start = 0;
		imageMap.clear();

		super.refresh();
	}

	@Override
	public void setListItemView(View v, HashMap<String, Object> element,
			int position) {
		// Rows are recycled: views are looked up only when no holder is attached yet, and the
		// holder is stored with setTag at the end.
		ViewHolder holder = (ViewHolder) v.getTag();

		if (holder == null) {
			holder = new ViewHolder();
			holder.order_id = v
					.findViewById(R.id.order_id_textview);
			holder.merchant_status = v
					.findViewById(R.id.merchant_status_textview);

			holder.customer_status = v
					.findViewById(R.id.customer_status_textview);
			holder.from_region = v
					.findViewById(R.id.from_region_textview);
			holder.to_region = v
					.findViewById(R.id.to_region_textview);
			holder.from_address = v
					.findViewById(R.id.from_address_textview);
			holder.to_address = v
					.findViewById(R.id.to_address_textview);

			holder.user_name = v
					.findViewById(R.id.user_name_textview);

			holder.date = v.findViewById(R.id.date_textview);

			holder.status_cancelled_button = v
					.findViewById(R.id.status_cancelled_button);

			holder.status_sold_button = v
					.findViewById(R.id.status_sold_button);

			holder.booking_time = v
					.findViewById(R.id.booking_time_textview);

			holder.price = v.findViewById(R.id.price_textview);
		}

		// The element must hold Integer values for id, merchant_status and status and a Long for
		// create_date; a missing key makes the unboxing throw.
		final int id = (int) element.get("id");

		holder.order_id.setText(String.valueOf(id));

		// Both buttons are re-enabled and shown on every bind, because a recycled view may still
		// carry the state left by an earlier successful click.
		holder.status_cancelled_button.setEnabled(true);
		holder.status_cancelled_button.setVisibility(View.VISIBLE);
		holder.status_sold_button.setEnabled(true);
		holder.status_sold_button.setVisibility(View.VISIBLE);

		int merchant_status = (int) element.get("merchant_status");
		// Any other code leaves whatever text the view already had.
		if (merchant_status == MERCHANT_STATUS_WAITING)
			holder.merchant_status.setText(getString(R.string.merchant_status_waiting_driver));
		else if (merchant_status == MERCHANT_STATUS_DRIVER_ORDER_ACCEPT || merchant_status == MERCHANT_STATUS_PASSENGER_ORDER_ACCEPT)
			holder.merchant_status.setText(getString(R.string.merchant_status_passenger_order_accepted2));
		else if (merchant_status == MERCHANT_STATUS_FIND_PASSENGER)
			holder.merchant_status.setText(getString(R.string.merchant_status_find_passenger));
		else if (merchant_status == MERCHANT_STATUS_DRIVING)
			holder.merchant_status.setText(getString(R.string.merchant_status_driving));
		else if (merchant_status == MERCHANT_STATUS_FINISH)
			holder.merchant_status.setText(getString(R.string.merchant_status_finish));
		else if (merchant_status == MERCHANT_STATUS_DRIVER_CANCEL)
			holder.merchant_status.setText(getString(R.string.merchant_status_driver_cancel));
		else if (merchant_status == MERCHANT_STATUS_PASSENGER_CANCEL)
			holder.merchant_status.setText(getString(R.string.merchant_status_passenger_cancel));

		int status = (int) element.get("status");
		// Every status other than not-paid is shown as paid.
		if (status == CUSTOMER_STATUS_NOT_PAID)
			holder.customer_status.setText(getString(R.string.status_not_paid));
		else
			holder.customer_status.setText(getString(R.string.status_paid));

		// Final copy so the response handlers below can reach this row's views.
		final ViewHolder holder0 = holder;

		String from_region = (String) element.get("from_region");
		holder.from_region.setText(from_region);

		String to_region = (String) element.get("to_region");
		holder.to_region.setText(to_region);

		String from_address = (String) element.get("from_address");
		holder.from_address.setText(from_address);

		String to_address = (String) element.get("to_address");
		holder.to_address.setText(to_address);

		String booking_time = (String) element.get("booking_time");
		// A null booking time is shown with the real-time label.
		if(booking_time == null)
			holder.booking_time.setText(getString(R.string.real_time));
		else
			holder.booking_time.setText(booking_time);

		holder.status_cancelled_button
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancel sends status=0 and the sold button below sends status=2, each for
						// the id captured from this row.
						String url = "http://203.0.113.18/zennonix/UpdateCustomerStatusServlet?member_type=0&device_type=0&id="
								+ id + "&status=0";

						System.out.println("CustomListActivity:refresh url = "
								+ url);

						Utils.getDataAsync(url,
								new ListHttpResponseHandler("data") {

									@Override
									public void onSuccess(
											HashMap<String, Object> map) {
										int success = (int) map
												.get("success");

										System.out.println("AddPropertyActivity:register button:onClick success = "
												+ success);

										// On success both buttons are greyed out and disabled, and
										// the sold button is hidden; the sold handler hides the
										// cancel button instead. Any other value leaves the row as
										// it was.
										if (success == 1) {
											holder0.status_cancelled_button
													.setBackgroundResource(R.drawable.button_selector2);

											holder0.status_cancelled_button
													.setEnabled(false);

											holder0.status_sold_button.setBackgroundResource(R.drawable.button_selector2);

											holder0.status_sold_button
													.setEnabled(false);

											holder0.status_sold_button
													.setVisibility(View.GONE);
										}
									}

								});
					}

				});

		holder.status_sold_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = "http://203.0.113.18/zennonix/UpdateCustomerStatusServlet?member_type=0&device_type=0&id="
						+ id + "&status=2";

				Utils.getDataAsync(url,
						new ListHttpResponseHandler("data") {

							@Override
							public void onSuccess(
									HashMap<String, Object> map) {
								int success = (int) map.get("success");

								if (success == 1) {
									holder0.status_cancelled_button
											.setBackgroundResource(R.drawable.button_selector2);

									holder0.status_cancelled_button
											.setEnabled(false);

									holder0.status_sold_button.setBackgroundResource(R.drawable.button_selector2);

									holder0.status_sold_button
											.setEnabled(false);

									holder0.status_cancelled_button
											.setVisibility(View.GONE);

								}
							}

						});
			}

		});

		// Tapping the row opens Order with this row's id as customer_id.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						OrderList.this,
						Order.class);
				intent.putExtra("customer_id", id);
				startActivity(intent);
				overridePendingTransition(R.drawable.moveout,
						R.drawable.movein);
			}

		});

		// create_date is epoch milliseconds, shown as year/month/day hour:minute:second with every
		// part after the year passed through day_df; MONTH is zero-based, so January gives 0 + 1 =
		// 1.
		long date = (long) element.get("create_date");

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);

		StringBuilder sb = new StringBuilder();
		sb.append(c.get(Calendar.YEAR));
		sb.append("/");
		sb.append(day_df.format(c.get(Calendar.MONTH) + 1));
		sb.append("/");
		sb.append(day_df.format(c.get(Calendar.DAY_OF_MONTH)));
		sb.append(" ");
		sb.append(day_df.format(c.get(Calendar.HOUR_OF_DAY)));
		sb.append(":");
		sb.append(day_df.format(c.get(Calendar.MINUTE)));
		sb.append(":");
		sb.append(day_df.format(c.get(Calendar.SECOND)));
		String time = sb.toString();

		holder.date.setText(time);

		// A null or non-numeric price throws in parseDouble, and the field is then left blank.
		try {
			String sprice = (String) element.get("price");
			double dPrice = Double.parseDouble(sprice);
			sprice = price_df.format(dPrice * 1.0);
			holder.price.setText(sprice);
		} catch (Exception ex) {
			holder.price.setText("");
			ex.printStackTrace();
		}

		holder.date.setText(time);

		v.setTag(holder);
	}

	@Override
	public void updateListView(List<HashMap<String, Object>> list) {
		super.updateListView(list);
	}

	@Override
	public String getURL() {
		// Each non-empty filter adds "name=value&", so with only search_key "abc" on the first
		// page the query ends "search_key=abc&start=0&end=24".
		String str = "";

		if (this.search_start_date != null
				&& !"".equals(this.search_start_date))
			str += "search_start_date=" + this.search_start_date + "&";

		if (this.search_end_date != null && !"".equals(this.search_end_date))
			str += "search_end_date=" + this.search_end_date + "&";

		if (this.search_key != null && !"".equals(this.search_key))
			str += "search_key=" + this.search_key + "&";

		// A missing account or admin key leaves admin at 0, so the non-admin URL is built.
		int admin = 0;
		try {
			admin = (int) getAccount().get("admin");
		} catch (Exception ex) {

		}

		// The two URLs differ only in the admin parameter.
		if (admin == 1) {
			String url = "http://203.0.113.18/zennonix/SelectCustomerListServlet?member_type=0&device_type=0&admin=1&user_id="
					+ mid + "&" + str + "start=" + start + "&end=" + END;

			System.out.println("url = " + url);

			return url;
		}

		String url = "http://203.0.113.18/zennonix/SelectCustomerListServlet?member_type=0&device_type=0&admin=0&user_id="
				+ mid + "&" + str + "start=" + start + "&end=" + END;

		System.out.println("url = " + url);

		return url;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("GridListActivity:onDestroy 000");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		System.out.println("GridListActivity:onActivityResult request = "
				+ requestCode);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back goes to MainList with CLEAR_TOP and finishes this activity, in place of the default
		// back behaviour.
		Intent intent = new Intent(this, MainList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.drawable.moveout, R.drawable.movein);
		finish();
	}

	@Override
	public void onItemClick(View view, Activity activity, int position,
			HashMap<String, Object> element) {

	}

	@Override
	public void onItemElementClick(int positionOfList,
			HashMap<String, Object> listElement) {

	}

	@Override
	public int getActivityLayoutXML() {
		return R.layout.order_list;
	}

	@Override
	public int getIdInActivityLayoutXML() {
		return R.id.menu;
	}

	@Override
	public int getListViewLayoutXML() {
		return R.layout.order_list_listview;
	}

	@Override
	public int[] getListElementLayoutId() {
		// Empty arrays, since setListItemView binds every row view itself.
		return new int[0];
	}

	@Override
	public String[] getListElementKey() {
		return new String[0];
	}

	@Override
	public int[] getListElementType() {
		return new int[0];
	}

	static class ViewHolder {
		TextView order_id;
		TextView user_name;
		TextView date;
		TextView merchant_status;
		TextView customer_status;
		TextView from_region;
		TextView to_region;
		TextView from_address;
		TextView to_address;
		TextView booking_time;
		TextView price;
		View status_cancelled_button;
		View status_sold_button;
	}

	/**
	 * doInBackground only sleeps two seconds and returns null, and onPostExecute does nothing.
	 */
	class ProgressAsyncTask extends AsyncTask<Object, Void, Object> {

		public ProgressAsyncTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				Thread.sleep(2000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Object result) {

		}
	}

	/**
	 * Both alert dialogs have an empty title, take their message from a string resource and
	 * dismiss on ok.
	 */
	class AddSuccessAlertDialog extends CustomAlertDialog {

		public AddSuccessAlertDialog(Context context) {
			super(context);
		}

		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public String getMessage() {
			return OrderList.this.getString(R.string.alert_add_success);
		}

	}

	class AddFailedAlertDialog extends CustomAlertDialog {

		public AddFailedAlertDialog(Context context) {
			super(context);
		}

		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public String getMessage() {
			return OrderList.this.getString(R.string.alert_add_failed);
		}

	}

}
