/*
 * Turns a JSON object response from the async HTTP library into a string callback: the object is
 * serialized, stored, printed, then passed to the overridable onSuccess(String).
 */
package common;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringHttpResponseHandler extends JsonHttpResponseHandler {

	/**
	 * Stays null until a JSON object response arrives, then keeps its text.
	 */
	String data = null;
	String rootKey;

	public StringHttpResponseHandler(String rootKey) {
		this.rootKey = rootKey;
	}

	public StringHttpResponseHandler(String encoding, String rootKey) {
		super(encoding);
		this.rootKey = rootKey;
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable e,
                          JSONArray errorResponse) {
		super.onFailure(statusCode, headers, e, errorResponse);
	}

	@Override
	public void onSuccess(int statusCode, org.apache.http.Header[] header,
                          JSONObject jsonObject) {
		super.onSuccess(statusCode, header, jsonObject);
		data = jsonObject.toString();
		System.out.println("data = " + data);
		// Exceptions a subclass throws while handling the text are only printed, not passed back
		// to the library.
		try {
			onSuccess(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success callback
	 * 
	 * @param data
	 *            JSON response as a string
	 **/
	public void onSuccess(String data) throws JSONException {
	}

}
