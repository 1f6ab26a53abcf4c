/*
 * Builds a SimpleAdapter for a list from a JSON object.
 */
package com.zennonix;

import android.widget.SimpleAdapter;

import org.json.JSONObject;

public interface IBaseAdapter
{
	public SimpleAdapter getAdapter(JSONObject object);
}
