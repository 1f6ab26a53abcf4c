/*
 * Shows one customer order at a time and lets the user edit and resubmit it through HTTP servlets
 * on a fixed server. onCreate reads the launching item from the "another" extra, wires the
 * buttons, looks up the merchant's phone number and calls selectOrder(0). selectOrder fetches the
 * order whose id is the item's id plus an offset, fills the form on the UI thread, and keeps the
 * raw record in h and its coordinates in currentLatitude and currentLongitude. The update button
 * validates and URL-encodes the form, shows a ProcessDialogAsyncTask spinner, and sends the form
 * together with fields copied from h, so an order must have loaded before an update goes out.
 * onActivityResult with request 2122 refills region, district, address and coordinates from a
 * location result.
 */
package com.zennonix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import common.ImageHttpResponseHandler;
import common.ListHttpResponseHandler;
import common.Utils;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * getAccount, MERCHANT_STATUS_FINISH and IMAGE_BOUND are not declared in this class and are
 * reached through Base.
 */
public class ProductOrder extends Base {

    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;
    /**
     * Single progress dialog shared by every ProcessDialogAsyncTask; onPreExecute replaces it and
     * close() dismisses it and sets it back to null, so it is non-null only while a spinner is up.
     */
    ProgressDialog progressDialog;

    /**
     * Products returned by updateProduct, keyed by their integer id; a later response carrying the
     * same id overwrites the earlier entry.
     */
    HashMap<Integer, HashMap<String, Object>> productMap = new HashMap();

    /**
     * Maps the type codes "0" to "3" onto the localized labels; it is filled in onCreate alongside
     * the type array.
     */
    HashMap<String, String> typeMap = new HashMap();
    /**
     * Localized type labels in code order; typeDialog lists them and writes the picked label, not
     * its code, into type_textview.
     */
    String type[] = null;

    /**
     * Merchant phone number from SelectMerchantServlet; it stays null until that request succeeds,
     * and the phone button does nothing while it is null.
     */
    String tel_no = null;

    /**
     * "-1" is what the update sends when no coordinates have been set; selectOrder and
     * onActivityResult overwrite both values, and the update request sends them unencoded.
     */
    String currentLatitude = "-1";
    String currentLongitude = "-1";

    /**
     * Raw record of the order on screen, set by selectOrder; the update request reads its id,
     * user, type, merchant and product fields from it, and the update stops while it is null.
     */
    HashMap<String, Object> h = null;
    /**
     * Spinner task of the most recent update; the update response closes it if it is still set.
     */
    ProcessDialogAsyncTask processDialogAsyncTask = null;
    View lastKindButton = null;
    View lastFeatureLayout = null;

    /**
     * Street name from the location result (request 2122); it is sent as the street parameter,
     * with null or the text "null" sent as empty.
     */
    String streetName = null;
    /**
     * Item passed in through the "another" extra; its id is the base that selectOrder adds its
     * offset to, its group_id filters the order lookup and its merchant_id selects the merchant
     * for the phone number.
     */
    HashMap<String, Object> another = null;

    /**
     * One-decimal format shared by the price fields, for example 12.34 is shown as "12.3".
     */
    static final DecimalFormat df = new DecimalFormat("0.0");

    /**
     * Offset of the order now shown, relative to another's id; it changes only after an order has
     * been displayed, so the next buttons step from the last order that actually loaded.
     */
    int currentOrderIndex = 0;

    int roomId = -1;

    /**
     * Loads the product with the given id in the device locale's language, caches each returned
     * record in productMap by id and then reloads the first order. The request is asynchronous, so
     * the method returns before productMap changes.
     */
    public void updateProduct(int productId) {

        String url = "http://203.0.113.18/zennonix/SelectProductServlet" + "?lang=" + Locale.getDefault().toString() + "&id=" + productId;
        System.out.println("onCreate url=" + url);
        Utils.getDataAsync(url, new ListHttpResponseHandler("data") {

            @Override
            public void onSuccess(List<HashMap<String, Object>> list) {
                super.onSuccess(list);
                for (int i = 0; i < list.size(); i++) {
                    HashMap item = list.get(i);
                    productMap.put((Integer) item.get("id"), item);
                }

                // Runs only after the product records are cached, so the order shown next is
                // fetched after productMap is up to date.
                selectOrder(0);
            }
        });
    }

