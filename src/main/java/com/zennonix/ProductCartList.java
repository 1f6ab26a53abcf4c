/*
 * Shows the shopping cart as a list, rebuilding each row from '&'-joined strings that Utils stores
 * under the "cart" key, and lets the user change quantities, delete a row, clear the cart or go to
 * payment. onCreate registers this object as base activity, listener and list adapter.
 * updateListView turns stored entries into row maps and setListItemView binds each row. The
 * quantity buttons write the whole record back with the new amount, so the stored string and the
 * row map stay in step. Row images load on staggered background threads, are cached in imageMap by
 * product id, and are applied only while the row view still shows that id.
 */
package com.zennonix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.zennonix.wxapi.ProductWXPayEntry;

import common.ImageHttpResponseHandler;
import common.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductCartList extends BaseListView implements IBase, IBaseListener, IBaseListViewAdapter {
	/**
	 * Paging offset sent as the start parameter in getURL; both refresh overloads reset it to 0.
	 */
	private int start = 0;
	private ProgressAsyncTask p = null;
	/**
	 * Member id taken from the account map; stays -1 without an account, and that value then goes
	 * into user_id in getURL.
	 */
	private int mid = -1;
	
	/**
	 * Serves both as the page size in getURL and as the length of the delay table, so image delays
	 * repeat every 24 row positions.
	 */
	private static final int END = 24;
	
	/**
	 * Filled in onCreate with i * 200 ms: position 5 waits 1000 ms, and position 25 wraps to index
	 * 1 and waits 200 ms.
	 */
	int[] interval = new int[END];
	
	private static final int MIN_AMOUNT = 1;
	/**
	 * The add button refuses any amount above 20, and the minus button never goes below
	 * MIN_AMOUNT.
	 */
	private static final int MAX_AMOUNT = 20;
	private static final DecimalFormat df = new DecimalFormat("00");
	
	protected List<HashMap<String, Object>> mainData = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * doInBackground sleeps two seconds off the UI thread and returns null; onPostExecute does
	 * nothing with it.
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
			try {
				Thread.sleep(2000);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
		}
	}
	
	/**
	 * lastDate starts one hour (1000 * 60 * 60 ms) before the activity object is built.
	 */
	long lastDate = System.currentTimeMillis() - 1000 * 60 * 60;
	String rate = "1";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate 000");
		
		HashMap<String, Object> account = getAccount();
		if (account != null) {
			mid = (Integer)account.get("id");
		}
		
		try {
			// getStringExtra yields null when the intent carries no "rate" extra, which replaces
			// the default "1".
			rate = getIntent().getStringExtra("rate");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// These registrations come before super.onCreate, so the base class already has this
		// activity, listener and adapter when its setup runs.
		setBaseActivity(this);
		setBaseActivityListener(this);
		setBaseActivityListViewAdapter(this);
		super.onCreate(savedInstanceState);
		
		TextView title_textview = findViewById(R.id.title_textview);
		title_textview.setText(R.string.title_cart);
		
		// Builds the stagger delays 0, 200, 400 … 4600 ms that image threads sleep by row
		// position.
		for(int i=0;i<END;i++) {
			interval[i] = i * 200;
		}
		
		System.out.println("onCreate 001");
		
		View purchase_button = findViewById(R.id.purchase_button);
		if (purchase_button != null) {
			purchase_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no account, the user is sent to Login with request code 2123; otherwise
					// the cart is totalled and passed on to payment.
					HashMap<String, Object> account = getAccount();
					if (account == null) {
						Intent intent = new Intent(ProductCartList.this, Login.class);
						intent.addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP
								);
						startActivityForResult(intent, 2123);
						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
					else {
						Intent intent = new Intent(ProductCartList.this, ProductWXPayEntry.class);
						intent.putExtra("page_type", "1");
						intent.putExtra("payment_id", PAYMENT_ID_CART);
						double total_price = 0d;
						
						// Each entry is id&type&name&amount&price&rate&merchant_id. For
						// "7&1&Tea&2&3.50&1&9", total_amount grows by 2, total_price by 7.0, and
						// "Tea<br>" is added to the names. An entry that fails to parse is skipped
						// without a message.
						List<Object> objectList = Utils.loadAllObject(ProductCartList.this, "cart", String.class);
						String str = "";
						int total_amount = 0;
						for(int i=0;i<objectList.size();i++) {
							try {
								String object = (String)objectList.get(i);
								String[] param = object.split("&");
								
								int amount = Integer.parseInt(param[3]);
								total_amount += amount;
								total_price += amount * Double.parseDouble(param[4]);
								str += param[2] + "<br>";
							}
							catch(Exception e) {
								
							}
						}
						
						intent.putExtra("product_name", str);
						intent.putExtra("amount", total_amount);
						// The price is formatted with Base.price_df, and the extras carry the
						// joined names, the summed amount and this price.
						intent.putExtra("price", Base.price_df.format(total_price));
						intent.setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP
								);
						startActivity(intent);
						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
				}
			});
		}
		
		View clear_button = findViewById(R.id.clear_button);
		if (clear_button != null) {
			clear_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes every stored cart entry, then refresh rebuilds the list, which is
					// now empty.
					Utils.deleteAllObject(ProductCartList.this, "cart");
					refresh();
				}
			});
		}
		
		View shop_button = findViewById(R.id.shop_button);
		if (shop_button != null) {
			shop_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ProductCartList.this, ProductList2.class);
					intent.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP
							);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}
			});
		}
		
		// Fills the inherited data list from storage right away, so the cart shows without waiting
		// for a refresh.
		updateListView(data);
	}

	@Override
	public int getActivityLayoutXML() {
		return R.layout.product_cart_list;
	}

	@Override
	public int getIdInActivityLayoutXML() {
		return R.id.menu;
	}

	@Override
	public int getListViewLayoutXML() {
		return R.layout.product_cart_list_listview;
	}

	@Override
	public void initButton() {
		super.initButton();
	}

	@Override
	public void refresh() {
		// Resets the column to 1 and the offset to 0, and empties the image cache so every row
		// downloads its image again.
		col = 1;
		start = 0;
		imageMap.clear();
		
		super.refresh();
	}
	
	/**
	 * Same as refresh() but keeps the given column count.
	 */
	public void refresh(int col) {
		this.col = col;
		start = 0;
		imageMap.clear();
		
		super.refresh();
	}
	
	/**
	 * Caches a row's child views; setListItemView stores it as the view tag so a recycled row
	 * skips the findViewById lookups.
	 */
	static class ViewHolder{
		RoundedImageView image;
		TextView name;
		TextView price;
		
		TextView amount;
		View addButton;
		View minusButton;
		View deleteButton;
	}
	
	@Override
	public void onItemClick(View view, Activity activity, int position, HashMap<String, Object> listData) {
	}

	@Override
	public void onItemElementClick(int id, HashMap<String, Object> listData) {
	}

	@Override
	public void setListItemView(View view, final HashMap<String, Object> listData, final int position) {
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.image = view.findViewById(R.id.imageview);
			viewHolder.name = view.findViewById(R.id.name_textview);
			viewHolder.price = view.findViewById(R.id.price_textview);
			
			viewHolder.amount = view.findViewById(R.id.amount_edittext);
			viewHolder.addButton = view.findViewById(R.id.add_button);
			viewHolder.minusButton = view.findViewById(R.id.minus_button);
			viewHolder.deleteButton = view.findViewById(R.id.cancel_button);
		}
		
		// The id is stored as a string; a non-numeric value makes parseInt throw here, before the
		// row is bound.
		final int id = Integer.parseInt((String)listData.get("id"));
		
		try {
			String amount = (String)listData.get("amount");
			if (amount != null) {
				viewHolder.amount.setText(amount);
			}
			else {
				viewHolder.amount.setText(String.valueOf(MIN_AMOUNT));
			}
		}
		catch(Exception e) {
			viewHolder.amount.setText(String.valueOf(MIN_AMOUNT));
		}
		
		viewHolder.addButton.setClickable(true);
		// A final copy so the click listeners and the image thread can reach the same holder.
		final ViewHolder holder = viewHolder;
		viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the amount shown on screen, not the map: 20 becomes 21 and is rejected,
				// while 5 becomes 6 and is saved.
				String amount = holder.amount.getText().toString();
				int a = Integer.parseInt(amount) + 1;
				if (a <= MAX_AMOUNT) {
					listData.put("amount", String.valueOf(a));
					holder.amount.setText(String.valueOf(a));
					
					String price = (String)listData.get("price");
					String rate = (String)listData.get("rate");
					// Stores under the product id as key, so the entry is overwritten, not added.
					// The seven fields keep the order that updateListView parses.
					Utils.storeObject(ProductCartList.this, "cart", "" + String.valueOf(listData.get("id")), 
							String.valueOf(listData.get("id")) + "&" +
							String.valueOf(listData.get("type")) + "&" +
							String.valueOf(listData.get("name")) + "&" +
							String.valueOf(a) + "&" +
							String.valueOf(price) + "&" +
							String.valueOf(rate) + "&" +
							String.valueOf(listData.get("merchant_id"))
							);
				}
			}
		});
		
		viewHolder.minusButton.setClickable(true);
		viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String amount = holder.amount.getText().toString();
				int a = Integer.parseInt(amount);
				a--;
				// Above 1 and equal to 1 both save the new amount; going from 1 to 0 falls through
				// both tests and changes nothing.
				if (a > MIN_AMOUNT) {
					listData.put("amount", String.valueOf(a));
					holder.amount.setText(String.valueOf(a));
					
					String price = (String)listData.get("price");
					String rate = (String)listData.get("rate");
					Utils.storeObject(ProductCartList.this, "cart", "" + String.valueOf(listData.get("id")), 
							String.valueOf(listData.get("id")) + "&" +
							String.valueOf(listData.get("type")) + "&" +
							String.valueOf(listData.get("name")) + "&" +
							String.valueOf(a) + "&" +
							String.valueOf(price) + "&" +
							String.valueOf(rate) + "&" +
							String.valueOf(listData.get("merchant_id"))
							);
				}
				else if (a == MIN_AMOUNT) {
					listData.put("amount", String.valueOf(a));
					holder.amount.setText(String.valueOf(a));
					
					String price = (String)listData.get("price");
					String rate = (String)listData.get("rate");
					Utils.storeObject(ProductCartList.this, "cart", "" + String.valueOf(listData.get("id")), 
							String.valueOf(listData.get("id")) + "&" +
							String.valueOf(listData.get("type")) + "&" +
							String.valueOf(listData.get("name")) + "&" +
							String.valueOf(a) + "&" +
							String.valueOf(price) + "&" +
							String.valueOf(rate) + "&" +
							String.valueOf(listData.get("merchant_id"))
							);
				}
			}
		});
		
		viewHolder.deleteButton.setClickable(true);
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes the entry keyed by this product id, then reloads the whole list from
				// storage.
				Utils.deleteObject(ProductCartList.this, "cart", "" + String.valueOf(listData.get("id")));
				refresh();
			}
		});
		
		String name = (String)listData.get("name");
		if (name != null) {
			viewHolder.name.setText(name);
		}
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		try {
			String price = (String)listData.get("price");
			viewHolder.price.setText(price);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// image.id records which product the view shows now, so binding the same product again
		// skips reloading its image.
		if (viewHolder.image.id != id) {
			viewHolder.image.id = id;
			Object object = imageMap.get(String.valueOf(id));
			if (object != null) {
				Bitmap bitmap = (Bitmap)object;
				viewHolder.image.setImageBitmap(bitmap);
				viewHolder.image.setVisibility(View.VISIBLE);
				viewHolder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("setListItemView: listData = " + listData.toString());
					}
				});
			}
			else {
				viewHolder.image.setImageDrawable(null);
				viewHolder.image.setVisibility(View.VISIBLE);
				// idList marks ids whose bitmap was already set after a download; removing this id
				// lets the new download apply it once.
				viewHolder.image.idList.remove(id);
				
				final String url = "http://203.0.113.10/zennonix" + (String)listData.get("icon_path");
				System.out.println("refresh url=" + url);
				
				// The thread sleeps for the row's delay, then goes on only if the view still shows
				// this id. The fetch is posted to run on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// stagger image loads by list position
						try {
							Thread.sleep(interval[position % END]);
						}
						catch(Exception e) {
							
						}
						if (id == holder.image.id) {
							ProductCartList.this.view.post(new Runnable() {
								@Override
								public void run() {
									Utils.getImageAsync(url, new ImageHttpResponseHandler() {
										@Override
										public void onSuccessLoadBitmap(Bitmap bitmap) {
											try {
												// The bitmap is cached even when the row has moved
												// on, so the next bind of this id uses the cache.
												imageMap.put(String.valueOf(id), bitmap);
											}
											catch(Exception e) {
												
											}
											
											// Checks again that the view still shows this id and
											// hasn't had this bitmap set yet, so a recycled row
											// never shows another product's image or animates it
											// twice.
											if (id == holder.image.id) {
												if (holder.image.idList.get(id) == null) {
													holder.image.idList.put(id, id);
													
													holder.image.setImageBitmap(bitmap);
													holder.image.setVisibility(View.VISIBLE);
													Utils.addAnimation(holder.image, new Animation.AnimationListener() {
														@Override
														public void onAnimationEnd(Animation animation) {
															if (id == holder.image.id) {
																holder.image.setOnClickListener(new View.OnClickListener() {
																	@Override
																	public void onClick(View v) {
																		System.out.println("setListItemView: listData = " + listData.toString());
																	}
																});
															}
														}
														@Override
														public void onAnimationRepeat(Animation animation) {
														}
														@Override
														public void onAnimationStart(Animation animation) {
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
				}).start();
			}
		}
		
		view.setTag(viewHolder);
	}

	@Override
	public void updateListView(List<HashMap<String, Object>> data) {
		System.out.println("ProductCartList 000");
		// Clears the list and rebuilds it from storage. Each entry must split into at least seven
		// fields, and icon_path is built from the id: id 7 gives "/image/product/7/0/0.jpg".
		data.clear();
		
		List<Object> objectList = Utils.loadAllObject(this, "cart", String.class);
		for(int i=0;i<objectList.size();i++) {
			String object = (String)objectList.get(i);
			System.out.println("ProductCartList 001:" + object);
			
			String[] param = object.split("&");
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("id", param[0]);
			hashMap.put("type", param[1]);
			hashMap.put("name", param[2]);
			hashMap.put("amount", param[3]);
			hashMap.put("price", param[4]);
			hashMap.put("rate", param[5]);
			hashMap.put("merchant_id", param[6]);
			
			hashMap.put("icon_path", "/image/product/" + param[0] + "/0/0.jpg");
			
			data.add(hashMap);
		}
		
		super.updateListView(data);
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
		
		System.out.println("onDestroy 000");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		System.out.println("onActivityResult request = " + requestCode);
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		// Back opens ProductList2 with order_click 1 and doesn't call super.onBackPressed, so this
		// activity isn't finished here.
		Intent intent = new Intent(this, ProductList2.class);
		intent.addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP
				);
		intent.putExtra("order_click", 1);
		startActivity(intent);
		overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	}

	@Override
	public String getURL() {
		// With mid -1 and start 0, the query ends in user_id=-1&start=0&end=24.
		String url = "http://203.0.113.10/zennonix/SelectProductCustomerServlet?" +
				"member_type=10&" + 
				"user_id=" + mid + "&" +
				"start=" + start + "&" +
				"end=" + END
				;
		System.out.println("url:" + url);
		return url;
	}

	/**
	 * Returns the same address as getURL.
	 */
	public String getPrefixURL() {
		return getURL();
	}

	/**
	 * Returns the same address as getURL.
	 */
	public String getRequestURL() {
		return getURL();
	}

	public String getRequestId() {
		// No request id is supplied.
		return null;
	}

	@Override
	public int[] getListElementLayoutId() {
		// Returns empty arrays: no element layouts, types or keys are declared, and
		// setListItemView fills each row by hand.
		return new int[0];
	}

	@Override
	public int[] getListElementType() {
		return new int[0];
	}

	@Override
	public String[] getListElementKey() {
		return new String[0];
	}
	
}
