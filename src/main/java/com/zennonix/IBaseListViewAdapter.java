/*
 * Binds one row's view to its data map and list position.
 */
package com.zennonix;

import android.view.View;

import java.util.HashMap;

public interface IBaseListViewAdapter
{
	public void setListItemView(View view,
			final HashMap<String, Object> listData, final int position);
}
