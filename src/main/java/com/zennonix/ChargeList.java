/*
 * Shows an exchange-rate pair in a one-column list. The activity registers itself as layout
 * provider, click listener and row customizer before onCreate, then calls refresh. When the server
 * rows arrive, updateListView tags the first row as id 0 and adds a second row with id 1 holding
 * the reciprocal rate. Because the key and view-id arrays are empty, SimpleAdapter binds nothing,
 * and setListItemView sets both rows' text by hand.
 */
package com.zennonix;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ChargeList extends BaseListView implements ICommon,IBase,IBaseListener,IBaseListViewAdapter{

	/**
	 * Stored in each row view's tag, so the two findViewById lookups run only once per row view.
	 */
	static class ViewHolder{
		TextView title;
		TextView content;
		
	}
	
	
	/**
	 * Filled in onCreate with multiples of 200, so for example interval[3] is 600 and interval[23]
	 * is 4600.
	 */
	int[] interval = new int[24];
	private static final int END = 24;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		System.out.println("onCreate 000");
		
		// These must come before super.onCreate, which reads baseActivity to set the layout and
		// find the list.
		setBaseActivity(this);
		setBaseActivityListener(this);
		setBaseActivityListViewAdapter(this);
				
		super.onCreate(savedInstanceState);
		
		TextView titleTextView = this
				.findViewById(R.id.title_textview);
		titleTextView.setText(R.string.title_rate);
		
		
		for(int i=0;i<END;i++){
			interval[i] = i*200;
			
		}
		
		
		System.out.println("onCreate 001");

		View view = this.findViewById(R.id.back_imageview);

		if (view != null)
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ChargeList.this.finish();
                    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}
			});
		
		refresh();

	}
	/**
	 * Resets the grid column count and empties imageMap without recycling, then runs the base
	 * asynchronous fetch.
	 */
	@Override
	public void refresh(){
		
		col= 1;
		imageMap.clear();
		super.refresh();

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
	
	


	/**
	 * The empty arrays give SimpleAdapter nothing to bind; the rows are filled in setListItemView.
	 */
	@Override
	public int[] getListElementType() {
		return new int[]{};
	}

	@Override
	public String[] getListElementKey() {
		return new String[]{};

	}
	

	@Override
	public int[] getListElementLayoutId() {
		return new int[]{};
	}
	@Override
	public String getURL() {
		
		String url = "http://203.0.113.10/zennonix/SelectRateServlet";
		
		

		System.out.println("url = "+url);
		return url;
		
		
	}
	
	
	
	
	@Override
	public void onItemClick(View view, Activity activity, int position,
			HashMap<String, Object> itemMap) {
		
		
		
	}
	
	

	
	
	@Override
	public void setListItemView(View view, HashMap<String, Object> itemMap,
			final int itemPosition) {
		ViewHolder holder = (ViewHolder)view.getTag();
		
		if(holder==null){
	    	 
	    	 holder = new ViewHolder();
	    	 holder.title = view
	 				.findViewById(R.id.title_textview);
	    	 holder.content = view
	 				.findViewById(R.id.content_textview);
	     }
         
		

		
		
			
		     {
				
			     // The cast unboxes "id", so every row needs an Integer id and a Double rate. Only
			     // this class's updateListView sets the ids, to 0 and 1.
			     if((Integer)itemMap.get("id")==0){
			    	 holder.title.setText(R.string.hkd_to_rmb);
			    	 holder.content.setText(rate_df.format((Double)itemMap.get("rate")));
			     }
			     else{
			    	 holder.title.setText(R.string.rmb_to_hkd);
			    	 holder.content.setText(rate_df.format((Double)itemMap.get("rate")));
			     }
			    	 
			    	 
			     }
		
		
	     view.setTag(holder);
	     
		    
		
	}

	@Override
	public void onItemElementClick(int itemElementId, HashMap<String, Object> itemMap) {
		
	}
	
	

	/**
	 * Needs a non-empty list whose first row has a Double "rate", and it changes the caller's list
	 * in place. For example, a rate of 0.8 gives a second row of 1.25. A rate of 0 gives Infinity,
	 * since this is double division.
	 */
	@Override
	public void updateListView(List<HashMap<String, Object>> dataInput) {
	
		HashMap<String,Object> map1 = dataInput.get(0);
		
		map1.put("id", 0);
		double rate = ((Double)map1.get("rate"));
		
		
		// 追加反向汇率
		HashMap<String,Object> map2 = new HashMap<String,Object>();
		
		
		
		map2.put("id", 1);
		map2.put("rate", (1/rate));
		
		dataInput.add(map2);
		
		super.updateListView(dataInput);
		
	}
	
	
	class ProgressAsyncTask extends AsyncTask<Object, Void, Object> {

		
		
		public ProgressAsyncTask() {
			super();
        }

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}

		@Override
		protected Object doInBackground(Object... args) {
			try {
				
				
				
				Thread.sleep(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object obj) {

			return ;

		}

	}

	

}
