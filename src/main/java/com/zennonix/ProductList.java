/*
 * Shows a paged, searchable product list on top of a base list activity, binding each returned row
 * (a map with keys such as id, name, price and icon_path) into a recycled row view. onCreate reads
 * the search extras and account id, registers this instance as the base activity, listener and
 * adapter, wires the buttons, and then calls refresh. refresh resets the page offset and the
 * bitmap cache before the base class reloads, and the overridden getURL supplies the query with
 * that offset and a page size of 24. Row binding reuses cached bitmaps or fetches the icon after a
 * delay based on row position, re-checking the image view's id at each step so a late image is
 * dropped once the row shows another product. Tapping a row or its image opens the product detail
 * screen with that row's map.
 */
package com.zennonix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import common.ImageHttpResponseHandler;
import common.Utils;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance plays three roles for the base list class (activity, event listener and list
 * adapter), so row layout, the request URL and item binding all come from the overrides below.
 */
public class ProductList extends BaseListView implements IBase, IBaseListener,
		IBaseListViewAdapter {
	/**
	 * Offset of the first row to request, sent as the start parameter; each refresh resets it to
	 * 0.
	 */
	private int start = 0;
	/**
	 * Page size sent as end, and also the length of the delay table, so image delays repeat every
	 * 24 rows.
	 */
	private static final int END = 24;
	/**
	 * Pads numbers to at least two digits, e.g. 5 becomes "05" and 12 stays "12".
	 */
	private static final DecimalFormat df = new DecimalFormat("00");
	private ProgressAsyncTask p = null;
	/**
	 * Account id taken from getAccount in onCreate; it stays -1 when there is no account.
	 */
	private int mid = -1;
	/**
	 * Per-row delay in milliseconds before an image download starts, filled in onCreate as 0, 200,
	 * 400 and so on up to 4600.
	 */
	int[] interval = new int[END];
	protected List<HashMap<String, Object>> mainData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Set to one hour before the activity object was created (3600 * 1000 ms earlier).
	 */
	long lastDate = System.currentTimeMillis() - 3600 * 1000l;
	/**
	 * The three search values come from Intent extras and may be null when an extra is absent,
	 * which is why getURL checks for both null and empty.
	 */
	String search_type_code = "";
	String search_type = "";
	String search_key = "";

	/**
	 * The background step waits two seconds and returns null, and onPostExecute does nothing with
	 * the result.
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
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {

		}
	}

	@Override
	public String getURL() {
		// Each non-empty search value adds a name=value& pair, so the pairs end with '&' and
		// start/end can be appended directly; with no search values the query is just member_type,
		// device_type, start and end.
		String url = "";
		if (search_type_code != null && !"".equals(search_type_code)) {
			url += "search_type_code=" + search_type_code + "&";
		}
		if (search_type != null && !"".equals(search_type)) {
			url += "search_type=" + search_type + "&";
		}
		if (search_key != null && !"".equals(search_key)) {
			url += "key=" + search_key + "&";
		}
		// Example: with only a key of "abc" and start 24, the query ends in
		// "key=abc&start=24&end=24". The values are appended as given, so callers must pass an
		// already encoded key.
		url = "http://203.0.113.10/zennonix/SelectProductServlet?member_type=0&device_type=0&"
				+ url + "start=" + start + "&end=" + END;
		System.out.println("url = " + url);
		return url;
	}

	public String getPrefixURL() {
		return getURL();
	}

	/**
	 * Returns no request id; the URL alone identifies the request.
	 */
	public String getRequestId() {
		return null;
	}

	public String getRequestURL() {
		return getURL();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate 000");
		// Each extra is read in its own try block, so a failure on one still lets the others load.
		try {
			search_type_code = getIntent().getStringExtra("search_type_code");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			search_type = getIntent().getStringExtra("search_type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			search_key = getIntent().getStringExtra("search_key");
		} catch (Exception e) {
			e.printStackTrace();
		}
		HashMap<String, Object> account = getAccount();
		if (account != null) {
			// The account map's "id" entry must be an Integer, or this unboxing cast throws.
			mid = (Integer) account.get("id");
		}
		// These registrations come before super.onCreate, so any use the base class makes of them
		// during its own onCreate already sees this instance.
		setBaseActivity(this);
		setBaseActivityListener(this);
		setBaseActivityListViewAdapter(this);
		super.onCreate(savedInstanceState);
		TextView titleTextView = findViewById(R.id.title_textview);
		titleTextView.setText(R.string.title_product_list);

		// Spreads image loads 200 ms apart by row, e.g. row 3 waits 600 ms and row 27 waits 27 %
		// 24 = 3, also 600 ms.
		for (int i = 0; i < END; i++) {
			interval[i] = i * 200;
		}
		System.out.println("onCreate 001");
		View searchImageView = findViewById(R.id.search_imageview);
		searchImageView.setClickable(true);
		searchImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on the touch-down event itself and returns true, so the touch is consumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					String key = ((TextView) findViewById(R.id.key_textview))
							.getText().toString();
					// Only a non-empty key is URL-encoded as UTF-8; it then reaches getURL of the
					// new screen unchanged.
					if (key != null && !"".equals(key)) {
						try {
							key = URLEncoder.encode(key, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Intent intent = new Intent(ProductList.this,
							ProductList.class);
					// With CLEAR_TOP, if a ProductList is already in the task, the activities
					// above it are removed, so repeated searches do not pile up list screens.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("search_key", key);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout,
							R.drawable.movein);
				}
				return true;
			}

		});
		View moreButton = findViewById(R.id.more_button);
		moreButton.setClickable(true);
		moreButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Moves the offset forward one page, e.g. from 0 to 24.
					start += END;
				}
				return true;
			}

		});
		View refreshButton = findViewById(R.id.refresh_button);
		refreshButton.setClickable(true);
		refreshButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					refresh();
				}
				return true;
			}

		});

		View searchButton = findViewById(R.id.search_button);
		if (searchButton != null) {
			searchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ProductList.this,
							ProductSearch.class);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout,
							R.drawable.movein);

				}
			});
		}
		View searchButton2 = findViewById(R.id.search_button2);
		if (searchButton2 != null) {
			searchButton2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ProductList.this,
							ProductSearch.class);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout,
							R.drawable.movein);

				}
			});
		}
		View payHistoryButton = findViewById(R.id.payment_history_button);
		if (payHistoryButton != null) {
			payHistoryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ProductList.this,
							OrderList.class);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout,
							R.drawable.movein);

				}
			});
		}

		View removeTypeButton = findViewById(R.id.remove_type_button);
		if (removeTypeButton != null) {
			removeTypeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					((TextView) findViewById(R.id.type_textview)).setText("");

				}
			});
		}

		View removeDistrictButton = findViewById(R.id.remove_district_button);
		if (removeDistrictButton != null) {
			removeDistrictButton
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							((TextView) findViewById(R.id.district_textview))
									.setText("");

						}
					});
		}
		View removeKeyButton = findViewById(R.id.remove_key_button);
		if (removeKeyButton != null) {
			removeKeyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					((TextView) findViewById(R.id.key_textview)).setText("");

				}
			});
		}
		// The same refresh button also gets a click listener, which runs refresh through
		// runOnUiThread.
		View v = findViewById(R.id.refresh_button);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					runOnUiThread(new Runnable() {
						public void run() {
							refresh();
						}
					});

				}
			});
		}
		// Loads the first page once the views and listeners are set up.
		refresh();
	}

	@Override
	public void onItemClick(View v, Activity parent, int position,
			HashMap<String, Object> listData) {

	}

	@Override
	public void onItemElementClick(int id, HashMap<String, Object> listData) {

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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		System.out.println("onActivityResult request = " + requestCode);
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only the first time a
	 * recycled view is bound.
	 */
	static class ViewHolder {
		SquareImageView2 image;
		TextView name;
		TextView year;
		TextView country;
		TextView abv_title;
		TextView abv;
		TextView type;
		TextView price;
	}

	/**
	 * Goes back to the first page with one column and drops the cached bitmaps before the base
	 * class reloads; col and imageMap belong to the base class.
	 */
	@Override
	public void refresh() {
		col = 1;
		start = 0;
		imageMap.clear();
		super.refresh();
	}

	/**
	 * Same as refresh but with a caller-chosen column count.
	 */
	public void refresh(int col2) {
		col = col2;
		start = 0;
		imageMap.clear();
		super.refresh();
	}

	@Override
	public int getActivityLayoutXML() {
		return R.layout.product_list;
	}

	@Override
	public int getIdInActivityLayoutXML() {
		return R.id.menu;
	}

	@Override
	public int getListViewLayoutXML() {
		return R.layout.product_list_listview;
	}

	/**
	 * The base adapter binds the "name" value to name_textview as element type 1; the keys, layout
	 * ids and types line up by index.
	 */
	@Override
	public String[] getListElementKey() {
		return new String[] { "name" };
	}

	@Override
	public int[] getListElementLayoutId() {
		return new int[] { R.id.name_textview };
	}

	@Override
	public int[] getListElementType() {
		return new int[] { 1 };
	}

	@Override
	public void updateListView(List<HashMap<String, Object>> list) {

		super.updateListView(list);

	}

	@Override
	public void setListItemView(View view, final HashMap<String, Object> data,
			final int position) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// A fresh view has no tag yet, so its children are looked up here and the holder is stored
		// in the tag at the end of this method.
		if (holder == null) {

			holder = new ViewHolder();
			holder.image = view.findViewById(R.id.imageview);
			holder.name = view.findViewById(R.id.name_textview);
			holder.country = view.findViewById(R.id.country_textview);
			holder.type = view.findViewById(R.id.type_textview);
			holder.price = view.findViewById(R.id.price_textview);
		}

		// The row's "id" entry must be an Integer; it keys the bitmap cache and marks which
		// product an image view currently shows.
		final int id = (Integer) data.get("id");
		final ViewHolder holder2 = holder;

		// Each bind replaces the row's click listener, so a recycled view opens the product it now
		// shows; the detail screen gets a one-element list holding this row's map in the "another"
		// extra.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					Intent intent = new Intent(ProductList.this, Product.class);
					SerializableObject so = new SerializableObject();
					List<HashMap<String, Object>> select = new ArrayList<HashMap<String, Object>>();
					System.out.println("listData = " + data.toString());
					select.add(data);
					so.object = select;
					intent.putExtra("another", so);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout,
							R.drawable.movein);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		String name = (String) data.get("name");
		String price = (String) data.get("price");
		holder.price.setText(price);
		holder.name.setText(name);
		String country = (String) data.get("country");
		// The country text is cleared rather than set from the row, so a recycled view keeps no
		// text from an earlier product.
		holder.country.setText("");

		// The image is left alone when this view already shows the same product, which avoids a
		// reload when the same row is bound again.
		if (holder.image.id != id) {
			holder.image.id = id;
			final ViewHolder holder3 = holder;
			// Bitmaps are cached by the product id as a string; a hit is shown at once, without a
			// delay or animation.
			Object b = imageMap.get(String.valueOf(id));
			if (b != null) {
				final Bitmap bitmap = (Bitmap) b;
				holder.image.setImageBitmap(bitmap);
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						try {
							Intent intent = new Intent(ProductList.this,
									Product.class);
							SerializableObject so = new SerializableObject();
							List<HashMap<String, Object>> select = new ArrayList<HashMap<String, Object>>();
							System.out.println("listData = " + data.toString());
							select.add(data);
							so.object = select;
							intent.putExtra("another", so);
							startActivity(intent);
							overridePendingTransition(R.drawable.moveout,
									R.drawable.movein);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			} else {
				// On a cache miss the old picture is hidden first, so a recycled view does not
				// show another product's image while the new one loads.
				holder.image.setImageDrawable(null);
				holder.image.setVisibility(View.INVISIBLE);
				holder.image.idList.remove(id);

				String URL = "http://203.0.113.10/zennonix";
				// The icon path is joined to the server base, and the first "1.jpg" match is
				// swapped for "0.jpg"; replaceAll reads the pattern as a regex, so '.' matches any
				// character. Example: "/img/12_1.jpg" becomes "/img/12_0.jpg". A missing icon_path
				// becomes the text "null".
				final String url2 = URL
						+ (data.get("icon_path") + "")
								.replaceAll("1.jpg", "0.jpg");
				System.out.println("refresh url=" + url2);

				new Thread(new Runnable() {
					public void run() {
						// stagger image loads by row position
						try {
							// The delay uses the row position modulo 24, so the first screen of
							// rows fetches one after another instead of all at once.
							Thread.sleep(interval[position % END]);
						} catch (Exception e) {
						}
						// When the delay ends, the fetch starts only if this view has not been
						// rebound to another product meanwhile.
						if (id == holder2.image.id) {
							// post moves the start of the fetch onto the UI thread, where the
							// view's queue runs it.
							ProductList.this.view.post(new Runnable() {
								public void run() {
									Utils.getImageAsync(
											url2,
											new ImageHttpResponseHandler() {

												@Override
												public void onSuccessLoadBitmap(
														final Bitmap bitmap) {

													try {
														// The bitmap is cached even when the view has moved
														// on, so scrolling back to this product uses the
														// cache.
														imageMap.put(
																String.valueOf(id),
																bitmap);
													} catch (Exception e) {

													}
													// This is checked again because the download
													// finished later still. The idList entry makes each
													// id animate in only once per load into this image
													// view; it is dropped when a new load starts.
													if (id == holder3.image.id
															&& holder3.image.idList
																	.get(id) == null) {
														holder3.image.idList
																.put(id, id);
														holder3.image
																.setImageBitmap(bitmap);
														holder3.image
																.setVisibility(View.VISIBLE);

														Utils.addAnimation(
																holder3.image,
																new Animation.AnimationListener() {

																	@Override
																	public void onAnimationEnd(
																			Animation arg0) {
																		// The click listener is attached only after the
																		// fade-in, and only if the view still shows this
																		// product.
																		if (id == holder2.image.id) {
																			holder3.image
																					.setOnClickListener(new View.OnClickListener() {

																						@Override
																						public void onClick(
																								View view) {
																							try {
																								Intent intent = new Intent(
																										ProductList.this,
																										Product.class);
																								SerializableObject so = new SerializableObject();
																								List<HashMap<String, Object>> select = new ArrayList<HashMap<String, Object>>();
																								System.out
																										.println("listData = "
																												+ data.toString());
																								select.add(data);
																								so.object = select;
																								intent.putExtra(
																										"another",
																										so);
																								startActivity(intent);
																								overridePendingTransition(
																										R.drawable.moveout,
																										R.drawable.movein);
																							} catch (Exception e) {
																								e.printStackTrace();
																							}

																						}
																					});
																		}
																	}

																	@Override
																	public void onAnimationRepeat(
																			Animation arg0) {

																	}

																	@Override
																	public void onAnimationStart(
																			Animation arg0) {

																	}
																});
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

		// Storing the holder lets the next bind of this view skip the lookups and compare image
		// ids.
		view.setTag(holder);
	}
}
