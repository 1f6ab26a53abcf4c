/*
 * Loads a JSON list from a server and shows it in a ListView or GridView, as an abstract activity
 * that subclasses fill in. A subclass supplies the URL through getURL and, as an IBase, the
 * layouts and the key-to-view mapping. It must register its helpers through the setters before
 * calling onCreate, because onCreate uses them to set the layout and find the list view. Fetches
 * run through refresh, refresh(url), loadMoreListView(url) or attachMoreListView(url); the parsed
 * JSON reaches loadListView, attachMoreListView or loadMoreListView on the UI thread. Without an
 * IBaseAdapter, rows live in the shared data list, which updateListView binds through a
 * SimpleAdapter subclass.
 */
package com.zennonix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import common.Common;
import common.ListHttpResponseHandler;
import common.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * 功能:BaseListView
 */
public abstract class BaseListView extends Base {


	/**
	 * Backing rows for the adapter, one map per row. updateListView replaces the reference; the
	 * load, attach and load-more paths change it in place.
	 */
	protected List<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
	
	/**
	 * Only values that are Bitmap instances are recycled by recycleBitmap; any other value is just
	 * dropped when the map is cleared.
	 */
	public HashMap<String,Object> imageMap = new HashMap<String,Object>();
	
	
	/**
	 * Supplies layout ids and the key-to-view mapping. If it is null, onCreate sets no content
	 * view and updateListView keeps the previous mapping arrays.
	 */
	protected IBase baseActivity=null;
	
	/**
	 * Receives row clicks from every click listener set here; when null, clicks are ignored.
	 */
	protected IBaseListener baseActivityListener=null;
	
	
	
	
	
	/**
	 * When set, it builds the whole adapter from the JSON, and the data list and updateListView
	 * are bypassed.
	 */
	protected IBaseAdapter baseActivityAdapter=null;
	
	/**
	 * Called from each row's getView after SimpleAdapter has bound the mapped keys, so it can
	 * finish the row by hand.
	 */
	protected IBaseListViewAdapter baseActivityListViewAdapter=null;
	
	/**
	 * The list found through getIdInActivityLayoutXML. Only ListView and GridView are handled; any
	 * other type gets no adapter.
	 */
	protected View view = null;
	
	protected SimpleAdapter adapter = null;
	
	/**
	 * Filled from the launching Intent's "Object" extra in onCreate; it is null when that extra is
	 * absent.
	 */
	protected HashMap<String,Object> item = null;
	
	
	/**
	 * These three arrays are copied from baseActivity in updateListView. listElementKey and
	 * listElementLayoutId are SimpleAdapter's from/to arrays, so they pair by index.
	 */
	protected int [] listElementType = null;
	
	protected int [] listElementLayoutId = null;
	
	protected String [] listElementKey = null;
	
	protected int listViewLayoutXML =0;
	
	protected boolean isShowAdvertisment = false;
	
	
	
