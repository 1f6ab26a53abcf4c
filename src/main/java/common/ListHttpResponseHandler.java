package common;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ListHttpResponseHandler extends JsonHttpResponseHandler {

	String rootKey;

	public ListHttpResponseHandler(String rootKey) {
		this.rootKey = rootKey;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
		// A body without the root array gives an empty list, and onSuccess(list) still runs.
		List<HashMap<String, Object>> list = Utils.getData(jsonObject, rootKey);
		try {
			// Exceptions from the subclass hooks are printed here, as StringHttpResponseHandler does.
			onSuccess(list);
			// The row hook runs after the list hook, and only when there is a row.
			if (!list.isEmpty()) {
				onSuccess(list.get(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The rows under the root key.
	 */
	public void onSuccess(List<HashMap<String, Object>> list) {
	}

	/**
	 * The first row under the root key, when there is one.
	 */
	public void onSuccess(HashMap<String, Object> map) {
	}
}
