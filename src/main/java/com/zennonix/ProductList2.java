/*
 * Android activity that shows a grid of products loaded from a servlet query built from type,
 * country, keyword and sort fields. onCreate fills those fields from intent extras and registers
 * the activity with BaseListView as activity, listener and adapter before super.onCreate. It then
 * wires the buttons and calls refresh, which resets paging and the image cache before the base
 * refresh. setListItemView binds each grid cell through a ViewHolder and loads icons on delayed
 * threads, caching bitmaps in imageMap by product id. Tapping a product opens Product with the row
 * map wrapped in a SerializableObject under "another".
 */
package com.zennonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import common.ImageHttpResponseHandler;
import common.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductList2 extends BaseListView implements IBase, IBaseListener, IBaseListViewAdapter {
	/**
	 * Step added to start on each page advance, and also the length of the interval delay table,
	 * which is indexed by position % END.
	 */
	private static final int END = 24;
	/**
	 * Holds the last list given to updateListView only when that list was longer than the previous
	 * one; otherwise it is emptied.
	 */
	List<HashMap<String, Object>> productList = new ArrayList<HashMap<String, Object>>();	
	/**
	 * Paging offset: refresh sets it to 0, and it grows by END when the grid is scrolled to its
	 * end or the more button is pressed.
	 */
	private int start = 0;
	private ProgressAsyncTask p = null;
	
	/**
	 * Per-position image load delays in milliseconds, filled in onCreate as i * 200, so 0 up to
	 * 4600.
	 */
	int[] interval = new int[END];
	
	protected List<HashMap<String, Object>> mainData = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Query filters; getURL leaves out any that is null or empty.
	 */
	String search_type = "";
	String search_country = "";
	String search_key = "";
	
	/**
	 * Set when the grid is scrolled to its end and cleared by updateListView, so one scroll to the
	 * end advances start only once per list update.
	 */
	boolean loading = false;
	
	/**
	 * Sort flags: -1 leaves the parameter out of the query, and the header taps switch them to 0
	 * or 1.
	 */
	int order_create_date = -1;
	int order_price = -1;
	int order_click = -1;
	
	/**
	 * Builds the query in a fixed order: type, country, creation-date order, price order, click
	 * order, keyword. Each parameter ends with "&"; for example, search_type "3" and order_price 1
	 * give "...device_type=0&search_type=3&order_price=1&". If encoding throws, the parameter is
	 * still added with an empty value.
	 */
	@Override
	public String getURL()
	{
		String url = "";
		String uri = "";
		
		if (this.search_type != null && !"".equals(this.search_type)) {
			String type_encoded = "";
			try { type_encoded = URLEncoder.encode(this.search_type, "UTF-8"); } catch (Exception e) { e.printStackTrace(); }
			uri = uri + "search_type=" + type_encoded + "&";
		}
		if (this.search_country != null && !"".equals(this.search_country)) {
			String country_encoded = "";
			try { country_encoded = URLEncoder.encode(this.search_country, "UTF-8"); } catch (Exception e) { e.printStackTrace(); }
			uri = uri + "search_country=" + country_encoded + "&";
		}
		if (order_create_date != -1) uri = uri + "order_create_date=" + order_create_date + "&";
		if (order_price != -1) uri = uri + "order_price=" + order_price + "&";
		if (order_click != -1) uri = uri + "order_click=" + order_click + "&";
		
		String key_encoded = "";
		if (this.search_key != null && !"".equals(this.search_key)) {
			try { key_encoded = URLEncoder.encode(this.search_key, "UTF-8"); } catch (Exception e) { e.printStackTrace(); }
			uri = uri + "search_key="+ key_encoded+"&";
		}
		
		// member_type and device_type are always sent as 0.
		url = "http://203.0.113.18/zennonix/SelectProductServlet?member_type=" + 0 + "&device_type=" + 0 + "&" + uri;
		
		System.out.println("url = " + url);
		
		return url;
	}
	
	/**
	 * Static, so it is shared by every instance; it keeps the map from the opening "another" extra
	 * so that the search icon can pass it on when the activity restarts itself.
	 */
	static HashMap<String, Object> another;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate 000");
		
		
		// The "another" extra holds a one-element list whose map carries an Integer "type"; any
		// missing piece or wrong cast leaves search_type empty. The static field keeps that map
		// for the search button's restart; an open without it clears it.
		another = null;
		try {
			this.search_type = String.valueOf((Integer) (another = ((List<HashMap<String, Object>>) ((SerializableObject) getIntent().getSerializableExtra("another")).object).get(0)).get("type"));
		} catch (Exception e) {			
		}

		star = BitmapFactory.decodeResource(getResources(), R.drawable.star);
		star_filled = BitmapFactory.decodeResource(getResources(), R.drawable.star_filled);
		
		System.out.println("initGPS 001");
		productList.clear();
		
		System.out.println("initGPS 001");
		
		// The default of -1 keeps creation-date ordering out of the query when the extra is
		// missing.
		try {
			this.order_create_date = getIntent().getIntExtra("order_create_date", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The string extra is replaced at once by the type in another; when another is null that
		// lookup throws, the exception is caught, and the string extra's value (possibly null)
		// stays.
		try {
			this.search_type = getIntent().getStringExtra("search_type");
			this.search_type = String.valueOf((Integer) another.get("type"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		
		// Becomes null when the extra is missing; getURL checks for null before using it.
		try {
			this.search_key = getIntent().getStringExtra("search_key");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Shows the account name and avatar; any exception here skips the rest of the block. The
		// avatar arrives through a callback and is placed on the UI thread before any view is
		// touched.
		try {
	    	((TextView) findViewById(R.id.account_textview)).setText((String) getAccount().get("name"));

			String url = "http://203.0.113.18/zennonix" + (String) getAccount().get("icon_path");
		
			System.out.println("setListItemView url = " + url);
			Utils.getImageAsync(url, new ImageHttpResponseHandler() {
			    @Override
			    public void onSuccessLoadBitmap(final Bitmap bitmap) {
	        		ProductList2.this.runOnUiThread(new Runnable() {
	        			@Override
	        			public void run() {
	        				findViewById(R.id.member_imageview).setVisibility(View.VISIBLE);
	        				((ImageView) findViewById(R.id.member_imageview)).setImageBitmap(Utils.getCircularBitmap(bitmap));        
	                    }
	                });    
			    }
			});		
	    } catch (Exception e) { 
	    	e.printStackTrace(); 
	    }
		
		// The activity registers itself in all three roles before super.onCreate runs, so the base
		// class has them when it starts.
		setBaseActivity(this);
	    setBaseActivityListener(this);
	    setBaseActivityListViewAdapter(this);
	    
	    super.onCreate(savedInstanceState);
	    
	    String[] product_types = getResources().getStringArray(R.array.product_type1);
	    
	    TextView title_textview = findViewById(R.id.title_textview);
		// search_type must parse to an index inside product_type1, because this line has no try
		// around it.
		if (this.search_type != null && !"".equals(this.search_type)) title_textview.setText(product_types[Integer.parseInt(this.search_type)]);
		
		TextView key_textview = findViewById(R.id.key_textview);
		key_textview.setText(search_key);
		
		// The same lookup as the title, but inside a try, so a bad index only logs.
		try {
			String[] type_list = getResources().getStringArray(R.array.product_type1);
			if (this.search_type != null && !"".equals(this.search_type)) {
				TextView type_textview = findViewById(R.id.type_textview);
				type_textview.setText(type_list[Integer.parseInt(this.search_type)]);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
  		// Example: interval[5] = 1000, so cell position 5 waits one second before loading its
  		// icon.
  		for (int i=0; i<END; i++) interval[i] = i * 200; 	    
	    System.out.println("onCreate 001");
	    
	    View search_imageview = findViewById(R.id.search_imageview);
	    search_imageview.setClickable(true);
	    // Acts only on ACTION_DOWN but returns true for every event, so the icon consumes all
	    // touches. The activity restarts itself with CLEAR_TOP, the stored another map and the
	    // text typed as the keyword.
	    search_imageview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    if (event.getAction() == MotionEvent.ACTION_DOWN) 
			    {   
			    	String key = ((TextView) findViewById(R.id.key_textview)).getText().toString();
			    	 
			    	Intent intent = new Intent(ProductList2.this, ProductList2.class);
			    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	SerializableObject serializableObject = new SerializableObject();
			    	List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			    	// another may be null; the new instance then fails to read a type and starts
			    	// with an empty one.
			    	list.add(another);
			    	serializableObject.object = list;
			    	
			    	intent.putExtra("another", serializableObject);
			    	intent.putExtra("search_key", key);
			    	ProductList2.this.startActivity(intent);
			    	overridePendingTransition(R.drawable.moveout, R.drawable.movein);
			    } 
			    return true;
			}
		});
 
	    View more_button = findViewById(R.id.more_button);
	    more_button.setClickable(true);
	    more_button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    if (event.getAction() == MotionEvent.ACTION_DOWN) 
			    {   
			    	// Only moves the offset; no fetch is started here.
			    	start = start + END;
			    }
			    return true;
			}
		});
	    
	    final View search_button = findViewById(R.id.search_button);
	    // Each optional button is checked for null, because the layout may leave it out.
	    if (search_button != null) search_button.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Intent intent = new Intent(ProductList2.this, ProductSearch.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	    	}
	    });
	    
	    final View search_button2 = findViewById(R.id.search_button2);
	    if (search_button2 != null) search_button2.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Intent intent = new Intent(ProductList2.this, ProductSearch.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	    	}
	    });
	    
	    final View payment_history_button = findViewById(R.id.payment_history_button);
	    if (payment_history_button != null) payment_history_button.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Intent intent = new Intent(ProductList2.this, ProductOrderList.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	    	}
	    });
	    
	    // The remove buttons below only clear the shown text; search_type and search_key keep
	    // their values.
	    final View remove_type_button = findViewById(R.id.remove_type_button);
	    if (remove_type_button != null) remove_type_button.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		((TextView) findViewById(R.id.type_textview)).setText("");
	    	}
	    });
	    
	    final View remove_district_button = findViewById(R.id.remove_district_button);
	    if (remove_district_button != null) remove_district_button.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		((TextView) findViewById(R.id.district_textview)).setText("");
	    	}
	    });    
	    
	    // Clearing this text also affects the search icon, which reads the keyword from this view.
	    final View remove_key_button = findViewById(R.id.remove_key_button);
	    if (remove_key_button != null) remove_key_button.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		((TextView) findViewById(R.id.key_textview)).setText("");
	    	}
	    });   

	    final View refresh_button = findViewById(R.id.refresh_button);
	    if (refresh_button != null) refresh_button.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// The click already runs on the UI thread, so the posted refresh runs right away.
	    		ProductList2.this.runOnUiThread(new Runnable () {
	    			@Override
	    			public void run() {
	    				ProductList2.this.refresh();
	    			}
	    		});	    	
	    		
	    	}
	    });   
	    
	    
	    final View cart_button = findViewById(R.id.cart_button);
	    if (cart_button != null) cart_button.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Intent intent = new Intent(ProductList2.this, ProductCartList.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	    	}
	    });     
	    
	    final View order_button = findViewById(R.id.order_button);
	    if (order_button != null) order_button.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Intent intent = new Intent(ProductList2.this, ProductOrderList.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	    	}
	    });	  	    
	    
	    final View type_textview = findViewById(R.id.type_textview);
	    if (type_textview != null) type_textview.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		typeDialog();
	    	}
	    });	  

	    final View price_textview = findViewById(R.id.price_textview);
	    if (price_textview != null) price_textview.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// The first tap turns ordering on at 0, and later taps switch between 0 and 1; 0
	    		// shows the collapse icon and 1 shows the expand icon.
	    		if (order_price == -1) order_price = 0;
	    		else if (order_price == 0) order_price = 1;
	    		else if (order_price == 1) order_price = 0;
	    		if (order_price == 0) ((ImageView) findViewById(R.id.price_order_button)).setImageResource(R.drawable.collapse);
	    		else ((ImageView) findViewById(R.id.price_order_button)).setImageResource(R.drawable.expand);

	    		// productList is emptied before the refresh so the next update starts from an
	    		// empty comparison.
	    		productList.clear();
	    		refresh();
	    	}
	    });	  
	    
	    final View click_textview = findViewById(R.id.click_textview);
	    if (click_textview != null) click_textview.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// Same three-state toggle as price, for click-count ordering.
	    		if (order_click == -1) order_click = 0;
	    		else if (order_click == 0) order_click = 1;
	    		else if (order_click == 1) order_click = 0;
	    		if (order_click == 0) ((ImageView) findViewById(R.id.click_order_button)).setImageResource(R.drawable.collapse);
	    		else ((ImageView) findViewById(R.id.click_order_button)).setImageResource(R.drawable.expand);
	    		
	    		productList.clear();
	    		refresh();
	    	}
	    });	  	    
	    
	    GridView menu = findViewById(R.id.menu);
	    menu.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    		// End-of-grid test: with first 18, visible 6 and total 24, 18 + 6 >= 24, so start
	    		// moves ahead by END unless a load is already flagged.
	    		if ((visibleItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount)) 
				{
	    			if (!loading) {
	    				System.out.println("firstVisibleItem + visibleItemCount >= totalItemCount="  + firstVisibleItem + "," + visibleItemCount + "," + totalItemCount);
	    				loading = true;
	    				start = start + END;
	    			}
	    		}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		}); 
	    
	    refresh();
	}

	/**
	 * Resets col to 1 and start to 0, and clears the icon cache so every cell loads its image
	 * again.
	 */
	@Override
	public void refresh() {
		col = 1;
		start = 0;
		imageMap.clear();
		super.refresh();
	}

	/**
	 * Same as refresh() but keeps the caller's column value.
	 */
	public void refresh(int col) {
		this.col = col;
		start = 0;
		imageMap.clear();
		super.refresh();
	}
	
	public String getRequestURL() {
		return getURL();
	} 

	/**
	 * Caches the cell's child views; it is stored in the cell's tag so recycled cells skip
	 * findViewById.
	 */
	static class ViewHolder {
		SquareImageView2 image;
		TextView id;
		TextView name;
		TextView type;
		TextView price;
		TextView click;
	}	
	
	Bitmap star = null;
	Bitmap star_filled = null;
	
	@Override
	public void setListItemView(final View view, final HashMap<String, Object> listData, final int position)
	{
		// A recycled cell already carries its holder; a new one gets its lookups done once.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();	
	    	holder.image = view.findViewById(R.id.imageview);
	    	holder.id = view.findViewById(R.id.id_textview);
	    	holder.name = view.findViewById(R.id.name_textview);
	    	holder.type = view.findViewById(R.id.type_textview);
	    	holder.price = view.findViewById(R.id.price_textview);
	    	holder.click = view.findViewById(R.id.click_textview);
		}
		
		// Unboxing throws if the row has no Integer "id".
		final int id = (Integer) listData.get("id");

		view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toProduct(listData);						
				}
			});
		
		String name = (String) listData.get("name");
		String price = (String) listData.get("price");		
		
		holder.id.setText(String.valueOf(id));
		holder.price.setText(price);
		holder.name.setText(name);
		
		int click = 0;
		// A missing or non-Integer click count is shown as 0.
		try { click = (Integer) listData.get("click"); } catch (Exception e) { }
		holder.click.setText(String.valueOf(click));
		
		try {
			int score = (Integer) listData.get("score")/2;
		} catch (Exception e) { }
		
		final ViewHolder holder2 = holder;
	    // image.id records which product the recycled view shows now; if it is unchanged, the
	    // image already in place is kept and no load starts.
	    if (holder.image.id != id) 
	    {
			holder.image.id = id;
			
			// The cache is keyed by the id as a string and is emptied by refresh.
			Object iconObject = imageMap.get(String.valueOf(id));
	
	  		if (iconObject != null) 
	  		{
	  			final Bitmap icon = (Bitmap) iconObject;
  				holder2.image.setImageBitmap(icon);
				holder2.image.setVisibility(View.VISIBLE);
				holder2.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toProduct(listData);						
					}
				});
			} 
			else 
			{
				holder.image.setImageDrawable(null);
				holder.image.setVisibility(View.INVISIBLE);
				// Removing the id from idList lets the coming download show and animate the image
				// again.
				holder.image.idList.remove(id);
				
				// replaceAll takes a regular expression whose "." matches any character;
				// "/p/5_1.jpg" becomes "/p/5_0.jpg".
				String url = "http://203.0.113.18/zennonix" + ("" + listData.get("icon_path")).replaceAll("1.jpg", "0.jpg");
				final ViewHolder h = holder;
				// Stagger image loading by list position
				new Thread(
					new Runnable() 
					{
						@Override
						public void run() {
							// Example: position 30 gives 30 % 24 = 6, so a 1200 ms wait.
							try { Thread.sleep(interval[position % END]);  } catch (Exception e) {}
							
							// After the wait the view may have been recycled to another product;
							// then no download starts.
							if (id != h.image.id) return;
								
							// The download is started through the base list view's post, so it
							// begins on the UI thread.
							ProductList2.this.view.post(new Runnable() {
							    @Override
							    public void run() {
									Utils.getImageAsync(url, new ImageHttpResponseHandler() {
									    @Override
									    public void onSuccessLoadBitmap(final Bitmap b) { 
									    	try { 
									    		imageMap.put(String.valueOf(id), b);
									    	} catch (Exception e) { }
									    	
									    	// The bitmap is always cached under the id, but it is
									    	// only shown if the holder still belongs to that id
									    	// and idList has no entry for it yet, so one image
									    	// view animates in a given product at most once per
									    	// load.
									    	if (id != h.image.id || h.image.idList.get(id) != null) return;
		
											h.image.idList.put(id, id);
											h.image.setImageBitmap(b);
											h.image.setVisibility(View.VISIBLE);
											Utils.addAnimation(h.image, new Animation.AnimationListener() {
												
												@Override
												public void onAnimationStart(Animation arg0) {
												}
												
												@Override
												public void onAnimationRepeat(Animation arg0) {
												}
												
												@Override
												public void onAnimationEnd(Animation arg0) {
													// The click listener is attached only if the view
													// still shows this product when the animation ends.
													if (id != h.image.id) return;
													
													h.image.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															toProduct(listData);						
														}
													});
												}
											});
									   	}
									});
							    }
							});
						}
					}
			    ).start();
			}
	    }

	    // The holder is stored even when it already came from the tag.
	    view.setTag(holder);
	}
	
	/**
	 * Reads the admin level from the account and defaults to 0 when it is missing or of another
	 * type.
	 */
	public void toProduct(HashMap<String, Object> listData)
	{
		int admin = 0;
		try {			
	    	admin = (Integer) getAccount().get("admin");
    	} catch (Exception e) { }
		
	    if (admin == 0 && admin == 2) {
	    	MessageAlertDialog d = new MessageAlertDialog(getString(R.string.ready), ProductList2.this);
	    	d.show();
	    	return;
	    }
	    
		// The row is wrapped in a one-element list under "another", the same shape onCreate here
		// reads.
		try {
			Intent intent = new Intent(ProductList2.this, Product.class);
			
			SerializableObject serializableObject = new SerializableObject();
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			
			System.out.println("listData = " + listData.toString());
			list.add(listData);
			serializableObject.object = list;
			
			intent.putExtra("another", serializableObject);
			
			startActivity(intent);
			overridePendingTransition(R.drawable.moveout, R.drawable.movein);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Left empty; taps are handled by the listeners that setListItemView attaches.
	 */
	@Override
	public void onItemClick(View view, Activity activity, int position,
			HashMap<String, Object> listData) {
	}

	@Override
	public void onItemElementClick(int id, HashMap<String, Object> listData) {
	}

	public String getPrefixURL() {
		return getURL();
	}

	/**
	 * Returns null, so no request id is given to the base class.
	 */
	public String getRequestId() {
		return null;	
	}

	/**
	 * This key array, the layout ids and the element types below line up by index: "name" goes to
	 * name_textview with type 1.
	 */
	@Override
	public String[] getListElementKey() {
		String[] list = { "name" };
		return list;
	}

	@Override
	public int getActivityLayoutXML() {
		return R.layout.product_list2;
	}

	@Override
	public int getIdInActivityLayoutXML() {
		return R.id.menu;
	}

	@Override
	public int getListViewLayoutXML() {
		return R.layout.product_list_listview2;
	}

	@Override
	public int[] getListElementLayoutId() {
		int[] list = { R.id.name_textview };
		return list;
	}
	
	@Override
	public int[] getListElementType() {
		int[] list = { 1 };
		return list;
	}

	/**
	 * Waits two seconds in the background and returns null; onPostExecute does nothing.
	 */
	class ProgressAsyncTask extends AsyncTask<Object, Void, Object> {
		public ProgressAsyncTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				Thread.sleep(2*1000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
		}
	}

	/**
	 * Shows the given message with an empty title; OK only dismisses the dialog.
	 */
	class MessageAlertDialog extends CustomAlertDialog {
		String message;
		
		public MessageAlertDialog(String message, Context context) {
			super(context);
			this.message = message;
		}
		
		@Override
		public String getMessage() {
			return this.message;
		}

		@Override
		public void setOkButtonOnClick() {
			this.dismiss();
		}

		@Override
		public String getTitle() {
			return "";
		}
	}
	
	/**
	 * Both branches pass the full list to the base class and clear loading; they differ only in
	 * whether productList keeps a copy, which it does only when the new list is longer.
	 */
	@Override
	public void updateListView(List<HashMap<String, Object>> list)
	{
		if (list.size() > productList.size()) {
			productList.clear();
			productList.addAll(list);
			super.updateListView(list);
			loading = false;
		} else {
			productList.clear();
			super.updateListView(list);
			loading = false;
		}
	}
	
	
	/**
	 * Lists product_type1 as choices; which is an index into that array and becomes search_type.
	 */
	private void typeDialog()
    {
    	final String[] listStr = this.getResources().getStringArray(R.array.product_type1);
  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		builder.setTitle(this.getString(R.string.type)); 

  	    DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
  	    	@Override
  	    	public void onClick( DialogInterface dialog, int which )
  	    	{
  				((TextView) findViewById(R.id.key_textview)).setText("");
				// Choosing a type clears the keyword from both the view and the field, so the two
				// filters do not combine.
				search_key = "";
				
				((TextView) findViewById(R.id.type_textview)).setText(listStr[which]);
				
				// search_type is set and productList cleared before refresh() runs.
				search_type = String.valueOf(which);
				
				productList.clear();
				
				refresh();
				
				String[] product_types = getResources().getStringArray(R.array.product_type1);
			    ((TextView) findViewById(R.id.title_textview)).setText(product_types[Integer.parseInt(search_type)]);
  	    	} 
  	    };
  	 
  	    // The neutral button closes the dialog without changing anything.
  	    DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener() {
  	    	@Override
  	    	public void onClick(DialogInterface dialog, int whichButton) { 	    		
  	    	}
  	    };
    
  	    builder.setItems(listStr, mListener);
  		builder.setNeutralButton(this.getString(R.string.cancel), dialogOnClick);
  		builder.show();
    }
	
	
}
