/*
 * Shows an order confirmation screen for a ride booking and submits the order. onCreate reads the
 * booking details from intent extras, URL-decoding each one, and starts updateDistanceAndPrice.
 * That request fills price, road_distance, duration and the two latlng fields and shows them. The
 * submit listener reads those same fields and only sends the insert request when distance, price
 * and duration all parse to nonzero values, so the distance reply has to arrive first.
 * ProcessDialogAsyncTask keeps a spinner up while the insert runs, and the inner dialog classes
 * report the result.
 */
package com.zennonix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import common.ListHttpResponseHandler;
import common.Utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Activity whose fields act as shared state between onCreate, the distance reply callback and the
 * submit click handler.
 */
public class Confirm extends Base {
    /**
     * Holds at most one dialog at a time: ProcessDialogAsyncTask replaces any existing one when it
     * starts, and close() sets this back to null.
     */
    ProgressDialog progressDialog;

    String merchant_name;
    String merchant_tel_no;
    String from_region;
    String from_address;
    String to_region;
    String to_address;
    String passenger_amount;
    String via;
    String via2;
    String stop;
    String booking_time;
    String return_time;
    String custom_price;

    /**
     * Stays "-1" unless onActivityResult with request code 2122 supplies coordinates; sent
     * unchanged as latitude and longitude in the insert request.
     */
    String currentLatitude = "-1";
    String currentLongitude = "-1";
    ProcessDialogAsyncTask processDialogAsyncTask = null;
    String tel_no = null;
    String country_code = null;
    String email = null;
    /**
     * Account id read in onCreate; -1 only until then, because a failed read sends the user to
     * login and ends the activity.
     */
    int mid = -1;
    int service_type = 0;
    String remark = "";
    String from_latlng;
    String to_latlng;
    /**
     * Starts empty so the distance reply can fill it; if a numeric custom_price was stored first,
     * the reply keeps that value.
     */
    String price = "";
    /**
     * Raw strings from the distance reply. They stay empty until it arrives, and submit then
     * parses them to 0 and refuses to send.
     */
    String road_distance = "";
    String duration = "";
    int merchant_id = -1;
    String merchant_license;
    /**
     * Sent as the coin parameter of the insert request.
     */
    int use_coin = 0;
    /**
     * Set from the "port" extra. -1 means no via stop: the distance query then omits via and the
     * insert sends an empty via.
     */
    int currentViaId = -1;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try{
            // A missing account or a missing or non-Integer id throws here. The user is then sent
            // to Login with request code 2123, and the return skips all of the setup below,
            // including setContentView.
            this.mid = (Integer) getAccount().get("id");
        }catch (Exception e){
            e.printStackTrace();
            Intent intent = new Intent(Confirm.this, Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 2123);
            finish();
            return;
        }


        // Defaults to 0 when the extra is absent; it selects the labels and the return-time row
        // further down.
        this.service_type = getIntent().getIntExtra("service_type", 0);

