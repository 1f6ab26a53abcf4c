/*
 * Shows a member's customer orders as a list, one row per order map, with status labels, route,
 * booking time, creation date and price. onCreate reads the member id from the account, wires the
 * title-bar buttons and calls refresh. refresh resets paging and the thumbnail cache, then the
 * base class reloads, and getURL supplies the list request built from that id and the paging
 * fields. setListItemView binds each recycled row through a ViewHolder kept in the view's tag,
 * sends status updates from the cancel and sold buttons, and opens the order screen on a row tap.
 * Thumbnails are cached in imageMap by order id and fetched after a delay based on the row's
 * position, and holder.image.id is checked at each step so a late result is dropped once the row
 * has been rebound to another order.
 */
package com.zennonix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import common.ImageHttpResponseHandler;
import common.ListHttpResponseHandler;
import common.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class GroupList extends BaseListView implements ICommon, IBase,
		IBaseListener, IBaseListViewAdapter
{
	/**
	 * Page size, sent as the end parameter of the list request; it is also the length of interval,
	 * so row positions wrap into 24 delay slots.
	 */
	private static final int END = 24;
	private int start = 0;
	private ProgressAsyncTask p = null;
	/**
	 * Member id read from the account; it stays -1 when reading it fails in onCreate.
	 */
	private int mid = -1;
	/**
	 * Delay in milliseconds for each slot before a row's thumbnail request starts; onCreate fills
	 * it.
	 */
	int[] interval = new int[END];

	@SuppressWarnings("static-access")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		System.out.println("onCreate 000");
		try
		{
			// Any exception here, such as a missing "id" (null unboxing) or a non-Integer one (bad
			// cast), opens Login with request code 2123, and onCreate then carries on with mid at
			// -1.
			mid = (Integer) getAccount().get("id");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Intent i = new Intent(this, Login.class);
			i.addFlags(i.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, 2123);
		}

		// These give the base class this activity as its page, its row-click listener and its row
		// binder, and they are set before super.onCreate runs.
		setBaseActivity(this);
		setBaseActivityListener(this);
		setBaseActivityListViewAdapter(this);

		super.onCreate(savedInstanceState);

		TextView title = findViewById(R.id.title_textview);
		title.setText(R.string.title_group);
		// Linear stagger of 200 ms per slot: slot 0 waits 0 ms, slot 5 waits 1000 ms and slot 23
		// waits 4600 ms.
		for (int i = 0; i < END; i++)
		{
			interval[i] = 200 * i;
		}

		System.out.println("onCreate 001");
		View addBtn = findViewById(R.id.add_button);
		addBtn.setClickable(true);
		addBtn.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				int action = event.getAction();
				return true;
			}

		});
		
		View backBtn = findViewById(R.id.back_imageview);
		if (null != backBtn)
		{
			backBtn.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Returns to MainList and clears the activities above it; unlike
					// onBackPressed, this path does not call finish().
					Intent i = new Intent(GroupList.this, MainList.class);
					i.addFlags(i.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}
				
			});
		}
		
		View refreshBtn = findViewById(R.id.refresh_button);
		if (null != refreshBtn)
		{			
			refreshBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					GroupList.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							refresh();
						}
					});
				}
			});
		}
		
		View searchBtn = findViewById(R.id.search_button);
		if (null != searchBtn)
		{			
			searchBtn.setOnClickListener(new View.OnClickListener()
			{

				@Override
				@SuppressWarnings("static-access")
				public void onClick(View v)
				{
					Intent i = new Intent(GroupList.this, OrderSearch.class);
					startActivity(i);
					overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}
			});			
		}
		// Loads the first page once the title bar is wired.
		refresh();
	}

	@SuppressWarnings("static-access")
	@Override
	public void refresh()
	{
		// Puts paging back at the start and empties the thumbnail cache so every row fetches its
		// image again, then hands the reload to the base class.
		this.col = 1;
		this.start = 0;
		this.imageMap.clear();

		super.refresh();
	}

	/**
	 * Caches a row's child views and is stored in the view's tag, so the findViewById lookups run
	 * only once per row view.
	 */
	static class ViewHolder
	{
		SquareImageView2 image;
		TextView merchant_status, customer_status, id, from_region, to_region,
				from_address, to_address, user_name, date, booking_time, price;
		View status_cancelled_button;
		View status_sold_button;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setListItemView(View view, final HashMap<String, Object> listData, final int position)
	{
		// A recycled row brings its holder in the tag; a new row gets one built here, and it is
		// stored at the end of this method.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (null == holder)
		{
			holder = new ViewHolder();
			holder.image = view.findViewById(R.id.imageview);
			holder.merchant_status = view
					.findViewById(R.id.merchant_status_textview);
			holder.customer_status = view
					.findViewById(R.id.customer_status_textview);
			holder.id = view.findViewById(R.id.id_textview);
			holder.from_region = view
					.findViewById(R.id.from_region_textview);
			holder.to_region = view
					.findViewById(R.id.to_region_textview);
			holder.from_address = view
					.findViewById(R.id.from_address_textview);
			holder.to_address = view
					.findViewById(R.id.to_address_textview);
			holder.user_name = view
					.findViewById(R.id.user_name_textview);
			holder.date = view.findViewById(R.id.date_textview);

			holder.status_cancelled_button = view
					.findViewById(R.id.status_cancelled_button);
			holder.status_sold_button = view
					.findViewById(R.id.status_sold_button);

			holder.booking_time = view
					.findViewById(R.id.booking_time_textview);
			holder.price = view.findViewById(R.id.price_textview);
		}

		// Order id from the row map; it labels the row, keys the status requests and the image
		// cache, and is passed to the order screen. The cast throws if "id" is missing or not an
		// Integer.
		final int id = (Integer) listData.get("id");
		holder.id.setText(String.valueOf(id));

		// A recycled row may keep buttons that an earlier status update disabled or hid, so both
		// are made enabled and visible again before binding.
		holder.status_cancelled_button.setEnabled(true);
		holder.status_cancelled_button.setVisibility(View.VISIBLE);
		holder.status_sold_button.setEnabled(true);
		holder.status_sold_button.setVisibility(View.VISIBLE);

		// Both accept codes, 1 and 0, share one label; a value that matches none of these branches
		// leaves whatever text the view already had.
		int merchant_status = (Integer) listData.get("merchant_status");

		if (MERCHANT_STATUS_WAITING == merchant_status)
		{
			holder.merchant_status
					.setText(getString(R.string.merchant_status_waiting_driver));
		}
		else if (  MERCHANT_STATUS_PASSENGER_ORDER_ACCEPT == merchant_status
				 || MERCHANT_STATUS_DRIVER_ORDER_ACCEPT == merchant_status)
		{
			holder.merchant_status
					.setText(getString(R.string.merchant_status_passenger_order_accepted2));
		}
		else if (MERCHANT_STATUS_FIND_PASSENGER == merchant_status)
		{
			holder.merchant_status
					.setText(getString(R.string.merchant_status_find_passenger));

		}
		else if (MERCHANT_STATUS_DRIVING == merchant_status)
		{
			holder.merchant_status
					.setText(getString(R.string.merchant_status_driving));
		}
		else if (MERCHANT_STATUS_FINISH == merchant_status)
		{
			holder.merchant_status
					.setText(getString(R.string.merchant_status_finish));
		}
		else if (MERCHANT_STATUS_DRIVER_CANCEL == merchant_status)
		{
			holder.merchant_status
					.setText(getString(R.string.merchant_status_driver_cancel));
		}
		else if (MERCHANT_STATUS_PASSENGER_CANCEL == merchant_status)
		{
			holder.merchant_status
					.setText(getString(R.string.merchant_status_passenger_cancel));
		}

		int status = (Integer) listData.get("status");
		// Only status 0 reads as not paid; every other value, such as 1 or 2, reads as paid.
		if (status == CUSTOMER_STATUS_NOT_PAID)
		{
			holder.customer_status.setText(getString(R.string.status_not_paid));
		}
		else
		{
			holder.customer_status.setText(getString(R.string.status_paid));
		}

		String from_region = (String) listData.get("from_region");
		holder.from_region.setText(from_region);

		String to_region = (String) listData.get("to_region");
		holder.to_region.setText(to_region);

		String from_address = (String) listData.get("from_address");
		holder.from_address.setText(from_address);

		String to_address = (String) listData.get("to_address");
		holder.to_address.setText(to_address);

		String booking_time = (String) listData.get("booking_time");
		// A null booking_time shows the real_time string in place of a time.
		if (null == booking_time)
		{
			holder.booking_time.setText(getString(R.string.real_time));
		}
		else
		{
			holder.booking_time.setText(booking_time);
		}

		// Final copy of the holder for the click and image callbacks below.
		final ViewHolder holder2 = holder;
		holder.status_cancelled_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{				
				// Asks the server to set this order's status to 0. When the reply's success is 1,
				// both buttons switch to button_selector2 and are disabled, and the sold button is
				// hidden.
				String url = PREFIX_URL
						+ "/UpdateCustomerStatusServlet?member_type=0&device_type=0&id="
						+ id + "&status=" + 0;
				System.out.println("CustomListActivity:refresh url = " + url);
				Utils.getDataAsync(url, new ListHttpResponseHandler("data")
				{

					@Override
					public void onSuccess(HashMap<String, Object> map)
					{
						int success = (Integer) map.get("success");
						System.out
								.println("AddPropertyActivity:register button:onClick success = "
										+ success);
						if (success == 1)
						{
							holder2.status_cancelled_button
									.setBackgroundResource(R.drawable.button_selector2);
							holder2.status_cancelled_button.setEnabled(false);

							holder2.status_sold_button
									.setBackgroundResource(R.drawable.button_selector2);
							holder2.status_sold_button.setEnabled(false);
							holder2.status_sold_button.setVisibility(View.GONE);
						}
					}
				});
			}
		});
		
		holder.status_sold_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{				
				// Same request with status 2; on success both buttons are disabled and the cancel
				// button is hidden instead.
				String url = PREFIX_URL
						+ "/UpdateCustomerStatusServlet?member_type=0&device_type=0&id="
						+ id + "&status=" + 2;
				System.out.println("CustomListActivity:refresh url = " + url);
				Utils.getDataAsync(url, new ListHttpResponseHandler("data")
				{

					@Override
					public void onSuccess(HashMap<String, Object> map)
					{
						int success = (Integer) map.get("success");
						System.out
								.println("AddPropertyActivity:register button:onClick success = "
										+ success);
						if (success == 1)
						{
							holder2.status_cancelled_button
									.setBackgroundResource(R.drawable.button_selector2);
							holder2.status_cancelled_button.setEnabled(false);
							
							holder2.status_sold_button
									.setBackgroundResource(R.drawable.button_selector2);
							holder2.status_sold_button.setEnabled(false);
							holder2.status_cancelled_button.setVisibility(View.GONE);
						}
					}
				});
			}
		});

		// Tapping the row opens Order with this order's id as customer_id.
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(GroupList.this, Order.class);
				i.putExtra("customer_id", id);
				startActivity(i);
				overridePendingTransition(R.drawable.moveout, R.drawable.movein);
			}
		});
		
		// create_date is epoch milliseconds. Calendar.MONTH counts from 0, so +1 turns January's 0
		// into 1, and each part after the year goes through day_df.
		long create_date = (Long) listData.get("create_date");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(create_date);
		String date = calendar.get(calendar.YEAR) + "/"
				+ day_df.format(calendar.get(calendar.MONTH) + 1) + "/"
				+ day_df.format(calendar.get(calendar.DAY_OF_MONTH)) + " "
				+ day_df.format(calendar.get(calendar.HOUR_OF_DAY)) + ":"
				+ day_df.format(calendar.get(calendar.MINUTE)) + ":"
				+ day_df.format(calendar.get(calendar.SECOND));
		holder.date.setText(date);

		try
		{
			// The price arrives as a string, so "12.5" parses to 12.5 and is then formatted by
			// price_df; a missing, non-string or non-numeric value throws here and leaves the
			// price blank.
			String stotal = (String) (listData.get("price"));
			double dtotal = Double.parseDouble(stotal);
			stotal = price_df.format(dtotal * 1);
			holder.price.setText(stotal);
		}
		catch (Exception e)
		{
			holder.price.setText("");
			e.printStackTrace();
		}
		holder.date.setText(date);

		// image.id records which order the image view was last bound to, so rebinding the same
		// order keeps its current picture and skips the load.
		if (holder.image.id != id)
		{
			holder.image.id = id;

			// Cached bitmaps are keyed by the order id as a string and shown at once.
			Object object = imageMap.get(String.valueOf(id));
			if (null != object)
			{
				Bitmap bitmap = (Bitmap) object;
				holder.image.setImageBitmap(bitmap);
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						System.out
								.println("setListItemView: listData = " + listData.toString());

					}
				});
			}
			else
			{
				// With no cached bitmap, the image is cleared and hidden until the fetch
				// completes, and this id's idList entry is removed so the fetched bitmap can be
				// applied once.
				holder.image.setImageDrawable(null);
				holder.image.setVisibility(View.INVISIBLE);
				holder.image.idList.remove(id);
				String icon_path = (String) listData.get("icon_path");

				// icon_path from the row is appended to the server prefix to form the image URL.
				final String url2 = PREFIX_URL + icon_path;

				System.out.println("CustomListActivity:refresh url = " + url2);

				// The delay runs on a plain thread so the list is not held up; afterwards the
				// thread posts to the base view so the image request starts on the UI thread.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// stagger image loads by list position
						try
						{
							// Example: position 30 uses slot 30 % 24 = 6 and waits 1200 ms, and
							// positions 24 apart wait the same time.
							Thread.sleep(interval[position % END]);
						}
						catch (Exception e)
						{
						}

						// skip if the row has been recycled for another item meanwhile
						if (id == holder2.image.id)
						{
							GroupList.this.view.post(new Runnable()
							{

								@Override
								public void run()
								{
									Utils.getImageAsync(url2, new ImageHttpResponseHandler()
									{
										@Override
										public void onSuccessLoadBitmap(Bitmap bitmap)
										{
											try
											{
												// The bitmap is cached even if the row has moved on,
												// so the order shows at once when it is bound again;
												// any exception from put is ignored.
												imageMap.put(String.valueOf(id), bitmap);
											}
											catch (Exception e)
											{
											}

											// The fetch can finish after the row was rebound, so
											// the order id is checked again before display.
											if (id == holder2.image.id)
											{
												// idList keeps this bitmap from being set and
												// animated a second time for the same order.
												if (null == holder2.image.idList.get(id))
												{
													holder2.image.idList.put(id, id);
													holder2.image.setImageBitmap(bitmap);
													holder2.image.setVisibility(View.VISIBLE);
													Utils.addAnimation(holder2.image, new Animation.AnimationListener()
													{
														@Override
														public void onAnimationStart(Animation animation)
														{
														}

														@Override
														public void onAnimationRepeat(Animation animation)
														{
														}

														@Override
														public void onAnimationEnd(Animation animation)
														{
															// The click handler is attached only if the row
															// still shows this order when the animation ends.
															if (id == holder2.image.id)
															{

																holder2.image.setOnClickListener(new View.OnClickListener()
																{
																	@Override
																	public void onClick(View v)
																	{	
																		System.out.println("setListItemView: listData = " + listData.toString());
																	}
																});
															}
														}
													});
												}
											}
										}
									});
								}
							});
						}
					}
				}).start();
			}
		}
		// Storing the holder lets the next bind of this view skip the lookups.
		view.setTag(holder);
	}

	@Override
	public void updateListView(List<HashMap<String, Object>> list)
	{
		super.updateListView(list);
	}

	@Override
	public String getURL()
	{
		// start is private and this class only ever sets it to 0, so each request reads
		// start=0&end=24, with mid as user_id (-1 when the account read failed).
		String url = PREFIX_URL
				+ "/SelectCustomerListServlet?member_type=0&device_type=0&user_id="
				+ this.mid + "&start=" + start + "&end=" + END;
		System.out.println("url = " + url);
		return url;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		System.out.println("GridListActivity:onDestroy 000");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent)
	{
		System.out.println("GridListActivity:onActivityResult request = "
				+ requestCode);
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		// Goes back to MainList, clears the activities above it, then finishes this one.
		Intent intent = new Intent(this, MainList.class);
		intent.addFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.drawable.moveout, R.drawable.movein);
		finish();
	}

	/**
	 * Alert with the add-success text, an empty title and an OK button that only dismisses it.
	 */
	class AddSuccessAlertDialog extends CustomAlertDialog
	{
		public AddSuccessAlertDialog(Context context)
		{
			super(context);
		}

		@Override
		public String getMessage()
		{
			return GroupList.this.getString(R.string.alert_add_success);
		}

		@Override
		public void setOkButtonOnClick()
		{
			dismiss();
		}

		@Override
		public String getTitle()
		{
			return "";
		}
	}

	/**
	 * Same as the success alert, but with the add-failed text.
	 */
	class AddFailedAlertDialog extends CustomAlertDialog
	{
		public AddFailedAlertDialog(Context context)
		{
			super(context);
		}

		@Override
		public String getMessage()
		{
			return GroupList.this.getString(R.string.alert_add_failed);
		}

		@Override
		public void setOkButtonOnClick()
		{
			dismiss();
		}

		@Override
		public String getTitle()
		{
			return "";
		}
	}

	@Override
	public int getActivityLayoutXML()
	{
		return R.layout.order_list;
	}

	/**
	 * This and the next two methods return empty arrays, so no key, layout id or element type is
	 * given through them.
	 */
	@Override
	public String[] getListElementKey()
	{
		return new String[0];
	}

	@Override
	public int[] getListElementLayoutId()
	{
		return new int[0];
	}

	@Override
	public int[] getListElementType()
	{
		return new int[0];
	}

	/**
	 * Does nothing; each row gets its own click listener in setListItemView.
	 */
	@Override
	public void onItemClick(View view, Activity activity, int index,
			HashMap<String, Object> listData)
	{

	}

	@Override
	public int getIdInActivityLayoutXML()
	{
		return R.id.menu;
	}

	@Override
	public int getListViewLayoutXML()
	{
		return R.layout.order_list_listview;
	}

	@Override
	public void onItemElementClick(int index,
			HashMap<String, Object> listData)
	{

	}

	/**
	 * Sleeps 2 seconds off the UI thread and returns null; the pre- and post-execute steps add
	 * nothing.
	 */
	class ProgressAsyncTask extends AsyncTask<Object, Void, Object>
	{
		public ProgressAsyncTask()
		{

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			Object object = null;

			try
			{
				Thread.sleep(2000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return object;
		}

		@Override
		protected void onPostExecute(Object status)
		{

		}
	}
}
