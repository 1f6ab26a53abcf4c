/*
 * An activity screen for buying coins. Three buttons each pass a fixed amount (1000, 5000 or
 * 10000) to paypalPayment. That method builds a payment page request carrying the account id, the
 * amount and an invoice tag, and loads it into a WebView inside the layout with JavaScript
 * enabled. The account map comes from getAccount in Base. ProcessDialogAsyncTask shows a spinner
 * dialog held in the activity's progressDialog field and closes it after a fixed eight-second
 * wait. The lifecycle overrides only call through to the superclass.
 */
package com.zennonix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.HashMap;

public class Shop extends Base implements ICommon {
	
	/**
	 * Shared by onPreExecute and close, so at most one spinner is referenced at a time.
	 */
	ProgressDialog progressDialog = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before Base.onCreate runs, so Base sees the shop layout already
		// in place.
		this.setContentView(R.layout.shop);
		super.onCreate(savedInstanceState);
		
		HashMap account = getAccount();
		// The cast throws if the account map lacks an Integer "id".
		int id = (Integer)account.get("id");
		
		TextView title_textview = this.findViewById(R.id.title_textview);
		title_textview.setText(R.string.title_recharge);
		
		View.OnClickListener recharge_button_onclick = new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks from any view id not listed here do nothing.
				switch (v.getId()) {
					case R.id.buy_1000_coin_button:
						paypalPayment(1000); break;
					case R.id.buy_5000_coin_button:
						paypalPayment(5000); break;
					case R.id.buy_10000_coin_button:
						paypalPayment(10000); break;
				}
			}
		};
		findViewById(R.id.buy_1000_coin_button).setOnClickListener(recharge_button_onclick);
		findViewById(R.id.buy_5000_coin_button).setOnClickListener(recharge_button_onclick);
		findViewById(R.id.buy_10000_coin_button).setOnClickListener(recharge_button_onclick);
	}
	
	public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {
		
		String message = "";
		public ProcessDialogAsyncTask(String message) {
			this.message = message;
		}

		protected void onPreExecute() {
			System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");
			// Any spinner already showing is closed before a new one replaces it.
			if (progressDialog!=null) {
				if (progressDialog.isShowing()) {progressDialog.cancel();}
				progressDialog = null;
			}
			// Indeterminate and not cancelable by the user, so only close removes it.
			progressDialog = ProgressDialog.show(Shop.this, "", message, true, false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 001");
		}
		protected Object doInBackground(String... params) {
			System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");
			// An interrupted sleep is ignored, and the dialog is closed anyway.
			try {Thread.sleep(8000);} catch (Exception ex) {};
			close();
			return null;
		}
		protected void onPostExecute(Object result) {
		}
		
		public void close() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				if (progressDialog.isShowing()) {progressDialog.cancel();}
				progressDialog = null;
				System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 003");
			}
		}
	}
	 
	public void paypalPayment(int price) {
		HashMap account = getAccount();
		String user_id = String.valueOf(account.get("id"));
		// Milliseconds divided by 1000 truncate to whole seconds, so two taps by one user within
		// the same second give the same invoice tag, for example 5_42 for both.
		long invoice = System.currentTimeMillis()/1000;
		String url = "http://203.0.113.10/zennonix/paypal_payment.jsp?user_id="+user_id+"&price="+price+"&invoice="+invoice+"_"+user_id;
		// The same WebView is reused, so each tap replaces the page the previous tap loaded.
		WebView webview = this.findViewById(R.id.payment_webview);
		webview.setVisibility(View.VISIBLE);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(url);
	}
	 
	protected void onResume() {
		super.onResume();
	}
	
	protected void onPause() {
		super.onPause();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
