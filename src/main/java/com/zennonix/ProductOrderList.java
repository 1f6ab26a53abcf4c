/*
 * Shows a paged list of one member's product orders on top of BaseListView, which calls back into
 * getURL, updateListView and setListItemView through the listener and adapter registered in
 * onCreate. onCreate reads the account id into mid and then calls refreshProduct, which fetches
 * the product catalogue into productMap before calling refresh. refresh resets the paging offset
 * and the image cache before the base class reloads. updateListView folds adjacent rows that share
 * a group_id into one row. setListItemView binds each folded row, wires status buttons that post
 * updates to the server, and loads row icons lazily with staggered delays and id checks that guard
 * against recycled views.
 */
package com.zennonix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import common.ImageHttpResponseHandler;
import common.ListHttpResponseHandler;
import common.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ProductOrderList extends BaseListView implements IBase, IBaseListener,IBaseListViewAdapter {
    /**
     * Page size: sent as the end parameter in getURL, added to start on each more-button press,
     * and used as the length of interval and the modulus that picks a row's delay slot.
     */
    private static final int END = 24;
    /**
     * Pads date and time parts to two digits in setListItemView, so month 3 becomes "03" and
     * minute 7 becomes "07".
     */
    private static final DecimalFormat df = new DecimalFormat("00");
    static final DecimalFormat df0 = new DecimalFormat("0.0");
    /**
     * Paging offset sent to the server. Both refresh methods set it back to 0, and each
     * more-button press adds END to it.
     */
    private int start = 0;
    private ProgressAsyncTask p = null;
    /**
     * Account id sent as user_id. It stays -1 when getAccount returns null.
     */
    private int mid = -1;
    /**
     * Delay in milliseconds before each row's icon request, filled in onCreate as i * 200. Slot 0
     * waits 0 ms and slot 23 waits 4600 ms, so rows on one screen request their icons one after
     * another.
     */
    int[] interval = new int[END];
    protected List<HashMap<String, Object>> mainData = new ArrayList<>();
    protected View mainView = null;
    long lastDate = System.currentTimeMillis() - 3600000;
    /**
     * Catalogue rows keyed by product id. refreshProduct fills it, and a later row with the same
     * id replaces the earlier one.
     */
    HashMap<Integer, HashMap<String, Object>> productMap = new HashMap<Integer, HashMap<String, Object>>();
    /**
     * Requests the catalogue for the device locale with merchant_id -1, stores every returned row
     * in productMap and then reloads the order list. The (Integer) cast throws if a row's id is
     * not an Integer.
     */
    public void refreshProduct() {
        String url = "http://203.0.113.18/zennonix/SelectProductServlet?lang="
                + Locale.getDefault().toString() + "&merchant_id=-1";
        System.out.println("onCreate url=" + url);
        Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
            public void onSuccess(List<HashMap<String, Object>> mainData) {
                super.onSuccess(mainData);
                for(int i=0;i<mainData.size();i++){
                    HashMap<String,Object> h=mainData.get(i);
                    System.out.println("refreshProduct = "+h.get("type") +","+h.get("type2"));
                    productMap.put((Integer)h.get("id"),h);
                }
                // The order list is reloaded only here, after the catalogue response has been
                // stored.
                ProductOrderList.this.refresh();
            };
        });
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate 000");
        // getAccount can return null. In that case mid keeps -1 and getURL sends user_id=-1.
        HashMap<String, Object> account = this.getAccount();
        if (account != null) {
            mid = (int) account.get("id");
        }
        // All three registrations happen before super.onCreate, so they are already in place while
        // the base class runs its own onCreate.
        this.setBaseActivity(this);
        this.setBaseActivityListener(this);
        this.setBaseActivityListViewAdapter(this);
        super.onCreate(savedInstanceState);
        this.mainView = this.findViewById(R.id.left_drawer);
        TextView title = this.findViewById(R.id.title_textview);
        title.setText(R.string.title_order_history);
        // Fills the stagger table: i = 5 gives 1000 ms.
        for (int i = 0; i < END; i++) {
            interval[i] = i * 200;
        }
        System.out.println("onCreate 001");



        View more_button = this.findViewById(R.id.more_button);
        more_button.setClickable(true);
        // Consumes every touch and, on ACTION_DOWN only, moves the offset forward by one page, so
        // start goes 0, 24, 48. Returning true means no click event is produced.
        more_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    start += END;
                }
                return true;
            }
        });
        // The clear buttons are looked up with null checks because the layout may not contain
        // them. Each one only empties its text view.
        View remove_type_button = this.findViewById(R.id.remove_type_button);
        if (remove_type_button != null) {
            remove_type_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView type_textview = findViewById(R.id.type_textview);
                    type_textview.setText("");
                }
            });
        }
        View remove_district_button = this.findViewById(R.id.remove_district_button);
        if (remove_district_button != null) {
            remove_district_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView district_textview = findViewById(R.id.district_textview);
                    district_textview.setText("");
                }
            });
        }
        View refresh_button = this.findViewById(R.id.refresh_button);
        if (refresh_button != null) {
            refresh_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // refresh touches views and the image cache, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            });
        }
        // The first catalogue request is started last, after every view and listener is set up.
        refreshProduct();
    }

    /**
     * Default reload: sorting column 1 and offset 0. Cached bitmaps are cleared so icons are
     * fetched again for the new rows.
     */
    public void refresh() {
        this.col = 1;
        this.start = 0;
        imageMap.clear();
        super.refresh();
    }
    /**
     * Same as refresh() but stores the caller's order in col before reloading from offset 0.
     */
    public void refresh(int order) {
        this.col = order;
        this.start = 0;
        imageMap.clear();
        super.refresh();
    }

    @Override
    public void setListItemView(final View listItemView,final HashMap<String, Object> listData, final int position) {
        ViewHolder holder = (ViewHolder) listItemView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.image = listItemView.findViewById(R.id.imageview);
            holder.merchant_status = listItemView.findViewById(R.id.merchant_status_textview);
            holder.id = listItemView.findViewById(R.id.id_textview);
            holder.name = listItemView.findViewById(R.id.name_textview);
            holder.user_name = listItemView.findViewById(R.id.user_name_textview);
            holder.date = listItemView.findViewById(R.id.date_textview);
            holder.message_count = listItemView.findViewById(R.id.message_count_textview);
            holder.district = listItemView.findViewById(R.id.district_textview);
            holder.status_cancelled_button = listItemView.findViewById(R.id.status_cancelled_button);
            holder.status_sold_button = listItemView.findViewById(R.id.status_sold_button);

            holder.price = listItemView.findViewById(R.id.price_textview);
            holder.amount = listItemView.findViewById(R.id.amount_textview);
            holder.unit = listItemView.findViewById(R.id.unit_textview);
        }

        // The row id is used as the status update target, the image cache key and the recycle
        // check. Unboxing it below throws if the id is missing.
        Integer id = (Integer) listData.get("id");
        // Effectively final copies of the holder and the id, for use inside the click, network and
        // thread callbacks.
        ViewHolder holder2 = holder;
        final int id2 = id;
        holder.id.setText(String.valueOf(id));

        // A recycled view may still have buttons disabled or hidden from an earlier successful
        // update, so both are reset on every bind.
        holder.status_cancelled_button.setEnabled(true);
        holder.status_cancelled_button.setVisibility(View.VISIBLE);
        holder.status_sold_button.setEnabled(true);
        holder.status_sold_button.setVisibility(View.VISIBLE);

        // product_list_name is the joined name built by updateListView. Row clicks open a detail
        // screen only when it is present.
        final String productName=(String) listData.get("product_list_name");
        if( productName != null ) {
            holder.name.setText(productName);
        }
        holder.user_name.setText((String) listData.get("user_name"));
        int status = (int) listData.get("status");
        // Sends status 0 for this row id. When the reply has success == 1, both buttons are greyed
        // and disabled and the sold button is removed from the layout.
        holder.status_cancelled_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://203.0.113.18/zennonix/UpdateCustomerStatusServlet?member_type="
                        + 10 + "&id=" + id + "&status=0";
                System.out.println("refresh url=" + url);
                Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
                    @Override
                    public void onSuccess(HashMap<String, Object> data) {
                        int success = (int) data.get("success");
                        System.out.println("register button:onClick success = " + success);
                        if (success == 1) {
                            holder2.status_cancelled_button.setBackgroundResource(R.drawable.button_selector2);
                            holder2.status_cancelled_button.setEnabled(false);

                            holder2.status_sold_button.setBackgroundResource(R.drawable.button_selector2);
                            holder2.status_sold_button.setEnabled(false);
                            holder2.status_sold_button.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        // Sends status 2 for this row id. On success == 1, both buttons are greyed and disabled,
        // and this time the cancelled button is removed.
        holder.status_sold_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://203.0.113.18/zennonix/UpdateCustomerStatusServlet?member_type="
                        + 10 + "&id=" + id + "&status=2";
                System.out.println("refresh url=" + url);
                Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
                    @Override
                    public void onSuccess(HashMap<String, Object> data) {
                        int success = (int) data.get("success");
                        System.out.println("register button:onClick success = " + success);
                        if (success == 1) {
                            holder2.status_cancelled_button.setBackgroundResource(R.drawable.button_selector2);
                            holder2.status_cancelled_button.setEnabled(false);

                            holder2.status_sold_button.setBackgroundResource(R.drawable.button_selector2);
                            holder2.status_sold_button.setEnabled(false);
                            holder2.status_cancelled_button.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        // Opens ProductOrder with a one-element list that holds this row, wrapped in
        // SerializableObject under the key "another", and then plays the move transition. Any
        // exception is printed, and the user stays on this screen.
        listItemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if( productName != null ) {
                        Intent i = new Intent(ProductOrderList.this, ProductOrder.class);
                        SerializableObject s = new SerializableObject();
                        List mainData = new ArrayList();
                        mainData.add(listData);
                        s.object = mainData;
                        i.putExtra("another", s);
                        startActivity(i);
                        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // create_date is epoch milliseconds, formatted in the device time zone as yyyy/MM/dd
        // HH:mm:ss. Calendar.MONTH counts from 0, hence the + 1: a value of 0 prints as "01".
        long date = (long) listData.get("create_date");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        String dateStr = calendar.get(Calendar.YEAR) + "/" + df.format(calendar.get(Calendar.MONTH) + 1) + "/"
                + df.format(calendar.get(Calendar.DAY_OF_MONTH)) + " "
                + df.format(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + df.format(calendar.get(Calendar.MINUTE)) + ":"
                + df.format(calendar.get(Calendar.SECOND));
        holder.date.setText(dateStr);
        // A missing district makes toString throw. The exception is caught and printed, and the
        // view keeps whatever text it had before.
        try {
            holder.district.setText(listData.get("district").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // image.id records which row id this image view is showing. If the view is rebound to the
        // same row, the image work is skipped.
        if (holder.image.id != id) {
            holder.image.id = id;
            // for smooth scroll screens
            Object bitmapObj = this.imageMap.get(String.valueOf(id));
            // A bitmap cached under the id string is shown at once, with no network request or
            // animation.
            if (bitmapObj != null) {
                Bitmap newBitmap = (Bitmap) bitmapObj;
                holder.image.setImageBitmap(newBitmap);
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("setListItemView: listData = " + listData.toString());
                    }
                });
            } else {
                // No cached bitmap: the image is blanked and hidden, and the id is removed from
                // idList so the bitmap that arrives can be applied once.
                holder.image.setImageDrawable(null);
                holder.image.setVisibility(View.INVISIBLE);
                holder.image.idList.remove(id);
                // The icon URL is built by appending the row's icon_path to the server prefix.
                String url = "http://203.0.113.18/zennonix" + (String) listData.get("icon_path");
                System.out.println("refresh url=" + url);
                final String url2 = url;
                // Waits on a worker thread for this row's slot, for example position 30 gives slot
                // 6 and a 1200 ms wait. If the view has been rebound to another id in the
                // meantime, the thread exits without making a request.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final int id = id2;
                        try {
                            Thread.sleep(interval[position % END]);
                        } catch (Exception e) {

                        }
                        if (id != holder2.image.id) {
                            return;
                        }
                        // Goes back to the UI thread through the base class's view to start the
                        // asynchronous image request.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                Utils.getImageAsync(url2, new ImageHttpResponseHandler() {
                                    @Override
                                    public void onSuccessLoadBitmap(Bitmap bitmap) {
                                        try {
                                            // The bitmap is cached even when the view has moved on
                                            // to another row, so a later bind of this id finds it.
                                            imageMap.put(String.valueOf(id), bitmap);
                                        } catch (Exception e0) {

                                        }
                                        // Drops the result if the recycled view now shows a
                                        // different row.
                                        if (id != holder2.image.id) {
                                            return;
                                        }
                                        // idList stops a second result for the same id from being
                                        // applied after one has already been set.
                                        if (holder2.image.idList.get(id) != null) {
                                            return;
                                        }
                                        holder2.image.idList.put(id, id);
                                        holder2.image.setImageBitmap(bitmap);
                                        holder2.image.setVisibility(View.VISIBLE);
                                        Utils.addAnimation(holder2.image,
                                                new Animation.AnimationListener() {
                                                    @Override
                                                    public void onAnimationStart( Animation animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd( Animation animation) {
                                                        // The view may have been rebound while the fade ran,
                                                        // so the id is checked again before the click
                                                        // listener is attached.
                                                        if( id != holder2.image.id ) {
                                                            return;
                                                        }
                                                        holder2.image.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                System.out.println(
                                                                        "setListItemView: listData = " + listData.toString());
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat( Animation animation) {

                                                    }
                                                });
                                    };
                                });
                            }
                        });
                    }
                }).start();
            }
        }

        // Stores the holder for the next bind of this view.
        listItemView.setTag(holder);
    }


    @Override
    public void updateListView(List<HashMap<String, Object>> mainData) {
        List<HashMap<String,Object>> mainData2 = new ArrayList<>();
        String prevGroupId = "";
        for(int i=0;i<mainData.size();i++){
            HashMap<String,Object> h = mainData.get(i);
            String group_id = (String) h.get("group_id");
            if( !prevGroupId.equals(group_id)) {
                prevGroupId = group_id;
                h.put("product_list_name", h.get("product_name")+"X"+h.get("amount"));
                mainData2.add(h);
            }
            else {
                HashMap<String,Object> h2 = mainData2.get(mainData2.size()-1);
                String productNameList=(String) h2.get("product_list_name");
                h2.put("product_list_name", productNameList + ", "+ h.get("product_name")+"X"+h.get("amount"));
                // The folded row takes the id of the last row in its group. That id is then used
                // for status updates, the image cache and the detail screen.
                h2.put("id", (int)h.get("id"));
            }
        }
        // Only the folded rows reach the base class's list.
        super.updateListView(mainData2);
    }


    @Override
    public int getActivityLayoutXML() {
        return R.layout.product_order_list;
    }

    @Override
    public String getURL() {
        // Builds the page request from mid, the current offset and the fixed page size. After one
        // more-button press it sends start=24&end=24.
        String url = "http://203.0.113.18/zennonix/SelectProductCustomerServlet?member_type=" + 10 + "&user_id=" + mid + "&start=" + start + "&end=" + END;
        System.out.println("url:"+url);
        return url;
    }

    @Override
    public int getIdInActivityLayoutXML() {
        return R.id.menu;
    }

    @Override
    public void onItemClick(View view, Activity activity, int pos, HashMap<String, Object> onItemClickData) {

    }

    @Override
    public void onItemElementClick(int index, HashMap<String, Object> onItemClickData) {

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

    @Override
    public int getListViewLayoutXML() {
        return R.layout.product_order_list_listview;
    }
    /**
     * getPrefixURL and getRequestURL both return getURL, so they reflect the current offset.
     */
    public String getPrefixURL() {
        return getURL();
    }
    public String getRequestURL() {
        return getURL();
    }
    public String getRequestId() {
        return null;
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
    protected void onActivityResult(int request, int results, Intent intent) {
        System.out.println("onActivityResult request = " + request);
        super.onActivityResult(request, results, intent);
    }

    /**
     * Alert with an empty title and the add-success string resource. OK only dismisses it.
     */
    class AddSuccessAlertDialog extends CustomAlertDialog {

        public AddSuccessAlertDialog(Context context) {
            super(context);
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public String getMessage() {
            return getString(R.string.alert_add_success);
        }

        @Override
        public void setOkButtonOnClick() {
            this.dismiss();
        }
    }

    /**
     * Same as AddSuccessAlertDialog but shows the add-failed string.
     */
    class AddFailedAlertDialog extends CustomAlertDialog {

        public AddFailedAlertDialog(Context context) {
            super(context);
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public String getMessage() {
            return getString(R.string.alert_add_failed);
        }

        @Override
        public void setOkButtonOnClick() {
            this.dismiss();
        }
    }


    /**
     * Waits 2000 ms on a background thread and does nothing when it finishes.
     */
    class ProgressAsyncTask extends AsyncTask< Object, Void, Object > {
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
        protected void onPostExecute(Object data) {

        }
    }

    /**
     * Child views of one list row, kept in the row's tag. image is a RoundedImageView whose id and
     * idList fields hold the per-view state checked by the icon loader.
     */
    static class ViewHolder {
        RoundedImageView image;
        TextView merchant_status;
        TextView id;
        TextView message_count;
        TextView date;
        TextView district;
        TextView user_name;
        TextView name;
        TextView price;
        TextView amount;
        TextView unit;
        View status_cancelled_button;
        View status_sold_button;
    }
}
