/*
 * Shows an exchange rate in a one-column list built on BaseListView. refresh resets paging state
 * and hands over to the superclass, and getURL supplies the rate servlet address. updateListView
 * tags the first fetched row with id 0 and appends a second row, id 1, holding the reciprocal
 * rate. setListItemView then picks flags and currency labels by that id. The three getters at the
 * end supply the layouts.
 */
package com.zennonix;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class RateList extends BaseListView implements ICommon, IBase, IBaseListener, IBaseListViewAdapter {
	private int start = 0;
	private static final int END = 24;
	private ProgressAsyncTask p = null;
    private int mid = -1;
	/**
	 * Filled in onCreate with steps of 200 over END slots: 0, 200, … 4600.
	 */
	int[] interval = new int[END];
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate 000");
		setBaseActivity(this);
		setBaseActivityListener(this);
		setBaseActivityListViewAdapter(this);
		super.onCreate(savedInstanceState);
		((TextView)findViewById(R.id.title_textview)).setText(R.string.title_rate);
		for(int i=0; i<END; i++) {
			this.interval[i] = i*200;
		}
		System.out.println("onCreate 001");
		View backImageView = findViewById(R.id.back_imageview);
		if(backImageView!=null) {
			backImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RateList.this.finish();
					// Calling overridePendingTransition right after finish sets the closing
					// animation for this activity.
					RateList.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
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
	 * Caches a row's five views in the row's tag, so findViewById runs only the first time a view
	 * is bound.
	 */
	static class ViewHolder {
		TextView title0;
		ImageView flag0;
		TextView title1;
		ImageView flag1;
		TextView content;
	}
	@Override
	public void setListItemView(View view, HashMap<String, Object> map, int position) {
		ViewHolder holder = (ViewHolder)view.getTag();
		if(holder==null) {
			holder = new ViewHolder();
			holder.title0 = view.findViewById(R.id.title_textview0);
			holder.flag0 = view.findViewById(R.id.title_flag0);
			holder.title1 = view.findViewById(R.id.title_textview1);
			holder.flag1 = view.findViewById(R.id.title_flag1);
			holder.content = view.findViewById(R.id.content_textview);
		}
		// id 0 is the fetched row and shows currency to currency_rmb with the hk and cn flags; id
		// 1 swaps the labels and flags. Both rows format "rate" with rate_df.
		if(((Integer) map.get("id"))==0) {
			holder.title0.setText(R.string.currency);
			holder.flag0.setImageResource(R.drawable.hk);
			holder.title1.setText(R.string.currency_rmb);
			holder.flag1.setImageResource(R.drawable.cn);
			holder.content.setText(rate_df.format((Double) map.get("rate")));
		} else {
			holder.title0.setText(R.string.currency_rmb);
			holder.flag0.setImageResource(R.drawable.cn);
			holder.title1.setText(R.string.currency);
			holder.flag1.setImageResource(R.drawable.hk);
			holder.content.setText(rate_df.format((Double) map.get("rate")));
		}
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
		// col = 1 gives a single column; start and imageMap are reset before super.refresh reloads
		// the list.
		col = 1;
		start = 0;
		imageMap.clear();
		super.refresh();
	}
	// adds the reverse rate as a second row
	@Override
	public void updateListView(List<HashMap<String, Object>> rows) {
		// Needs at least one row with a Double "rate"; an empty list throws from get(0). A rate of
		// 1.25 gives a reverse row of 1/1.25 = 0.8, and a rate of 0.0 gives Infinity, since double
		// division does not throw.
		HashMap<String, Object> map = rows.get(0);
		map.put("id", 0);
		double rate = (Double) map.get("rate");
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("id", 1);
		map2.put("rate", 1/rate);
		rows.add(map2);
		super.updateListView(rows);
	}
	@Override
	public void onItemClick(View view, Activity activity, int position, HashMap<String, Object> map) {
	}
	@Override
	public String getURL() {
		System.out.println("url = "+"http://203.0.113.18/zennonix/SelectRateServlet");
		return "http://203.0.113.18/zennonix/SelectRateServlet";
	}
	/**
	 * The lifecycle overrides below only delegate to the superclass, adding log output in
	 * onDestroy and onActivityResult.
	 */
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
		return R.layout.rate_list;
	}
	@Override
	public int getIdInActivityLayoutXML() {
		return R.id.menu;
	}
	@Override
	public int getListViewLayoutXML() {
		return R.layout.rate_list_listview;
	}
}
