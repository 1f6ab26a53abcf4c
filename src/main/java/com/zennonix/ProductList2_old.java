/*
 * An Android screen that shows products from a server in a grid, filtered by a product type and a
 * search key and sorted by price or click count. Filter and sort fields are read from the
 * launching intent, changed by the on-screen controls, and turned into a query string by getURL,
 * which getRequestURL and getPrefixURL both return. Each change clears productList and calls
 * refresh, which resets the paging offset and the image cache before the base class reloads. Grid
 * cells are bound in setListItemView. Their pictures are fetched on background threads with a
 * delay that depends on position, and cached by product id in imageMap.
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

/**
 * The activity acts as its own base activity, listener and list adapter. The interface overrides
 * supply layout ids, element keys and the request URL.
 */
public class ProductList2_old extends BaseListView implements IBase, IBaseListener, IBaseListViewAdapter{


	/**
	 * Holds the rows from the last updateListView call that was larger than it. Sort and type
	 * changes empty it before refreshing.
	 */
	List<HashMap<String,Object>> productList = new ArrayList<HashMap<String,Object>>();
	/**
	 * Paging offset. It moves forward by END on a scroll to the end or a tap on the more button,
	 * and refresh sets it back to 0.
	 */
	private int start = 0;
	private ProgressAsyncTask p = null;
	
	class ProgressAsyncTask extends AsyncTask<Object, Void, Object> {
		public ProgressAsyncTask() {
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object... params) {
			try{
				Thread.sleep(2000);
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
		}
	}
    /**
     * Account id, or -1 when no account map was found.
     */
    private int mid = -1;
    /**
     * Delay in milliseconds for each grid position, filled in onCreate as i*200. Position 5 waits
     * 1000 ms, and position 24 wraps to index 0 and waits 0 ms.
     */
    int interval[] = new int[END];
	
	protected List<HashMap<String, Object>> mainData = new ArrayList<HashMap<String, Object>>();
	/**
	 * One hour before creation: 1*60*60*1000 is 3,600,000 ms.
	 */
	long lastDate = System.currentTimeMillis() - 1*60*60*1000;
	String search_type = "";
	String search_country = "";
	String search_key = "";
	/**
	 * The product map that came in with the "another" extra. It is static, so every instance of
	 * this activity shares it, and the search icon passes it on again.
	 */
	static HashMap<String,Object> another;
	/**
	 * Set by the scroll listener so that reaching the end fires only once. updateListView clears
	 * it.
	 */
	boolean loading = false;
	/**
	 * For each order field, -1 leaves it out of the query. Taps on price and click switch their
	 * field between 0 and 1.
	 */
	int order_create_date = -1;
	int order_price = -1;
	int order_click = -1;
	/**
	 * Page size, and also the length of interval.
	 */
	private static final int END = 24;
	Bitmap star = null;
	Bitmap star_filled = null;
	
