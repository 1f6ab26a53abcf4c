/*
 * Shows a payment screen for one customer order and lets the user pay through a web checkout page,
 * an in-app charge, or a separate ChinaPayment screen. onCreate reads the order details from the
 * launching Intent, loads the cached member record through getAccount, shows the price and asks a
 * rate servlet for a converted amount. The checkout buttons load a payment page into a WebView,
 * and the charge button confirms and then calls a charge servlet; both then start an UpdateThread
 * that calls refreshOrder every five seconds until the order reads as paid, which closes the
 * screen. The shared thread field is stopped before each reassignment and again in onDestroy. The
 * success dialog finishes with RESULT_OK and refreshes the cached member, while the failure dialog
 * routes to RechargeList.
 */
package com.zennonix.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zennonix.Base;
import com.zennonix.ChinaPayment;
import com.zennonix.CustomAlertDialog;
import com.zennonix.CustomConfirmDialog;
import com.zennonix.Login;
import com.zennonix.R;
import com.zennonix.RechargeList;

import common.ListHttpResponseHandler;
import common.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class WXPayEntry extends Base {

	/**
	 * Sentinel coordinates that stay "-1" until onActivityResult receives a location result with
	 * request code 2122.
	 */
	String currentLatitude = "-1";
	String currentLongitude = "-1";
	/**
	 * Each -1 means the matching Intent extra was absent; customer_id of -1 also makes sendOrder
	 * do nothing.
	 */
	int user_id = -1;
	String tel_no = null;
	String country_code = null;
	String email = null;
	int mid = -1;
	String price = "";
	int service_type = -1;
	
	int customer_id = -1;
	int merchant_id = -1;
	String merchant_name;
	String merchant_license;
	int member_coin = 0;
	/**
	 * Coins subtracted from the price, but onCreate resets this to 0 before any price is shown or
	 * sent.
	 */
	int DISCOUNT_COIN = 50;
	String from_region;
	String from_address;
	String to_region;
	String to_address;
	String passenger_amount;
	String booking_time;
	/**
	 * Shared by every ProcessDialogAsyncTask, so starting a new task cancels the dialog of the
	 * previous one.
	 */
	ProgressDialog progressDialog;
	
	@Override
	public HashMap<String, Object> getAccount() {
		// Returns null when no member is stored, which callers treat as "not logged in" and answer
		// by opening Login.
		HashMap<String, Object> member = Utils.loadObject(WXPayEntry.this, "me", "me", new HashMap<String, Object>().getClass());
		System.out.println("getMe() =  "+member);
		
		if(member!=null)
		{
			// Whole numbers in the stored map come back as Double, so each one is truncated to
			// Integer here: 42.0 becomes 42 and 12.7 becomes 12. That is what lets onCreate cast
			// "id" and "coin" to Integer.
			Set<String> keys = member.keySet();
			for(String key: keys)
			{
				try
				{
					// put on a key that already exists only replaces its value, so the key-set
					// iteration is not disturbed.
					member.put(key, ((Double)member.get(key)).intValue());
				}
				catch(Exception ex)
				{
					// Values that are not Double, such as strings, throw ClassCastException here
					// and are left unchanged.
					continue;
				}
			}
		}
		
		return member;
	}
	
	static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	static SecureRandom rnd = new SecureRandom();

	/**
	 * Each of the len characters is drawn on its own from the 62 letters and digits in AB, so len
	 * 0 gives "".
	 */
	String randomString( int len ){
	   StringBuilder sb = new StringBuilder( len );
	   for( int i = 0; i < len; i++ ) 
	      sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
	   return sb.toString();
	}
	
	/**
	 * Scans interfaces and their addresses in enumeration order and returns the first non-loopback
	 * one, IPv4 or IPv6. Returns null when every address is loopback or the scan throws
	 * SocketException.
	 */
	private InetAddress getLocalAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface iface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = iface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress inetAddress = addresses.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress;
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every text extra below is URL-decoded with UTF-8. A decode failure is only printed and
		// leaves the raw string in place.
		service_type = getIntent().getIntExtra("service_type", -1);
		customer_id = getIntent().getIntExtra("customer_id", -1);
		user_id = getIntent().getIntExtra("user_id", -1);
		merchant_id = getIntent().getIntExtra("merchant_id", -1);
		merchant_name = getIntent().getStringExtra("merchant_name");
		
		if(merchant_name!=null)
		{
			try {
				merchant_name = URLDecoder.decode(merchant_name, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		merchant_license = getIntent().getStringExtra("merchant_license");
		if(merchant_license!=null)
		{
			try {
				merchant_license = URLDecoder.decode(merchant_license, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(from_region!=null)
		{
			try {
				from_region = URLDecoder.decode(from_region, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// from_region is still null until this line assigns it.
		from_region = getIntent().getStringExtra("from_region");
		if(from_region!=null)
		{
			try {
				from_region = URLDecoder.decode(from_region, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		from_address = getIntent().getStringExtra("from_address");
		if(from_address!=null)
		{
			try {
				from_address = URLDecoder.decode(from_address, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		to_region = getIntent().getStringExtra("to_region");
		if(to_region!=null)
		{
			try {
				to_region = URLDecoder.decode(to_region, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		to_address = getIntent().getStringExtra("to_address");
		if(to_address!=null)
		{
			try {
				to_address = URLDecoder.decode(to_address, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		passenger_amount = getIntent().getStringExtra("passenger_amount");
		if(passenger_amount!=null)
		{
			try {
				passenger_amount = URLDecoder.decode(passenger_amount, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		booking_time = getIntent().getStringExtra("booking_time");
		if(booking_time!=null)
		{
			try {
				booking_time = URLDecoder.decode(booking_time, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// price is not decoded and must be a numeric string: every later Double.parseDouble(price)
		// throws on null or on text that is not a number.
		price = getIntent().getStringExtra("price");
		
		try
		{
			// Each call reloads the member map from storage. If none is stored, the null map
			// throws here, the catch opens Login for result 2123, and the rest of onCreate still
			// runs with mid and the other account fields unset.
			mid = (Integer)getAccount().get("id");
			member_coin = (Integer)getAccount().get("coin");
			email = (String)getAccount().get("email");
			tel_no = (String)getAccount().get("tel_no");
			country_code = (String)getAccount().get("country_code");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			Intent intent = new Intent(WXPayEntry.this, Login.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 2123);
		}
		
		setContentView(R.layout.payment);
		
		((TextView)findViewById(R.id.title_textview)).setText(R.string.title_payment);
		
		// With the discount forced to 0, the shown price, the sent price and the "coin" parameter
		// all equal the original amount and 0.
		DISCOUNT_COIN = 0;
		((TextView)findViewById(R.id.coin_textview)).setText(String.valueOf(0));
		findViewById(R.id.not_use_textview).setVisibility(View.GONE);
		
		// On SERVICE_TYPE_LINE orders the in-app charge button is hidden, leaving only the other
		// payment routes.
		if(service_type==SERVICE_TYPE_LINE)
		{
			findViewById(R.id.charge_submit_button).setVisibility(View.GONE);
		}
		
		((TextView)findViewById(R.id.original_price_textview)).setText(price);
		((TextView)findViewById(R.id.price_textview)).setText(Base.price_df.format((Double.parseDouble(price)-DISCOUNT_COIN)));
		
		String url = "http://203.0.113.10/zennonix/SelectRateServlet";
		System.out.println("url = "+url);
		
		// The callback's "rate" must be a Double. The label is set through runOnUiThread so the
		// view is touched on the main thread whichever thread calls back. Price "100" and rate
		// 0.85 give 85.0 before Base.price_df formats it.
		Utils.getDataAsync(url, new ListHttpResponseHandler("data")
		{
			@Override
			public void onSuccess(HashMap<String, Object> response) {
				
				double rmb = (Double)response.get("rate");
				
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						((TextView)findViewById(R.id.price_rmb_textview)).setText(Base.price_df.format((Double.parseDouble(price)-DISCOUNT_COIN)*rmb));
					}
				});
			}
		});
		
		initButton();
		
		View payment_icon_imageview = findViewById(R.id.payment_icon_imageview);
		if(payment_icon_imageview!=null)
		{
			payment_icon_imageview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					finish();
				    overridePendingTransition (R.drawable.moveout, R.drawable.movein);
				}
			});
		}
		
		View back_imageview2 = findViewById(R.id.back_imageview2);
		if(back_imageview2!=null)
		{
			back_imageview2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					finish();
				    overridePendingTransition (R.drawable.moveout, R.drawable.movein);
				}
			});
		}
		
		// A logged-out user is sent to Login; otherwise the charge only happens after
		// ChargeConfirmDialog is accepted.
		View charge_submit_button = findViewById(R.id.charge_submit_button);
		if(charge_submit_button!=null)
		{
			charge_submit_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if(getAccount()==null)
					{
						Intent intent = new Intent(WXPayEntry.this, Login.class);
						startActivityForResult(intent, 2123);
						overridePendingTransition (R.drawable.moveout, R.drawable.movein);
					}
					else
					{
						new ChargeConfirmDialog(WXPayEntry.this).show();
					}
				}
			});
		}
		
		View paypal_submit_button = findViewById(R.id.paypal_submit_button);
		if(paypal_submit_button!=null)
		{
			paypal_submit_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					HashMap<String, Object> account = getAccount();
					if(account==null)
					{
						Intent intent = new Intent(WXPayEntry.this, Login.class);
						startActivityForResult(intent, 2123);
						overridePendingTransition (R.drawable.moveout, R.drawable.movein);
					}
					else
					{
						String encodedURLMerchantName = "";
						try {
							// URLEncoder.encode throws NullPointerException when the extra was
							// missing; the catch then leaves the parameter as an empty string.
							encodedURLMerchantName = URLEncoder.encode(merchant_name, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						String encodedURLMerchantLicence = "";
						try {
							encodedURLMerchantLicence = URLEncoder.encode(merchant_license, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// The invoice is the current epoch second, an underscore and customer_id,
						// so 1234 seconds with customer 42 gives "1234_42". Two taps within the
						// same second produce the same invoice.
						String url = "http://203.0.113.10/zennonix/paypal_payment.jsp?user_id="+account.get("id")
								+"&user_name="+getAccount().get("name")
								+"&customer_id="+customer_id
								+"&merchant_id="+merchant_id
								+"&merchant_name="+encodedURLMerchantName
								+"&merchant_license="+encodedURLMerchantLicence
								+"&price="+(Double.parseDouble(price)-DISCOUNT_COIN)+"&coin="+(DISCOUNT_COIN)
								+"&invoice="+(System.currentTimeMillis()/1000)+"_"+customer_id
								;
						
						System.out.println("url = "+url);
						
						WebView webview = findViewById(R.id.payment_webview);
						webview.setWebViewClient(new WebViewClient());
						webview.setWebChromeClient(new WebChromeClient());
						// JavaScript is switched on so the checkout page can run its scripts
						// inside the app's WebView.
						webview.getSettings().setJavaScriptEnabled(true);
						webview.loadUrl(url);
						webview.setVisibility(View.VISIBLE);
					    findViewById(R.id.payment_layout).setVisibility(View.VISIBLE);
					    
					    // Stops any poller still running, so only the thread created next polls
					    // the order status.
					    if(thread!=null)
					    {
					    	thread.start = false;
							thread.interrupt();
							thread = null;
					    }
					    
					    thread = new UpdateThread();
					    thread.start();
					}
				}
			});
		}
		
		View unionpay_submit_button = findViewById(R.id.unionpay_submit_button);
		if(unionpay_submit_button!=null)
		{
			unionpay_submit_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Only members whose country_code equals "86" may use this route; everyone
					// else gets the not-activated message.
					if(!getAccount().get("country_code").equals("86"))
					{
						new MessageAlertDialog(getString(R.string.alert_not_activate), WXPayEntry.this).show();
					}
					else
					{
						String url = "http://203.0.113.10/zennonix/paydollar_payment.jsp?user_id="+getAccount().get("id")
								+"&user_name="+getAccount().get("name")
								+"&customer_id="+customer_id
								+"&price="+(Double.parseDouble(price)-DISCOUNT_COIN)+"&coin="+(DISCOUNT_COIN)
								+"&payment_method="+"CHINAPAY"
								;
						
						System.out.println("url = "+url);
						
						WebView webview = findViewById(R.id.payment_webview);
						webview.setWebViewClient(new WebViewClient());
						webview.setWebChromeClient(new WebChromeClient());
						webview.getSettings().setJavaScriptEnabled(true);
						webview.loadUrl(url);
						webview.setVisibility(View.VISIBLE);
					    findViewById(R.id.payment_layout).setVisibility(View.VISIBLE);
					    
					    if(thread!=null)
					    {
					    	thread.start = false;
							thread.interrupt();
							thread = null;
					    }
					    
					    thread = new UpdateThread();
					    thread.start();
					}
				}
			});
		}
		
		View payme_submit_button = findViewById(R.id.payme_submit_button);
		if(payme_submit_button!=null)
		{
			payme_submit_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					Intent intent = new Intent(WXPayEntry.this, ChinaPayment.class);
					// The "pay" extra picks the method in ChinaPayment: 2 here, 1 for the WeChat
					// button and 0 for Alipay.
					intent.putExtra("pay", 2);
					startActivity(intent);
					overridePendingTransition (R.drawable.moveout, R.drawable.movein);
				}
			});
		}
		
		View wechat_submit_button = findViewById(R.id.wechat_submit_button);
		if(wechat_submit_button!=null)
		{
			wechat_submit_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent intent = new Intent(WXPayEntry.this, ChinaPayment.class);
					intent.putExtra("pay", 1);
					startActivity(intent);
					overridePendingTransition (R.drawable.moveout, R.drawable.movein);
				}
			});
		}
		
		View alipay_submit_button = findViewById(R.id.alipay_submit_button);
		if(alipay_submit_button!=null)
		{
			alipay_submit_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent intent = new Intent(WXPayEntry.this, ChinaPayment.class);
					intent.putExtra("pay", 0);
					startActivity(intent);
					overridePendingTransition (R.drawable.moveout, R.drawable.movein);
				}
			});
		}
		
		// Tapping the price area opens the same checkout page as the PayPal button, without the
		// user_name parameter.
		View price_layout = findViewById(R.id.price_layout);
		if(price_layout!=null)
		{
			price_layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					HashMap<String, Object> account = getAccount();
					if(account==null)
					{
						Intent intent = new Intent(WXPayEntry.this, Login.class);
						startActivityForResult(intent, 2123);
						overridePendingTransition (R.drawable.moveout, R.drawable.movein);
					}
					else
					{
						String encodedURLMerchantName = "";
						try {
							encodedURLMerchantName = URLEncoder.encode(merchant_name, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						String encodedURLMerchantLicence = "";
						try {
							encodedURLMerchantLicence = URLEncoder.encode(merchant_license, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						String url = "http://203.0.113.10/zennonix/paypal_payment.jsp?user_id="+account.get("id")
								+"&customer_id="+customer_id
								+"&merchant_id="+merchant_id
								+"&merchant_name="+encodedURLMerchantName
								+"&merchant_license="+encodedURLMerchantLicence
								+"&price="+(Double.parseDouble(price)-DISCOUNT_COIN)+"&coin="+(DISCOUNT_COIN)
								+"&invoice="+(System.currentTimeMillis()/1000)+"_"+customer_id
								;
						
						WebView webview = findViewById(R.id.payment_webview);
						webview.setWebViewClient(new WebViewClient());
						webview.setWebChromeClient(new WebChromeClient());
						webview.getSettings().setJavaScriptEnabled(true);
						webview.loadUrl(url);
						webview.setVisibility(View.VISIBLE);
					    findViewById(R.id.payment_layout).setVisibility(View.VISIBLE);
					    
					    if(thread!=null)
					    {
					    	thread.start = false;
							thread.interrupt();
							thread = null;
					    }
					    
					    thread = new UpdateThread();
					    thread.start();
					}
				}
			});
		}
		
	}

	/**
	 * The single active status poller; null when none is running.
	 */
	UpdateThread thread = null;
	
	/**
	 * Set while the status update request is in flight and cleared in both callbacks.
	 */
	boolean isLockButton = false;
	public void sendOrder()
	{
		// Without a customer id no request is made and no dialog appears.
		if(customer_id!=-1)
		{
			isLockButton = true;
			
			// Marks the order with status 1 through the status servlet.
			String url = "http://203.0.113.10/zennonix/UpdateCustomerStatusServlet?member_type="+0+"&device_type="+0+"&id="+customer_id+"&status="+1;
			System.out.println("url = "+url);
			
			Utils.getDataAsync(url, new ListHttpResponseHandler("data")
			{
				@Override
				public void onSuccess(HashMap member) {

					try
					{
						// The result counts as success only when error_code is exactly "000"; any
						// other code, or a missing one, shows the failure dialog.
						if("000".equals((String)member.get("error_code")))
						{
							new TransactionSuccessAlertDialog(WXPayEntry.this).show();
						}
						else
						{
							new TransactionFailedAlertDialog(WXPayEntry.this).show();
						}
					}
					catch(Exception ex)
					{
					}

					// Reached even when the dialog code above throws, because that exception is
					// swallowed.
					isLockButton = false;
				}
				@Override
				public void onFailure(int statusCode,
						Header[] headers, Throwable error, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, error, errorResponse);

					isLockButton = false;
					new TransactionFailedAlertDialog(WXPayEntry.this).show();
				}
			});
		}
	}
	
	/**
	 * One poll of the order record. Finishing the screen is the only thing a successful poll can
	 * lead to.
	 */
	public void refreshOrder()
	{
		String url = "http://203.0.113.10/zennonix/SelectCustomerServlet?member_type="+0+"&device_type="+0+"&id="+customer_id;
		System.out.println("url = "+url);
		
		Utils.getDataAsync(url, new ListHttpResponseHandler("data")
		{
			@Override
			public void onSuccess(int statusCode, final Header[] headers, final JSONObject response) {
				
				System.out.println("success 000");

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				
						try
						{
							List<HashMap<String, Object>> customers = Utils.getData(response, "data");
							if(!customers.isEmpty())
							{
								// Only the first record in "data" is checked. When its status
								// equals CUSTOMER_STATUS_PAID, polling stops and the activity
								// finishes; any other status waits for the next poll.
								if((Integer)customers.get(0).get("status")==CUSTOMER_STATUS_PAID)
								{
									if(thread!=null)
								    {
								    	thread.start = false;
										thread.interrupt();
										thread = null;
								    }
									
									finish();
								    overridePendingTransition (R.drawable.moveout, R.drawable.movein);
								}
							}
						}
						catch(Exception ex)
						{
						}
					}
				});
			}
		});
	}
	/**
	 * Polls refreshOrder about every five seconds, plus the request time, until start is cleared.
	 */
	class UpdateThread extends Thread {
		boolean start = true;
		
		public UpdateThread() {
			
		}
		
		@Override
		public void run() {

			while(start)
			{
				try
				{
					// interrupt() cuts this sleep short and its exception is only printed; the
					// check that follows then ends the loop without one more poll.
					Thread.sleep(1000*5);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				if (!start) break;

				// refreshOrder is posted to the main thread because its result handling finishes
				// the activity and changes UI state.
				runOnUiThread(new Runnable()
				{
					public void run() {
						
						refreshOrder();
					}
				});
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls return the new Intent, but the extras read in onCreate are not
        // read again here.
        setIntent(intent);
    }

	/**
	 * Maps a checkbox to 1 when checked and 0 otherwise, for use as a request parameter value.
	 */
	public int getCheck(CheckBox cb)
	{
		if(cb.isChecked())
		{
			return 1;
		}
		return 0;
	}
	

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

		System.out.println("onDestroy");
		
		// Stops polling so refreshOrder is not called again for an activity that has been
		// destroyed.
		if(thread!=null)
	    {
	    	thread.start = false;
			thread.interrupt();
			thread = null;
	    }
	}

	/**
	 * Shows a spinner dialog that the user cannot cancel for about eight seconds, then closes it.
	 */
	public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object>
	{
		String message = "";
		public ProcessDialogAsyncTask(String message)
		{
			this.message = message;
		}
		@Override
		protected void onPreExecute() {
			if(progressDialog!=null)
			{
				if(progressDialog.isShowing())
				{
					progressDialog.cancel();
				}
				progressDialog = null;
			}

			// The true and false arguments make the dialog indeterminate and not cancelable, so
			// only close() removes it.
			progressDialog = ProgressDialog.show(WXPayEntry.this, "", message, true, false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected Object doInBackground(String... params) {
			try
			{
				Thread.sleep(1000*8);
			}
			catch(Exception ex){

			}
			close();
			return null;
		}
		public void close()
		{
			if(progressDialog!=null)
			{
				progressDialog.dismiss();
				// The dialog is cancelled as well only if dismiss did not hide it.
				if(progressDialog.isShowing())
				{
					progressDialog.cancel();
				}
				progressDialog = null;
			}
		}
		@Override
		protected void onPostExecute(Object result) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the location picker result with code 2122 is handled. A missing data Intent or
		// missing extras throw and are caught, so the fields keep their earlier values.
		if (requestCode == 2122 )
		{
			try
			{
				String country_name = data.getExtras().getString("country_name");
				String city_name = data.getExtras().getString("city_name");
				String street_name = data.getExtras().getString("street_name");

				((TextView)findViewById(R.id.region_textview)).setText(country_name);
				((TextView)findViewById(R.id.district_textview)).setText(city_name);
				((TextView)findViewById(R.id.address_textview)).setText(street_name);

				currentLatitude = data.getExtras().getString("latitude");
				currentLongitude = data.getExtras().getString("longitude");
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	class TransactionSuccessAlertDialog extends CustomAlertDialog
	{
		public TransactionSuccessAlertDialog(Context context) {
			super(context);
		}
		@Override
		public String getTitle() {
			return "";
		}
		@Override
		public String getMessage() {
			return getString(R.string.alert_transaction_success);
		}
		@Override
		public void setOkButtonOnClick() {

			// RESULT_OK is set before finish so the calling screen receives it.
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			finish();

			// After the screen closes, the member record is fetched again by country_code and
			// tel_no so the cached copy shows the new balance.
			HashMap<String, Object> member = getAccount();
			if(member==null) return;

			//update local member info
			String url = "http://203.0.113.10/zennonix/SelectMemberServlet?member_type="+0+"&device_type="+0+"&country_code="+member.get("country_code")+"&tel_no="+member.get("tel_no"); 
			System.out.println("VerificationCodeConfirmDialog2: url="+url);
			Utils.getDataAsync(url, new ListHttpResponseHandler("data")
			{
				@Override
				public void onSuccess(HashMap<String, Object> member) {

					// The stored "me" entry is deleted and then written again with the server's
					// map, which getAccount later reads back.
					Utils.deleteObject(WXPayEntry.this, "me", "me");
					Utils.storeObject(WXPayEntry.this, "me", "me", member);
				}
			});
		}
	}
	
	class TransactionFailedAlertDialog extends CustomAlertDialog
	{
		public TransactionFailedAlertDialog(Context context) {
			super(context);
		}
		@Override
		public String getTitle() {
			return "";
		}
		@Override
		public String getMessage() {
			return getString(R.string.alert_transaction_failed2);
		}
		@Override
		public void setOkButtonOnClick() {

			// FLAG_ACTIVITY_CLEAR_TOP reuses an existing RechargeList in the task and closes the
			// activities above it, this one included.
			Intent intent = new Intent(WXPayEntry.this, RechargeList.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition (R.drawable.moveout, R.drawable.movein);
		}
	}
	
	class MessageAlertDialog extends CustomAlertDialog
	{
		/**
		 * The text shown is whatever the caller passed, not a fixed string resource.
		 */
		String message = "";
		public MessageAlertDialog(String message, Context context) {
			super(context);
			this.message = message;
		}
		@Override
		public String getMessage() {
			return this.message;
		}
		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}
		@Override
		public String getTitle() {
			return "";
		}
	}
	
	class ChargeConfirmDialog extends CustomConfirmDialog
	{
		public ChargeConfirmDialog(Context context) {
			super(context);
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		@Override
		public String getTitle() {
			return "";
		}
		@Override
		public String getMessage() {
			return getString(R.string.dialog_confirm_charge);
		}
		@Override
		public void setLeaveButtonOnClick() {
			dismiss();
		}
		@Override
		public void setOkButtonOnClick() {
			
			// The charge is sent as a negative amount: price 30 with a discount of 0 sends
			// charge=-30.0 and coin=0. The invoice uses the same seconds-underscore-customer
			// format as the web checkout.
			String url = "http://203.0.113.10/zennonix/SelectChargeIPNServlet?user_id="+getAccount().get("id")
						+"&customer_id="+customer_id
						+"&charge="+(-(Double.parseDouble(price)-DISCOUNT_COIN))+"&coin="+(DISCOUNT_COIN)
						+"&invoice="+(System.currentTimeMillis()/1000)+"_"+customer_id
						;
			System.out.println("url = "+url);
			
			Utils.getDataAsync(url, new ListHttpResponseHandler("data")
			{
				@Override
				public void onSuccess(HashMap<String, Object> success) {
					
					// "success" must be an Integer. Only the value 1 counts as success; anything
					// else shows the failure dialog.
					int status = (Integer)success.get("success");
					
					System.out.println("VerificationCodeConfirmDialog2: button:onClick success = "+status);

					if(status==1)
					{
						// Once the charge is accepted, polling starts so that the screen closes
						// when the order reads as paid.
						if(thread!=null)
					    {
					    	thread.start = false;
							thread.interrupt();
							thread = null;
					    }
					    
					    thread = new UpdateThread();
					    thread.start();
					    
						new TransactionSuccessAlertDialog(WXPayEntry.this).show();
					}
					else
					{
						new TransactionFailedAlertDialog(WXPayEntry.this).show();
					}
				}
			});
		}
	}
}
