/*
 * Runs the home screen: a list of product types read from a string array, a slide-out left menu, a
 * search box and an account header. onCreate wires the header buttons once. On every visit,
 * onStart fills in the account name and avatar, rebuilds the menu through initMenu and rebuilds
 * the list through refresh, which ends in updateListView handing rows to the base class. Menu taps
 * and the login/logout buttons only store a code in the shared position field and close the
 * drawer; onDrawerClosed then acts on that code and resets it to -1, so navigation starts only
 * after the drawer has closed.
 */
package com.zennonix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import common.ImageHttpResponseHandler;
import common.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainList extends BaseListView implements IBase, IBaseListener, IBaseListViewAdapter  {

	/**
	 * Page size and length of interval; each tap on the more button moves start forward by this
	 * much, e.g. 0 → 24 → 48.
	 */
	private static final int END = 24;

	private int start = 0;

	private ProgressAsyncTask p = null;

	/**
	 * df0 keeps one decimal, e.g. 3.14159 becomes "3.1"; df pads to two digits, e.g. 7 becomes
	 * "07".
	 */
	static final DecimalFormat df0 = new DecimalFormat( "0.0" );
	private static final DecimalFormat df = new DecimalFormat( "00" );

	/**
	 * Pending drawer action: -1 means none, 0–7 are the menu rows in array order, 98 is login and
	 * 99 is logout; onDrawerClosed reads it and resets it.
	 */
	int position = -1;

	/**
	 * Filled in onCreate with steps of 200: interval[0]=0, interval[5]=1000, interval[23]=4600.
	 */
	int[] interval = new int[END];

	protected View mainView = null;

	private DrawerLayout mDrawerLayout = null;
	private ListView mDrawerList = null;
	private View mDrawer = null;

	// 上次的偏移值初始为0
	private float lastTranslate = 0.0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate 000");

		// A "message" extra makes a notice dialog appear over the screen; a missing title becomes
		// an empty string so the dialog never gets null.
		String title = getIntent().getStringExtra("title");
		String message = getIntent().getStringExtra("message");
		if (message != null) {
			if (title == null) {
				title = "";
			}
			new CustomNoticeDialog(this, title, message).show();
		}

		// These three registrations come before super.onCreate, so the base setup already sees
		// this activity as its listener and adapter.
		setBaseActivity(this);
		setBaseActivityListener(this);
		setBaseActivityListViewAdapter(this);
		super.onCreate(savedInstanceState);

		// Views are looked up only after super.onCreate, since this class never sets a layout
		// itself.
		mainView = findViewById(R.id.left_drawer);

		for (int i = 0; i < END; i++) {
			interval[i] = i * 200;
		}

		View search_imageview = findViewById(R.id.search_imageview);
		search_imageview.setClickable(true);
		search_imageview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on touch-down only; returning true consumes the whole gesture, so no click
				// is fired as well.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					String key = ((TextView)findViewById(R.id.key_textview)).getText().toString();
					Intent intent = new Intent(MainList.this, ProductList2.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("search_key", key);
					startActivity(intent);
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
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Each touch-down adds one page to start, e.g. two taps take it from 0 to 48.
					start += END;
				}
				return true;
			}
		});

		View remove_type_button = findViewById(R.id.remove_type_button);
		// Null checks let the same code run on layouts that lack these buttons.
		if (remove_type_button != null) {
			remove_type_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView)findViewById(R.id.type_textview)).setText("");
				}
			});
		}

		View remove_district_button = findViewById(R.id.remove_district_button);
		if (remove_district_button != null) {
			remove_district_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView)findViewById(R.id.district_textview)).setText("");
				}
			});
		}

		View refresh_button = findViewById(R.id.refresh_button);
		if (refresh_button != null) {
			refresh_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// onClick already runs on the UI thread, so runOnUiThread executes refresh at
					// once.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refresh();
						}
					});
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// If getAccount() returns null, get throws, the catch prints the trace, and initMenu and
		// refresh still run.
		try {
			((TextView)findViewById(R.id.account_textview)).setText((String)getAccount().get("name"));
			// The avatar address is the server prefix plus the account's icon_path.
			String url = "http://203.0.113.18/zennonix" + (String)getAccount().get("icon_path");
			System.out.println("url = " + url);
			Utils.getImageAsync(url, new ImageHttpResponseHandler() {
				@Override
				public void onSuccessLoadBitmap(Bitmap bitmap) {
					// Views are changed through runOnUiThread so the update happens on the UI
					// thread whichever thread delivers the bitmap.
					runOnUiThread(new Runnable() {
						public void run() {
							findViewById(R.id.member_imageview).setVisibility(View.VISIBLE);
							((ImageView)findViewById(R.id.member_imageview)).setImageBitmap(Utils.getCircularBitmap(bitmap));
						}
					});
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Run on every start so the menu's login/logout state and the list reflect changes made in
		// screens such as Login.
		initMenu();
		refresh();
	}

	/**
	 * Builds the drawer menu and the listeners that act on position; onStart calls it each time,
	 * so listeners and adapter are replaced rather than added to.
	 */
	public void initMenu() {
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.left_drawer_list);
		mDrawer = findViewById(R.id.left_drawer);

		final View frame = findViewById(R.id.content_frame);

		// 设置菜单项
		String[] menu = {
						 getString(R.string.title_mall2),
						 getString(R.string.title_order_history),
						 getString(R.string.title_product_list),
						 getString(R.string.title_account),
						 getString(R.string.title_about_us),
						 getString(R.string.title_contact_us),
						 getString(R.string.agreement1),
						 getString(R.string.title_web_page),
						 };

		// 配置适配器
		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.list_drawer_listview, R.id.name_textview, menu));

		// 对OnItemClickListener的监听
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// 获取ActionBarDrawerToggle，它会监听抽屉
		final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
				this, mDrawerLayout, R.string.ok, R.string.ok) {
			// 抽屉打开
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			// 抽屉关闭
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);

				// Dispatches on the code stored before closing; a drawer closed by a swipe leaves
				// position at -1 and does nothing.
				if (position != -1) {
					if (position == 0) {
						Intent intent = new Intent(MainList.this, ProductList2.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("order_create_date", 1);
						startActivity(intent);
						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					} else if (position == 1) {
						if (getAccount() != null) {
							// Clears any stored customer filter under "Order" before opening the
							// order list.
							Utils.storeObject(MainList.this, "Order", "customer_id", null);
							Intent intent = new Intent(MainList.this, ProductOrderList.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							// Without an account, the order list and product list rows open Login
							// with request code 2123 instead.
							Intent intent = new Intent(MainList.this, Login.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivityForResult(intent, 2123);
						}
					} else if (position == 2) {
						if (getAccount() != null) {
							// Relaunches this screen with CLEAR_TOP when an account exists.
							Intent intent = new Intent(MainList.this, MainList.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent intent = new Intent(MainList.this, Login.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivityForResult(intent, 2123);
						}
					} else if (position == 3) {
						Intent intent = new Intent(MainList.this, UpdateAccount.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else if (position == 4) {
						Intent intent = new Intent(MainList.this, AboutUs.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else if (position == 5) {
						Intent intent = new Intent(MainList.this, ContactUs.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else if (position == 6) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.18/agreement.html"));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else if (position == 7) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company-site.example/"));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else if (position == 98) {
						// Login and logout both delete the stored "me" object before opening
						// Login, so the next onStart sees no account.
						Utils.deleteObject(MainList.this, "me", "me");
						Intent intent = new Intent(MainList.this, Login.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 2123);
					} else if (position == 99) {
						Utils.deleteObject(MainList.this, "me", "me");
						Intent intent = new Intent(MainList.this, Login.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 2123);
					}
					// Reset after acting so a later close without a selection does nothing.
					position = -1;
				}
			}

			// 抽屉滑动的回调方法
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Slides the content by the drawer's visible width: a 300 px list at slideOffset
				// 0.5 shifts it 150 px.
				float moveFactor = (mDrawerList.getWidth() * slideOffset);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					frame.setTranslationX(moveFactor);
				} else {
					// On older platforms a zero-length animation from the last offset to the new
					// one, kept after it ends, stands in for setTranslationX; that is why
					// lastTranslate must be updated each time.
					TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
					anim.setDuration(0);
					anim.setFillAfter(true);
					frame.startAnimation(anim);

					// 记录上次的位置
					lastTranslate = moveFactor;
				}
			}
		};
		// 设置事件
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		View menu_imageview = findViewById(R.id.open_menu_imageview);
		if (menu_imageview != null) {
			menu_imageview.setVisibility(View.VISIBLE);
			menu_imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The drawer opens 200 ms after the tap through a Handler on the UI thread.
					new Handler().postDelayed(openDrawerRunnable(), 200); // 延迟打开菜单
				}
			});
		}

		View close_menu = findViewById(R.id.close_menu_imageview);
		if (close_menu != null) {
			close_menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDrawerLayout.closeDrawer(mDrawer);
				}
			});
		}

		View back_imageview = findViewById(R.id.back_imageview);
		// The home screen has no back arrow.
		back_imageview.setVisibility(View.GONE);

		View logout_button = findViewById(R.id.logout_button);
		if (logout_button != null) {
			logout_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logout, like login below, goes through onDrawerClosed so it happens after
					// the drawer has closed.
					position = 99;
					mDrawerLayout.closeDrawer(mDrawer);
				}
			});
		}

		View login_button = findViewById(R.id.login_button);
		if (login_button != null) {
			login_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					position = 98;
					mDrawerLayout.closeDrawer(mDrawer);
				}
			});
		}

		// Exactly one of the login and logout buttons is visible, chosen by whether an account is
		// stored.
		if (getAccount() != null) {
			findViewById(R.id.logout_button).setVisibility(View.VISIBLE);
			findViewById(R.id.login_button).setVisibility(View.GONE);
		} else {
			findViewById(R.id.logout_button).setVisibility(View.GONE);
			findViewById(R.id.login_button).setVisibility(View.VISIBLE);
		}
	}

	// 打开侧边栏的任务
	private Runnable openDrawerRunnable() {
		// A fresh Runnable per tap, opening the left drawer when the delay runs out.
		return new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		};
	}

	@Override
	public void refresh() {
		// Passing null is fine because updateListView builds its own data.
		updateListView(null);
	}

	@Override
	public void setListItemView(View convertView, final HashMap<String, Object> listData, final int position) {
		// Reuses the holder kept in the view's tag; a recycled row skips the findViewById calls.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.image_layout = convertView.findViewById(R.id.image_layout);
			holder.name_layout = convertView.findViewById(R.id.name_layout);
			holder.image = convertView.findViewById(R.id.imageview);
			holder.image1 = convertView.findViewById(R.id.imageview1);
			holder.image2 = convertView.findViewById(R.id.imageview2);
			holder.name = convertView.findViewById(R.id.name_textview);
		}
		// "id" is always an Integer here, since updateListView stores the index.
		int id = (int)listData.get("id");
		String name = (String)listData.get("name");
		if (name != null) {
			holder.name.setText(name);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainList.this, ProductList2.class);
				// The tapped row is sent to ProductList2 as a one-element list under "another".
				SerializableObject so = new SerializableObject();
				List<HashMap<String, Object>> object = new ArrayList<HashMap<String, Object>>();
				object.add(listData);
				so.object = object;
				intent.putExtra("another", so);
				startActivity(intent);
				overridePendingTransition(R.drawable.moveout, R.drawable.movein);
			}
		});

		// Stores the holder so the next reuse of this row view finds it.
		convertView.setTag(holder);
	}

	static class ViewHolder {
		View image_layout;
		View name_layout;
		SquareImageView2 image;
		SquareImageView2 image1;
		SquareImageView2 image2;
		TextView name;
	}

	@Override
	public void onItemClick(View convertView, final Activity activity, final int position0, HashMap<String, Object> listData) {

	}

	/**
	 * Notice dialog with the title and message from the launching intent; leaving closes the whole
	 * screen, OK only closes the dialog.
	 */
	class CustomNoticeDialog extends NoticeDialog {
		String title = "";
		String message = "";

		public CustomNoticeDialog(Activity activity, String title, String message)
		{
			super(activity);
			this.title = title;
			this.message = message;
		}

		@Override
		public String getTitle()
		{
			return title;
		}

		@Override
		public String getMessage()
		{
			return message;
		}

		@Override
		public void setLeaveButtonOnClick()
		{
			// finish comes before the transition override so the exit uses the same slide
			// animations as the rest of the screen.
			MainList.this.finish();
			MainList.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
		}

		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}
	}

	/**
	 * Alert with an empty title and the add-success text; OK just dismisses it.
	 */
	class AddSuccessAlertDialog extends CustomAlertDialog {

		public AddSuccessAlertDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return MainList.this.getString(R.string.alert_add_success);
		}

		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}

		@Override
		public String getTitle() {
			return "";
		}
	}

	/**
	 * Same shape as the success alert but with the add-failed text.
	 */
	class AddFailedAlertDialog extends CustomAlertDialog {

		public AddFailedAlertDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return MainList.this.getString(R.string.alert_add_failed);
		}

		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}

		@Override
		public String getTitle() {
			return "";
		}
	}

	// ListView 中项目点击监听类
	class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								final int position, long id) {
			// MainList.this is needed because the parameter named position hides the field.
			MainList.this.position = position;

			mDrawerLayout.closeDrawer(mDrawer);
		}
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
	public String getURL() {
		String url = "";
		System.out.println("url = " + url);
		return url;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy 000");
	}

	/**
	 * Sleeps for 2 seconds off the UI thread and returns null; onPostExecute does nothing with the
	 * result.
	 */
	class ProgressAsyncTask extends AsyncTask<Object, Void, Object> {

		public ProgressAsyncTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... objects) {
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login is started with request code 2123; this only logs the code before handing off to
		// the base class, and onStart refreshes the screen on return.
		System.out.println("onActivityResult request = " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public int getActivityLayoutXML() {
		return R.layout.main_list;
	}

	@Override
	public int getIdInActivityLayoutXML() {
		return R.id.menu;
	}

	@Override
	public String[] getListElementKey() {
		// Zero-length arrays mean no per-element keys, types or layouts are declared for list
		// rows.
		return new String[0];
	}

	@Override
	public int[] getListElementType() {
		return new int[0];
	}

	@Override
	public void onItemElementClick(int index, HashMap<String, Object> element) {

	}

	@Override
	public int[] getListElementLayoutId() {
		return new int[0];
	}

	@Override
	public int getListViewLayoutXML() {
		return R.layout.main_list_listview2;
	}

	/**
	 * Both URL getters delegate to getURL, so they return the same empty string.
	 */
	public String getPrefixURL() {
		return getURL();
	}

	public String getRequestURL() {
		return getURL();
	}

	/**
	 * No request id is provided for this screen.
	 */
	public String getRequestId() {
		return null;
	}

	@Override
	public void updateListView(List<HashMap<String, Object>> theData) {
		// Ignores the incoming list and builds one row per entry of product_type1: with three
		// entries, the rows get ids 0, 1 and 2, each with type equal to its id and name and code
		// set to the entry text.
		String[] types = getResources().getStringArray(R.array.product_type1);
		theData = new ArrayList<HashMap<String,Object>>();
		for (int i = 0;i < types.length;i ++) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("id", i);
			data.put("type", i);
			data.put("name", types[i]);
			data.put("code", types[i]);
			theData.add(data);
		}
		super.updateListView(theData);
	}
}