	/**
	 * 方法:recycleBitmap
	 * 功能：释放所有图片的资源和内存
	 */
	public void recycleBitmap(){
		// Each entry has its own try block, so one failing recycle does not stop the rest.
		Iterator<String> it = imageMap.keySet().iterator();
		while(it.hasNext()){
			try {
				Object obj = imageMap.get(it.next());
				if(obj instanceof Bitmap){
					((Bitmap) obj).recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Clearing after recycling keeps recycled bitmaps from being handed out again.
		imageMap.clear();
		System.gc();
	}
		


	/**
	 * Last clicked position, recorded only by the click listeners set in updateListView; init
	 * restores the selection to it.
	 */
	int currentPosition = 0;

	public HashMap<String,Object> getItem() {
		return item;
	}


	public void setItem(HashMap<String,Object> item) {
		this.item = item;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	public List<HashMap<String,Object>> getData() {
		return data;
	}

	public void setData(List<HashMap<String,Object>> data) {
		this.data = data;
	}
	

	
	public SimpleAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(SimpleAdapter adapter) {
		this.adapter = adapter;
	}
	

	public IBase getBaseActivity() {
		return baseActivity;
	}
	public void setBaseActivity(
			IBase baseActivity) {
		this.baseActivity = baseActivity;
	}
	public IBaseAdapter getBaseActivityAdapter() {
		return baseActivityAdapter;
	}
	public void setBaseActivityAdapter(
			IBaseAdapter baseActivityAdapter) {
		this.baseActivityAdapter = baseActivityAdapter;
	}
	public IBaseListViewAdapter getBaseActivityListViewAdapter() {
		return baseActivityListViewAdapter;
	}
	public void setBaseActivityListViewAdapter(IBaseListViewAdapter baseActivityListViewAdapter) {
		this.baseActivityListViewAdapter = baseActivityListViewAdapter;
	}
	
	
	public IBaseListener getBaseActivityListener() {
		return baseActivityListener;
	}
	public void setBaseActivityListener(
			IBaseListener baseActivityListener) {
		this.baseActivityListener = baseActivityListener;
	}
	
	public View getView() {
		return view;
	}
	public void setView(View view) {
		this.view = view;
	}
	
	/**
	 * Switched to bounds-only decoding in onCreate, so a decode with these options measures the
	 * image without returning pixels.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options(); 
	
	


	/**
	 * The order matters here: item and the advert flag are set before Base.onCreate runs, then the
	 * layout and list view are resolved from baseActivity. A layout or id of -1 means that step is
	 * skipped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		options.inJustDecodeBounds = true;
		
		this.item =  (HashMap<String,Object>)getIntent().getSerializableExtra("Object");
		this.setShowAdvertisment(false);
		super.onCreate(savedInstanceState);
		
		
		if(this.baseActivity!=null){
			if(this.baseActivity.getActivityLayoutXML()!=-1)setContentView(this.baseActivity.getActivityLayoutXML());
		}
		
		if(this.baseActivity!=null){
			
			
			if(this.baseActivity.getIdInActivityLayoutXML()!=-1)
			this.view =  this.findViewById(this.baseActivity.getIdInActivityLayoutXML());
		}
		
		
	     // The call goes to Base directly, because this class overrides initButton with an empty
	     // body.
	     super.initButton();
	}

	/**
	 * GridView column count. Only the IBaseAdapter branch of loadListView applies it, so it must
	 * be set before the fetch finishes.
	 */
	int col = 1;
	
	
	/**
	 * Endpoint that the no-argument refresh fetches from.
	 */
	public abstract String getURL();
	
	/**
	 * Asynchronous fetch of getURL. A successful result goes to loadListView, and any exception
	 * from loading is only printed.
	 */
	public void refresh(){
		
		//加载列表从服务器上获得数据
		Utils.getDataAsync(this.getURL(), new ListHttpResponseHandler("data") {
	           @Override
	           public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
	               
	        	  
	        	   try {
	        		   
	        		   loadListView(result);
	 				    
	               } catch (Exception e) {
	                   e.printStackTrace();
	               }
	           }
   
	       });
		
		
	}
	
	
	/**
	 * Tells the adapter to redraw and restores the selection to currentPosition. If no adapter
	 * exists yet, only the selection step runs.
	 */
	public void init(){
		if(adapter!=null){
			adapter.notifyDataSetChanged();
			adapter.notifyDataSetInvalidated();
		}
		if(this.view instanceof ListView){
			((ListView)view).setSelection(currentPosition);
		}
		else if(this.view instanceof GridView){
			((GridView)this.view).setSelection(currentPosition);
		}
	}
	/**
	 * Background fetch for loading more rows. A null response, a status other than 200, a missing
	 * entity or a parse error ends quietly. Otherwise the JSON is passed to loadMoreListView on
	 * the UI thread, which appends it.
	 */
	public void loadMoreListView(final String url){
		
		new Thread(new Runnable() {
				    
				    @Override
				    public void run() {
				    	
				    	//加载列表从服务器上获得数据
				    	
				    	HttpResponse response =Common.httpGetConnection(url, BaseListView.this);
						
						
			    		if(response!=null){
			    			
							if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
								
								try {
										
									if(response.getEntity()!=null){
									
										// Only the first line of the body is read, so a JSON body
										// spread over several lines fails to parse and is caught
										// below.
										String resContent = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8")).readLine();
									
										
																
										
										final JSONObject jSONObject = new JSONObject(resContent);
										
										
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													loadMoreListView(jSONObject);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
										
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
			    		}
				    }
		    	
		    }).start();
		
		
	}
	
	

	
	
	/**
	 * Same as loadMoreListView(url), but the parsed JSON goes to attachMoreListView, which adds
	 * the rows at the top.
	 */
	public void attachMoreListView(final String url){
		
		new Thread(new Runnable() {
				    
				    @Override
				    public void run() {
				    	
				    	//加载列表从服务器上获得数据
				    	
				    	HttpResponse response =Common.httpGetConnection(url, BaseListView.this);
						
						
			    		if(response!=null){
			    			
							if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
								
								try {
										
									if(response.getEntity()!=null){
									
										String resContent = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8")).readLine();
									
										
																
										
										final JSONObject jSONObject = new JSONObject(resContent);
										
										
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													attachMoreListView(jSONObject);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
										
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
			    		}
				    }
		    	
		    }).start();
		
		
	}
	
	
	 /**
	  * Blocking fetch that must not run on the UI thread; the list is cleared and filled on the UI
	  * thread. It clears data first, so a failed request leaves an empty list. It returns true for
	  * any 200 response, even if parsing then fails, and false otherwise.
	  */
	 protected boolean refresh(final String url){
		 runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				 data.clear();
			 }
		 });
		    
	    	 
	    	//加载列表从服务器上获得数据
	    	
	    	HttpResponse response =Common.httpGetConnection(url, this);
			
			
    		if(response!=null){
    			
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					
					
					
					
					
					try {
							
						if(response.getEntity()!=null){
						
							String resContent = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8")).readLine();
						
							
													
							
							final JSONObject jSONObject = new JSONObject(resContent);
							
							
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										loadListView(jSONObject);
									} catch (Exception e) {
										e.printStackTrace();
										Log.e(BaseListView.this.getName(), e.toString());
									}
								}
							});
							
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(BaseListView.this.getName(), e.toString());
					}
					return true;
				}
    		}
    		return false;
	 }
	/**
	 * 方法:loadListView
	 * 功能：刷新列表
	 */
	public void loadListView(JSONObject jSONObject) throws Exception{
		System.out.println("loadListView jSONObject = "+jSONObject.toString());
		
		if(this.baseActivityAdapter!=null){
			
			adapter = this.baseActivityAdapter.getAdapter(jSONObject);
			
			if(this.view instanceof ListView){
				
				 ListView listView = (ListView)view;
				
				 listView.setFocusable(true); 
				 listView.setClickable(true); 
				 listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					 @Override
					 public void onItemClick(AdapterView<?> parent, View view,
							 int position, long id) {

						 if(baseActivityListener!=null){
							 baseActivityListener.onItemClick(view, BaseListView.this, position, (HashMap<String,Object>) adapter.getItem(position));
						 }


					 }});
				 listView.setAdapter(adapter);
			}
			else if(this.view instanceof GridView){
				
				 GridView gridView = (GridView)view;
				
				gridView.setNumColumns(col);
				gridView.setFocusable(true); 
				gridView.setClickable(true); 
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					 
					 @Override
					 public void onItemClick(AdapterView<?> parent, View view,
							 int position, long id) {

						 if(baseActivityListener!=null){
							 baseActivityListener.onItemClick(view, BaseListView.this, position, (HashMap<String,Object>)adapter.getItem(position));
						 }
						 

					 }});
				 gridView.setAdapter(adapter);
			}
			
		}
		else{
			
			// A null list gets a fresh one. Otherwise it is cleared and refilled in place, so
			// anything holding the same list reference sees the new rows.
			if(data==null){
	    			data = Utils.getData(jSONObject,"data");
	    		}
	    		else{
	    			
	    			data.clear();
	    			data.addAll(Utils.getData(jSONObject,"data"));
	    		}
				updateListView(data);
		}
		
	}
	
	
	

	/**
	 * 方法:attachMoreListView
	 * 功能：在列表头部追加数据
	 */
	public void attachMoreListView(JSONObject jSONObject) throws Exception{
		
		if(this.baseActivityAdapter!=null){
			
			adapter = this.baseActivityAdapter.getAdapter(jSONObject);
			
			if(this.view instanceof ListView){
				
				 ListView listView = (ListView)view;
				
				 listView.setFocusable(true); 
				 listView.setClickable(true); 
				 listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					 @Override
					 public void onItemClick(AdapterView<?> parent, View view,
							 int position, long id) {

						 if(baseActivityListener!=null){
							 baseActivityListener.onItemClick(view, BaseListView.this, position, (HashMap<String,Object>) adapter.getItem(position));
						 }


					 }});
				 listView.setAdapter(adapter);
			}
			else if(this.view instanceof GridView){
				
				 GridView gridView = (GridView)view;
				
				
				gridView.setFocusable(true); 
				gridView.setClickable(true); 
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					 
					 @Override
					 public void onItemClick(AdapterView<?> parent, View view,
							 int position, long id) {

						 if(baseActivityListener!=null){
							 baseActivityListener.onItemClick(view, BaseListView.this, position, (HashMap<String,Object>)adapter.getItem(position));
						 }
						 

					 }});
				 gridView.setAdapter(adapter);
				 
			}
			
		}
		else{
			// Utils.getData is called once here for the empty check and again below to get the
			// rows that are inserted.
			if(Utils.getData(jSONObject,"data").isEmpty()){
				return ;
			}
			else{
				try {
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					
					Ringtone r = RingtoneManager.getRingtone(this, notification);
						
					r.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
	    		// Rows are inserted at index 0. For example, with 5 existing rows and 2 new ones,
	    		// the new rows take positions 0 and 1 and the old rows move to 2 to 6.
	    		data.addAll(0,Utils.getData(jSONObject,"data"));
	    		
	    		final View v = this.view;
	    		if(v instanceof ListView){
	    			
	    			// 刷新后保持当前选中位置
	    			runOnUiThread(new Runnable() {
					    
					    @Override
					    public void run() {
					    	
					    	// The selected index is read before the notify and set again
					    	// afterwards unchanged, without adding the number of rows put in
					    	// front.
					    	int position = ((ListView)v).getSelectedItemPosition();
							adapter.notifyDataSetChanged();
							((ListView)v).setSelection(position);
			 
					    }
				    });
	    			
	    		}
	    		else{
	    			adapter.notifyDataSetChanged();
	    		}
	    	
		}
		
	}
	
	/**
	 * 方法:loadMoreListView
	 * 功能：在列表尾部加载更多数据
	 */
	public void loadMoreListView(JSONObject jSONObject) throws Exception{
		System.out.println("BaseListView:loadListView jSONObject = "+jSONObject.toString());
		
		if(this.baseActivityAdapter!=null){
			
			adapter = this.baseActivityAdapter.getAdapter(jSONObject);
			
			if(this.view instanceof ListView){
				
				 ListView listView = (ListView)view;
				
				 listView.setFocusable(true); 
				 listView.setClickable(true); 
				 listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					 @Override
					 public void onItemClick(AdapterView<?> parent, View view,
							 int position, long id) {

						 if(baseActivityListener!=null){
							 baseActivityListener.onItemClick(view, BaseListView.this, position, (HashMap<String,Object>) adapter.getItem(position));
						 }


					 }});
				 listView.setAdapter(adapter);
			}
			else if(this.view instanceof GridView){
				
				 GridView gridView = (GridView)view;
				
				
				gridView.setFocusable(true); 
				gridView.setClickable(true); 
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					 
					 @Override
					 public void onItemClick(AdapterView<?> parent, View view,
							 int position, long id) {

						 if(baseActivityListener!=null){
							 baseActivityListener.onItemClick(view, BaseListView.this, position, (HashMap<String,Object>)adapter.getItem(position));
						 }
						 

					 }});
				 gridView.setAdapter(adapter);
				 
			}
			
		}
		else{
			if(Utils.getData(jSONObject,"data").isEmpty()){
				return ;
			}
			else{
				try {
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					
					Ringtone r = RingtoneManager.getRingtone(this, notification);
						
					r.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
	    		data.addAll(Utils.getData(jSONObject,"data"));
	    		adapter.notifyDataSetChanged();
	    	
		}
		
	}
	
	public void setShowAdvertisment(boolean isShowAdvertisment) {
		this.isShowAdvertisment = isShowAdvertisment;
	}


	
	/**
	 * 方法:updateListView
	 * 功能：刷新列表
	 */
	public void updateListView(final List<HashMap<String,Object>> dataInput) {
		
		System.out.println("BaseListView:updateListView 000 baseActivity = "+this.baseActivity);
		
		if(dataInput==null){
			return;
		}
		
		data = dataInput;
		if(this.baseActivity!=null){
			this.listElementType = this.baseActivity.getListElementType();
			this.listElementLayoutId = this.baseActivity.getListElementLayoutId();
			this.listElementKey = this.baseActivity.getListElementKey();
			this.listViewLayoutXML = this.baseActivity.getListViewLayoutXML();
		}
		
		
		
		// Declared locally so that getView can read dataInput. That is the same list as data, so
		// row indexes match the adapter.
		class Adapter extends SimpleAdapter{

            public Adapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
                super(context, data, resource, from, to);
            }

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				System.out.println("BaseListView:updateListView getView");
				
				View view = super.getView(position, convertView, parent);
				
				if(baseActivityListViewAdapter!=null){
					baseActivityListViewAdapter.setListItemView(view, dataInput.get(position), position);
					
				}
				return view;
			}
        }

        this.adapter = new Adapter(this,data,
        		this.listViewLayoutXML,
        		this.listElementKey,
        		this.listElementLayoutId
        		);
			
		
		System.out.println("BaseListView:updateListView 000 view="+this.view);
		if(this.view instanceof ListView){
			
			 ListView listView = (ListView)view;
			 
			 
			 
			 
			 listView.setFocusable(true); 
			 listView.setClickable(true); 
			 listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				 @Override
				 public void onItemClick(AdapterView<?> parent, View view,
						 int position, long id) {

					 // Recording the clicked position lets init scroll back to it after a reload.
					 currentPosition = position;
					 if(baseActivityListener!=null){
						 baseActivityListener.onItemClick(view, BaseListView.this, position, (HashMap<String,Object>)adapter.getItem(position));
					 }
					 

				 }});
			 
			 
			 
			 
			 adapter.notifyDataSetChanged();
			 listView.setAdapter(adapter);
			  
			 
			 // Registers the list for the activity's context menu, so a long press on a row opens
			 // it.
			 registerForContextMenu (view);
			 
			 
		}
		else if(this.view instanceof GridView){
			
			 GridView gridView = (GridView)view;
			 
			 
			 
			 
			gridView.setFocusable(true); 
			gridView.setClickable(true); 
			System.out.println("BaseListView:updateListView 001 view="+this.view);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				 
				 @Override
				 public void onItemClick(AdapterView<?> parent, View view,
						 int position, long id) {

					 currentPosition = position;
					 if(baseActivityListener!=null){
						 baseActivityListener.onItemClick(view, BaseListView.this, position, (HashMap<String,Object>)adapter.getItem(position));
					 }
					 

				 }});
			 
			 
			 System.out.println("BaseListView:updateListView 002 view="+this.view);
			 adapter.notifyDataSetChanged();
			 gridView.setAdapter(adapter);
			 
			 registerForContextMenu (view);
			 
		}
		
		

	}
	
	/**
	 * 方法:onDestroy
	 * 功能：释放图片资源和内存，System.gc()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.recycleBitmap();

	}

	/**
	 * Empty on purpose for this class; onCreate reaches Base's version through super.initButton.
	 */
	@Override
	public void initButton() {
	}
	
}