    /**
     * Fetches and shows the order whose id is another's id plus incIndex within another's group,
     * for example id 40 with incIndex 2 asks for order 42. The response is parsed and applied on
     * the UI thread; an empty result at a non-zero offset restarts at offset 0, while an empty
     * result at offset 0 leaves the screen as it was.
     */
    public void selectOrder(int incIndex) {

        String url = "http://203.0.113.18/zennonix/SelectProductCustomerServlet" + "?member_type=00" + "&id=" + ((((Integer) another.get("id")) + incIndex)) + "&group_id=" + another.get("group_id");
        System.out.println("ProductProductOrderActivity:refresh url=" + url);
        Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                System.out.println("ProductProductOrderActivity:refresh success 000");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception in this block, such as a missing field failing an unboxing
                        // cast, ends the update silently, leaving the views partly filled and
                        // currentOrderIndex unchanged.
                        try {
                            List<HashMap<String, Object>> list = Utils.getData(data, "data");
                            if (list.isEmpty()) {
                                // past the last order: wrap around to the first one
                                if (incIndex != 0) {
                                    selectOrder(0);
                                }
                                return;
                            }
                            // Only the first returned record is used, and it is kept in h for the
                            // update request.
                            h = list.get(0);
                            int product_id = (Integer) h.get("product_id");
                            int product_type = (Integer) h.get("type");
                            String user_name = (String) h.get("user_name");
                            String icon_path = (String) h.get("icon_path");
                            String product_name = (String) h.get("product_name");
                            String verificationCode = (String) h.get("verification_code");

                            String address = (String) h.get("address");
                            // These coordinates are what the update sends back unless a later
                            // location result replaces them.
                            currentLatitude = (String) h.get("latitude");
                            currentLongitude = (String) h.get("longitude");

                            String region = (String) h.get("region");
                            String district = (String) h.get("district");
                            String remark = (String) h.get("remark");
                            String price = (String) h.get("price");
                            // A numeric price is reformatted to one decimal, for example "12.34"
                            // becomes "12.3"; text that does not parse is kept and shown as it
                            // came.
                            try {
                                price = df.format(Double.parseDouble(price));
                            } catch (Exception e) {

                            }
                            // The cast unboxes an Integer, so a missing or non-integer amount
                            // throws and ends the display through the outer catch.
                            int amount = (int) h.get("amount");

                            System.out.println("ProductProductOrderActivity:amount = " + amount);
                            // product_name has the form "[name][name2]"; show the second part when present
                            String name = null;
                            try {
                                // Splitting "[Acme][Widget]" on "][" gives "[Acme" and "Widget]",
                                // so the name becomes "Widget"; "[Acme]" yields one piece and
                                // becomes "Acme". A null product_name throws here and the catch
                                // leaves name null.
                                String[] brandArray = product_name.split("]\\[");
                                int brandCount = brandArray.length;
                                if (brandCount == 1) {
                                    name = brandArray[0].replace("]", "").replace("[", "");

                                } else {
                                    name = brandArray[1].replace("]", "").replace("[", "");

                                    System.out.println("ProductProductOrderActivity:refresh success 001" + " brand2 = " + name);

                                }
                            } catch (Exception e) {
                                name = product_name;
                            }

                            // merchant_status, status and create_date are unboxed the same way;
                            // create_date is taken as epoch milliseconds and formatted in the
                            // device's default time zone.
                            int merchant_status = (int) h.get("merchant_status");
                            int status = (int) h.get("status");
                            long create_date = (long) h.get("create_date");

                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            String createDate = sdf.format(new Date(create_date));

                            ((TextView) findViewById(R.id.date_textview)).setText(createDate);

                            // Only a finished merchant status writes a label; any other status
                            // leaves merchant_status_textview with whatever it already showed,
                            // including text from a previously shown order.
                            if (merchant_status == MERCHANT_STATUS_FINISH) {
                                ((TextView) findViewById(R.id.merchant_status_textview)).setText(getString(R.string.merchant_status_finish));

                            }

                            TextView typeButton = findViewById(R.id.type_textview);

                            ((TextView) findViewById(R.id.name_textview)).setText(name);

                            ((TextView) findViewById(R.id.user_name_textview)).setText(user_name);

                            ((TextView) findViewById(R.id.address_textview)).setText(address);

                            ((TextView) findViewById(R.id.region_textview)).setText(region);

                            ((TextView) findViewById(R.id.district_textview)).setText(district);

                            ((TextView) findViewById(R.id.remark_textview)).setText(remark);

                            ((TextView) findViewById(R.id.price_textview)).setText(price);

                            ((TextView) findViewById(R.id.amount_textview)).setText(String.valueOf(amount));

                            if (!"".equals(amount)) {
                                TextView price_textview2 =
                                        findViewById(R.id.price_textview2);
                                // Strips an "RMB" marker before parsing and shows the value with
                                // the currency string in front, for example "RMB12.3" is shown as
                                // the currency string followed by "12.3"; a price that still fails
                                // to parse throws into the outer catch.
                                double a = Double.parseDouble(price.replace("RMB", ""));
                                price_textview2.setText(getString(R.string.currency) + df.format(a));
                            } else {
                                ((TextView) findViewById(R.id.price_textview2)).setText(getString(R.string.currency) + df.format(0));
                            }

                            ((TextView) findViewById(R.id.verification_code_textview)).setText(verificationCode);

                            // The image is fetched only when the order has an icon path; otherwise
                            // the image views keep their earlier state.
                            if (icon_path != null) {
                                // replaceAll treats "0.png" as a regular expression whose dot
                                // matches any character; "/icons/p10.png" becomes
                                // "/icons/p11.png".
                                String url = "http://203.0.113.18/zennonix" + icon_path.replaceAll("0.png", "1.png");
                                System.out.println("ProductProductOrderActivity:setListItemView url = " + url);

                                final int productId = product_id;
                                // The bitmap arrives on the loader's callback, so the view changes
                                // are posted to the UI thread; the image is scaled with
                                // Utils.resizeBitmap against IMAGE_BOUND and tapping it opens that
                                // product.
                                Utils.getImageAsync(url, new ImageHttpResponseHandler() {
                                    @Override
                                    public void onSuccessLoadBitmap(Bitmap b) {
                                        System.out.println("ProductProductOrderActivity:setListItemView 002:" + b);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                findViewById(R.id.imageview0_layout).setVisibility(View.VISIBLE);
                                                ((ImageView) findViewById(R.id.imageview0)).setImageBitmap(Utils.resizeBitmap(b, ProductOrder.this, IMAGE_BOUND));
                                                findViewById(R.id.imageview0).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        String url = "http://203.0.113.18/zennonix/SelectProductServlet" + "?member_type=00" + "&id=" + productId;
                                                        System.out.println("refresh url=" + url);
                                                        // Looks the product up by id and opens Product with
                                                        // the record wrapped the same way this activity
                                                        // receives its own extra: a SerializableObject whose
                                                        // object is a one-element list.
                                                        Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
                                                            @Override
                                                            public void onSuccess(HashMap<String, Object> h) {
                                                                super.onSuccess(h);
                                                                Intent intent = new Intent(ProductOrder.this, Product.class);
                                                                SerializableObject so = new SerializableObject();
                                                                List tmp = new ArrayList();
                                                                tmp.add(h);
                                                                so.object = tmp;
                                                                intent.putExtra("another", so);
                                                                startActivity(intent);
                                                                overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }

                            // Recorded only after every view is filled; the title shows a 1-based
                            // position, so offset 0 appears as product 1 and offset 2 as product
                            // 3.
                            currentOrderIndex = incIndex;
                            ((TextView) findViewById(R.id.name_title_textview)).setText(getString(R.string.product) + (currentOrderIndex + 1));

                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the type labels, reads the launching item, sets up the layout and listeners, starts
     * the merchant lookup and loads the first order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        type = new String[]{getString(R.string.type0), getString(R.string.type1), getString(R.string.type2), getString(R.string.type3)};
        typeMap.put("0", getString(R.string.type0));
        typeMap.put("1", getString(R.string.type1));
        typeMap.put("2", getString(R.string.type2));
        typeMap.put("3", getString(R.string.type3));

        super.onCreate(savedInstanceState);

        // The intent must carry "another" as a SerializableObject holding a list whose first
        // element is the item map; without it the cast or get(0) throws.
        SerializableObject extra = (SerializableObject) getIntent().getSerializableExtra("another");
        this.another = (HashMap<String, Object>) ((List) extra.object).get(0);

        final HashMap<String, Object> a = getAccount();
        int userid = -1;
        if (a != null)
            userid = (int) a.get("id");
        // The layout must be set before any findViewById below; each lookup is null-checked, so a
        // layout lacking a given view simply gets no listener for it.
        setContentView(R.layout.product_order);

        ((TextView) findViewById(R.id.title_textview)).setText(R.string.title_order);

        initButton();

        // Tapping the name and the separate next button both step to the following order; if no
        // order exists at that offset, selectOrder wraps to offset 0.
        View nextButton = findViewById(R.id.name_textview);
        if (nextButton != null) {
            nextButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    selectOrder(currentOrderIndex + 1);
                }
            });
        }

        View nextOrderButton = findViewById(R.id.name_button_textview);
        if (nextOrderButton != null) {
            nextOrderButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    selectOrder(currentOrderIndex + 1);
                }
            });
        }

