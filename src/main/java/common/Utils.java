/*
 * Shared plumbing for networking, stored objects and bitmaps. Every HTTP client it hands out
 * passes through route, so each request can be redirected to the server named in SERVER_PROPERTY.
 * The async and sync clients are created once and reused; the blocking one is new on each call.
 * JSON answers become lists of maps through getData, preferences hold objects as Gson JSON, and
 * the bitmap helpers crop, scale or sample images.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	/**
	 * The system property that points the app's URLs at another server, e.g. http://127.0.0.1:8080:
	 * it replaces their scheme and host. Unset, URLs go as written.
	 */
	public static final String SERVER_PROPERTY = "zennonix.server";

	/**
	 * Created lazily under the class lock by getAsyncHttpClient and shared by every async request.
	 */
	static AsyncHttpClient asyncHttpClient = null;
	static SyncHttpClient syncHttpClient = null;
	static Gson gson = new Gson();

	/**
	 * Every client the app gets goes through here, so that one route planner sends its requests
	 * to the server named by SERVER_PROPERTY.
	 */
	static HttpClient route(HttpClient httpClient) {
		// The cast requires an AbstractHttpClient; DefaultHttpClient is one.
		final AbstractHttpClient client = (AbstractHttpClient) httpClient;
		final HttpRoutePlanner planner = client.getRoutePlanner();
		client.setRoutePlanner(new HttpRoutePlanner() {
			@Override
			public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
				// The property is read on each request, so setting or clearing it also affects
				// clients already created.
				String server = System.getProperty(SERVER_PROPERTY);
				if (server != null) {
					URI uri = URI.create(server);
					target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
				}
				return planner.determineRoute(target, request, context);
			}
		});
		return client;
	}

	public static HttpClient getHttpClient() {
		return route(new DefaultHttpClient());
	}

	static synchronized AsyncHttpClient getAsyncHttpClient() {
		if (asyncHttpClient == null) {
			asyncHttpClient = new AsyncHttpClient();
			route(asyncHttpClient.getHttpClient());
		}
		return asyncHttpClient;
	}

	public static void getDataAsync(String url, AsyncHttpResponseHandler handler) {
		getAsyncHttpClient().get(url, handler);
	}

	/**
	 * The lock also serializes sync requests; SyncHttpClient runs the handler on the calling
	 * thread before get returns.
	 */
	public static synchronized void getDataSync(String url, AsyncHttpResponseHandler handler) {
		if (syncHttpClient == null) {
			syncHttpClient = new SyncHttpClient();
			route(syncHttpClient.getHttpClient());
		}
		syncHttpClient.get(url, handler);
	}

	public static void getImageAsync(String url, ImageHttpResponseHandler handler) {
		getAsyncHttpClient().get(url, handler);
	}

	/**
	 * The rows of the array under key, each as a map of the JSON values (null for JSON null).
	 * What can't be read is left out.
	 */
	public static List<HashMap<String, Object>> getData(JSONObject jsonObject, String key) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			// A missing key or a non-array value throws at once and yields an empty list; a row
			// that isn't an object stops the loop, keeping only the rows before it.
			JSONArray array = jsonObject.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				JSONObject row = array.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				Iterator<String> keys = row.keys();
				while (keys.hasNext()) {
					String name = keys.next();
					Object value = row.get(name);
					// JSONObject.NULL becomes a real null so callers can test for null; nested
					// arrays and objects stay as JSON types.
					map.put(name, value == JSONObject.NULL ? null : value);
				}
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public static List<HashMap<String, Object>> getData(HttpResponse response) {
		try {
			// The answer must be a JSON object with its rows under data; an unreadable body gives
			// an empty list.
			return getData(new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")), "data");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<HashMap<String, Object>>();
	}

	/**
	 * Blocking GET of url; not for the UI thread.
	 */
	public static List<HashMap<String, Object>> getData(String url, Context context) {
		HttpResponse response = Common.httpGetConnection(url, context);
		// A failed connection also gives an empty list, so callers can't tell it apart from a
		// reply with no rows.
		if (response == null) {
			return new ArrayList<HashMap<String, Object>>();
		}
		return getData(response);
	}

	/**
	 * Keeps obj as JSON under key in the preferences file; a null obj clears the key.
	 */
	public static void storeObject(Context context, String file, String key, Object obj) {
		SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
		if (obj == null) {
			editor.remove(key);
		} else {
			editor.putString(key, gson.toJson(obj));
		}
		editor.commit();
	}

	public static <T> T loadObject(Context context, String file, String key, Class<T> type) {
		String json = context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
		if (json == null) {
			return null;
		}
		return gson.fromJson(json, type);
	}

	public static void deleteObject(Context context, String file, String key) {
		storeObject(context, file, key, null);
	}

	/**
	 * Every object kept in the file, in the order of their keys.
	 */
	public static <T> List<T> loadAllObject(Context context, String file, Class<?> type) {
		List<T> list = new ArrayList<T>();
		// The TreeMap orders values by key text, so key "10" comes before "2". Every value in the
		// file must be a string written by storeObject, or the cast below fails.
		Map<String, ?> all = new TreeMap<String, Object>(context.getSharedPreferences(file, Context.MODE_PRIVATE).getAll());
		for (Object json : all.values()) {
			list.add((T) gson.fromJson((String) json, type));
		}
		return list;
	}

	public static void deleteAllObject(Context context, String file) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static Bitmap getCircularBitmap(Bitmap bitmap) {
		// The output is a square of the shorter side: a 300x200 bitmap gives 200x200, cut from its
		// middle with left 50 and top 0.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the bitmap's pixels only where the circle was drawn, which leaves the
		// corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * The bitmap scaled to the screen's width less a margin of bound dp on each side.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, Context context, int bound) {
		// With a 1080 px screen at 480 dpi and a bound of 16, the margin is 48 px on each side and
		// the width 984 px. The height keeps the aspect ratio, so 500x250 becomes 984x492.
		int width = context.getResources().getDisplayMetrics().widthPixels - 2 * (int) convertDpToPixel(bound, context);
		return Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
	}

	static final int ICON_WIDTH = 120;

	public static Bitmap resizeIcon(Bitmap bitmap) {
		// A 400x300 image becomes 120x90; max keeps the height at 1 or more for very wide images.
		return Bitmap.createScaledBitmap(bitmap, ICON_WIDTH, Math.max(1, bitmap.getHeight() * ICON_WIDTH / bitmap.getWidth()), true);
	}

	/**
	 * Decodes the image file at path, sampled down to about reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// The sample size doubles while both halved sides still reach the request. For 4000x3000
		// asked at 1000x750 it goes to 2, then to 4 (1000x750), then stops, so the image decodes
		// at 1000x750.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static float convertDpToPixel(float dp, Context context) {
		// 160 dpi is the baseline, so at 320 dpi, 16 dp is 32 px.
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	/**
	 * Fades the view in.
	 */
	public static void addAnimation(View view, Animation.AnimationListener listener) {
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(500);
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}
}
