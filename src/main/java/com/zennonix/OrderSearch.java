/*
 * Lets the user set order search filters (a start date, an end date and a keyword) and hands them
 * to OrderList through stored values, not intent extras. onCreate sends the user to Login when the
 * account id cannot be read. It then restores any saved filters into the views and binds the date
 * pickers, the search button and the clear buttons. Picking a date changes only the in-memory
 * Calendar, while search persists the filters and clear buttons delete them at once.
 * ProcessDialogAsyncTask shows a blocking spinner that closes itself after 8 seconds.
 */
package com.zennonix;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import common.Utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;

public class OrderSearch extends Base implements ICommon {
	ProgressDialog progressDialog;

	ProcessDialogAsyncTask processDialogAsyncTask = null;

	/**
	 * In-memory filter bounds; null means no bound, and they are persisted only when search is
	 * pressed.
	 */
	Calendar start_date = null;
	Calendar end_date = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Serves only as a login check; any exception, such as a missing account or id, opens
			// Login.
			int account = (Integer) getAccount().get("id");
		} catch (Exception e1) {
			e1.printStackTrace();
			Intent i = new Intent(this, Login.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The result for request 2123 reaches onActivityResult, which does nothing with it;
			// the layout below is still set.
			startActivityForResult(i, 2123);
		}

		setContentView(R.layout.order_search);

		TextView title_textview = findViewById(R.id.title_textview);
		title_textview.setText(R.string.title_search);

		try {
			EditText name_textview = findViewById(R.id.name_textview);
			name_textview.setText((String) getAccount().get("email"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		initButton();

		View search_button = findViewById(R.id.search_button);
		if (search_button != null) {
			search_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					System.out.println("register button:onClick");
					// The keyword is read from the view on each click rather than from a field.
					String key = ((TextView) findViewById(R.id.key_textview)).getText().toString();

					if (key != null && !"".equals(key)) {
						try {
							// URL-encoded as UTF-8 before storing, so "a b" is stored as "a+b";
							// the restore step below decodes it.
							key = URLEncoder.encode(key, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Dates are stored as epoch milliseconds in string form, under the same name
					// for both the store and the key.
					if (start_date != null) {
						Utils.storeObject(
								OrderSearch.this, 
								"search_start_date", 
								"search_start_date", 
								String.valueOf(start_date.getTimeInMillis()));
					}

					if (end_date != null) {
						Utils.storeObject(
								OrderSearch.this, 
								"search_end_date", 
								"search_end_date", 
								String.valueOf(end_date.getTimeInMillis()));
					}

					if (key != null) {
						Utils.storeObject(
								OrderSearch.this, 
								"search_key", 
								"search_key", 
								key);
					}

					// Opens OrderList, which reads the stored filters, whenever at least one
					// filter value is present.
					if (start_date != null || end_date != null || key != null) {
						Intent i = new Intent(OrderSearch.this, OrderList.class);
						// CLEAR_TOP brings an existing OrderList in the task forward and closes
						// the activities above it.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
				}

			});
		}

		String tmp_start_date = (String) Utils.loadObject(OrderSearch.this, 
				"search_start_date", 
				"search_start_date",
				String.class);
		if (tmp_start_date != null) {
			// Rebuilds the Calendar from the stored milliseconds so a later search keeps this
			// bound unless it is changed or cleared.
			long start_timeInMillis = Long.parseLong(tmp_start_date);
			start_date = Calendar.getInstance();
			start_date.setTimeInMillis(start_timeInMillis);

			((TextView) findViewById(R.id.start_date_textview)).setText(
					start_date.get(Calendar.YEAR) + 
					"/" + 
					day_df.format(start_date.get(Calendar.MONTH) + 1) + 
					"/" + 
					day_df.format(start_date.get(Calendar.DAY_OF_MONTH))
					);
		}

		String tmp_end_date = (String) Utils.loadObject(OrderSearch.this, 
				"search_end_date", 
				"search_end_date",
				String.class);
		if (tmp_end_date != null) {
			long end_timeInMillis = Long.parseLong(tmp_end_date);
			end_date = Calendar.getInstance();
			end_date.setTimeInMillis(end_timeInMillis);

			((TextView) findViewById(R.id.end_date_textview)).setText(
					end_date.get(Calendar.YEAR) + 
					"/" + 
					day_df.format(end_date.get(Calendar.MONTH) + 1) + 
					"/" + 
					day_df.format(end_date.get(Calendar.DAY_OF_MONTH))
					);
		}

		String tmp_key = (String) Utils.loadObject(OrderSearch.this, 
				"search_key", 
				"search_key",
				String.class);
		if (tmp_key != null) {
			try {
				// Reverses the encoding applied when the keyword was stored, so the user sees the
				// original text.
				tmp_key = URLDecoder.decode(tmp_key, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			((TextView) findViewById(R.id.key_textview)).setText(tmp_key);
		}

		View start_date_view = findViewById(R.id.start_date_textview);
		if (start_date_view != null) {
			start_date_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The picker always opens on today's date, not on any saved start date.
					Calendar cur_calendar = Calendar.getInstance();
					cur_calendar.setTimeInMillis(System.currentTimeMillis());

					int mYear = cur_calendar.get(Calendar.YEAR);
					int mMonth = cur_calendar.get(Calendar.MONTH);
					int mDay = cur_calendar.get(Calendar.DAY_OF_MONTH);

					DatePickerDialog dlg = new DatePickerDialog(OrderSearch.this, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// Calendar months are 0-based, hence the +1; for example, January 5
							// shows year, day_df of 1 and day_df of 5 joined by "/".
							String date_string = year
									+ "/" + day_df.format(monthOfYear + 1) + "/" + day_df.format(dayOfMonth);
							((TextView) findViewById(R.id.start_date_textview)).setText(date_string);

							Calendar tmp_calendar;
							tmp_calendar = Calendar.getInstance();
							tmp_calendar.setTimeInMillis(System.currentTimeMillis());
							tmp_calendar.set(Calendar.YEAR, year);
							tmp_calendar.set(Calendar.MONTH, monthOfYear);
							tmp_calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							// The start bound is midnight at the beginning of the chosen day; the
							// millisecond field keeps the current time's value.
							tmp_calendar.set(Calendar.HOUR_OF_DAY, 0);
							tmp_calendar.set(Calendar.MINUTE, 0);
							tmp_calendar.set(Calendar.SECOND, 0);
							start_date = tmp_calendar;
						}

					}, mYear, mMonth, mDay);

					dlg.show();
				}

			});
		}

		View end_date_view = findViewById(R.id.end_date_textview);
		if (end_date_view != null) {
			end_date_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Calendar cur_calendar = Calendar.getInstance();
					cur_calendar.setTimeInMillis(System.currentTimeMillis());

					int mYear = cur_calendar.get(Calendar.YEAR);
					int mMonth = cur_calendar.get(Calendar.MONTH);
					int mDay = cur_calendar.get(Calendar.DAY_OF_MONTH);

					DatePickerDialog dlg = new DatePickerDialog(OrderSearch.this, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							String date_string = year
									+ "/" + day_df.format(monthOfYear + 1) + "/" + day_df.format(dayOfMonth);
							((TextView) findViewById(R.id.end_date_textview)).setText(date_string);

							Calendar tmp_calendar;
							tmp_calendar = Calendar.getInstance();
							tmp_calendar.setTimeInMillis(System.currentTimeMillis());
							tmp_calendar.set(Calendar.YEAR, year);
							tmp_calendar.set(Calendar.MONTH, monthOfYear);
							tmp_calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							// The end bound is 23:59:59 so the range covers the whole chosen day.
							tmp_calendar.set(Calendar.HOUR_OF_DAY, 23);
							tmp_calendar.set(Calendar.MINUTE, 59);
							tmp_calendar.set(Calendar.SECOND, 59);
							end_date = tmp_calendar;
						}

					}, mYear, mMonth, mDay);

					dlg.show();
				}

			});
		}

		View remove_start_date_button = findViewById(R.id.remove_start_date_button);
		if (remove_start_date_button != null) {
			remove_start_date_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing deletes the stored value at once, unlike picking a date, which
					// waits for search to store it.
					Utils.deleteObject(OrderSearch.this, 
							"search_start_date", 
							"search_start_date"
							);
					((TextView) findViewById(R.id.start_date_textview)).setText("");
					start_date = null;
				}

			});
		}

		View remove_end_date_button = findViewById(R.id.remove_end_date_button);
		if (remove_end_date_button != null) {
			remove_end_date_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Utils.deleteObject(OrderSearch.this, 
							"search_end_date", 
							"search_end_date"
							);
					((TextView) findViewById(R.id.end_date_textview)).setText("");
					end_date = null;
				}

			});
		}

		View remove_key_button = findViewById(R.id.remove_key_button);
		if (remove_key_button != null) {
			remove_key_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the stored key and the text are cleared; there is no field to reset
					// because search reads the keyword from the view.
					Utils.deleteObject(OrderSearch.this, 
							"search_key", 
							"search_key"
							);
					((TextView) findViewById(R.id.key_textview)).setText("");
				}

			});
		}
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
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Maps a checkbox to 1 when checked and 0 otherwise.
	 */
	public int getCheck(CheckBox checkBox) {
		if (checkBox.isChecked()) {
			return 1;
		}
		return 0;
	}

	/**
	 * Shows a non-cancelable spinner with the given message and closes it after 8 seconds from the
	 * background thread.
	 */
	public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {
		String message = "";

		public ProcessDialogAsyncTask(String message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");
			// Cancels any dialog that is already showing first, so only one spinner is on screen.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				progressDialog = null;
			}

			// The arguments mean indeterminate true and cancelable false, so the user cannot
			// dismiss the dialog with back.
			progressDialog = ProgressDialog.show(OrderSearch.this, "", message, true, false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 001");
		}

		@Override
		protected Object doInBackground(String... params) {
			System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");
			try {
				Thread.sleep(8 * 1000);
			} catch (Exception e) {
			}

			close();

			return null;
		}

		/**
		 * Dismisses the dialog, cancels it if it still reports showing, and clears the field so a
		 * later task starts fresh.
		 */
		public void close() {
			System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 001");
			if (progressDialog != null) {
				System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 002");
				progressDialog.dismiss();
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}

				progressDialog = null;
				System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 003");
			}
		}

		@Override
		protected void onPostExecute(Object result) {
		}

	}
}