        View mapButton = findViewById(R.id.map_button);
        if (mapButton != null) {
            mapButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    SerializableObject so = new SerializableObject();
                    List tmp = new ArrayList();
                    tmp.add(another);
                    so.object = tmp;
                }
            });
        }

        // Calls the merchant directly once a number is known; without the CALL_PHONE permission
        // the tap returns without doing anything, and no permission request is made here.
        View phoneButton = findViewById(R.id.phone_button);
        if (phoneButton != null) {
            phoneButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    System.out.println("tel_no=" + tel_no);
                    if (tel_no != null) {
                        if (ContextCompat.checkSelfPermission(ProductOrder.this,
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // The number is trimmed and Uri-encoded into a tel: URI, for example " 555
                        // 0100 " becomes tel:555%200100.
                        intent.setData(Uri.parse("tel:" + Uri.encode(tel_no.trim())));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
        }

        View locationButton = findViewById(R.id.location_button);
        if (locationButton != null) {
            locationButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {


                }
            });
        }

        View districtTextview = findViewById(R.id.district_textview);
        if (districtTextview != null) {
            districtTextview.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    districtDialog();
                }
            });
        }

        // Opens the type picker, which writes the chosen label into type_textview.
        View typeTextview = findViewById(R.id.type_textview);
        if (typeTextview != null) {
            typeTextview.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    typeDialog();
                }
            });
        }

        // Validates the form and stops at the first failed rule with a message: name of 2 to 200
        // characters, non-empty type, district, price and address, and an amount from 1 to 60.
        // Text fields are then percent-encoded before going into the query string.
        View updateButton = findViewById(R.id.update_button);
        if (updateButton != null) {
            updateButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    System.out.println("ProductProductOrderActivity:register button:onClick");

                    // The name is read from name_textview, the same view selectOrder fills with
                    // the parsed product name.
                    String userName = ((TextView) findViewById(R.id.name_textview)).getText().toString();
                    if (userName == null || "".equals(userName)) {
                        new MessageAlertDialog(getString(R.string.alert_name_empty), ProductOrder.this).show();
                        return;
                    } else if (userName.length() < 2) {
                        new MessageAlertDialog(getString(R.string.alert_name_short), ProductOrder.this).show();
                        return;
                    } else if (userName.length() > 200) {
                        new MessageAlertDialog(getString(R.string.alert_name_long), ProductOrder.this).show();
                        return;
                    }
                    try {
                        // URLEncoder encodes a space as "+", while the Uri.encode used for street
                        // numbers, block, floor and flat gives "%20"; if encoding fails the text
                        // is sent unencoded.
                        userName = URLEncoder.encode(userName, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String type = ((TextView) findViewById(R.id.type_textview)).getText().toString();
                    if (type == null || "".equals(type)) {
                        new MessageAlertDialog(getString(R.string.alert_type_empty), ProductOrder.this).show();
                        return;
                    }

                    String region = ((TextView) findViewById(R.id.region_textview)).getText().toString();
                    try {
                        region = URLEncoder.encode(region, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String district = ((TextView) findViewById(R.id.district_textview)).getText().toString();
                    if (district == null || "".equals(district)) {
                        new MessageAlertDialog(getString(R.string.alert_district_empty), ProductOrder.this).show();
                        return;
                    }
                    try {
                        district = URLEncoder.encode(district, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // streetName is set only by a location result, so without one the street
                    // parameter is sent empty.
                    String street = streetName;
                    if (street == null || "null".equalsIgnoreCase(street)) {
                        street = "";
                    } else {
                        try {
                            street = URLEncoder.encode(street, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Street numbers, block, floor and flat are optional and are sent even when
                    // empty.
                    String addressNo0 = Uri.encode(((TextView) findViewById(R.id.street_no_textview0)).getText().toString());
                    String addressNo1 = Uri.encode(((TextView) findViewById(R.id.street_no_textview1)).getText().toString());

                    String house = ((TextView) findViewById(R.id.house_textview)).getText().toString();
                    try {
                        house = URLEncoder.encode(house, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String building = ((TextView) findViewById(R.id.building_textview)).getText().toString();
                    try {
                        building = URLEncoder.encode(building, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Price and amount are checked for presence and then sent as typed, without
                    // encoding.
                    String price = ((TextView) findViewById(R.id.price_textview)).getText().toString();
                    if (price == null || "".equals(price)) {
                        new MessageAlertDialog(getString(R.string.alert_price_empty), ProductOrder.this).show();
                        return;
                    }

                    String amount = ((TextView) findViewById(R.id.amount_textview)).getText().toString();
                    if (amount == null || "".equals(amount)) {
                        new MessageAlertDialog(getString(R.string.alert_amount_empty), ProductOrder.this).show();
                        return;
                    } else {
                        // The amount must parse as an integer; "0" is rejected as below 1 and "61"
                        // as above 60.
                        int amountInt = Integer.parseInt(amount);
                        if (amountInt < 1) {
                            new MessageAlertDialog(getString(R.string.alert_amount_4), ProductOrder.this).show();
                            return;
                        } else if (amountInt > 60) {
                            new MessageAlertDialog(getString(R.string.alert_amount_12), ProductOrder.this).show();
                            return;
                        }
                    }

                    String block = Uri.encode(((TextView) findViewById(R.id.block_textview)).getText().toString());
                    String floor = Uri.encode(((TextView) findViewById(R.id.floor_textview)).getText().toString());
                    String flat = Uri.encode(((TextView) findViewById(R.id.flat_textview)).getText().toString());

                    String description = ((TextView) findViewById(R.id.description_textview)).getText().toString();
                    try {
                        description = URLEncoder.encode(description, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String address = ((TextView) findViewById(R.id.address_textview)).getText().toString();
                    if (address == null || "".equals(address)) {
                        new MessageAlertDialog(getString(R.string.alert_address_empty), ProductOrder.this).show();
                        return;
                    }
                    try {
                        // The unencoded address is stored under "form_activity" and "address"
                        // before it is encoded for the request.
                        Utils.storeObject(ProductOrder.this, "form_activity", "address", address);
                        address = URLEncoder.encode(address, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String remark = ((TextView) findViewById(R.id.remark_textview)).getText().toString();
                    try {
                        remark = URLEncoder.encode(remark, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The spinner starts before the checks on the account and h, and closes either
                    // when the response arrives or after the task's 8-second wait.
                    processDialogAsyncTask = new ProcessDialogAsyncTask(getString(R.string.update_in_progress));
                    processDialogAsyncTask.execute();

                    // Without a signed-in account the update goes out with user_id -1.
                    int user_id = -1;
                    final HashMap<String, Object> a = getAccount();
                    if (a != null)
                        user_id = (int) a.get("id");

                    // No order has been loaded yet, so there is no order id to update.
                    if (h == null) {
                        return;
                    }

                    // Identity fields come from h as loaded, while name, address, location, price
                    // and amount come from the form; product_name is rebuilt in the same
                    // "[name][name2]" shape that selectOrder splits, and member_type is 10 here
                    // against 00 in the lookups.
                    String url = "http://203.0.113.18/zennonix/UpdateCustomerServlet"
                            + "?id=" + h.get("id")
                            + "&member_type=10"
                            + "&user_id=" + user_id
                            + "&user_name=" + Uri.encode((String) h.get("user_name"))
                            + "&type=" + h.get("type")
                            + "&type2=" + h.get("type2")
                            + "&merchant_id=" + h.get("merchant_id")
                            + "&product_id=" + h.get("product_id")
                            + "&product_name=[" + h.get("name") + "]" + "[" + h.get("name2") + "]"
                            + "&name=" + userName
                            + "&address=" + address
                            + "&region=" + region
                            + "&district=" + district
                            + "&street=" + street
                            + "&start_street_no=" + addressNo0
                            + "&end_street_no=" + addressNo1
                            + "&building=" + building

                            + "&house=" + house

                            + "&block=" + block
                            + "&floor=" + floor
                            + "&flat=" + flat
                            + "&latitude=" + currentLatitude
                            + "&longitude=" + currentLongitude
                            + "&price=" + price
                            + "&amount=" + amount
                            + "&remark=" + remark
                            + "&description=" + description;

                    System.out.println("ProductProductOrderActivity:register button:onClick url = " + url);
                    Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
                        @Override
                        public void onSuccess(HashMap<String, Object> h) {
                            // success is read as an Integer; 1 shows the success dialog and any
                            // other value the failure dialog.
                            int success = (Integer) h.get("success");
                            System.out.println("ProductProductOrderActivity:register button:onClick success = " + success);
                            // Closes the spinner as soon as the server answers instead of waiting
                            // for the task's timeout.
                            if (processDialogAsyncTask != null) {
                                processDialogAsyncTask.close();
                            }
                            if (success == 1) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        new AddPropertySuccessAlertDialog(ProductOrder.this).show();
                                    }
                                });
                            } else {
                                new AddPropertyFailedAlertDialog(ProductOrder.this).show();
                            }
                        }
                    });
                }
            });
        }

        // Each remove button only clears its field; for type, district, amount and address this
        // makes the update's validation stop with a message until the field is filled again.
        View removeTypeButton = findViewById(R.id.remove_type_button);
        if (removeTypeButton != null) {
            removeTypeButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    ((TextView) findViewById(R.id.type_textview)).setText("");
                }
            });
        }

        View removeDistrictButton = findViewById(R.id.remove_district_button);
        if (removeDistrictButton != null) {
            removeDistrictButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    ((TextView) findViewById(R.id.district_textview)).setText("");
                }
            });
        }

        View removeAmountButton = findViewById(R.id.remove_amount_button);
        if (removeAmountButton != null) {
            removeAmountButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    ((TextView) findViewById(R.id.amount_textview)).setText("");
                }
            });
        }

        View removeDescriptionButton = findViewById(R.id.remove_description_button);
        if (removeDescriptionButton != null) {
            removeDescriptionButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    ((TextView) findViewById(R.id.description_textview)).setText("");
                }
            });
        }

        View removeAddressButton = findViewById(R.id.remove_address_button);
        if (removeAddressButton != null) {
            removeAddressButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    ((TextView) findViewById(R.id.address_textview)).setText("");
                }
            });
        }

        View removeVerificationCodeButton = findViewById(R.id.remove_verification_code_button);
        if (removeVerificationCodeButton != null) {
            removeVerificationCodeButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    ((TextView) findViewById(R.id.verification_code_textview)).setText("");
                }
            });
        }

        // Looks up the merchant of the launching item to get its phone number; if the response
        // lacks tel_no, the toString call throws and tel_no stays null.
        String url = "http://203.0.113.18/zennonix/SelectMerchantServlet" + "?id=" + another.get("merchant_id");
        System.out.println("refresh url=" + url);
        Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
            @Override
            public void onSuccess(HashMap<String, Object> h) {
                super.onSuccess(h);
                tel_no = h.get("tel_no").toString();
            }
        });

        // Shows the order at the launching item's own id first.
        selectOrder(0);

    }

    /**
     * These lifecycle overrides only delegate to the superclass; onDestroy additionally logs.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps a checkbox to 1 when checked and 0 otherwise.
     */
    public int getCheck(CheckBox checkBox) {
        if (checkBox.isChecked()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Handles only request code 2122, the location result: country, city and street go into
     * region, district and address, the street is also kept in streetName, and the returned
     * coordinates replace the ones from the order. Missing data or extras throw into the catch,
     * which leaves any fields already set and the rest unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        System.out.println("ProductOrder:onActivityResult request = " + requestCode);
        if (requestCode == 2122) {
            try {
                String countryName = data.getExtras().getString("country_name");
                String cityName = data.getExtras().getString("city_name");
                streetName = data.getExtras().getString("street_name");

                ((TextView) findViewById(R.id.region_textview)).setText(countryName);
                ((TextView) findViewById(R.id.district_textview)).setText(cityName);
                ((TextView) findViewById(R.id.address_textview)).setText(streetName);

                currentLatitude = data.getExtras().getString("latitude");
                currentLongitude = data.getExtras().getString("longitude");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the type labels; picking index which writes type[which], so index 2 writes the type2
     * label. Cancel only closes the dialog.
     */
    private void typeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.type));
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((TextView) findViewById(R.id.type_textview)).setText(type[which]);
            }
        };
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builder.setItems(type, ok);
        builder.setNeutralButton(getString(R.string.cancel), cancel);
        builder.show();
    }

    /**
     * Offers every whole number from min to max, each bound parsed as a double and truncated
     * toward zero; an unparsable bound counts as 0. For min "10.5" and max "13", p0 is 10, s is 3
     * and the list is 10, 11, 12, 13.
     */
    private void priceDialog(String min, String max) {
        int p0 = 0;
        try {
            p0 = (int) Double.parseDouble(min);
        } catch (Exception e) {

        }
        int p1 = 0;
        try {
            p1 = (int) Double.parseDouble(max);
        } catch (Exception e) {

        }

        int s = p1 - p0;
        final String ListStr[] = new String[s + 1];
        for (int i = 0; i <= s; i++) {
            ListStr[i] = "" + (p0 + i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.price));
        // Picking a price also recomputes the total as price times amount with two decimals, for
        // example price 12 and amount "3" give "36.00"; an empty amount gives "0.00".
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((TextView) findViewById(R.id.price_textview)).setText(ListStr[which]);
                // amount_textview is cast to EditText here, so the layout must declare it as an
                // EditText.
                String amountString = ((EditText) findViewById(R.id.amount_textview)).getText().toString();
                if (!"".equals(amountString)) {
                    System.out.println("amount_textview:" + amountString);
                    TextView price_textview2 =
                            findViewById(R.id.price_textview2);
                    if (ListStr[which] != null) {
                        double a = Double.parseDouble((ListStr[which]).replace("$", ""));
                        a *= Double.parseDouble((amountString.toString()).replace("$", ""));
                        price_textview2.setText(new DecimalFormat("0.00").format(a));
                    } else {
                        ((TextView) findViewById(R.id.price_textview2)).setText(new DecimalFormat("0.00").format(0));
                    }
                } else {
                    ((TextView) findViewById(R.id.price_textview2)).setText(new DecimalFormat("0.00").format(0));
                }
            }
        };
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builder.setItems(ListStr, ok);
        builder.setNeutralButton(getString(R.string.cancel), cancel);
        builder.show();
    }

    private void districtDialog() {

    }

    /**
     * Shown after a successful update; its OK button opens Login with request code 2123.
     */
    class AddPropertySuccessAlertDialog extends CustomAlertDialog {

        public AddPropertySuccessAlertDialog(Context context) {
            super(context);
        }

        public String getMessage() {
            return getString(R.string.alert_update_order_success);
        }

        public void setOkButtonOnClick() {
            Intent intent = new Intent(ProductOrder.this, Login.class);
            startActivityForResult(intent, 2123);
            overridePendingTransition(R.drawable.moveout, R.drawable.movein);
        }

        public String getTitle() {
            return "";
        }
    }

    /**
     * Shown when the server reports any success value other than 1; its OK button adds no action.
     */
    class AddPropertyFailedAlertDialog extends CustomAlertDialog {

        public AddPropertyFailedAlertDialog(Context context) {
            super(context);
        }

        public String getMessage() {
            return getString(R.string.alert_update_order_failed);
        }

        public void setOkButtonOnClick() {
        }

        public String getTitle() {
            return "";
        }
    }

    /**
     * One-message alert used by the form validation; its OK button dismisses it.
     */
    class MessageAlertDialog extends CustomAlertDialog {

        String message = null;

        public MessageAlertDialog(String s, Context context) {
            super(context);
            message = s;
        }

        public String getMessage() {
            return message;
        }

        public void setOkButtonOnClick() {
            dismiss();
        }

        public String getTitle() {
            return "";
        }
    }

    /**
     * Shows a modal spinner through the shared progressDialog while an update is in flight.
     * onPreExecute runs on the UI thread before doInBackground, and the spinner is closed by
     * close(), called either by the update response or by doInBackground after its wait.
     */
    public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {

        String message = "";

        public ProcessDialogAsyncTask(String message) {
            super();
            this.message = message;
        }

        /**
         * Cancels any spinner still showing from an earlier task so only one is up, then shows an
         * indeterminate, non-cancelable one with this task's message.
         */
        protected void onPreExecute() {
            System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                progressDialog = null;
            }

            progressDialog = ProgressDialog.show(ProductOrder.this, "", message, true, false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 001");
        }

        // keeps the progress dialog up for at most 8 seconds
        protected Object doInBackground(String... aurl) {
            System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");
            try {
                Thread.sleep(8000);
            } catch (Exception e) {
            }
            // If the response already closed the dialog, progressDialog is null and this call does
            // nothing.
            close();
            return null;
        }

        /**
         * Dismisses the shared dialog and sets the field to null, so a second call, from either
         * the response or the timeout, finds nothing to close.
         */
        public void close() {

            if (progressDialog != null) {
                progressDialog.dismiss();
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                progressDialog = null;
            }
        }

        protected void onPostExecute(Object result) {

        }
    }
}
