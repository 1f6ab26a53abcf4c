/*
 * Callbacks for a tap on a list row or on an element inside it, each given the row index and data.
 */
package com.zennonix;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

public interface IBaseListener
{
	public void onItemClick(View view, Activity context, int index,
			HashMap<String, Object> listData);

	public void onItemElementClick(int index, HashMap<String, Object> listData);
}
