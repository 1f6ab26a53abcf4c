/*
 * Shows the signed-in member's payment history as a paged list, with the list machinery supplied
 * by the base class and this class acting as its activity, listener and adapter. onCreate takes
 * the member id from the account and sends the user to Login if that fails. It then loads the
 * first page and wires a "more" button that moves the start offset forward one page at a time.
 * refresh resets the offset and clears the cached maps before delegating to the base refresh. Each
 * row's date text comes from purchase_time in setListItemView, and the other columns come from
 * three index-aligned arrays.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class PaymentList extends BaseListView implements ICommon, IBase, IBaseListener, IBaseListViewAdapter
{
	/**
	 * Cleared together with imageMap on every refresh.
	 */
	public HashMap<Integer, Integer> messageCountMap = new HashMap<Integer, Integer>();
	/**
	 * Page size: sent as the end parameter, added to start on each "more" touch, and used as the
	 * length of interval.
	 */
	private static final int END = 24;
	/**
	 * Offset of the page to request; 0 after any refresh, then 24, 48 and so on after successive
	 * "more" touches.
	 */
	private int start = 0;
	/**
	 * Stays -1 if the account lookup fails, in which case the URLs carry user_id=-1.
	 */
	private int mid = -1;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		System.out.println("GridListActivity:onCreate 000");
		
		// The cast throws if the account is null or its "id" is missing or not an Integer; the
		// catch opens Login with request code 2123, but onCreate still runs to the end.
		try
		{
			HashMap<String, Object> account = getAccount();
			mid = ((Integer) account.get("id")).intValue();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Intent intent = new Intent(this, Login.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 2123);
		}
		// Registered before super.onCreate so the base class finds them already set during its own
		// creation.
		setBaseActivity(this);
		setBaseActivityListener(this);
		setBaseActivityListViewAdapter(this);
		
		super.onCreate(savedInstanceState);
		// View lookups come after super.onCreate so the layout is in place.
		mainView = findViewById(R.id.left_drawer);
		TextView tv = findViewById(R.id.title_textview);
		tv.setText(R.string.title_payment_history);
		// Fills 0, 200, 400 … up to 23 × 200 = 4600.
		for (int i = 0; i < interval.length; ++i)
		{
			interval[i] = i * 200;
		}
		View b = findViewById(R.id.more_button);
		b.setClickable(true);
		// Acts on ACTION_DOWN and returns true for every event, so one press loads one page.
		b.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Perform tasks depending on the type of touch:
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// start advances before the URL is built, so the first touch requests
					// start=24&end=24.
					start += END;
					byte member_type = 0;//0-个人
					byte device_type = 0;//0-android
					String url = "http://203.0.113.18/zennonix/SelectMemberPaymentServlet?member_type=" + member_type + "&device_type=" + device_type + "&user_id=" + mid + "&start="
							+ start + "&end=" + END;
					loadMoreListView(url);
				}
				return true;
			}
		});
		
		View button = findViewById(R.id.refresh_button);
		// The refresh button is optional in the layout.
		if (button != null)
		{
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Called from a click on the UI thread, runOnUiThread runs the Runnable at
					// once.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							refresh();
						}
					});
				}
			});
		}
		
		refresh();
	}
	
	/**
	 * Resets to column 1 and the first page before the base refresh.
	 */
	public void refresh()
	{
		this.col = 1;
		this.start = 0;
		this.messageCountMap.clear();
		this.imageMap.clear();
		super.refresh();
	}
	
	/**
	 * Same as refresh() but keeps the caller's column.
	 */
	public void refresh(int col)
	{
		this.col = col;
		this.start = 0;
		this.messageCountMap.clear();
		this.imageMap.clear();
		super.refresh();
	}
	
	/**
	 * The background step only sleeps 2000 ms, and onPostExecute ignores the null result.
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
		protected Object doInBackground(Object... args)
		{
			try
			{
				Thread.sleep(2000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object returnObject)
		{
		}
	}
	
	protected List<HashMap<String, Object>> mainData = new ArrayList<HashMap<String, Object>>();
	protected View mainView = null;
	/**
	 * One hour before creation: 1000 × 60 × 60 = 3,600,000 ms.
	 */
	long lastDate = System.currentTimeMillis() - 1000 * 60 * 60;
	int[] interval = new int[END];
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
	protected void onActivityResult(int request, int result, Intent data)
	{
		System.out.println("GridListActivity:onActivityResult request = " + request);
		super.onActivityResult(request, result, data);
	}
	
	/**
	 * Stored as the row view's tag so the date TextView is looked up once per view.
	 */
	static class ViewHolder
	{
		TextView date;
	};
	
	/**
	 * Empty title, message from a string resource, and OK only dismisses.
	 */
	class AddSuccessAlertDialog extends CustomAlertDialog
	{
		public AddSuccessAlertDialog(Context context)
		{
			super(context);
		}
		
		public String getTitle()
		{
			return "";
		}
		
		public String getMessage()
		{
			return PaymentList.this.getString(R.string.alert_add_success);
		}
		
		public void setOkButtonOnClick()
		{
			this.dismiss();
		}
	}
	
	class AddFailedAlertDialog extends CustomAlertDialog
	{
		public AddFailedAlertDialog(Context context)
		{
			super(context);
		}
		
		public String getTitle()
		{
			return "";
		}
		
		public String getMessage()
		{
			return PaymentList.this.getString(R.string.alert_add_failed);
		}
		
		public void setOkButtonOnClick()
		{
			this.dismiss();
		}
	}

	@Override
	public int getActivityLayoutXML()
	{
		return R.layout.payment_list;
	}

	@Override
	public int getIdInActivityLayoutXML()
	{
		return R.id.menu;
	}

	@Override
	public int getListViewLayoutXML() 
	{
		return R.layout.payment_list_listview;
	}

	/**
	 * Example: mid 7 at the first page gives …&user_id=7&start=0&end=24.
	 */
	@Override
	public String getURL() 
	{
		byte member_type = 0;//0-个人
		byte device_type = 0;//0-android
		String url = "http://203.0.113.18/zennonix/SelectMemberPaymentServlet?member_type=" + member_type + "&device_type=" + device_type + "&user_id=" + mid + "&start="+start+"&end="+END;
		return url;
	}

	/**
	 * purchase_time is expected as a String of epoch milliseconds. Any parse or cast failure is
	 * swallowed, the date text is left as it was, and the holder is still stored.
	 */
	public void setListItemView(View view, HashMap<String, Object> item, int position)
	{
		ViewHolder holder = (ViewHolder) view.getTag();
		if(holder == null)
		{
			holder = new ViewHolder();
			holder.date = view.findViewById(R.id.date_textview);
		}

		try
		{
            long purchase_time = Long.parseLong((String)item.get("purchase_time"));
            
            // This local Calendar shadows the paging field start, which is left unchanged here.
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(purchase_time);
            StringBuffer dateStr = new StringBuffer();
            dateStr.append(start.get(Calendar.YEAR));
            dateStr.append("/");
            
            // Calendar.MONTH is zero-based, so January (0) prints as 1.
            dateStr.append(day_df.format(start.get(Calendar.MONTH) + 1));
            dateStr.append("/");
            
            dateStr.append(day_df.format(start.get(Calendar.DAY_OF_MONTH)));
            
            dateStr.append(" ");
            dateStr.append(day_df.format(start.get(Calendar.HOUR_OF_DAY)));
            dateStr.append(":");
            dateStr.append(day_df.format(start.get(Calendar.MINUTE)));
            dateStr.append(":");
            dateStr.append(day_df.format(start.get(Calendar.SECOND)));

			holder.date.setText(dateStr.toString());
		}
		catch (Exception e)
		{
            
		}
		view.setTag(holder);
	}
	
	@Override
	public String[] getListElementKey() 
	{
		// Index-aligned with the type and layout-id arrays: key i fills view i.
		return new String[]{"product_id", "order_id", "purchase_time"};
	}

	@Override
	public int[] getListElementType() 
	{
		return new int[]{1, 1, 1};
	}

	@Override
	public int[] getListElementLayoutId() 
	{
		return new int[]{
				R.id.product_id_textview,
				R.id.order_id_textview,
				R.id.date_textview
				};
	}

	/**
	 * Row taps and element taps do nothing on this screen.
	 */
	@Override
	public void onItemClick(View view, Activity activity, int position, HashMap<String, Object> item) 
	{
	}

	@Override
	public void onItemElementClick(int col, HashMap<String, Object> item) 
	{
	}
}
