/*
 * Works as a splash screen: it clears saved search values, shows the app version, and shows a
 * dialog that finishes the activity when no network is active. After the auto-update check calls
 * noUpdate, a two-second wait or a tap, whichever comes first under the isStart guard, reads the
 * member cached under "me". With no cached member it opens Login with request code 2123, and a
 * RESULT_OK reply reloads "me" and calls login. Otherwise login refreshes the member by id over
 * HTTP: on success it caches the first record, starts push and Firebase services and opens
 * MainList, while an empty result or a failure reopens Login and finishes.
 */
package com.zennonix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import common.AutoUpdate;
import common.Common;
import common.IAutoUpdate;
import common.ListHttpResponseHandler;
import common.Utils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;

public class Index_old extends Activity implements ICommon,IAutoUpdate {
	/**
	 * Stays null until noUpdate; kept so onDestroy can cancel the pending wait.
	 */
	ProgressAsyncTask progressAsyncTask=null;
	/**
	 * Set by the first of the tap handler or onPostExecute, so only one of them goes on to Login
	 * or login.
	 */
	boolean isStart=false;

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Null info, meaning no active network, gives false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each launch removes previously saved search dates and key.
		Utils.deleteObject(Index_old.this, "search_start_date", "search_start_date");
		Utils.deleteObject(Index_old.this, "search_end_date", "search_end_date");
		Utils.deleteObject(Index_old.this, "search_key", "search_key");
		setContentView(R.layout.index);
		if(!isOnline()){
			// The dialog does not block; the version label and update check below still run.
			new NoNetworkDialog(this).show();
		}

		TextView test_textview = findViewById(R.id.test_textview);
		PackageManager pm = getPackageManager();
		if(pm != null){
			try {
				PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
				// If the package info can't be read, the label keeps its layout text.
				test_textview.setText(getString(R.string.version)+":"+pi.versionName);
			} catch (Exception e) {
			}
		}

		// Passes this activity as the IAutoUpdate listener; the next step comes from noUpdate or
		// updateDialogOnClick.
		new AutoUpdate(this,this).checkUpdate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(progressAsyncTask != null){
			// cancel(true) interrupts the sleep, and AsyncTask then skips onPostExecute.
			progressAsyncTask.cancel(true);
		}
	}

	@Override
	public void updateDialogOnClick(boolean isUpdate) {
		// A false value finishes the splash.
		if(!isUpdate){
			finish();
		}
	}

	@Override
	public void noUpdate() {
		progressAsyncTask = new ProgressAsyncTask();
		progressAsyncTask.execute();

		View view = findViewById(R.id.view);
		// A tap skips the two-second wait.
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				// Shares the activity monitor with onPostExecute so the flag is checked and set as
				// one step.
				synchronized (Index_old.this) {
					if(!isStart){
						isStart = true;
						// Null means no member is cached, which leads to the Login screen.
						HashMap<String, Object> m = (HashMap<String, Object>) (Utils.loadObject(Index_old.this,"me", "me",new HashMap<String, Object>().getClass()));
						if (m == null) {
							Intent it = new Intent(Index_old.this, Login.class);
							it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// 2123 is the request code that onActivityResult checks.
							startActivityForResult(it, 2123);
							overridePendingTransition(R.drawable.moveout, R.drawable.movein);
						} else {
							login(m);
						}
					}
				}
			}
		});
	}
	
	class ProgressAsyncTask extends AsyncTask<Object, Void, Object>{

		public ProgressAsyncTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// An interrupt from cancel lands in the catch and the task returns early.
				Thread.sleep(2000);
			} catch (Exception e) { 
				e.printStackTrace(); 
			} 
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object o) {
			synchronized (Index_old.this) {
				if(!isStart){
					isStart = true;
					HashMap<String, Object> m = (HashMap<String, Object>) (Utils.loadObject(Index_old.this,"me", "me",new HashMap<String, Object>().getClass()));
					if (m == null) {
						Intent it = new Intent(Index_old.this, Login.class);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(it, 2123);
						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					} else {
						login(m);
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, and cancelled results, are ignored.
		if (requestCode == 2123 && resultCode == RESULT_OK) {
			login((HashMap<String, Object>) Utils.loadObject(this, "me", "me", new HashMap<String, Object>().getClass()));
		}
	}

	public void login(HashMap<String, Object> m) {
		for (String key : m.keySet()) {
			try {
				// Double values become int, so 12.0 becomes 12 and the URL shows id=12; a
				// non-Double or null value throws, is caught, and stays as it is.
				m.put(key, (int)(double)(Double) m.get(key));
			} catch (Exception e) {
			}
		}
		// A missing id makes the query read id=null.
		String url = "http://203.0.113.18/zennonix/SelectMemberServlet?member_type=0&device_type=0&id=" + m.get("id") + "&first=1";

		System.out.println("url = " + url);
		Utils.getDataAsync(url, new ListHttpResponseHandler("data") {

			@Override
			public void onSuccess(List<HashMap<String, Object>> l) {
				// The first returned record replaces the cached "me" entry before the services
				// start.
				if (!l.isEmpty()) {
					HashMap<String, Object> m = l.get(0);
					Utils.deleteObject(Index_old.this, "me", "me");
					Utils.storeObject(Index_old.this, "me", "me", m);
					// 建立推播service
					Common.createService(Index_old.this);
					// 建立firebase的service
					Common.createFirebase(Index_old.this, String.valueOf(m.get("id")));
					Intent it = new Intent(Index_old.this, MainList.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(it);
					Index_old.this.overridePendingTransition(
							R.drawable.moveout, R.drawable.movein);
				} else {
					// An empty result drops the cached member, so the next start goes through
					// Login.
					Utils.deleteObject(Index_old.this, "me", "me");
					Intent it = new Intent(Index_old.this, Login.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(it, 2123);
					Index_old.this.overridePendingTransition(
							R.drawable.moveout, R.drawable.movein);
					// This activity closes right after Login is started.
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONArray errorResponse) {
				// On failure the cached "me" entry is left as it is, and Login opens as it does
				// for an empty result.
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Intent it = new Intent(Index_old.this, Login.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(it, 2123);
				Index_old.this.overridePendingTransition(
						R.drawable.moveout, R.drawable.movein);
				finish();
			}
		});
	}

	/**
	 * A dialog with an empty title and the no-network message; OK dismisses it and finishes the
	 * activity.
	 */
	class NoNetworkDialog extends CustomAlertDialog {

		public NoNetworkDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return getString(R.string.alert_no_network_title);
		}

		@Override
		public void setOkButtonOnClick() {
			dismiss();
			finish();
		}

		@Override
		public String getTitle() {
			return "";
		}
	}
}
