/*
 * Static helpers shared by the screens and the order service: binding and starting the order
 * notification service, registering the messaging token with the server, posting notifications
 * that reopen MainList, a blocking GET, and bitmap scaling. Network calls go through Utils, so
 * they share its clients and route planner.
 */
package common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zennonix.Base;
import com.zennonix.MainList;
import com.zennonix.OrderNotificationService;
import com.zennonix.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class Common {

	static final String CHANNEL_ID = "order";

	/**
	 * Binds the order status service and starts its polling; a Base screen binds it through its
	 * own mServiceConnection.
	 */
	public static void createService(Context context) {
		ServiceConnection connection;
		// A Base screen's own connection is reused; any other context gets one that starts polling
		// as soon as it binds.
		if (context instanceof Base) {
			connection = ((Base) context).mServiceConnection;
		} else {
			connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					((OrderNotificationService.MyBinder) service).start();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
		}
		// Binding through the application context keeps the binding from being tied to the calling
		// screen, and BIND_AUTO_CREATE creates the service when it isn't running.
		context.getApplicationContext().bindService(new Intent(context, OrderNotificationService.class),
				connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Registers this device's messaging token for the member.
	 */
	public static void createFirebase(Context context, String memberId) {
		String token = FirebaseInstanceId.getInstance().getToken();
		if (token == null) {
			return;
		}
		String url = "http://203.0.113.18/zennonix/UpdateMemberRegistrationIdServlet?member_type=0&device_type=0&id="
				+ memberId + "&registration_id=" + token;
		System.out.println("createFirebase url = " + url);
		Utils.getDataAsync(url, new ListHttpResponseHandler("data"));
	}

	/**
	 * A notification whose tap opens MainList with the title and message for its notice dialog.
	 * A push gets a new notification each time; the status of one order replaces its last one.
	 */
	public static void showNotification(Context context, String title, String message, String customerId, boolean isPush) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels exist only from Android O; re-creating an existing channel leaves it in place,
		// so this runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Order notifications use the customer id, so a later status for customer 42 reuses id 42
		// and replaces the earlier notification. Pushes, or a null id, use the millisecond clock
		// cut to int. A non-push customerId must be a decimal integer, or parseInt throws.
		int id = isPush || customerId == null ? (int) System.currentTimeMillis() : Integer.parseInt(customerId);
		Intent intent = new Intent(context, MainList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("customer_id", customerId);
		// The same id serves as the request code, so each notification keeps its own extras, while
		// FLAG_UPDATE_CURRENT refreshes them for a repeated id.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.app_logo)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		manager.notify(id, builder.build());
	}

	/**
	 * Blocking GET; null when it fails.
	 */
	public static HttpResponse httpGetConnection(String url, Context context) {
		try {
			// Only spaces are escaped, so "a b" becomes "a%20b"; each call makes a new client.
			return Utils.getHttpClient().execute(new HttpGet(url.replace(" ", "%20")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bitmap createScaledBitmap(Context context, int resId, float width, float height) {
		return createScaledBitmap(context, BitmapFactory.decodeResource(context.getResources(), resId), width, height);
	}

	public static Bitmap createScaledBitmap(Context context, Bitmap bitmap, float width, float height) {
		// Sizes are cut toward zero, so 99.9 gives 99 pixels; filtering smooths the scaled image.
		return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
	}
}