	/**
	 * Adds each non-empty filter as "name=value&", so the URL always ends with "&". For example,
	 * search_type "3" with order_price 1 gives "...device_type=0&search_type=3&order_price=1&".
	 */
	@Override
	public String getURL() {
		String url = "";
		String value = "";
		if(search_type != null && !"".equals(search_type)){
			value += "search_type=" + search_type + "&";
		}
		if(search_country != null && !"".equals(search_country)){
			value += "search_country=" + search_country + "&";
		}		
		if(order_create_date != -1){
			value += "order_create_date=" + order_create_date + "&";
		}
		if(order_price != -1){
			value += "order_price=" + order_price + "&";
		}
		if(order_click != -1){
			value += "order_click=" + order_click + "&";
		}
		// Only the search key is URL-encoded. If encoding throws, encodedKey stays empty and
		// "search_key=&" is sent.
		if(search_key != null && !"".equals(search_key)){
			String encodedKey = "";
			try {
				encodedKey = URLEncoder.encode(search_key,"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			value += "search_key=" + encodedKey + "&";
		}
		url = "http://203.0.113.18/zennonix/SelectProductServlet?member_type=0&device_type=0&" + value;
		System.out.println("url = " + url);
		return url;
	}	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate 000");
		try{
			// Reads the first element of the list wrapped in the SerializableObject extra. If the
			// extra is missing or has the wrong type, the exception is swallowed and another and
			// search_type keep their previous values.
			another = (HashMap<String,Object>)((List<?>)((SerializableObject)getIntent().getSerializableExtra("another")).object).get(0);
			search_type = String.valueOf((Integer)another.get("type"));
		}catch(Exception e){
			
		}
		star = BitmapFactory.decodeResource(this.getResources(), R.drawable.star);
		star_filled = BitmapFactory.decodeResource(this.getResources(), R.drawable.star_filled);
		System.out.println("initGPS 001");
        productList.clear();
        System.out.println("initGPS 001");
        try{
        	// getIntExtra returns the default -1 when the extra is absent, which keeps
        	// order_create_date out of the query.
        	order_create_date = getIntent().getIntExtra("order_create_date", -1);
        }catch(Exception e){
        	e.printStackTrace();
        }		
        try{
        	search_type = getIntent().getStringExtra("search_type");
        	// Overwrites the extra at once with the type from another. If another is null, this
        	// line throws after the first assignment, so the intent's search_type survives.
        	search_type = String.valueOf((Integer)another.get("type"));
        }catch(Exception e){
        	e.printStackTrace();
        }	
        try{
        	// May set null when no key was passed; later uses check for null before reading it.
        	search_key = getIntent().getStringExtra("search_key");
        }catch(Exception e){
        	e.printStackTrace();
        }	
        HashMap<String, Object> account = getAccount();
        if(account != null){
        	mid = (Integer)account.get("id");
        }
		
		try{
			// Each getAccount().get call throws when there is no account. The catch then skips the
			// header name and avatar.
			mid = (Integer)getAccount().get("id");
	    	((TextView)findViewById(R.id.account_textview)).setText((String)getAccount().get("name"));
	        String url = "http://203.0.113.18/zennonix" + (String)getAccount().get("icon_path");
	        System.out.println("setListItemView url = " + url);
	        
	        // The avatar callback switches to the UI thread with runOnUiThread before touching the
	        // image view.
	        Utils.getImageAsync(url , new ImageHttpResponseHandler() {
				
				@Override
				public void onSuccessLoadBitmap(final Bitmap b) {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							findViewById(R.id.member_imageview).setVisibility(View.VISIBLE);
							((ImageView)findViewById(R.id.member_imageview)).setImageBitmap(Utils.getCircularBitmap(b));
						}
						
					});
				}
	        });
		}catch(Exception e){
			e.printStackTrace();
		}
		        
        this.setBaseActivity(this);
        this.setBaseActivityListener(this);		
        this.setBaseActivityListViewAdapter(this);

		super.onCreate(savedInstanceState);

		// search_type is an index into the product_type1 array, so "2" shows the array's third
		// entry as the title.
		String[] type = this.getResources().getStringArray(R.array.product_type1);
		TextView title_textview = findViewById(R.id.title_textview);
		if(search_type != null && !"".equals(search_type)){
			title_textview.setText(type[Integer.parseInt(search_type)]);
		}
    	((TextView)findViewById(R.id.key_textview)).setText(search_key);
		