        from_region = getIntent().getStringExtra("from_region");
        if(from_region != null) {
            try {
                // Each text extra is decoded the same way; if decoding fails, the field keeps the
                // still-encoded value.
                from_region = URLDecoder.decode(from_region, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        from_address = getIntent().getStringExtra("from_address");
        if(from_address != null) {
            try {
                from_address = URLDecoder.decode(from_address, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        to_region = getIntent().getStringExtra("to_region");
        if(to_region != null) {
            try {
                to_region = URLDecoder.decode(to_region, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        to_address = getIntent().getStringExtra("to_address");
        if(to_address != null) {
            try {
                to_address = URLDecoder.decode(to_address, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A missing or empty via shows a placeholder string and leaves via2 null. Otherwise via
        // holds the decoded display text, and via2 is read raw for the distance query. Because
        // via2 is read inside the try, a decoding failure leaves it null.
        via = getIntent().getStringExtra("via");
        if (via == null || "".equals(via)) {
            via = getString(R.string.port99);
            via2 = null;
        } else {
            try {
                via = URLDecoder.decode(via, "UTF-8");
                via2 = getIntent().getStringExtra("via2");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        currentViaId = getIntent().getIntExtra("port", -1);
        // stop falls back to "0" when absent, so both the display and the queries always have a
        // value.
        stop = getIntent().getStringExtra("stop");
        if(stop != null) {
            try {
                stop = URLDecoder.decode(stop, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else {
            stop = "0";
        }
        passenger_amount = getIntent().getStringExtra("passenger_amount");
        if(passenger_amount != null) {
            try {
                passenger_amount = URLDecoder.decode(passenger_amount, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        booking_time = getIntent().getStringExtra("booking_time");
        if(booking_time != null) {
            try {
                booking_time = URLDecoder.decode(booking_time, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return_time = getIntent().getStringExtra("return_time");
        if(return_time != null) {
            try {
                return_time = URLDecoder.decode(return_time, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // remark is never null afterwards; it is "" when the extra is missing.
        String remarkExtra = getIntent().getStringExtra("remark");
        if(remarkExtra != null) {
            try {
                remark = URLDecoder.decode(remarkExtra, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else {
            remark = "";
        }

        // Re-encodes the decoded values for the distance query. A null field makes encode throw
        // and the local becomes null, which concatenates as the text "null". Spaces become "+", so
        // "A B" is sent as "A+B".
        String fromRegion;
        try {
            fromRegion = URLEncoder.encode(this.from_region, "UTF-8");
        } catch (Exception ex) {
            fromRegion = null;
            ex.printStackTrace();
        }

        String fromAddress;
        try {
            fromAddress = URLEncoder.encode(this.from_address, "UTF-8");
        } catch (Exception ex) {
            fromAddress = null;
            ex.printStackTrace();
        }

        String toRegion;
        try {
            toRegion = URLEncoder.encode(this.to_region, "UTF-8");
        } catch (Exception ex) {
            toRegion = null;
            ex.printStackTrace();
        }

        String toAddress;
        try {
            toAddress = URLEncoder.encode(this.to_address, "UTF-8");
        } catch (Exception ex) {
            toAddress = null;
            ex.printStackTrace();
        }

        String bookingTime;
        try {
            bookingTime = URLEncoder.encode(booking_time, "UTF-8");
        } catch (Exception ex) {
            bookingTime = null;
            ex.printStackTrace();
        }

        String returnTime;
        try {
            returnTime = URLEncoder.encode(return_time, "UTF-8");
        } catch (Exception ex) {
            returnTime = null;
            ex.printStackTrace();
        }

        // custom_price is passed as the price parameter of the distance query whenever it is
        // non-empty after decoding.
        custom_price = getIntent().getStringExtra("custom_price");
        if(custom_price != null) {
            try {
                custom_price = URLDecoder.decode(custom_price, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (currentViaId == -1) {
            // Region and address are joined with no separator into one from_address and one
            // to_address parameter; port -1 is sent as-is.
            updateDistanceAndPrice(mid, service_type, fromRegion + fromAddress, toRegion + toAddress,
                    bookingTime, returnTime, null, -1, stop, passenger_amount, custom_price);
        } else {
            // With a port set, via2 is encoded only if it is non-empty. An empty via2 passes null,
            // so updateDistanceAndPrice takes its no-via branch while still sending the port.
            String viaAddress = null;
            if (via2 != null && !"".equals(via2)) {
                try {
                    viaAddress = URLEncoder.encode(via2, "UTF-8");
                } catch (Exception ex) {
                    viaAddress = null;
                    ex.printStackTrace();
                }
            }
            updateDistanceAndPrice(mid, service_type, fromRegion + fromAddress, toRegion + toAddress,
                    bookingTime, returnTime, viaAddress, currentViaId, stop, passenger_amount, custom_price);
        }

        // merchant_id defaults to -1 and is sent as-is in the insert request.
        merchant_id = getIntent().getIntExtra("merchant_id", -1);
        merchant_name = getIntent().getStringExtra("merchant_name");
        if(merchant_name != null) {
            try {
                merchant_name = URLDecoder.decode(merchant_name, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        merchant_tel_no = getIntent().getStringExtra("merchant_tel_no");
        if(merchant_tel_no != null) {
            try {
                merchant_tel_no = URLDecoder.decode(merchant_tel_no, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        merchant_license = getIntent().getStringExtra("merchant_license");
        if(merchant_license != null) {
            try {
                merchant_license = URLDecoder.decode(merchant_license, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The layout is set after the distance request starts; the reply reaches the views through
        // runOnUiThread.
        setContentView(R.layout.confirm);
        ((TextView) findViewById(R.id.title_textview)).setText(R.string.title_order_confirmation);

        // A service_type outside these four constants leaves the label with the layout's own text.
        if(this.service_type == SERVICE_TYPE_ONE_WAY) {
            ((TextView) findViewById(R.id.service_type_textview)).setText(getString(R.string.service_type0));
        }else if(this.service_type == SERVICE_TYPE_TWO_WAY) {
            ((TextView) findViewById(R.id.service_type_textview)).setText(getString(R.string.service_type1));
        }else if(this.service_type == SERVICE_TYPE_CHARTERED) {
            ((TextView) findViewById(R.id.service_type_textview)).setText(getString(R.string.service_type2));
        }else if(this.service_type == SERVICE_TYPE_LINE) {
            ((TextView) findViewById(R.id.service_type_textview)).setText(getString(R.string.service_type3));
        }

        ((TextView) findViewById(R.id.from_address_textview)).setText(from_region + " " + from_address);
        ((TextView) findViewById(R.id.to_address_textview)).setText(to_region + " " + to_address);

        ((TextView) findViewById(R.id.via_textview)).setText(via);
        ((TextView) findViewById(R.id.stop_textview)).setText(stop);
        ((TextView) findViewById(R.id.passenger_amount_textview)).setText(passenger_amount);

        ((TextView) findViewById(R.id.booking_time_textview)).setText(booking_time);

        // The return-time row is filled only for these three types. Chartered reuses the row with
        // a booking-hour label, and one-way keeps the layout defaults.
        if(this.service_type == SERVICE_TYPE_TWO_WAY) {
            ((TextView) findViewById(R.id.title_return_time)).setText(getString(R.string.return_time));
            ((TextView) findViewById(R.id.return_time_textview)).setText(return_time);
        }else if(this.service_type == SERVICE_TYPE_CHARTERED) {
            ((TextView) findViewById(R.id.title_return_time)).setText(getString(R.string.booking_hour));
            ((TextView) findViewById(R.id.return_time_textview)).setText(return_time);
        }else if(this.service_type == SERVICE_TYPE_LINE) {
            ((TextView) findViewById(R.id.title_return_time)).setText(getString(R.string.return_time));
            ((TextView) findViewById(R.id.return_time_textview)).setText(return_time);
        }

        ((TextView) findViewById(R.id.remark_textview)).setText(remark);
        ((TextView) findViewById(R.id.merchant_name_textview)).setText(merchant_name);

        // parseInt acts only as a check. An integer string such as "350" is shown and stored as
        // price, while "350.5" or null throws, is ignored, and leaves price empty for the distance
        // reply to fill.
        try {
            Integer.parseInt(custom_price);
            price = custom_price;
            ((TextView) findViewById(R.id.price_textview)).setText(price);
        }catch (Exception ex){

        }

        // tel_no must have at least four characters, because submit cuts off its last four with
        // substring.
        this.email = (String) getAccount().get("email");
        this.tel_no = (String) getAccount().get("tel_no");
        this.country_code = (String) getAccount().get("country_code");
        initButton();

        View v = findViewById(R.id.submit_button);
        if(v != null) {
            // Builds the insert request from the current fields. Each local below shadows the
            // field of the same name and falls back to "" (or "0") if encoding fails.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("register button:onClick");
                    if(price == null)
                        return;
                    String from_region = "";
                    try {
                        from_region = java.net.URLEncoder.encode(Confirm.this.from_region, "UTF-8");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    String from_address = "";
                    try {
                        from_address = java.net.URLEncoder.encode(Confirm.this.from_address, "UTF-8");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    String to_region = "";
                    try {
                        to_region = java.net.URLEncoder.encode(Confirm.this.to_region, "UTF-8");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    String to_address = "";
                    try {
                        to_address = java.net.URLEncoder.encode(Confirm.this.to_address, "UTF-8");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    String via = "";
                    // via is sent only when a port was chosen, and it carries the decoded display
                    // text from the via extra, not via2.
                    if (currentViaId != -1) {
                        try {
                            via = java.net.URLEncoder.encode(Confirm.this.via, "UTF-8");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    String stop = "0";
                    try {
                        stop = java.net.URLEncoder.encode(Confirm.this.stop, "UTF-8");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The parsed double is used only for the zero check; the URL sends the field's
                    // original string.
                    double price = 0;
                    try {
                        price = Double.parseDouble(Confirm.this.price);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    String booking_time = "";
                    try{
                        // booking_time is sent only if its first four characters parse as an
                        // integer. A null value, a shorter value or a non-numeric prefix throws,
                        // and the parameter goes out empty.
                        Integer.parseInt(Confirm.this.booking_time.substring(0, 4));
                        booking_time = java.net.URLEncoder.encode(Confirm.this.booking_time, "UTF-8");
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    String return_time = "";
                    try{
                        return_time = java.net.URLEncoder.encode(Confirm.this.return_time, "UTF-8");
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    String remark = "";
                    try{
                        remark = java.net.URLEncoder.encode(Confirm.this.remark, "UTF-8");
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    String merchant_name = "";
                    try{
                        merchant_name = java.net.URLEncoder.encode(Confirm.this.merchant_name, "UTF-8");
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    String merchant_tel_no = "";
                    try{
                        merchant_tel_no = java.net.URLEncoder.encode(Confirm.this.merchant_tel_no, "UTF-8");
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    String merchant_license = "";
                    try{
                        merchant_license = java.net.URLEncoder.encode(Confirm.this.merchant_license, "UTF-8");
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    double road_distance = 0;
                    try{
                        road_distance = Double.parseDouble(Confirm.this.road_distance);
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    double duration = 0;
                    try{
                        duration = Double.parseDouble(Confirm.this.duration);
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    // A zero in any of the three blocks the order. This also covers a distance
                    // reply that has not arrived yet, because empty strings parse to 0. The parsed
                    // values are shown and the alert is raised.
                    if(road_distance == 0 || price == 0 || duration == 0) {
                        ((TextView) findViewById(R.id.price_textview)).setText(String.valueOf(price));
                        ((TextView) findViewById(R.id.distance_textview)).setText(String.valueOf(road_distance));
                        new DistanceFailedAlertDialog(Confirm.this.getString(R.string.alert_distance_calculate_failed), Confirm.this).show();
                        return;
                    }

                    // The spinner appears before the request and is removed either by onSuccess or
                    // by the task's own timed close, whichever comes first.
                    processDialogAsyncTask = new ProcessDialogAsyncTask(getString(R.string.upload_in_progress));
                    processDialogAsyncTask.execute();
                    // Both are fixed at "0", the same values the distance query sends.
                    String member_type = "0";
                    String device_type = "0";
                    // name and user_name carry the phone number with its last four digits masked
                    String url = "http://203.0.113.10/zennonix/InsertCustomerServlet?"
                            + "member_type=" + member_type
                            + "&device_type=" + device_type
                            + "&user_id=" + (Integer) getAccount().get("id")
                            + "&service_type=" + Confirm.this.service_type
                            + "&country=" + Confirm.this.country_code
                            + "&name=" + Confirm.this.country_code + " " + Confirm.this.tel_no.substring(0, Confirm.this.tel_no.length()-4) + "xxxx"
                            + "&user_name=" + Confirm.this.country_code + " " + Confirm.this.tel_no.substring(0, Confirm.this.tel_no.length()-4) + "xxxx"
                            + "&user_tel_no=" + Confirm.this.country_code + Confirm.this.tel_no
                            + "&from_region=" + from_region
                            + "&to_region=" + to_region
                            + "&from_address=" + from_address
                            + "&to_address=" + to_address
                            + "&from_latlng=" + Confirm.this.from_latlng
                            + "&to_latlng=" + Confirm.this.to_latlng
                            + "&via=" + via
                            + "&port=" + Confirm.this.currentViaId
                            + "&stop=" + stop
                            + "&latitude=" + Confirm.this.currentLatitude
                            + "&longitude=" + Confirm.this.currentLongitude
                            + "&passenger_amount=" + Confirm.this.passenger_amount
                            + "&booking_time=" + booking_time
                            + "&return_time=" + return_time
                            + "&remark=" + remark
                            + "&merchant_id=" + Confirm.this.merchant_id
                            + "&merchant_name=" + merchant_name
                            + "&merchant_tel_no=" + merchant_tel_no
                            + "&merchant_license=" + merchant_license
                            + "&price=" + Confirm.this.price
                            + "&road_distance=" + Confirm.this.road_distance
                            + "&duration=" + Confirm.this.duration
                            + "&coin=" + use_coin
                            ;
                    System.out.println("url = " + url);
                    // The handler is keyed on "data". The map callback reads success and id from
                    // the reply.
                    Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
                        @Override
                        public void onSuccess(HashMap<String, Object> map) {
                            // Both values are unboxed directly, so a reply without success or id
                            // throws here before the dialog is closed.
                            int success = (int) map.get("success");
                            System.out.println("success = " + success);
                            int id = (int) map.get("id");
                            // The returned id is stored under "Base"/"customer_id" before success
                            // is checked, so it is stored even when the order fails.
                            Utils.storeObject(Confirm.this, "Base", "customer_id", String.valueOf(id));

                            if(processDialogAsyncTask != null) {
                                processDialogAsyncTask.close();
                            }
                            // Only a success value of exactly 1 counts as an accepted order;
                            // anything else shows the failure dialog.
                            if(success == 1) {
                                new OrderSuccessAlertDialog(Confirm.this).show();
                            }else {
                                new OrderFailedAlertDialog(Confirm.this).show();
                            }
                        }
                    });
                }
            });
        }

        // Underlines the whole text by spanning from 0 to its length. The same steps are repeated
        // for rate_textview below.
        TextView tv = findViewById(R.id.fee_textview);
        tv.setTextColor(getResources().getColor(R.color.white));
        SpannableString s = new SpannableString(tv.getText().toString());
        s.setSpan(new UnderlineSpan(), 0, tv.getText().toString().length(), 0);
        tv.setText(s);
        Rect bounds = new Rect();
        Paint textPaint = tv.getPaint();
        textPaint.getTextBounds(tv.getText().toString(), 0, tv.getText().toString().length(), bounds);
        int textWidth = bounds.width();
        View iv = findViewById(R.id.fee_textview);
        if(iv != null) {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the fee page outside the app through an ACTION_VIEW intent.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/index.jsp#outer_div1"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        // Same underline treatment as the fee link; tapping it opens RateList inside the app.
        tv = findViewById(R.id.rate_textview);
        tv.setTextColor(getResources().getColor(R.color.white));
        s = new SpannableString(tv.getText().toString());
        s.setSpan(new UnderlineSpan(), 0, tv.getText().toString().length(), 0);
        tv.setText(s);
        bounds = new Rect();
        textPaint = tv.getPaint();
        textPaint.getTextBounds(tv.getText().toString(), 0, tv.getText().toString().length(), bounds);
        textWidth = bounds.width();
        iv = findViewById(R.id.rate_textview);
        if(iv != null) {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Confirm.this, RateList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("UpdatePostActivity:onDestroy");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }



    /**
     * Converts a checkbox state to 1 or 0.
     */
    public int getCheck(CheckBox cb) {
        if(cb.isChecked())
            return 1;
        else
            return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("TransactionActivity:onActivityResult request = " + requestCode);
        // Only request 2122 is handled. Null data or missing extras throw, the exception is
        // caught, and the coordinates keep their previous values. Other codes, including the login
        // request 2123, are ignored.
        if (requestCode == 2122) {
            try {
                currentLatitude = data.getExtras().getString("latitude");
                currentLongitude = data.getExtras().getString("longitude");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the distance servlet about a trip. The caller must pass the address, time and via
     * values already URL-encoded. There are four URL variants: via is included only when via_text
     * is non-null, and price only when it is non-empty. port, stop and passenger_amount are always
     * sent.
     */
    public void updateDistanceAndPrice(int member_id, int service_type, String from_address, String to_address,
                                       String booking_time, String return_time,
                                       String via_text, int port, String stop, String passengerText,
                                       String price) {
        String url;
        if (via_text == null) {
            if (price != null && !price.isEmpty()) {
                url = "http://203.0.113.10/zennonix/SelectDistanceServlet?member_type=0&device_type=0&member_id="+member_id+"&from_address="+from_address+"&to_address="+to_address+
                        "&service_type="+service_type+"&booking_time="+booking_time+"&return_time="+return_time
                        +"&port="+port
                        +"&stop="+stop+"&passenger_amount="+passengerText+"&price="+price;
            } else {
                url = "http://203.0.113.10/zennonix/SelectDistanceServlet?member_type=0&device_type=0&member_id="+member_id+"&from_address="+from_address+"&to_address="+to_address+
                        "&service_type="+service_type+"&booking_time="+booking_time+"&return_time="+return_time
                        +"&port="+port
                        +"&stop="+stop+"&passenger_amount="+passengerText;
            }
        } else {
            // Prefixing "" has no effect on the value, since via_text is non-null in this branch.
            String via = "" + via_text;
            if (price != null && !price.isEmpty()) {
                url = "http://203.0.113.10/zennonix/SelectDistanceServlet?member_type=0&device_type=0&member_id="+member_id+"&from_address="+from_address+"&to_address="+to_address+
                        "&service_type="+service_type+"&booking_time="+booking_time+"&return_time="+return_time
                        + "&via="+via
                        +"&port="+port
                        +"&stop="+stop+"&passenger_amount="+passengerText+"&price="+price;
            } else {
                url = "http://203.0.113.10/zennonix/SelectDistanceServlet?member_type=0&device_type=0&member_id="+member_id+"&from_address="+from_address+"&to_address="+to_address+
                        "&service_type="+service_type+"&booking_time="+booking_time+"&return_time="+return_time
                        + "&via="+via
                        +"&port="+port
                        +"&stop="+stop+"&passenger_amount="+passengerText;
            }
        }
        System.out.println("url = " + url);
        // The reply is handled on the UI thread because the callback updates views and the shared
        // fields.
        Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                System.out.println("success 000");
                runOnUiThread(
                        new Runnable() {
                            public void run() {
                                try{
                                    // Only the first row of "data" is used. An empty list changes
                                    // nothing, and any exception below is swallowed, so the screen
                                    // keeps its earlier values.
                                    List<HashMap<String, Object>> map_list = Utils.getData(response, "data");
                                    if(!map_list.isEmpty()) {
                                        HashMap<String, Object> map = map_list.get(0);
                                        // A missing latlng is stored as "" so that the insert
                                        // request sends no "null" text.
                                        Confirm.this.from_latlng = (String) map.get("from_latlng");
                                        if(Confirm.this.from_latlng == null)
                                            Confirm.this.from_latlng = "";
                                        Confirm.this.to_latlng = (String) map.get("to_latlng");
                                        if(Confirm.this.to_latlng == null)
                                            Confirm.this.to_latlng = "";
                                        String road_distance1 = (String) map.get("road_distance");
                                        String duration1 = (String) map.get("duration");
                                        String price_per_km = (String) map.get("price_per_km");
                                        String price_per_km_night = (String) map.get("price_per_km_night");
                                        String price1 = (String) map.get("price");
                                        String price_rmb = (String) map.get("price_rmb");

                                        // Each value falls back to 0 when it is missing or does
                                        // not parse. The check below then treats that as a failed
                                        // calculation.
                                        double price = 0;
                                        try {
                                            price = Double.parseDouble(price1);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        double road_distance = 0;
                                        try {
                                            road_distance = Double.parseDouble(road_distance1);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        double duration = 0;
                                        try {
                                            duration = Double.parseDouble(duration1);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        // On failure, the raw price and distance are shown only
                                        // when the reply's price parses to exactly zero. The alert
                                        // follows and the fields keep their previous values, so
                                        // submit stays blocked.
                                        if(road_distance == 0 || price == 0 || duration == 0) {
                                            if(Double.parseDouble(price1) == 0) {
                                                ((TextView) findViewById(R.id.price_textview)).setText(price1);
                                                ((TextView) findViewById(R.id.distance_textview)).setText(road_distance1);
                                            }
                                            new DistanceFailedAlertDialog(Confirm.this.getString(R.string.alert_distance_calculate_failed), Confirm.this).show();
                                            return;
                                        }

                                        // Keeps a price that was already set from a numeric
                                        // custom_price; the servlet's price fills it only when it
                                        // is empty.
                                        if (Confirm.this.price == null || "".equals(Confirm.this.price)) {
                                            Confirm.this.price = price1;
                                        }
                                        // The raw strings are stored for submit. The view shows
                                        // the duration divided by 60 through Base.duration_df, so
                                        // 1800 becomes 30.
                                        Confirm.this.duration = duration1;
                                        Confirm.this.road_distance = road_distance1;
                                        ((TextView) findViewById(R.id.distance_textview)).setText(road_distance1);
                                        ((TextView) findViewById(R.id.duration_textview)).setText(Base.duration_df.format(duration / 60));
                                        ((TextView) findViewById(R.id.price_textview)).setText(Confirm.this.price);
                                        ((TextView) findViewById(R.id.price_textview2)).setText(price_rmb);

                                        // An empty price_per_km switches the label to a
                                        // price-changed notice and hides the per-km rows. A null
                                        // value takes the else branch instead, because
                                        // "".equals(null) is false.
                                        if("".equals(price_per_km)) {
                                            ((TextView) findViewById(R.id.title_price_per_km_textview)).setText(R.string.price_changed);
                                            findViewById(R.id.title_price_per_km_night_textview).setVisibility(View.GONE);
                                            findViewById(R.id.price_per_km_textview).setVisibility(View.GONE);
                                            findViewById(R.id.price_per_km_night_textview).setVisibility(View.GONE);
                                        } else {
                                            // Chartered trips relabel the rate as per hour and
                                            // hide the night-rate rows; the rate text is set
                                            // either way.
                                            if(service_type == SERVICE_TYPE_CHARTERED) {
                                                ((TextView) findViewById(R.id.title_price_per_km_textview)).setText(R.string.price_per_hour);
                                                findViewById(R.id.title_price_per_km_night_textview).setVisibility(View.GONE);
                                                findViewById(R.id.price_per_km_night_textview).setVisibility(View.GONE);
                                            }
                                            ((TextView) findViewById(R.id.price_per_km_textview)).setText(price_per_km);
                                            ((TextView) findViewById(R.id.price_per_km_night_textview)).setText(price_per_km_night);
                                        }
                                    }
                                }catch(Exception ex) {
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Shows a spinner dialog through the activity's shared progressDialog field. The dialog is
     * removed by close(), which can be called both from the background step and from outside.
     */
    public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {
        String message = "";

        public ProcessDialogAsyncTask(String message) {
            this.message = message;
        }

        /**
         * Cancels any dialog still showing, then opens an indeterminate dialog that cannot be
         * cancelled by the user (the true and false arguments).
         */
        protected void onPreExecute() {
            System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");
            if(Confirm.this.progressDialog != null) {
                if(Confirm.this.progressDialog.isShowing()) {
                    Confirm.this.progressDialog.cancel();
                }
                Confirm.this.progressDialog = null;
            }
            Confirm.this.progressDialog = ProgressDialog.show(Confirm.this, "", this.message, true, false);
            Confirm.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        // closes the progress dialog on its own after 8 seconds
        protected Object doInBackground(String... args) {
            try {
                // An interrupted sleep is ignored, and the dialog is closed early in that case.
                Thread.sleep(8000);
            } catch (Exception e) {

            }
            close();
            return null;
        }

        /**
         * Dismisses, cancels if it is still showing, and clears the field, so a second call,
         * whether from the timer or from onSuccess, does nothing.
         */
        public void close() {
            if (Confirm.this.progressDialog != null) {
                Confirm.this.progressDialog.dismiss();
                if(Confirm.this.progressDialog.isShowing()) {
                    Confirm.this.progressDialog.cancel();
                }
                Confirm.this.progressDialog = null;
            }
        }

        protected void onPostExecute(Object o) {
        }
    }

    /**
     * Reports an accepted order. OK clears the stored "Order"/"customer_id". A logged-in user then
     * goes to Order; otherwise Login opens with request 2123.
     */
    class OrderSuccessAlertDialog extends CustomAlertDialog {
        public OrderSuccessAlertDialog(Context cont) {
            super(cont);
        }

        @Override
        public String getMessage() {
            return getString(R.string.alert_order_success);
        }

        @Override
        public void setOkButtonOnClick() {
            Utils.storeObject(Confirm.this, "Order", "customer_id", null);
            if(getAccount() != null) {
                Utils.storeObject(Confirm.this, "Order", "customer_id", null);
                Intent intent = new Intent(Confirm.this, Order.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }else {
                Intent intent = new Intent(Confirm.this, Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 2123);
            }
        }

        @Override
        public String getTitle() {
            return "";
        }
    }

    /**
     * Reports a rejected order; OK does nothing beyond the base dialog's own behaviour.
     */
    class OrderFailedAlertDialog extends CustomAlertDialog {
        public OrderFailedAlertDialog(Context cont) {
            super(cont);
        }

        @Override
        public String getMessage() {
            return getString(R.string.alert_order_failed);
        }

        @Override
        public void setOkButtonOnClick() {
        }

        @Override
        public String getTitle() {
            return "";
        }
    }

    /**
     * Shows any message passed in, with an empty title; OK only dismisses it.
     */
    class MessageAlertDialog extends CustomAlertDialog {
        String message;

        public MessageAlertDialog(String message, Context cont) {
            super(cont);
            this.message = message;
        }

        @Override
        public String getMessage() {
            return this.message;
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
     * Shown whenever distance, price or duration comes out zero, both in the distance reply and at
     * submit; OK only dismisses it.
     */
    class DistanceFailedAlertDialog extends CustomAlertDialog {
        String message;

        public DistanceFailedAlertDialog(String message, Context cont) {
            super(cont);
            this.message = message;
        }

        @Override
        public String getMessage() {
            return this.message;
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
}
