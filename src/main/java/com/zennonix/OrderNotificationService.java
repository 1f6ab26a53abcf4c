/*
 * Runs as a sticky, bindable service that polls the signed-in customer's order every 10 seconds
 * and posts a notification when the merchant status changes. A bound client calls MyBinder.start,
 * which stops any existing CustomThread and starts a new one, and onDestroy stops the current one.
 * Each round reads customer_id from stored data and calls updateOrder. updateOrder compares the
 * fetched merchant_status with the last value stored for that id, stores any new value and
 * notifies for selected statuses only.
 */
package com.zennonix;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import common.Common;
import common.ListHttpResponseHandler;
import common.Utils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class OrderNotificationService extends Service implements ICommon {

	private static final String TAG = "OrderNotificationService";

	public class MyBinder extends Binder {
		/**
		 * Restarts polling: the previous thread is flagged and interrupted so it leaves its loop
		 * before the new thread is started.
		 */
		public void start() {
			if (thread != null) {
				thread.start = false;
				thread.interrupt();
				thread = null;
			}

			thread = new CustomThread();
			thread.start();
		}
	}

	class CustomThread extends Thread {
		/**
		 * Cleared by MyBinder.start and onDestroy to end the loop.
		 */
		public boolean start = true;

		public CustomThread() {
		}

		@Override
		public void run() {
			while (start) {

				// When no customer_id is stored, the round is skipped and the loop only sleeps.
				String customer_id = (String) Utils.loadObject(OrderNotificationService.this, "Base", "customer_id", String.class);
				if (customer_id != null) {
					updateOrder(Integer.parseInt(customer_id));
				}

				try {
					// An interrupt wakes this sleep; the exception is ignored and the loop
					// re-checks start.
					Thread.sleep(10 * 1000);
				} catch (Exception e) {
				}
			}
		}
	}

	public MyBinder mBinder = new MyBinder();

	CustomThread thread = null;

	@Override
	public void onCreate() {

	}

	@Override
	public void onDestroy() {
		if (thread != null) {
			thread.start = false;
			thread.interrupt();
			thread = null;
		}
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * Fetches the customer's order and notifies once per status change, keeping the last seen
	 * status in storage keyed by "last_driver_status_" plus the id.
	 */
	public void updateOrder(final int id) {

		String requestURL = "http://203.0.113.18/zennonix/SelectCustomerServlet?member_type=0&device_type=0&id=" + id; 
		System.out.println("url = " + requestURL);

		Utils.getDataSync(requestURL, new ListHttpResponseHandler("data") {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
				try {
					List<HashMap<String, Object>> data = Utils.getData(result, "data");
					if (!data.isEmpty()) {
						HashMap<String, Object> order = data.get(0);
						// A missing or non-Integer status throws here; the outer catch drops it
						// silently, so no notification is posted.
						int merchant_status = (Integer) order.get("merchant_status");

						String last_driver_status = (String) Utils.loadObject(OrderNotificationService.this, 
								"last_driver_status_" + id, 
								"last_driver_status_" + id,
								String.class);
						System.out.println("url last_driver_status = " + last_driver_status + ",driver_status = " + merchant_status);
						// Stores the status the first time it is seen or when it changes. For
						// example, stored "2" with server 2 returns early, while server 3 stores
						// "3" and goes on to notify.
						if (last_driver_status == null || !last_driver_status.equals(String.valueOf(merchant_status))) {
							Utils.deleteObject(OrderNotificationService.this, 
									"last_driver_status_" + id, 
									"last_driver_status_" + id
									);
							Utils.storeObject(OrderNotificationService.this, 
									"last_driver_status_" + id, 
									"last_driver_status_" + id,
									String.valueOf(merchant_status));
						} else {
							return;
						}

						String name = (String) order.get("merchant_name");
						if (name != null) {
							// Masks the last four characters, so "ABCDEFG" becomes "ABCxxxx";
							// names of four characters or fewer are left as they are.
							if (name.length() > 4) {
								name = name.substring(0, name.length() - 4) + "xxxx";
							}
						}

						// WAITING, PASSENGER_ORDER_ACCEPT and any unknown status are stored but
						// post no notification.
						switch (merchant_status) {
						case MERCHANT_STATUS_WAITING:
							break;
						case MERCHANT_STATUS_DRIVER_ORDER_ACCEPT:
							Common.showNotification(OrderNotificationService.this, 
									getString(R.string.driver) + ":" + name, 
									getString(R.string.merchant_status_driver_order_accepted), 
									String.valueOf(id), false);
							break;
						case MERCHANT_STATUS_PASSENGER_ORDER_ACCEPT:
							break;
						case MERCHANT_STATUS_FIND_PASSENGER:
							Common.showNotification(OrderNotificationService.this, 
									getString(R.string.driver) + ":" + name, 
									getString(R.string.merchant_status_find_passenger), 
									String.valueOf(id), false);
							break;
						case MERCHANT_STATUS_DRIVING:
							Common.showNotification(OrderNotificationService.this, 
									getString(R.string.driver) + ":" + name, 
									getString(R.string.merchant_status_driving), 
									String.valueOf(id), false);
							break;
						case MERCHANT_STATUS_FINISH:
							Common.showNotification(OrderNotificationService.this, 
									getString(R.string.driver) + ":" + name, 
									getString(R.string.merchant_status_finish), 
									String.valueOf(id), false);
							break;
						case MERCHANT_STATUS_DRIVER_CANCEL:
							Common.showNotification(OrderNotificationService.this, 
									getString(R.string.driver) + ":" + name, 
									getString(R.string.merchant_status_driver_cancel), 
									String.valueOf(id), false);
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}
}