		try{	
			String[] productType = this.getResources().getStringArray(R.array.product_type1);
	    	if(search_type != null && !"".equals(search_type)){
		    	((TextView)findViewById(R.id.type_textview)).setText(productType[Integer.parseInt(search_type)]);
	    	}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Fills the staggered delays 0, 200, 400, … 4600 ms.
		for(int i=0;i<END;i++){
			interval[i] = i*200;
		}
				
		System.out.println("onCreate 001");
		View search_imageview = findViewById(R.id.search_imageview);
		search_imageview.setClickable(true);
		// On touch down this restarts the activity with CLEAR_TOP, passing the key text and the
		// same another map. It returns true, so every touch event is consumed.
		search_imageview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if ((event.getAction()) == MotionEvent.ACTION_DOWN) {	
					String key = ((TextView)findViewById(R.id.key_textview)).getText().toString();
					Intent myIntent = new Intent(ProductList2_old.this, ProductList2_old.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					SerializableObject mySerializable = new SerializableObject();
					List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
					list.add(another);
					mySerializable.object = list;
			        myIntent.putExtra("another", mySerializable);
					myIntent.putExtra("search_key", key);
			        startActivity(myIntent);
			        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}
				return true;
			}
		});

		View more_button = findViewById(R.id.more_button);
		more_button.setClickable(true);
		// Only moves the paging offset forward; it starts no load by itself.
		more_button.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if ((event.getAction()) == MotionEvent.ACTION_DOWN) {	
					start += END;
				}
				return true;
			}
		});	
		View search_button = findViewById(R.id.search_button);
		if(search_button != null){
			search_button.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
					Intent myIntent = new Intent(ProductList2_old.this, ProductSearch.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(myIntent);
			        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
			    }
			});		
		} 
		
		View search_button2 = findViewById(R.id.search_button2);
		if(search_button2 != null){
			search_button2.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
					Intent myIntent = new Intent(ProductList2_old.this, ProductSearch.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(myIntent);
			        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
			    }
			});		
		} 
		
		View payment_history_button = findViewById(R.id.payment_history_button);
		if(payment_history_button != null){
			payment_history_button.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
					Intent myIntent = new Intent(ProductList2_old.this, ProductOrderList.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(myIntent);
			        overridePendingTransition(R.drawable.moveout, R.drawable.movein);					
			    }
			});		
		} 		

		// The remove buttons clear only the label text; search_type, search_key and the list are
		// left unchanged.
		View remove_type_button = findViewById(R.id.remove_type_button);
		if(remove_type_button != null){
			remove_type_button.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
					((TextView)findViewById(R.id.type_textview)).setText("");
			    }
			});		
		} 

		View remove_district_button = findViewById(R.id.remove_district_button);
		if(remove_district_button != null){
			remove_district_button.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
					((TextView)findViewById(R.id.district_textview)).setText("");
			    }
			});		
		} 

		View remove_key_button = findViewById(R.id.remove_key_button);
		if(remove_key_button != null){
			remove_key_button.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
					((TextView)findViewById(R.id.key_textview)).setText("");
			    }
			});		
		} 
		
		View refresh_button = findViewById(R.id.refresh_button);
		if(refresh_button != null){
			refresh_button.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	runOnUiThread(new Runnable() {

						@Override
						public void run() {
							refresh();
						}
			    		
			    	});
			    }
			});		
		}
		
		View cart_button = findViewById(R.id.cart_button);
		if(cart_button != null){
			cart_button.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
					Intent myIntent = new Intent(ProductList2_old.this, ProductCartList.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(myIntent);
			        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
			    }
			});		
		}
		
		View order_button = findViewById(R.id.order_button);
		if(order_button != null){
			order_button.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
					Intent myIntent = new Intent(ProductList2_old.this, ProductOrderList.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(myIntent);
			        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
			    }
			});		
		}
		
		View type_textview = findViewById(R.id.type_textview);
		if(type_textview != null){
			type_textview.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
					typeDialog();
			    }
			});		
		} 
		
		View price_textview = findViewById(R.id.price_textview);
		if(price_textview != null){
			price_textview.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// Tapping cycles order_price from -1 to 0 to 1 to 0 and on; it never goes back
			    	// to -1. The collapse icon marks 0 and the expand icon marks 1.
			    	if(order_price == -1){
			    		order_price = 0;
			    	}
			    	else if(order_price == 0){
				    	order_price = 1;
			    	}
			    	else if(order_price == 1){
				    	order_price = 0;
			    	}
			    	
			    	if(order_price == 0){
						((ImageView)findViewById(R.id.price_order_button)).setImageResource(R.drawable.collapse);
			    	}else{
						((ImageView)findViewById(R.id.price_order_button)).setImageResource(R.drawable.expand);
			    	}
			    	productList.clear();
			    	refresh();
			    }
			});		
		} 

		View click_textview = findViewById(R.id.click_textview);
		if(click_textview != null){
			click_textview.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// Uses the same -1, 0, 1, 0 cycle and icons as the price sort, applied to
			    	// order_click.
			    	if(order_click == -1){
			    		order_click = 0;
			    	}
			    	else if(order_click == 0){
				    	order_click = 1;
			    	}
			    	else if(order_click == 1){
				    	order_click = 0;
			    	}
			    	
			    	if(order_click == 0){
						((ImageView)findViewById(R.id.click_order_button)).setImageResource(R.drawable.collapse);
			    	}else{
						((ImageView)findViewById(R.id.click_order_button)).setImageResource(R.drawable.expand);
			    	}
			    	productList.clear();
			    	refresh();
			    }
			});		
		} 
		
		((GridView)findViewById(R.id.menu)).setOnScrollListener(new AbsListView.OnScrollListener() {
			
	        public void onScrollStateChanged(AbsListView view, int scrollState) {}
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible cell reaches the end. For example, firstVisibleItem
                // 20 plus 4 visible is at least 24 in total. The loading flag blocks repeats until
                // updateListView runs.
                if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount) && !loading) {
        			System.out.println("firstVisibleItem + visibleItemCount >= totalItemCount=" + firstVisibleItem + "," + visibleItemCount + "," + totalItemCount);
        			loading = true;
        			start += END;
                } 
	        }					    	
		});	      

		// First load, run after all filter fields and listeners are set up.
		refresh();
	}
	/**
	 * Forces one column and clears cached bitmaps, so images load again for the new results.
	 */
	public void refresh(){
		col=1;
		start = 0;
		imageMap.clear();
		super.refresh();
	}	
	/**
	 * Same reset as refresh(), but with a chosen column count.
	 */
	public void refresh(int colnum){
		col = colnum;
		start = 0;
		imageMap.clear();
		super.refresh();
	}

	/**
	 * Binds one grid cell. A ViewHolder is built only the first time a view is seen and is saved
	 * with setTag at the end, so recycled views skip the findViewById lookups.
	 */
	public void setListItemView(final  View view, final HashMap<String,Object> listData, final int position) {
		ViewHolder holder = (ViewHolder)view.getTag();
		if(holder == null){
			holder = new ViewHolder();
			holder.image = view.findViewById(R.id.imageview);
			holder.id = view.findViewById(R.id.id_textview);
			holder.name = view.findViewById(R.id.name_textview);
			holder.type = view.findViewById(R.id.type_textview);
			holder.price = view.findViewById(R.id.price_textview);
			holder.click = view.findViewById(R.id.click_textview);
		}
		
		// Expects an Integer id; any other type throws out of the binding.
		final int id = (Integer)listData.get("id");

		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toProduct(listData);
			}
		});		
		String name = (String)listData.get("name");
		String price = (String)listData.get("price");
		
		holder.id.setText(String.valueOf(id));
    	holder.price.setText(price);
    	holder.name.setText(name);
    	
    	// Falls back to 0 when "click" is missing or not an Integer.
    	int click = 0;
    	try {
    		click = (Integer)listData.get("click");
		} catch (Exception e) {
		}
    	holder.click.setText(String.valueOf(click));
    	try {
        	int score = (Integer)listData.get("score")/2;
		} catch (Exception e) {
		}
    	
		// image.id records which product the view is showing now. A recycled view bound to the
		// same product keeps its bitmap and does no work.
		if(holder.image.id != id){
			holder.image.id = id;
			// Cache hit: the image is shown at once, with its click handler.
			Bitmap bitmap = (Bitmap)imageMap.get(String.valueOf(id));
			if(bitmap != null){
				holder.image.setImageBitmap(bitmap);
				holder.image.setVisibility(View.VISIBLE);
		    	holder.image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						toProduct(listData);
					}
				});						
			}else{
				final String icon_path = String.valueOf(listData.get("icon_path"));

				holder.image.setImageDrawable(null);
				holder.image.setVisibility(View.INVISIBLE);
				// Removing the id from idList marks it as not yet shown, so the loaded bitmap is
				// applied once.
				holder.image.idList.remove(id);
				// replaceAll takes a regex, so the "." matches any character. For example,
				// "/p/a_1.jpg" becomes "/p/a_0.jpg". The result is put after the server root.
				final String imageUrl = "http://203.0.113.18/zennonix" + (icon_path + "").replaceAll("1.jpg", "0.jpg");
				final ViewHolder holder0 = holder;
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						// stagger image requests by list position
						try{
							// Staggers requests by position. Position 30 maps to index 6 and waits
							// 1200 ms.
							Thread.sleep(interval[position%END]);
						}catch(Exception e){
							
						}
						// After the wait, the request is made only if the view still shows this
						// product; a view recycled meanwhile skips it.
						if(id == holder0.image.id){
							// Posts to the UI thread so the async image request is started from
							// there.
							ProductList2_old.this.view.post(new Runnable() {
								
								@Override
								public void run() {
									Utils.getImageAsync(imageUrl, new ImageHttpResponseHandler() {
			
										@Override
										public void onSuccessLoadBitmap(final Bitmap b) {
											try{
												// Caches the bitmap even if the view has moved on,
												// so a later bind finds it in imageMap.
												imageMap.put(String.valueOf(id), b);
											}catch(Exception e){
												
											}
											// The bitmap is applied only when the view still shows
											// this id and idList has no entry for it. The entry
											// then stops a second load from applying it again.
											if(id == holder0.image.id){
												if(holder0.image.idList.get(id) == null){
													holder0.image.idList.put(id, id);
													holder0.image.setImageBitmap(b);
													holder0.image.setVisibility(View.VISIBLE);
													Utils.addAnimation(holder0.image, new Animation.AnimationListener() {
														
														@Override
														public void onAnimationStart(Animation animation) {
															
														}
														
														@Override
														public void onAnimationRepeat(Animation animation) {
															
														}
														
														@Override
														public void onAnimationEnd(Animation animation) {
															// The image gets its click handler only after the
															// animation ends, and only if it still shows this
															// product.
															if(id == holder0.image.id){
																holder0.image.setOnClickListener(new View.OnClickListener() {
																	
																	@Override
																	public void onClick(View arg0) {
																		toProduct(listData);
																	}
																});														
															}
														}
													});
												}
											}
										}
									});
								}
							});
						}
					}
				});
				t.start();        
			}
		}
		view.setTag(holder);	
    }
	/**
	 * Holds the cell's child views so setListItemView can find them without searching again.
	 */
	static class ViewHolder {
		SquareImageView2 image;
		TextView id;
		TextView name;
		TextView type;
		TextView price;
		TextView click;
    }
	
	@Override
	public void onItemClick(View view, Activity activity, int position, HashMap<String, Object> listData) {
		
	}
	@Override
	public void onItemElementClick(int position, HashMap<String, Object> listData) {
		
	}
	/**
	 * Opens Product with listData wrapped in a one-element list under "another", the same shape
	 * onCreate reads. admin defaults to 0 when there is no account or no flag.
	 */
	public void toProduct(HashMap<String, Object> listData){
		int admin = 0;
		try{
			admin = (Integer)getAccount().get("admin");
		}catch(Exception e){
			
		}
		if(admin == 0 && admin == 2){
			new MessageAlertDialog(getString(R.string.ready), ProductList2_old.this).show();
		}else{
			try{
				Intent myIntent;
				myIntent = new Intent(this, Product.class);
				SerializableObject mySerializable = new SerializableObject();
				
				List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				System.out.println("listData = " + listData.toString());
				list.add(listData);
				mySerializable.object = list;
			    myIntent.putExtra("another", mySerializable);				
			    startActivity(myIntent);
			    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Message dialog with an empty title whose OK button just dismisses it.
	 */
	class MessageAlertDialog extends CustomAlertDialog {

		String message = "";

		public MessageAlertDialog(String message, Context context) {
			super(context);
			this.message = message;
		}

		@Override
		public String getMessage() {
			return this.message;
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public void setOkButtonOnClick() {
			this.dismiss();
		}

	}

	@Override
	public int getActivityLayoutXML() {
		return R.layout.product_list2;
	}
	@Override
	public int getListViewLayoutXML() {
		return R.layout.product_list_listview2;
	}
	@Override
	public int getIdInActivityLayoutXML() {
		return R.id.menu;
	}
	/**
	 * Key, layout id and element type arrays line up by index: "name" goes to name_textview with
	 * type 1.
	 */
	@Override
	public String[] getListElementKey() {
		String[] key = {
				"name",
		};
		return key;
	}	
	public String getRequestId() {
		return null;
	}
	@Override
	public int[] getListElementLayoutId() {
		int[] id = {
				R.id.name_textview,
		};
		return id;
	}
	@Override
	public int[] getListElementType() {
		int[] type = {
				1,
	    };
		return type;
	}
	/**
	 * Both the request and prefix URLs come from the current filter fields via getURL.
	 */
	public String getRequestURL() {
		return this.getURL();
	}
	public String getPrefixURL() {
		return this.getURL();
	}
	/**
	 * A longer result replaces productList. Otherwise productList is emptied, though the base
	 * class still gets listData. Both branches clear loading so scrolling can page again.
	 */
	@Override
	public void updateListView(List<HashMap<String, Object>> listData) {
		
    	if(listData.size() > productList.size()){
    		productList.clear();
    		productList.addAll(listData);
    		super.updateListView(listData);
    		loading = false;
    	}else{
    		productList.clear();
    		super.updateListView(listData);
    		loading = false;
    	}
    
	}
	/**
	 * Shows the product types as a list. Picking one clears the key, saves the chosen index as
	 * search_type, reloads and updates the title. Cancel only closes the dialog.
	 */
	private void typeDialog(){
		final String[] listStr = this.getResources().getStringArray(R.array.product_type1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.type));

		DialogInterface.OnClickListener listClick = new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int which) {
		    	((TextView)findViewById(R.id.key_textview)).setText("");
		    	search_key = "";
		    	((TextView)findViewById(R.id.type_textview)).setText(listStr[which]);
		    	// The item index is stored as text so the same Integer.parseInt lookup used in
		    	// onCreate works here.
		    	search_type = String.valueOf(which);
		    	productList.clear();
		    	refresh();    	
		    	
				String[] type = getResources().getStringArray(R.array.product_type1);
				TextView title_textview = findViewById(R.id.title_textview);
				title_textview.setText(type[Integer.parseInt(search_type)]);
		    }
		};

		DialogInterface.OnClickListener buttonlistener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	        
		    }
		};	
		
		builder.setItems(listStr, listClick);
		builder.setNeutralButton(getString(R.string.cancel), buttonlistener);
		builder.show();	
	}
	
}
