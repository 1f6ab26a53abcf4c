/*
 * Shows three fixed recharge offers in a one-column list built on BaseListView. refresh skips any
 * fetch and calls updateListView(null), which builds the offers locally and passes them to the
 * superclass. setListItemView formats each offer's price and coin amount. Tapping an offer with no
 * account opens Login for a result under request code 2123; with an account, the tap does nothing
 * here.
 */
package com.zennonix;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RechargeList extends BaseListView implements ICommon, IBase, IBaseListener, IBaseListViewAdapter {
	private int start = 0;
	private static final int END = 24;
	private ProgressAsyncTask p = null;
    private int mid = -1;
	/**
	 * Filled in onCreate with multiples of 200, from 0 up to 4600.
	 */
	int[] interval = new int[END];
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate 000");
		setBaseActivity(this);
		setBaseActivityListener(this);
		setBaseActivityListViewAdapter(this);
		super.onCreate(savedInstanceState);
		((TextView)findViewById(R.id.title_textview)).setText(R.string.title_recharge);
		for(int i=0; i<END; i++) {
			this.interval[i] = i*200;
		}
		System.out.println("onCreate 001");
		View backImageView = findViewById(R.id.back_imageview);
		if(backImageView!=null) {
			backImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RechargeList.this.finish();
					// Calling overridePendingTransition right after finish sets the closing
					// animation for this activity.
					RechargeList.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}
			});
		}
		refresh();
	}
	@Override
	public String[] getListElementKey() {
		return new String[] {};
	}
	@Override
	public int[] getListElementLayoutId() {
		return new int[] {};
	}
	@Override
	public int[] getListElementType() {
		return new int[] {};
	}
	/**
	 * Caches the title and content views in the row's tag, so findViewById runs only the first
	 * time a view is bound.
	 */
	static class ViewHolder {
		TextView title;
		TextView content;
	}
	@Override
	public void setListItemView(View view, HashMap<String, Object> map, int position) {
		ViewHolder holder = (ViewHolder)view.getTag();
		if(holder==null) {
			holder = new ViewHolder();
			holder.title = view.findViewById(R.id.title_textview);
			holder.content = view.findViewById(R.id.content_textview);
		}
		int id = (Integer) map.get("id");
		// The title is title_recharge2, a space, currency and the price formatted by price_df; the
		// content is gain, a space, coin1 and the coin count formatted by coin_df. The casts need
		// Integer values, which the fixed rows provide.
		holder.title.setText(getString(R.string.title_recharge2)+" "+getString(R.string.currency)+price_df.format((Integer) map.get("price")));
		holder.content.setText(getString(R.string.gain)+" "+getString(R.string.coin1)+coin_df.format((Integer) map.get("coin")));
		view.setTag(holder);
	}
	@Override
	public void onItemElementClick(int position, HashMap<String, Object> map) {
	}
	/**
	 * Its background work is a 2-second sleep, and onPostExecute ignores the null result.
	 */
	class ProgressAsyncTask extends AsyncTask<Object, Void, Object> {
		public ProgressAsyncTask() {
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
		    //a long time
		    try {
		        Thread.sleep(2000);
		    } catch(Exception e) {
		        e.printStackTrace();
		    }
		    return null;
		}

		@Override
		protected void onPostExecute(Object result) {
		}
	}
	@Override
	public void refresh() {
		// Calls updateListView(null) directly instead of super.refresh, so this method never
		// requests the servlet named by getURL.
		col = 1;
		start = 0;
		imageMap.clear();
		updateListView(null);
	}
	// recharge options are fixed; the passed rows are ignored
	@Override
	public void updateListView(List<HashMap<String, Object>> rows) {
		// Offers are price to coins: 50000 to 51000, 100000 to 102100 and 200000 to 204200, which
		// are bonuses of 1000 (2%), 2100 (2.1%) and 4200 (2.1%).
		List<HashMap<String, Object>> rechargeList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", 0);
		map.put("price", 50000);
		map.put("coin", 51000);
		rechargeList.add(map);
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("id", 1);
		map2.put("price", 100000);
		map2.put("coin", 102100);
		rechargeList.add(map2);
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("id", 2);
		map3.put("price", 200000);
		map3.put("coin", 204200);
		rechargeList.add(map3);
		super.updateListView(rechargeList);
	}
	@Override
	public void onItemClick(View view, Activity activity, int position, HashMap<String, Object> map) {
		// Only the no-account case is handled; request code 2123 comes back through
		// onActivityResult, which logs it and passes it to the superclass.
		if(getAccount()==null) {
			Intent intent = new Intent(this, Login.class);
			startActivityForResult(intent, 2123);
			overridePendingTransition(R.drawable.moveout, R.drawable.movein);
		}
	}
	@Override
	public String getURL() {
		// Logs and returns the recharge servlet address; refresh in this class does not use it.
		System.out.println("url = "+"http://203.0.113.18/zennonix/SelectRechargeServlet");
		return "http://203.0.113.18/zennonix/SelectRechargeServlet";
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("GridListActivity:onDestroy 000");
	}
	@Override
	protected void onActivityResult(int request, int response, Intent intent) {
		System.out.println("GridListActivity:onActivityResult request = "+request);
		super.onActivityResult(request, response, intent);
	}
	@Override
	public int getActivityLayoutXML() {
		return R.layout.recharge_list;
	}
	@Override
	public int getIdInActivityLayoutXML() {
		return R.id.menu;
	}
	@Override
	public int getListViewLayoutXML() {
		return R.layout.recharge_list_listview;
	}
}
