/*
 * Shows a fixed list of product categories, read from a string array resource, beside a left
 * navigation drawer. onCreate registers this object with the base list class, shows the signed-in
 * account's name and avatar, wires the search, paging, filter and refresh controls, builds the
 * drawer through initMenu and then calls refresh. refresh goes through updateListView, which turns
 * each category string into a row map and hands the list to the base class; setListItemView binds
 * each row and opens ProductList2 with that row's map when tapped. A drawer tap only records a
 * code in the shared position field. onDrawerClosed then navigates by that code and resets it to
 * -1.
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

public class MainList_old extends BaseListView implements IBase, IBaseListener, IBaseListViewAdapter {

    /**
     * Page size: added to start on each press of the more button, sent as the end parameter in
     * getURL, and also the length of interval.
     */
    private static final int END = 24;
    private static final DecimalFormat df = new DecimalFormat("00");
    static final DecimalFormat df0 = new DecimalFormat("0.0");

    /**
     * Offset of the page requested by getURL; it grows by END on each press of the more button.
     */
    private int start = 0;
    private ProgressAsyncTask progressTask = null;
    /**
     * Pending drawer selection read by onDrawerClosed: -1 means none, 0 to 7 are the menu rows, 98
     * is login and 99 is logout.
     */
    int position = -1;
    /**
     * Account id sent as user_id in getURL; it stays -1 when no account is stored.
     */
    private int mid = -1;
    /**
     * Filled in onCreate with steps of 200, from 0 up to 4600.
     */
    int interval[] = new int[END];

    protected List<HashMap<String, Object>> mainData = new ArrayList<HashMap<String, Object>>();
    protected View mainView = null;
    /**
     * Starts one hour before construction: 1000 * 60 * 60 = 3,600,000 ms.
     */
    long lastDate = System.currentTimeMillis() - 1000 * 60 * 60;

    private DrawerLayout mDrawerLayout = null;
    private ListView mDrawerList = null;
    private View mDrawer = null;
    /**
     * Last x offset applied by the pre-Honeycomb TranslateAnimation path. It is the start point of
     * the next animation, so the frame moves on from where it stopped instead of jumping back to
     * 0.
     */
    private float lastTranslate = 0.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate 000");

        // A notice dialog is shown only when a message extra is present; a missing title then
        // becomes an empty string.
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");
        if(message != null) {
            if(title == null) {
                title = "";
            }
            new CustomNoticeDialog(this, title, message).show();
        }

        // With no stored account, mid keeps its initial -1.
        HashMap<String, Object> account = getAccount();
        if(account != null) {
            mid = (int)account.get("id");
        }

        // The three registrations are made before super.onCreate runs.
        setBaseActivity(this);
        setBaseActivityListener(this);
        setBaseActivityListViewAdapter(this);

        super.onCreate(savedInstanceState);

        mainView = findViewById(R.id.left_drawer);

        // If getAccount() returns null here, the NullPointerException is caught below along with
        // any cast failure, so the screen still opens without a name or avatar.
        try {
            ((TextView)findViewById(R.id.account_textview)).setText((String)getAccount().get("name"));

            // Icon address = server base + the account's icon_path value.
            String url = "http://203.0.113.18/zennonix" + (String)getAccount().get("icon_path");
            System.out.println("setListItemView url = " + url);

            // The bitmap is applied through runOnUiThread so the view changes happen on the main
            // thread.
            Utils.getImageAsync(url, new ImageHttpResponseHandler() {

                @Override
                public void onSuccessLoadBitmap(final Bitmap iconBitmap) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The avatar view becomes visible only once a bitmap has loaded, and
                            // it shows the image cropped to a circle.
                            findViewById(R.id.member_imageview).setVisibility(View.VISIBLE);
                            ((ImageView)findViewById(R.id.member_imageview)).setImageBitmap(Utils.getCircularBitmap(iconBitmap));
                        }
                    });
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Example: index 3 gives 3 * 200 = 600.
        for(int index = 0; index < END; index++) {
            interval[index] = index * 200;
        }

        View view = findViewById(R.id.search_imageview);
        view.setClickable(true);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN acts. Returning true consumes the whole gesture, so the search
                // starts once per touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Block touch
                    String key = ((TextView)findViewById(R.id.key_textview)).getText().toString();

                    // The text of key_textview goes to ProductList2 as the search_key extra.
                    Intent intent = new Intent(MainList_old.this, ProductList2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("search_key", key);
                    startActivity(intent);
                    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                }
                return true;
            }
        });

        view = findViewById(R.id.more_button);
        view.setClickable(true);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Block touch
                    start += END;
                }
                return true;
            }
        });

        view = findViewById(R.id.remove_type_button);
        // These filter buttons are optional in the layout, so each lookup is checked for null.
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((TextView)findViewById(R.id.type_textview)).setText("");
                }
            });
        }

        view = findViewById(R.id.remove_district_button);
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((TextView)findViewById(R.id.district_textview)).setText("");
                }
            });
        }

        view = findViewById(R.id.refresh_button);
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A click already runs on the main thread, where runOnUiThread runs the
                    // refresh at once.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refresh();
                        }
                    });
                }
            });
        }

        // The drawer is built before the first refresh.
        initMenu();
        refresh();
    }

    /**
     * Binds the drawer list to eight labels and installs a toggle that slides the content frame
     * with the drawer. It also wires the open, close, login and logout buttons and shows only one
     * of login or logout, depending on whether an account is stored. The three drawer fields it
     * sets are used by every later drawer call.
     */
    public void initMenu() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer_list);
        mDrawer = findViewById(R.id.left_drawer);
        final View frame = findViewById(R.id.content_frame);

        // The index of each label is the position code handled in onDrawerClosed. Reordering this
        // array without changing those branches sends taps to the wrong screens.
        final String[] dataArray = {
                getString(R.string.title_mall2),
                getString(R.string.title_order_history),
                getString(R.string.title_product_list),
                getString(R.string.title_account),
                getString(R.string.title_about_us),
                getString(R.string.title_contact_us),
                getString(R.string.agreement1),
                getString(R.string.title_web_page)
        };

        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_drawer_listview, R.id.name_textview, dataArray));
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The toggle is used only as the drawer listener; both of its description strings are
        // R.string.ok.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.ok, R.string.ok) {

            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The content frame follows the drawer: offset = list width × slide fraction. For
                // example, 300 px × 0.5 = 150 px.
                float moveFactor = (mDrawerList.getWidth() * slideOffset);

                // From Honeycomb on, the frame is translated directly. Older versions fake this
                // with a zero-length, fill-after animation that starts from lastTranslate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    frame.setTranslationX(moveFactor);
                } else {
                    TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
                    anim.setDuration(0);
                    anim.setFillAfter(true);
                    frame.startAnimation(anim);

                    lastTranslate = moveFactor;
                }
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                // Navigation waits until the drawer has fully closed. A close with no selection,
                // such as a swipe or the close button, leaves -1 and does nothing.
                if(position == -1) {
                    return;
                }

                if(position == 0) {
                    Intent intent = new Intent(MainList_old.this, ProductList2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("order_create_date", 1);
                    startActivity(intent);
                    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                } else if(position == 1) {
                    // Order history needs an account. Without one, Login opens for result 2123;
                    // with one, the customer_id entry in the Order store is cleared first.
                    if(getAccount() != null) {
                        Utils.storeObject(MainList_old.this, "Order", "customer_id", null);
                        Intent intent = new Intent(MainList_old.this, ProductOrderList.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainList_old.this, Login.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 2123);
                    }
                } else if(position == 2) {
                    if(getAccount() != null) {
                        // Position 2 restarts this same activity with CLEAR_TOP.
                        Intent intent = new Intent(MainList_old.this, MainList_old.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainList_old.this, Login.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 2123);
                    }
                } else if(position == 3) {
                    Intent intent = new Intent(MainList_old.this, UpdateAccount.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if(position == 4) {
                    Intent intent = new Intent(MainList_old.this, AboutUs.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if(position == 5) {
                    Intent intent = new Intent(MainList_old.this, ContactUs.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if(position == 6) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.18/agreement.html"));
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                } else if(position == 7) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example/"));
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                } else if(position == 98) {
                    // Codes 98 and 99 both delete the stored me object, open Login for result and
                    // finish this activity. 98 adds CLEAR_TOP to the intent's flags, while 99
                    // replaces the flags with CLEAR_TOP alone.
                    Utils.deleteObject(MainList_old.this, "me", "me");
                    Intent intent = new Intent(MainList_old.this, Login.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 2123);
                    finish();
                } else if(position == 99) {
                    Utils.deleteObject(MainList_old.this, "me", "me");
                    Intent intent = new Intent(MainList_old.this, Login.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 2123);
                    finish();
                }

                // The reset makes a later close without a new selection a no-op.
                position = -1;
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        View imageView = findViewById(R.id.open_menu_imageview);
        if(imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The drawer opens 200 ms after the click, through a Handler on the main
                    // thread.
                    new Handler().postDelayed(openDrawerRunnable(), 200);
                }
            });
        }
        imageView = findViewById(R.id.close_menu_imageview);
        if(imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawer(mDrawer);
                }
            });
        }
        // This lookup has no null check, so the layout must contain back_imageview.
        imageView = findViewById(R.id.back_imageview);
        imageView.setVisibility(View.GONE);

        View button = findViewById(R.id.logout_button);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The login and logout buttons only set a code and close the drawer; the work
                    // happens in onDrawerClosed.
                    position = 99;
                    mDrawerLayout.closeDrawer(mDrawer);
                }
            });
        }

        button = findViewById(R.id.login_button);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    position = 98;
                    mDrawerLayout.closeDrawer(mDrawer);
                }
            });
        }

        // Both buttons are dereferenced without checks here, so the layout must contain them.
        if(getAccount() != null) {
            findViewById(R.id.logout_button).setVisibility(View.VISIBLE);
            findViewById(R.id.login_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.logout_button).setVisibility(View.GONE);
            findViewById(R.id.login_button).setVisibility(View.VISIBLE);
        }
    }

    /* The click listener for ListView in the navigation drawer */
    class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The parameter hides the field, so the outer instance is named to store the tapped
            // row index.
            MainList_old.this.position = position;

            mDrawerLayout.closeDrawer(mDrawer);
        }
    }

    private Runnable openDrawerRunnable() {
        return new Runnable() {

            public void run() {
                // Opens the drawer attached to the left edge.
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        };
    }

    @Override
    public void refresh() {
        // Rebuilds the rows from resources. The null argument is fine because updateListView does
        // not read it.
        updateListView(null);
    }

    @Override
    public void onItemClick(View button, final Activity activity, final int position, final HashMap<String, Object> data) {
    }

    @Override
    public void onItemElementClick(int id, HashMap<String, Object> data) {
    }

    @Override
    public void setListItemView(final View convertView, final HashMap<String, Object> listData, int position) {
        // The holder is cached in the view's tag, so recycled rows skip the findViewById lookups.
        // A new holder is stored by the setTag at the end of the method.
        ViewHolder viewHolder = (ViewHolder)convertView.getTag();
        if(viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.image_layout = convertView.findViewById(R.id.image_layout);
            viewHolder.name_layout = convertView.findViewById(R.id.name_layout);
            viewHolder.image = convertView.findViewById(R.id.imageview);
            viewHolder.image1 = convertView.findViewById(R.id.imageview1);
            viewHolder.image2 = convertView.findViewById(R.id.imageview2);
            viewHolder.name = convertView.findViewById(R.id.name_textview);
        }

        // The cast needs an Integer; rows built in updateListView store their index there.
        int id = (int)listData.get("id");
        String name = (String)listData.get("name");

        if(name != null) {
            viewHolder.name.setText(name);
        }

        // The listener is replaced on every bind, so a recycled view opens the row it currently
        // shows rather than an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainList_old.this, ProductList2.class);
                // The row map is wrapped in a one-element list inside a SerializableObject and
                // passed as the another extra.
                SerializableObject so = new SerializableObject();
                List list = new ArrayList();
                list.add(listData);
                so.object = list;
                intent.putExtra("another", so);
                startActivity(intent);
                overridePendingTransition(R.drawable.moveout, R.drawable.movein);
            }
        });
        convertView.setTag(viewHolder);
    }

    static class ViewHolder {

        View name_layout;
        View image_layout;
        SquareImageView2 image;
        SquareImageView2 image1;
        SquareImageView2 image2;
        TextView name;
    }

    @Override
    public void updateListView(final List<HashMap<String, Object>> dataArray) {
        // Builds one map per resource string and does not read dataArray. For example, three
        // strings give ids and types 0, 1 and 2, with name and code both set to the string.
        final String[] mainArray = this.getResources().getStringArray(R.array.product_type1);
        List<HashMap<String, Object>> array2 = new ArrayList<HashMap<String, Object>>();

        for(int index = 0; index < mainArray.length; index++){
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("id", index);
            data.put("type", index);
            data.put("name", mainArray[index]);
            data.put("code", mainArray[index]);

            array2.add(data);
        }
        super.updateListView(array2);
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
    public int getListViewLayoutXML() {
        return R.layout.main_list_listview2;
    }

    /**
     * These three empty arrays declare no key-to-view bindings; each row is filled in
     * setListItemView instead.
     */
    @Override
    public String[] getListElementKey() {
        String[] array = {};
        return array;
    }

    @Override
    public int[] getListElementLayoutId() {
        int[] array = {};
        return array;
    }

    @Override
    public int[] getListElementType() {
        int[] array = {};
        return array;
    }

    public String getRequestId() {
        return null;
    }

    @Override
    public String getURL() {
        // With no account on the first page, the query ends in user_id=-1&start=0&end=24.
        String url = "http://203.0.113.18/zennonix/SelectProductCustomerServlet?member_type=10&user_id=" + mid + "&start=" + start + "&end=" + END;

        System.out.println("url:" + url);
        return url;
    }

    /**
     * This method and getRequestURL both return the same value as getURL.
     */
    public String getPrefixURL() {
        return getURL();
    }

    public String getRequestURL() {
        return getURL();
    }


    /**
     * Its background step sleeps 2000 ms and returns null; its pre-execute step only calls super,
     * and its post-execute step does nothing.
     */
    class ProgressAsyncTask extends AsyncTask<Object, Void, Object> {

        public ProgressAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... param) {
            try
            {
                Thread.sleep(2000);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object data) {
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
    protected void onDestroy() {
        super.onDestroy();

        System.out.println("onDestroy 000");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the request code, then lets the superclass handle the result.
        System.out.println("onActivityResult request = " + requestCode);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Alert with an empty title and the alert_add_failed message; OK only dismisses it.
     */
    class AddFailedAlertDialog extends CustomAlertDialog {

        public AddFailedAlertDialog(Context context) {
            super(context);
        }

        @Override
        public String getMessage() {
            return MainList_old.this.getString(R.string.alert_add_failed);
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
     * Same as the failed-add alert, but with the alert_add_success message.
     */
    class AddSuccessAlertDialog extends CustomAlertDialog {

        public AddSuccessAlertDialog(Context context) {
            super(context);
        }

        @Override
        public String getMessage() {
            return MainList_old.this.getString(R.string.alert_add_success);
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
     * Notice built from the intent's title and message. Leave finishes this activity with the
     * slide transition; OK only dismisses the notice.
     */
    class CustomNoticeDialog extends NoticeDialog {

        public CustomNoticeDialog(Activity activity, String title, String message) {
            super(activity);

            this.title = title;
            this.message = message;
        }

        String title;
        String message;

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public void setLeaveButtonOnClick() {
            MainList_old.this.finish();
            MainList_old.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
        }

        @Override
        public void setOkButtonOnClick() {
            dismiss();
        }
    }
}
