/*
 * Opens a payment web page for a booking. Booking and merchant details arrive as Intent extras and
 * are URL-decoded with UTF-8 where present. The merchant name and license are then re-encoded into
 * the page URL together with the account id, customer id, raw price and an invoice id. Back
 * returns to Order, clearing the activities above it.
 */
package com.zennonix;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class PaypalPayment extends Base
{
	/**
	 * -1 when the launching Intent has no customer_id extra.
	 */
	int customer_id = -1;
	String merchant_name;
	String merchant_license;
	
	String from_region;
	String from_address;
	String to_region;
	String to_address;
	String passenger_amount;
	String booking_time;
	
	/**
	 * Taken from the extra unchanged: neither decoded nor encoded before being appended.
	 */
	String price = "";

	HashMap<String, Object> another = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paypal_payment);
		
		HashMap<String, Object> account = getAccount();
		
		Intent passed_intent = getIntent();
		
		customer_id = passed_intent.getIntExtra("customer_id", -1);
		
		// A missing extra stays null. A malformed escape makes decode throw, and the catch keeps
		// the raw value; "Main%20St+2" decodes to "Main St 2".
		merchant_name = passed_intent.getStringExtra("merchant_name");
		if (this.merchant_name != null)
		{
			try
			{
				merchant_name = URLDecoder.decode(merchant_name, "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		merchant_license = passed_intent.getStringExtra("merchant_license");
		if (merchant_license != null)
		{
			try
			{
				merchant_license = URLDecoder.decode(merchant_license, "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		from_region = this.from_region;
		if (from_region != null)
		{
			try
			{
				from_region = URLDecoder.decode(from_region, "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Replaces the value from the block above with the extra.
		from_region = passed_intent.getStringExtra("from_region");
		if (from_region != null)
		{
			try
			{
				from_region = URLDecoder.decode(from_region, "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		from_address = passed_intent.getStringExtra("from_address");
		if (from_address != null)
		{
			try
			{
				from_address = URLDecoder.decode(from_address, "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		to_region = passed_intent.getStringExtra("to_region");
		if (to_region != null)
		{
			try
			{
				to_region = URLDecoder.decode(to_region, "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		to_address = passed_intent.getStringExtra("to_address");
		if (to_address != null)
		{
			try
			{
				to_address = URLDecoder.decode(to_address, "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		passenger_amount = passed_intent.getStringExtra("passenger_amount");
		if (passenger_amount != null)
		{
			try
			{
				passenger_amount = URLDecoder.decode(passenger_amount, "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		booking_time = passed_intent.getStringExtra("booking_time");
		if (booking_time != null)
		{
			try
			{
				booking_time = URLDecoder.decode(booking_time, "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		price = passed_intent.getStringExtra("price");
		
		// If merchant_name is null, encode throws NullPointerException and the catch leaves the
		// empty string; the license below behaves the same.
		String merchantName = "";
		try
		{
			merchantName = URLEncoder.encode(merchant_name, "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		String merchantLicense = "";
		try
		{
			merchantLicense = URLEncoder.encode(merchant_license, "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Invoice is the current time in whole seconds plus "_" plus customer_id: 1234567890123 ms
		// with customer 42 gives 1234567890_42.
		String url = "http://203.0.113.18/zennonix/paypal_payment.jsp?user_id=" + account.get("id") + "&customer_id=" + customer_id + "&merchant_name=" + merchantName + "&merchant_license="
				+ merchantLicense + "&price=" + price + "&invoice=" + System.currentTimeMillis() / 1000 + "_" + customer_id;
		
		WebView webview = findViewById(R.id.payment_webview);
		// Set before loadUrl so the page's scripts run on first load.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(url);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		// super finishes this activity. Order is then started with CLEAR_TOP, so if Order is
		// already on the stack the activities above it are removed.
		super.onBackPressed();
		Intent intent = new Intent(PaypalPayment.this, Order.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	}
}
