/*
 * Shows the signed-in account's coins as list rows of up to five coin icons each, and labels a
 * gift button with the first gift the server returns. onCreate reads the account id and coin
 * count, builds the rows itself, and passes them to the base list class through updateListView.
 * setListItemView then draws each row by looking up that row's coin indices in its map. The button
 * opens the order screen, or the login screen when there is no account. getURL builds the paged
 * request query from the search fields, start, last and END.
 */
package com.zennonix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import common.ListHttpResponseHandler;
import common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GiftList extends BaseListView implements ICommon, IBase,IBaseListener,IBaseListViewAdapter
{
	/**
	 * Used both as the length of interval and as the "end" query parameter in getURL. interval[i]
	 * is i*200, so its values run from 0 to 4600.
	 */
	private static final int END = 24;
	boolean  thread_start = true;
	
	HashMap<Integer,String> typeMap = new HashMap<Integer,String>();
	
	/**
	 * Sent as the "start" query parameter; refresh resets it to 0.
	 */
	private  int start = 0;
	
	private ProgressAsyncTask p = null;
	/**
	 * Stays -1 when the account id cannot be read. It is sent as merchant_id in getURL and as the
	 * member id when the dialog's OK button is pressed.
	 */
	private int mid = -1;
	int[] interval = new int[END];
	
	
	
	
	protected List<HashMap<String,Object>> mainData = new ArrayList<HashMap<String,Object>>();
	

	long lastDate = System.currentTimeMillis() - 60 * 60 * 1000;
	String search_start_date = "";
	String search_end_date = "";
	String search_key = "";
	int last = -1;
	
	
	HashMap<String,HashMap<String,Object>>h = new HashMap<String,HashMap<String,Object>>();



	/**
	 * Decoded once in onCreate and shared by every visible coin icon.
	 */
	Bitmap flower = null;


	@Override
	protected void onStart() {
		
		super.onStart();
	}

	/**
	 * Resets col and start, and clears imageMap, before the base reload, so the next getURL query
	 * starts again from 0.
	 */
	public void refresh()
	{

		col=1;
		start = 0;
		
		imageMap.clear();
		super.refresh();
	}






	int current_gift_id = -1;
	String current_gift = "";
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		System.out.println("onCreate 000");
		
		int coin0 = 0;
		
		// Both values are cast from the account map. A missing account, or a value that is not an
		// Integer, throws and launches Login with request code 2123. In that case coin0 stays 0,
		// so no coin rows are built.
		try
		{
			mid = ((Integer)(getAccount().get("id"))).intValue();
			coin0 = ((Integer)(getAccount().get("coin0"))).intValue();
			
		
		} catch (Exception e)
		{
			e.printStackTrace();
			Intent intent = new Intent(this,Login.class);	
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivityForResult(intent,2123);	
		}
		
        flower = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
		setBaseActivity(this);
        setBaseActivityListener(this);
		setBaseActivityListViewAdapter(this);
		super.onCreate(savedInstanceState);
		

		
		TextView t = this.findViewById(R.id.title_textview);
		t.setText(R.string.title_gift_list2);
		
		

		for (int i=0;i<END;i++)
		{
			interval[i] = (i ) * 200;
		}
		
		
		// one row per five coins, keyed by coin index
		List<HashMap<String,Object>> listData = new ArrayList<HashMap<String,Object>>();
		// Row k holds the string keys k*5 to k*5+4, each mapped to its offset in the row. For
		// example, coin0=7 gives row 0 with keys "0".."4" and row 1 with keys "5" and "6", which
		// means 2 rows plus the 2 empty ones added below.
		for (int i=0;i<coin0;i+=5)
		{
			HashMap<String,Object> h = new HashMap<String,Object>();
			
			if (i+0<coin0)
				h.put(String.valueOf(i+0),0);
			if (i+1<coin0)
				h.put(String.valueOf(i+1),1);
			if (i+2<coin0)
				h.put(String.valueOf(i+2),2);
			if (i+3<coin0)
				h.put(String.valueOf(i+3),3);
			if (i+4<coin0)
				h.put(String.valueOf(i+4),4);
			
			listData.add(h);
		}
		// These empty maps have no coin keys, so setListItemView hides all five icons for them.
		listData.add(new HashMap<String,Object>());
		listData.add(new HashMap<String,Object>());
		updateListView(listData);
		
		View goButton = this.findViewById(R.id.gift_button_textview);
		goButton.setClickable(true);
		goButton.setOnClickListener(new View.OnClickListener() 
		{
		 public void onClick(View v) 
		  {
	    	// Clears the stored customer_id before opening Order. Both branches use request flag
	    	// CLEAR_TOP and the same slide transition.
	    	HashMap<String,Object> me = getAccount();		
    		if (me!=null)
    		{
    			Utils.storeObject(GiftList.this,"Order","customer_id",null);
    			Intent intent = new Intent(GiftList.this,Order.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			GiftList.this.startActivity(intent);
    			GiftList.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
    		}
    		else
    		{
    			Intent intent = new Intent(GiftList.this,Login.class);	
        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                GiftList.this.startActivityForResult(intent,2123);	
                GiftList.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
    		}	        		    
	    	
		  }
		 });
			
		
			// Only the first gift in the response is used. Its id and name are kept in
			// current_gift_id and current_gift for later use, for example in the dialog message.
			String url = "http://203.0.113.18/zennonix/SelectGiftServlet?member_type=0&device_type=0";
			
			System.out.println("url = "+url);
			Utils.getDataAsync(url,new ListHttpResponseHandler("data")
			{
    			@Override    		    
    			public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) 
    			{
    				System.out.println("refresh success 000");
    				// The views are updated inside runOnUiThread. Any exception, such as a missing
    				// field or a field of the wrong type, is swallowed, and the button then keeps
    				// its layout text.
    				runOnUiThread(new Runnable()
    				{
    					public void run()
    					{			    				
			    				try
			    				{
			    					List<HashMap<String,Object>> gifts = Utils.getData(response, "data");
						    		
						    		if (gifts.size()>0)
						    		{
							    				HashMap<String,Object> g = gifts.get(0);
							    				current_gift_id = (Integer)g.get("id");
							    				current_gift = (String)g.get("name");
							    				String remark = (String)g.get("remark");
												int coin = (Integer)g.get("coin");
												
												TextView t = GiftList.this.findViewById(R.id.gift_button_textview);
						 			    			// The label reads gift name, a space, the coin0
						 			    			// string, "X" and the coin cost. For example, a gift
						 			    			// costing 3 ends with "X3".
						 			    			t.setText(current_gift+" "+getString(R.string.coin0)+"X"+coin);
						 			    			t = GiftList.this.findViewById(R.id.gift_remark_textview);
						 			    			t.setText(remark);

			    					}						    			
								}
			    				catch(Exception e){}
			
							}
    					});
    					}});
	}
    
	@Override
	protected void onResume() 
    {
        super.onResume();
    }
    
    @Override
    protected void onPause() 
    {	
        super.onPause();
    }

    @Override
    protected void onDestroy() 
    {	
        super.onDestroy();
        System.out.println("onDestroy 000");
    }	



	@Override
	public void setListItemView(View v, HashMap<String, Object> data, int position) 
	{
		// The holder is created only on first use and stored with setTag at the end, so a recycled
		// row view skips the five findViewById lookups.
		ViewHolder holder = (ViewHolder)v.getTag();
		if (holder==null)
		{
			holder = new ViewHolder();  
            holder.image0 = v.findViewById(R.id.coin0);
            holder.image1 = v.findViewById(R.id.coin1);
            holder.image2 = v.findViewById(R.id.coin2);
            holder.image3 = v.findViewById(R.id.coin3);
            holder.image4 = v.findViewById(R.id.coin4);
            
            
		}
		
		int i;
		
		
		
		
			// Maps the list position to the coin indices built in onCreate. For example, position
			// 1 checks keys "5" to "9".
			i = position*5;
			
			
				// a coin image is shown only where the row holds that coin index
				try
				{
					int value = ((Integer)data.get(String.valueOf(i))).intValue();	
					holder.image0.setImageBitmap(flower);
					holder.image0.setVisibility(View.VISIBLE);
					
				}
				catch(Exception e){holder.image0.setVisibility(View.INVISIBLE);}
				
				
				try
				{
					int value = ((Integer)data.get(String.valueOf(i+1))).intValue();	
					holder.image1.setImageBitmap(flower);
					holder.image1.setVisibility(View.VISIBLE);
				}
				catch(Exception e){holder.image1.setVisibility(View.INVISIBLE);}
				
				
				try
				{
					int value = ((Integer)data.get(String.valueOf(i+2))).intValue();	
					holder.image2.setImageBitmap(flower);
					holder.image2.setVisibility(View.VISIBLE);
				}
				catch(Exception e){holder.image2.setVisibility(View.INVISIBLE);}
				
				
				try
				{
					int value = ((Integer)data.get(String.valueOf(i+3))).intValue();	
					holder.image3.setImageBitmap(flower);
					holder.image3.setVisibility(View.VISIBLE);
				}
				catch(Exception e){holder.image3.setVisibility(View.INVISIBLE);}
				
				
				
				
				try
				{
					int value = ((Integer)data.get(String.valueOf(i+4))).intValue();	
					holder.image4.setImageBitmap(flower);
					holder.image4.setVisibility(View.VISIBLE);
				}
				catch(Exception e){holder.image4.setVisibility(View.INVISIBLE);}
				
		
		v.setTag(holder);
		return;
	}





	@Override
	public void updateListView(List<HashMap<String, Object>> mainData) 
	{
		super.updateListView(mainData);
	}

	











	@Override
	public int getActivityLayoutXML() 
	{
		return R.layout.gift_list;
	}

	@Override
	public int getIdInActivityLayoutXML() 
	{
		return R.id.menu;	
	}

	@Override
	public int getListViewLayoutXML() 
	{
		return R.layout.gift_list_listview;
	}

	@Override
	public String[] getListElementKey() 
	{
		// Paired by index with getListElementType and getListElementLayoutId: key "name" goes to
		// name_textview with type 1.
		return new String[]{"name"};
	}
	@Override
	public int[] getListElementType() 
	{
		return new int[]{1};
	}

	@Override
	public int[] getListElementLayoutId() 
	{
		return new int[]{R.id.name_textview};
	}	

	/**
	 * Row clicks and row element clicks are both ignored.
	 */
	@Override
	public void onItemClick(View v, Activity activity, int position,HashMap<String,Object> data) 
	{
		return;
	}
  
	@Override
	public void onItemElementClick(int id, HashMap<String,Object> data) 
	{
		return;
	}

	static class ViewHolder {  
	    ImageView image0;  
	    ImageView image1;  
	    ImageView image2;  
	    ImageView image3;  
	    ImageView image4;  

	} 

	/**
	 * Waits two seconds off the UI thread and returns null. onPostExecute does nothing with the
	 * result.
	 */
	class ProgressAsyncTask extends AsyncTask<Object,Void,Object> {
		@Override
		protected  void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected  Object doInBackground(Object... params) 
		{

			try
			{
				Thread.sleep(2000);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}

		protected void onPostExecute(Object results) {

			
		}

	}
	
	/**
	 * Shows a message built from the order id and the current gift. Pressing OK reloads the member
	 * record and moves to MainList.
	 */
	class UseCoinSuccessAlertDialog extends CustomAlertDialog
	{
		int customer_id = -1;
		

		public UseCoinSuccessAlertDialog(Context context,int id)
		{
			super(context);
			customer_id = id;
		}


		@Override
		public String getMessage() 
		{
			// The order_id string, then the customer id and gift name, then a space and the
			// success string.
			return GiftList.this.getString(R.string.order_id) + customer_id + current_gift+" "+GiftList.this.getString(R.string.alert_use_coin_success);
		}

		@Override
		public void setOkButtonOnClick() 
		{
			// first=1 is sent along with the member id mid.
			String url = "http://203.0.113.18/zennonix/SelectMemberServlet?member_type=0&device_type=0&id="+mid+"&first=1";		
			
			Utils.getDataAsync(url,new ListHttpResponseHandler("data")
	    			{
	    	    			@Override    		    
	    	    			public void onSuccess(final List<HashMap<String,Object>> list) 
	    	    			{
	    	    					// A non-empty result replaces the stored "me" account with the
	    	    					// first member and opens MainList. An empty result only
	    	    					// deletes the stored account, so the screen stays where it is.
	    	    					if (!list.isEmpty())
	    	    					{
	    	    						HashMap<String,Object> member =  list.get(0);
	    	    					
	    	    						Utils.deleteObject(GiftList.this,"me","me");
	    			    				Utils.storeObject(GiftList.this, "me","me", member);
			    			    			
			    			    		Intent intent = new Intent(GiftList.this,MainList.class);
			    			    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			    			    		GiftList.this.startActivity(intent);
			    			    		GiftList.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	    	    					}
	    	    					else
	    	    					{
	    	    						Utils.deleteObject(GiftList.this,"me","me");
	    	    					}
			    			    		
	    	    			}
	    	    			
	    	    			@Override    		    
	    	    		public void onFailure(final int statusCode,final Header[] headers,final Throwable throwable,final JSONArray errorResponse)
	    	    		{
	    	    			super.onFailure(statusCode, headers, throwable, errorResponse);
	    	    		}
	    				});
			
			
		}

		@Override
		public String getTitle() 
		{
			return "";
		}
	}


	@Override
	public String getURL() 
	{
		// Each optional search parameter is added only when it is non-null and non-empty, and each
		// ends with "&" so the next part can follow. search_key is cleared after every build, so a
		// key applies to one request only.
		String url = "";
		
		if (search_start_date!=null&&!"".equals(search_start_date))
			url += "search_start_date="+search_start_date+"&";
		if (search_end_date!=null&&!"".equals(search_end_date))
			url += "search_end_date="+search_end_date+"&";
		if (search_key!=null&&!"".equals(search_key))
			url += "search_key="+search_key+"&";
		
		search_key = "";
		
		url += "last="+last+"&";
		
		// With no search fields set, start=0 and last=-1, the query ends with
		// "merchant_id=<mid>&last=-1&start=0&end=24".
		url = "http://203.0.113.18/zennonix/SelectCustomerListServlet?member_type=0&device_type=0&merchant_id="+mid+"&"+url+"start="+start+"&end="+END;	
		
		System.out.println("url = "+url);		
		return url;
	}
}
