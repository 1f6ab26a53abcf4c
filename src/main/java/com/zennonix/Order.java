/*
 * Shows one ride order to the passenger and keeps it current by fetching it from the server and
 * repainting the screen. onCreate finds the order id in the launching intent or in stored
 * preferences, wires the buttons and calls updateOrder, which parses the reply on the UI thread.
 * updateOrder saves the fetched record in the shared field another, and the click handlers and
 * dialogs read their data from it. While the activity is resumed, an UpdateThread calls
 * updateOrder every 20 seconds; onPause stops it, and so does an order that reaches the finished
 * status. Accept and cancel requests, and a return from the payment screen (request code 1000),
 * each trigger another updateOrder.
 */
package com.zennonix;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zennonix.wxapi.WXPayEntry;

import common.Common;
import common.ImageHttpResponseHandler;
import common.ListHttpResponseHandler;
import common.Utils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Order extends Base implements ICommon {
	/**
	 * Error code the server puts on an order record or a status-update reply when the order has
	 * been cancelled; updateOrder and both status-update handlers show DriverCancelAlertDialog
	 * when they see it.
	 */
	private static final String ERROR_CODE_ORDER_CANCEL = "004";
	private static final String ERROR_CODE_ORDER_NOT_PAID = "005";
	/**
	 * Set to true while an accept or cancel status request is in flight and back to false when
	 * that request answers, whether it succeeds or fails.
	 */
	boolean isLockButton = false;
	/**
	 * Spinner shared with ProcessDialogAsyncTask; onPreExecute replaces any dialog already
	 * showing, and close() dismisses it and sets it back to null.
	 */
	ProgressDialog progressDialog;
	/**
	 * Request code passed to requestPermissions when asking for CALL_PHONE, both at startup and
	 * from the phone button.
	 */
	public static final int PERMISSION_CALL = 0x3E8;
	double rate = -1;
	/**
	 * Driver phone number with a leading "+", used by the phone button. It stays null until an
	 * order with a driver has been loaded, and a change in its value triggers a new fetch of the
	 * driver's details.
	 */
	String tel_no = null;
	/**
	 * Coordinates are kept as strings. "-1" means unset; they are filled from the order record or
	 * from a result with request code 2122.
	 */
	String currentLatitude = "-1";
	String currentLongitude = "-1";
	ProcessDialogAsyncTask processDialogAsyncTask = null;
	/**
	 * Latest order record, taken from the first entry of the server's "data" list. It is null
	 * until the first successful fetch, and the click handlers and dialogs read fields from it
	 * directly, so they depend on a fetch having filled it.
	 */
	HashMap<String, Object> another = null;
	/**
	 * Merchant id from the previous fetch, or -1 if none has been seen yet; updateOrder plays a
	 * notification sound when this value changes.
	 */
	int last_merchant_id = -1;
	/**
	 * Order id to query. A value of -1 makes updateOrder fall back to asking for the user's latest
	 * order.
	 */
	int customer_id = -1;
	/**
	 * Merchant status from the last fetch; it is sent back as last_merchant_status on the next
	 * request and is -1 before the first one.
	 */
	int driver_status = -1;
	/**
	 * Account id from getAccount, sent as user_id when querying the latest order and passed to
	 * Common.createFirebase.
	 */
	int mid = -1;
	/**
	 * Polling thread that exists only between onResume and onPause, or until an order finishes.
	 */
	UpdateThread thread = null;
	/**
	 * Picks the query by case. If customer_id is already known (say 57), the request is for id=57.
	 * If it is -1 and either isQueryOrder is true or no record exists yet, the request is for
	 * user_id=mid with start=0&end=1, meaning only the newest order. Otherwise the id is copied
	 * from another into customer_id, so later calls take the first branch.
	 */
	public void updateOrder(boolean isQueryOrder) {
		String url=null;
		if (customer_id != -1) {
			url="http://203.0.113.10/zennonix/SelectCustomerServlet?member_type=0&device_type=0" + "&id=" + customer_id + "&last_merchant_status=" + driver_status;
		} else	if (isQueryOrder || another == null) {
			url="http://203.0.113.10/zennonix/SelectCustomerServlet?member_type=0&device_type=0" + "&user_id=" + mid +"&last_merchant_status=" + driver_status +"&start=0&end=1";
		} else {
			customer_id = (Integer) another.get("id");
			url="http://203.0.113.10/zennonix/SelectCustomerServlet?member_type=0&device_type=0" + "&id=" + customer_id + "&last_merchant_status=" + driver_status;
		}
		System.out.println("url = " + url);
		// The reply arrives on the HTTP callback, and all parsing and view work is posted to the
		// UI thread.
		Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
			
		    @Override  
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {  
		    	System.out.println("success 000");
		    	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// One try block covers the whole refresh. A missing key or a wrong type
						// stops it at that point with no message, and the views already updated
						// stay as they are.
						try {
							List<HashMap<String, Object>> orders = Utils.getData(response, "data");
							// An empty list leaves another and the screen untouched.
							if (orders.isEmpty()) {
								return;
							}
							// another is replaced before anything else, so click handlers see the
							// newest record even if a later step fails.
							another = orders.get(0);
							// A cancelled order shows its dialog and stops here, so no views are
							// repainted for it.
							if (ERROR_CODE_ORDER_CANCEL.equals((String) another.get("error_code"))) {
								DriverCancelAlertDialog driverCancelAlertDialog = new DriverCancelAlertDialog(Order.this);
								driverCancelAlertDialog.show();
								return;
							}
							// This local shadows the field, which keeps its previous value. The id
							// is saved under "Order"/"customer_id" so a later onCreate without an
							// extra can reopen the same order; onDestroy clears it again.
							int customer_id = (Integer) another.get("id");
							Utils.storeObject(Order.this, "Order", "customer_id", String.valueOf(customer_id));
							int merchant_id = (Integer) another.get("merchant_id");
							// The first fetch only records the merchant. For example, -1 then 12
							// is silent, but a later 12 then 15 plays the default notification
							// sound once.
							if (last_merchant_id == -1) {
								last_merchant_id = merchant_id;
							} else if (merchant_id != last_merchant_id) {
								last_merchant_id = merchant_id;
								// If the sound fails, the error is only logged and the refresh
								// carries on.
								try {
									Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
									r.play();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							int service_type = (Integer) another.get("service_type");
							String from_region = (String) another.get("from_region");
							String from_address = (String) another.get("from_address");
							String to_region = (String) another.get("to_region");
							String to_address = (String) another.get("to_address");
							int port = (Integer) another.get("port");
							int stop = (Integer) another.get("stop");
							currentLatitude = (String) another.get("latitude");
							currentLongitude = (String) another.get("longitude");
							int passenger_amount = (Integer) another.get("passenger_amount");
							String booking_time = (String) another.get("booking_time");
							// A null or empty booking time is shown as the "now" string. another
							// still holds the raw value, which the alarm button reads.
							if (booking_time == null || ("".equals(booking_time))) {
								booking_time = getString(R.string.now);
							}
							String return_time = (String) another.get("return_time");
							if (return_time == null || ("".equals(return_time))) {
								return_time = "";
							}
							String remark = (String) another.get("remark");
							String price = (String) another.get("price");
							String price_rmb = (String) another.get("price_rmb");
							String road_distance = (String) another.get("road_distance");
							// duration arrives as a string. If it cannot be parsed it stays 0. It
							// is later shown divided by 60, so "1800" displays as 30 through
							// duration_df.
							double duration = 0;
							String tmp = (String) another.get("duration");
							try {
								duration = Double.parseDouble(tmp);
							} catch (Exception e) {
								e.printStackTrace();
							}
							String price_per_km = (String) another.get("price_per_km");
							String price_per_km_night = (String) another.get("price_per_km_night");
							// Updated here, so the next poll reports this status back to the
							// server.
							driver_status = (Integer) another.get("merchant_status");
							// A missing or non-integer status leaves 0, and the same failure
							// leaves score_status at -1. The cast or unboxing exception is caught.
							int status = 0;
							try {
								status = (Integer) another.get("status");
							} catch (Exception e) {
							}
							int score_status = -1;
							try {
								score_status = (Integer) another.get("score_status");
							} catch (Exception e) {
							}
							// Three labels: not paid, cash paid, and paid for any other value.
							if (status == CUSTOMER_STATUS_NOT_PAID) {
								((TextView)findViewById(R.id.customer_status_textview)).setText(getString(R.string.status_not_paid));
							} else if (status == CUSTOMER_STATUS_CASH_PAID) {
								((TextView)findViewById(R.id.customer_status_textview)).setText(getString(R.string.status_cash_paid));
							} else {
								((TextView)findViewById(R.id.customer_status_textview)).setText(getString(R.string.status_paid));
							}
							// create_date is epoch milliseconds and is formatted in the device's
							// default time zone.
							long create_date = (Long) another.get("create_date");
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							String current_date = sdf.format(new Date(create_date));
							((TextView)findViewById(R.id.id_textview)).setText(String.valueOf(customer_id));
							((TextView)findViewById(R.id.date_textview)).setText(current_date);
							// Each known merchant status shows exactly one of bottom_layout0..4.
							// Waiting shows layout 2; accepted, finding a passenger and driving
							// show layout 0; finished shows layout 3; either kind of cancel shows
							// layout 4. Any other status leaves the layouts as they were.
							TextView statusTextView = findViewById(R.id.driver_status_textview);
							if (driver_status == MERCHANT_STATUS_WAITING) {
								statusTextView.setText(getString(R.string.merchant_status_waiting_driver));
								findViewById(R.id.bottom_layout0).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.VISIBLE);
								findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
							} else if (driver_status == MERCHANT_STATUS_DRIVER_ORDER_ACCEPT || driver_status == MERCHANT_STATUS_PASSENGER_ORDER_ACCEPT) {
								statusTextView.setText(getString(R.string.merchant_status_passenger_order_accepted2));
								findViewById(R.id.bottom_layout0).setVisibility(View.VISIBLE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
							} else if (driver_status == MERCHANT_STATUS_FIND_PASSENGER) {
								statusTextView.setText(getString(R.string.merchant_status_find_passenger));
								findViewById(R.id.bottom_layout0).setVisibility(View.VISIBLE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
							} else if (driver_status == MERCHANT_STATUS_DRIVING) {
								statusTextView.setText(getString(R.string.merchant_status_driving));
								findViewById(R.id.bottom_layout0).setVisibility(View.VISIBLE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
							} else if (driver_status == MERCHANT_STATUS_FINISH) {
								// A finished order stops polling. A later onResume still starts a
								// new thread.
								if (thread != null) {
									thread.start = false;
									thread.interrupt();
									thread = null;
								}
								statusTextView.setText(getString(R.string.merchant_status_finish));
								findViewById(R.id.bottom_layout0).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
								// A score_status of 1 opens the scoring dialog. Its OK button
								// posts the chosen score for this order's merchant through
								// updateScore.
								if (score_status == 1) {	
									// The local class captures the effectively final merchant_id
									// from this refresh and the score value held by
									// ScoreConfirmDialog.
									class CustomScoreConfirmDialog extends ScoreConfirmDialog {
										public CustomScoreConfirmDialog(Context context) {
											super(context);
										}
										@Override
										public String getTitle() {
											return getString(R.string.dialog_confirm_score);
										}
										@Override
										public String getMessage() {
											return null;
										}
										@Override
										public void setLeaveButtonOnClick() {
										}
										@Override
										public void setOkButtonOnClick() {
											updateScore(merchant_id, score);
										}
									}
									CustomScoreConfirmDialog scoreConfirmDialog = new CustomScoreConfirmDialog(Order.this);
									scoreConfirmDialog.show();
								}
								findViewById(R.id.bottom_layout3).setVisibility(View.VISIBLE);
								findViewById(R.id.bottom_layout4).setVisibility(View.GONE);
							} else if (driver_status == MERCHANT_STATUS_DRIVER_CANCEL) {
								statusTextView.setText(getString(R.string.merchant_status_driver_cancel));
								findViewById(R.id.bottom_layout0).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout4).setVisibility(View.VISIBLE);
							}  else if (driver_status == MERCHANT_STATUS_PASSENGER_CANCEL) {
								statusTextView.setText(getString(R.string.merchant_status_passenger_cancel));
								findViewById(R.id.bottom_layout0).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout1).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout3).setVisibility(View.GONE);
								findViewById(R.id.bottom_layout4).setVisibility(View.VISIBLE);
							}
							// A service type outside the four known constants leaves the previous
							// label in place.
							if (service_type == SERVICE_TYPE_ONE_WAY) {
								((TextView)findViewById(R.id.service_type_textview)).setText(getString(R.string.service_type0));
							} else if (service_type == SERVICE_TYPE_TWO_WAY) {
								((TextView)findViewById(R.id.service_type_textview)).setText(getString(R.string.service_type1));
							} else if (service_type == SERVICE_TYPE_CHARTERED) {
								((TextView)findViewById(R.id.service_type_textview)).setText(getString(R.string.service_type2));
							} else if (service_type == SERVICE_TYPE_LINE) {
								((TextView)findViewById(R.id.service_type_textview)).setText(getString(R.string.service_type3));
							}
							((TextView)findViewById(R.id.from_address_textview)).setText(from_region + " " + from_address);
							((TextView)findViewById(R.id.to_address_textview)).setText(to_region + " " + to_address);
							// A port of -1 clears the via text and 0 to 6 select a string
							// resource. Any other value keeps the old text.
							if (port == -1) {
								((TextView)findViewById(R.id.via_textview)).setText(""); 
							} else if (port == 0) {
								((TextView)findViewById(R.id.via_textview)).setText(R.string.port0); 
							} else if (port == 1) {
								((TextView)findViewById(R.id.via_textview)).setText(R.string.port1); 
							} else if (port == 2) {
								((TextView)findViewById(R.id.via_textview)).setText(R.string.port2); 
							} else if (port == 3) {
								((TextView)findViewById(R.id.via_textview)).setText(R.string.port3); 
							} else if (port == 4) {
								((TextView)findViewById(R.id.via_textview)).setText(R.string.port4); 
							} else if (port == 5) {
								((TextView)findViewById(R.id.via_textview)).setText(R.string.port5); 
							} else if (port == 6) {
								((TextView)findViewById(R.id.via_textview)).setText(R.string.port6); 
							}
							((TextView)findViewById(R.id.stop_textview)).setText(String.valueOf(stop));
							((TextView)findViewById(R.id.passenger_amount_textview)).setText(String.valueOf(passenger_amount));
							((TextView)findViewById(R.id.booking_time_textview)).setText(booking_time);
							((TextView)findViewById(R.id.return_time_textview)).setText(return_time);
							((TextView)findViewById(R.id.remark_textview)).setText(remark);
							((TextView)findViewById(R.id.distance_textview)).setText(road_distance);
							((TextView)findViewById(R.id.duration_textview)).setText(duration_df.format(duration/60));
							((TextView)findViewById(R.id.price_textview)).setText(price);
							((TextView)findViewById(R.id.price_textview2)).setText(price_rmb);
							// An empty per-km price swaps the title for price_changed and hides
							// the three rate views. For a chartered service the title becomes
							// per-hour and the night-rate views are hidden. Neither branch sets
							// these views visible again.
							if ("".equals(price_per_km)) {
								((TextView)findViewById(R.id.title_price_per_km_textview)).setText(R.string.price_changed);
								findViewById(R.id.title_price_per_km_night_textview).setVisibility(View.GONE);
								findViewById(R.id.price_per_km_textview).setVisibility(View.GONE);
								findViewById(R.id.price_per_km_night_textview).setVisibility(View.GONE);
							} else {
								if (service_type == SERVICE_TYPE_CHARTERED) {
									((TextView)findViewById(R.id.title_price_per_km_textview)).setText(R.string.price_per_hour);	
									findViewById(R.id.title_price_per_km_night_textview).setVisibility(View.GONE);
									findViewById(R.id.price_per_km_night_textview).setVisibility(View.GONE);
								}
								((TextView)findViewById(R.id.price_per_km_textview)).setText(price_per_km);
								((TextView)findViewById(R.id.price_per_km_night_textview)).setText(price_per_km_night);
							}
							// A merchant_id of -1 means no driver is assigned, so the driver block
							// is hidden.
							if (merchant_id != -1) {
								String merchant_name = (String) another.get("merchant_name");
								String merchant_tel_no = "+" + (String) another.get("merchant_tel_no");
								String merchant_license = (String) another.get("merchant_license");
								((TextView)findViewById(R.id.driver_name_textview)).setText(merchant_name);
								// The driver name is drawn in red and underlined across its full
								// length, from 0 to the text length, so it reads as tappable; the
								// name view opens the driver's account.
								TextView driverNameTextView = findViewById(R.id.driver_name_textview);
			    				driverNameTextView.setTextColor(getResources().getColor(R.color.red));
			    				SpannableString driverNameSpannableString = new SpannableString(driverNameTextView.getText().toString());
			    				driverNameSpannableString.setSpan(new UnderlineSpan(), 0, driverNameTextView.getText().toString().length(), 0);
			    				driverNameTextView.setText(driverNameSpannableString);
			    				Rect rect = new Rect();
			    				driverNameTextView.getPaint().getTextBounds(driverNameTextView.getText().toString(), 0, driverNameTextView.getText().toString().length(), rect);
			    				int width = rect.width();  
			    				// The license string holds comma-separated plates, and only the
			    				// first two are used. A plate containing either of the two marker
			    				// characters goes to license_textview2, and any other plate goes
			    				// to license_textview. With "AB1,CD2" and no markers, both plates
			    				// target license_textview, and the second one overwrites the
			    				// first.
			    				String[] licenses = merchant_license.split(",");
			    				if (licenses[0].contains("港") || licenses[0].contains("澳")) {
			    					TextView licenseTextView = findViewById(R.id.license_textview2);
			    					licenseTextView.setText(licenses[0]);
			    					licenseTextView.setVisibility(View.VISIBLE);
			    				} else {
			    					TextView licenseTextView = findViewById(R.id.license_textview);
			    					licenseTextView.setText(licenses[0]);
			    					licenseTextView.setVisibility(View.VISIBLE);
			    				}
			    				if (licenses.length > 1) {
									if (licenses[1].contains("港") || licenses[1].contains("澳")) {
										TextView licenseTextView = findViewById(R.id.license_textview2);
										licenseTextView.setText(licenses[1]);
										licenseTextView.setVisibility(View.VISIBLE);
									} else {
										TextView licenseTextView = findViewById(R.id.license_textview);
										licenseTextView.setText(licenses[1]);
										licenseTextView.setVisibility(View.VISIBLE);
									}
			    				}
			    				// Driver details are fetched only when the number differs from the
			    				// stored one. Because tel_no is assigned before the request, the
			    				// 20-second polls for the same driver skip this fetch, and a
			    				// driver with a new number triggers it again.
			    				if (tel_no == null || (!tel_no.equals(merchant_tel_no))) {
			    					tel_no = merchant_tel_no;
			    					String url = "http://203.0.113.10/zennonix/SelectMerchantServlet?member_type=0&device_type=0" + "&id=" + merchant_id;
			    					System.out.println("url = " + url);
									Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
						    			@Override  
										public void onSuccess(final HashMap<String, Object> data) {
											if (tel_no == null) {
												Order.this.tel_no = "+" + data.get("country_code") + data.get("tel_no");
											}
											// View updates from this callback are posted to the UI
											// thread; the five score fields are read as Integer
											// values.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													((TextView)findViewById(R.id.car_type_textview)).setText((String) data.get("car_type"));
													int score0 = (Integer) data.get("score0");
													((TextView)findViewById(R.id.score0_textview)).setText(String.valueOf(score0));
													int score1 = (Integer) data.get("score1");
													((TextView)findViewById(R.id.score1_textview)).setText(String.valueOf(score1));
													int score2 = (Integer) data.get("score2");
													((TextView)findViewById(R.id.score2_textview)).setText(String.valueOf(score2));
													int score3 = (Integer) data.get("score3");
													((TextView)findViewById(R.id.score3_textview)).setText(String.valueOf(score3));
													int score4 = (Integer) data.get("score4");
													((TextView)findViewById(R.id.score4_textview)).setText(String.valueOf(score4));
												}
											});
							    		    // icon_path is appended to the server base path. The
							    		    // bitmap is loaded asynchronously and shown cropped to
							    		    // a circle.
							    		    String url = "http://203.0.113.10/zennonix" + (String) data.get("icon_path");
							    		    System.out.println("setListItemView url = " + url);
											Utils.getImageAsync(url, new ImageHttpResponseHandler() {  
										    	@Override  
										    	public void onSuccessLoadBitmap(final Bitmap bmp) {
										    		runOnUiThread(new Runnable() {
														@Override
														public void run() {
															findViewById(R.id.driver_imageview).setVisibility(View.VISIBLE);
															((ImageView)findViewById(R.id.driver_imageview)).setImageBitmap(Utils.getCircularBitmap(bmp));
														}
													});	
										    	}
											});	
										}
									});
			    				}
								findViewById(R.id.driver_layout).setVisibility(View.VISIBLE);
							} else {
								findViewById(R.id.driver_layout).setVisibility(View.GONE);
							}
						} catch (Exception e) {
						}
					}
				});
		    }  
		});
	}
	
	/**
	 * Sends the score and ignores the reply; the screen is not refreshed afterwards.
	 */
	public void updateScore(int merchant_id, int score) {
		String url = "http://203.0.113.10/zennonix/UpdateMerchantScoreServlet?member_type=0&device_type=0" + "&id=" + merchant_id + "&score=" + score;
		System.out.println("url = " + url);
		Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
			
		    @Override  
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {  
		    }
		});
	}
	
	/**
	 * Used by actions that are blocked until the order is paid; the dialog's OK button opens the
	 * payment screen.
	 */
	public void payment() {
		PaidFailedAlertDialog dialog = new PaidFailedAlertDialog(this);
		dialog.show();
	}
	
	/**
	 * The account is read before super.onCreate so a failure can redirect to Login (request code
	 * 2123). Setup still continues after the redirect.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			mid = (Integer) getAccount().get("id");
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent(this, Login.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 2123);
		}
		super.onCreate(savedInstanceState);
		// An id passed in the intent also sets up the service and Firebase for this account.
		// Without one, the id saved by updateOrder is used if there is one.
		customer_id = getIntent().getIntExtra("customer_id", -1);
		if (customer_id == -1) {
			String customer_id_string = (String) Utils.loadObject(this, "Order", "customer_id", String.class);
			if (customer_id_string != null) {
				customer_id = Integer.parseInt(customer_id_string);
			}
		} else {
			Common.createService(this);
			Common.createFirebase(this, String.valueOf(mid));
		}

		// CALL_PHONE is requested at startup; the phone button checks it again before dialling.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL);
		}
		// isKeep is "1" while this activity exists and is reset to "0" in onDestroy.
		Utils.storeObject(this, "Order", "isKeep", "1");
		setContentView(R.layout.order);
		setUpdateLocation(true);
		((TextView)findViewById(R.id.title_textview)).setText(R.string.title_order); 
		try {
			// mid is read a second time after the layout is set, and a failure here is only
			// logged.
			mid = (Integer) getAccount().get("id");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		initButton();
		View use_coin0_button = findViewById(R.id.use_coin0_button);
		if (use_coin0_button != null) {
			use_coin0_button.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					// Uses a gift on the current order id taken from another. A reply with success
					// 1 shows the success dialog with the returned id, any other success value
					// shows the failure dialog, and an empty reply shows nothing.
					String url = "http://203.0.113.10/zennonix/UseGiftServlet?member_type=0&device_type=0" + "&gift_id=2" + "&customer_id=" + another.get("id");
					System.out.println("url = " + url); 
					Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
						@Override  
					    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							System.out.println(" success 000");
							runOnUiThread(new Runnable() {
						    	@Override  
						    	public void run() {
									try {
										List<HashMap<String, Object>> jsonArray = Utils.getData(response, "data");	
										if (jsonArray.size() > 0) {
											HashMap<String, Object> json = jsonArray.get(0);
											if ((Integer) json.get("success") == 1) {
												int customer_id = (Integer) json.get("id");
												UseCoinSuccessAlertDialog dialog = new UseCoinSuccessAlertDialog(Order.this, customer_id);
												dialog.show();
											} else {
												UseCoinFailedAlertDialog dialog = new UseCoinFailedAlertDialog(Order.this);
												dialog.show();
											}
										}
									} catch (Exception e) {	
									}
						    	}
							});	
						}
					});
				}
			});
		}
		// An unpaid order gets the payment prompt instead of a call. Otherwise tel_no is trimmed,
		// encoded into a tel: URI and dialled. If permission is missing it is requested, and the
		// user must tap again after granting it. A null tel_no does nothing.
		View phone_button = findViewById(R.id.phone_button);
		if (phone_button != null) {
			phone_button.setOnClickListener(new View.OnClickListener() {	  
				@Override
				public void onClick(View view) {
					// status defaults to 0 when another is null or has no status, because the
					// exception is caught.
					int status = 0;
					try {
						status = (Integer) another.get("status");
					} catch (Exception e) {
					}
					if (status == CUSTOMER_STATUS_NOT_PAID) {
						payment();
					} else {
						if (tel_no != null) {
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:" + Uri.encode(tel_no.trim())));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							if (ActivityCompat.checkSelfPermission(Order.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(Order.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL);
							} else {
								startActivity(intent);
							}
						}
					}
				}
			});
		}
		// The driver button, avatar and name share this logic: an unpaid order gets the payment
		// prompt, and otherwise the driver's MerchantAccount page opens with merchant_id.
		View driver_button = findViewById(R.id.driver_button);
		if (driver_button != null) {
			driver_button.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					int status = 0;
					try {
						status = (Integer) another.get("status");
					} catch (Exception e) {
					}
					if (status == CUSTOMER_STATUS_NOT_PAID) {
						payment();
					} else {
						Intent intent = new Intent(Order.this, MerchantAccount.class);
						intent.putExtra("merchant_id", (Integer) another.get("merchant_id"));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
				}
			});
		}
		View driver_imageview = findViewById(R.id.driver_imageview);
		if (driver_imageview != null) {
			driver_imageview.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					int status = 0;
					try {
						status = (Integer) another.get("status");
					} catch (Exception e) {
					}
					if (status == CUSTOMER_STATUS_NOT_PAID) {
						payment();
					} else {
						Intent intent = new Intent(Order.this, MerchantAccount.class);
						intent.putExtra("merchant_id", (Integer) another.get("merchant_id"));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
				}
			});
		}
		View driver_name_textview = findViewById(R.id.driver_name_textview);
		if (driver_name_textview != null) {
			driver_name_textview.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					int status = 0;
					try {
						status = (Integer) another.get("status");
					} catch (Exception e) {
					}
					if (status == CUSTOMER_STATUS_NOT_PAID) {
						payment();
					} else {
						Intent intent = new Intent(Order.this, MerchantAccount.class);
						intent.putExtra("merchant_id", (Integer) another.get("merchant_id"));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
				}
			});
		}
		// Region and address are joined with no separator here, while the on-screen text puts a
		// space between them.
		View from_address_imageview = findViewById(R.id.from_address_imageview);
		if (from_address_imageview != null) {
			from_address_imageview.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					String from_region = (String) another.get("from_region");
					String from_address = (String) another.get("from_address");
					Intent intent = new Intent(Order.this, Map.class);
					intent.putExtra("address", from_region + from_address);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}
			});
		}
		View to_address_imageview = findViewById(R.id.to_address_imageview);
		if (to_address_imageview != null) {
			to_address_imageview.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					String to_region = (String) another.get("to_region");
					String to_address = (String) another.get("to_address");
					Intent intent = new Intent(Order.this, Map.class);
					intent.putExtra("address", to_region + to_address);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}
			});
		}
		// Passes the raw booking_time from the record. An empty value, which the screen shows as
		// "now", cannot be split, so setAlarm shows its format-error dialog.
		View booking_time_imageview = findViewById(R.id.booking_time_imageview);
		if (booking_time_imageview != null) {
			booking_time_imageview.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					String booking_time = (String) another.get("booking_time");
					setAlarm(booking_time);
				}
			});
		}
		View return_time_imageview = findViewById(R.id.return_time_imageview);
		if (return_time_imageview != null) {
			return_time_imageview.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					String return_time = (String) another.get("return_time");
					setAlarm(return_time);
				}
			});
		}
		// The record is wrapped in a one-element list inside SerializableObject so OrderMap can
		// receive it as a single extra.
		View location_button = findViewById(R.id.location_button);
		if (location_button != null) {
			location_button.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					int status = 0;
					try {
						status = (Integer) another.get("status");
					} catch (Exception e) {
					}
					if (status == CUSTOMER_STATUS_NOT_PAID) {
						payment();
					} else {
						Intent intent = new Intent(Order.this, OrderMap.class);
						SerializableObject intentObject = new SerializableObject();
						List<HashMap<String, Object>> jsonArray = new ArrayList<HashMap<String, Object>>();
						jsonArray.add(another);
						intentObject.object = jsonArray;
						intent.putExtra("another", intentObject);
						startActivity(intent);
						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
				}
			});
		}
		// Calls the same status servlet as the cancel dialog, differing only in the status value.
		// A cancelled reply shows the driver-cancel dialog; any other reply refreshes the order.
		View accept_order_button = findViewById(R.id.accept_order_button);
		if (accept_order_button != null) {
			accept_order_button.setOnClickListener(new View.OnClickListener() {	  
				@Override
				public void onClick(View view) {
					isLockButton = true;
					String url = "http://203.0.113.10/zennonix/UpdateCustomerMerchantStatusServlet2?member_type=0&device_type=0" + "&id=" + another.get("id") + "&user_id=" + another.get("user_id") + "&merchant_id=" + another.get("merchant_id") + "&status=1";
					System.out.println("url = " + url);
					Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
						@Override  
				    	public void onSuccess(HashMap<String, Object> obj) {
							try {
								String errorCode = (String) obj.get("error_code");
								if (ERROR_CODE_ORDER_CANCEL.equals(errorCode)) {
									DriverCancelAlertDialog driverCancelAlertDialog = new DriverCancelAlertDialog(Order.this);
									driverCancelAlertDialog.show();
								} else {
									updateOrder(false);
								}
							} catch (Exception e) {
							}
							isLockButton = false;
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
							super.onFailure(statusCode, headers, e, errorResponse);
							isLockButton = false;
						}
					});
				}
			});
		}
		// An order that is not paid, or paid in cash, opens WXPayEntry with its details. Any other
		// status only shows the paid message. Request code 1000 makes onActivityResult refresh the
		// order on return.
		View payment_button = findViewById(R.id.payment_button);
		if (payment_button != null) {
			payment_button.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					int service_type = -1;
					try {
						service_type = (Integer) another.get("service_type");
					} catch (Exception e) {
					}
					int status = 0;
					try {
						status = (Integer) another.get("status");
					} catch (Exception e) {
					}
					if (status == CUSTOMER_STATUS_NOT_PAID || status == CUSTOMER_STATUS_CASH_PAID) {
					    int customer_id = -1;
						try {
							customer_id = (Integer) another.get("id");
						} catch (Exception e) {
						}
					    int user_id = -1;
						try {
							user_id = (Integer) another.get("user_id");
						} catch (Exception e) {
						}
					    int merchant_id = -1;
						try {
							merchant_id = (Integer) another.get("merchant_id");
						} catch (Exception e) {
						}
					    // Text fields are URL-encoded before they are sent, so "A B" becomes
					    // "A+B". A null field makes encode throw, and that field is sent as an
					    // empty string.
					    String merchant_name = (String) another.get("merchant_name");
					    try {
					    	merchant_name = URLEncoder.encode(merchant_name, "UTF-8");
					    } catch (Exception e) {
					    	e.printStackTrace();
					    	merchant_name = "";
					    }
					    String merchant_license = (String) another.get("merchant_license");
					    try {
					    	merchant_license = URLEncoder.encode(merchant_license, "UTF-8");
					    } catch (Exception e) {
					    	e.printStackTrace();
					    	merchant_license = "";
					    }
					    String from_region = (String) another.get("from_region");
					    String from_address = (String) another.get("from_address");
					    String to_region = (String) another.get("to_region");
					    String to_address = (String) another.get("to_address");
					    // Passenger count, booking time, distance and price are passed unencoded.
					    int passenger_amount = (Integer) another.get("passenger_amount");
					    String booking_time = (String) another.get("booking_time");
					    String road_distance = (String) another.get("road_distance");
					    String price = (String) another.get("price");
					    try {
					    	from_region = URLEncoder.encode(from_region, "UTF-8");
					    } catch (Exception e) {
					    	e.printStackTrace();
					    	from_region = "";
					    }
					    try {
					    	from_address = URLEncoder.encode(from_address, "UTF-8");
					    } catch (Exception e) {
					    	e.printStackTrace();
					    	from_address = "";
					    }
					    try {
					    	to_region = URLEncoder.encode(to_region, "UTF-8");
					    } catch (Exception e) {
					    	e.printStackTrace();
					    	to_region = "";
					    }
					    try {
					    	to_address = URLEncoder.encode(to_address, "UTF-8");
					    } catch (Exception e) {
					    	e.printStackTrace();
					    	to_address = "";
					    }
						Intent intent = new Intent(Order.this, WXPayEntry.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("service_type", service_type);
						intent.putExtra("customer_id", customer_id);
						intent.putExtra("user_id", user_id);
						intent.putExtra("merchant_id", merchant_id);
						intent.putExtra("merchant_name", merchant_name);
						intent.putExtra("merchant_license", merchant_license);
						intent.putExtra("from_region", from_region);
						intent.putExtra("from_address", from_address);
						intent.putExtra("to_region", to_region);
						intent.putExtra("to_address", to_address);
						intent.putExtra("passenger_amount", passenger_amount);
						intent.putExtra("booking_time", booking_time);
						intent.putExtra("price", price);
						intent.putExtra("road_distance", road_distance);
					    startActivityForResult(intent, 1000);
						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					} else {
						PaidSuccessAlertDialog dialog = new PaidSuccessAlertDialog(Order.this);
						dialog.show();
					}
				}
			});
		}
		// Both cancel buttons open the same confirmation dialog.
		View cancel_button0 = findViewById(R.id.cancel_button0);
		if (cancel_button0 != null) {
			cancel_button0.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					CancelConfirmDialog dialog = new CancelConfirmDialog(Order.this);
					dialog.show();
				}
			});
		}
		View cancel_button1 = findViewById(R.id.cancel_button1);
		if (cancel_button1 != null) {
			cancel_button1.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					CancelConfirmDialog dialog = new CancelConfirmDialog(Order.this);
					dialog.show();
				}
			});
		}
		// On a fresh create another is null, so this asks for the latest order unless updateOrder
		// already has a customer_id.
		if (another == null) {
			updateOrder(true);
		} else {
			updateOrder(false);
		}

		// The fee label is drawn white and underlined over its full length; tapping it opens the
		// fee page in a browser.
		TextView feeTextView = findViewById(R.id.fee_textview);
		feeTextView.setTextColor(getResources().getColor(R.color.white));
		SpannableString feeSpannableString = new SpannableString(feeTextView.getText().toString());
		feeSpannableString.setSpan(new UnderlineSpan(), 0, feeTextView.getText().toString().length(), 0);
		feeTextView.setText(feeSpannableString);
		Rect rect1 = new Rect();
		feeTextView.getPaint().getTextBounds(feeTextView.getText().toString(), 0, feeTextView.getText().toString().length(), rect1);
		int width1 = rect1.width(); 
		View fee_textview = findViewById(R.id.fee_textview);
		if (fee_textview != null) {
			fee_textview.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/index.jsp#outer_div1"));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
		// The rate label is styled the same way and opens RateList.
		TextView rateTextView = findViewById(R.id.rate_textview);
		rateTextView.setTextColor(getResources().getColor(R.color.white));
		SpannableString rateSpannableString = new SpannableString(rateTextView.getText().toString());
		rateSpannableString.setSpan(new UnderlineSpan(), 0, rateTextView.getText().toString().length(), 0);
		rateTextView.setText(rateSpannableString);
		Rect rect2 = new Rect();
		rateTextView.getPaint().getTextBounds(rateTextView.getText().toString(), 0, rateTextView.getText().toString().length(), rect2);
		int width2 = rect2.width(); 
		View rate_textview = findViewById(R.id.rate_textview);
		if (rate_textview != null) {
			rate_textview.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Order.this, RateList.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Any existing thread is stopped before a new one starts, so at most one polling thread from
	 * this activity is running at a time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (thread != null) {
			thread.start = false;
			thread.interrupt();
			thread = null;
		}
		thread = new UpdateThread();
		thread.start();
	}
	
	@Override
	protected void onPause() {
		// Clearing start and then interrupting wakes the thread from its sleep; it sees the flag
		// and exits without a final refresh.
		super.onPause();
		if (thread != null) {
			thread.start = false;
			thread.interrupt();
			thread = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns 1 for a checked box and 0 otherwise.
	 */
	public int getCheck(CheckBox checkBox) {
		if (checkBox.isChecked()) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Request 1000, the return from payment, refreshes the order whatever the result code is.
	 * Request 2122 copies the coordinates from the returned extras. A null data intent throws, and
	 * the exception is only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult request = " + requestCode);
		try {
			if (requestCode == 1000) {
				updateOrder(false);
			} else if (requestCode == 2122) {
				Bundle extras = data.getExtras();
				currentLatitude = extras.getString("latitude");
				currentLongitude = extras.getString("longitude");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}   
	
	/**
	 * Expects "y/M/d H:m" with a space between the date and the time; extra fields such as seconds
	 * are ignored. Missing or non-numeric parts throw, and the catch block shows the format-error
	 * dialog.
	 */
	private void setAlarm(String dateString) {
		try {
			String[] tmp = dateString.split(" ");
			String dateDate = tmp[0];
			String dateTime = tmp[1];
			tmp = dateDate.split("/");
			String[] tmp2 = dateTime.split(":");
			int year = Integer.parseInt(tmp[0]);
			int month = Integer.parseInt(tmp[1]);
			int day = Integer.parseInt(tmp[2]);
			int hour = Integer.parseInt(tmp2[0]);
			int minute = Integer.parseInt(tmp2[1]);
			// Starts from the current time and overwrites the date, hour and minute; seconds carry
			// over from now and do not affect the alarm.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month - 1);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			// The alarm is set 30 minutes before the booking. For example, 08:10 gives 07:40, and
			// 00:15 rolls back to 23:45 on the previous day, which also moves the weekday back.
			calendar.add(Calendar.MINUTE, -30);
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
			intent.putExtra(AlarmClock.EXTRA_MESSAGE, getString(R.string.ready_to_go));
			// Exactly one weekday is placed in EXTRA_DAYS, so the clock app gets a weekly alarm on
			// the weekday of the adjusted time.
			ArrayList<Integer> daysList = new ArrayList<Integer>();
			if (dayOfWeek == Calendar.SUNDAY) {
				daysList.add(Calendar.SUNDAY);
			} else if (dayOfWeek == Calendar.MONDAY) {
				daysList.add(Calendar.MONDAY);
			} else if (dayOfWeek == Calendar.TUESDAY) {
				daysList.add(Calendar.TUESDAY);
			} else if (dayOfWeek == Calendar.WEDNESDAY) {
				daysList.add(Calendar.WEDNESDAY);
			} else if (dayOfWeek == Calendar.THURSDAY) {
				daysList.add(Calendar.THURSDAY);
			} else if (dayOfWeek == Calendar.FRIDAY) {
				daysList.add(Calendar.FRIDAY);
			} else if (dayOfWeek == Calendar.SATURDAY) {
				daysList.add(Calendar.SATURDAY);
			}
			intent.putExtra(AlarmClock.EXTRA_DAYS, daysList);
			intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
			intent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
			// Asks the clock app to create the alarm without showing its own screen.
			intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			DatetimeFormatErrorAlertDialog dialog = new DatetimeFormatErrorAlertDialog(Order.this);
			dialog.show();
		}
	}
	
	@Override
	public void onDestroy() {
		// The saved id is cleared so a later launch without an extra queries the latest order
		// instead.
		super.onDestroy();
		Utils.storeObject(this, "Order", "customer_id", null);
		Utils.storeObject(this, "Order", "isKeep", "0");
	}
	
	/**
	 * Shows a non-cancelable spinner with the given message, sleeps 8 seconds in the background,
	 * and then calls close() to remove the spinner.
	 */
	public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {
		String message = "";
		public ProcessDialogAsyncTask(String message) {
            super();
            this.message = message;
        }
        
        @Override
        protected void onPreExecute() {
        	// A dialog left from an earlier run is cancelled and dropped first, so only one
        	// spinner is shown.
        	if (progressDialog != null) {
    			if (progressDialog.isShowing()) {
    				progressDialog.cancel();
    			}
    			progressDialog = null;
    		}
        	progressDialog = ProgressDialog.show(Order.this, "", message, true, false);
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
        }
        @Override
        protected Object doInBackground(String... params) {
        	System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");
        	try {
        		Thread.sleep(8000);
        	} catch (Exception e) {
        	}
        	close();
            return null;
        }
        /**
         * dismiss comes first; the isShowing check then cancels the dialog if it is still up, and
         * the field is cleared either way.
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
        @Override
        protected void onPostExecute(Object object) {
        }
	}
	
/**
 * Polling loop that sleeps 20 seconds and then posts updateOrder(false) to the UI thread. An
 * interrupt ends the current sleep early, and the loop keeps running unless start is false.
 */
class UpdateThread extends Thread {
		boolean start = true;
	    public UpdateThread() {
	    }
	    
		@Override
	    public void run() {
	        while(start) {
	        	try {
	        		// An interrupt ends the sleep, and the exception is logged rather than used to
	        		// stop the loop.
	        		Thread.sleep(20000);
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	// Checked after the sleep so a thread stopped by onPause does not post one more
	        	// refresh.
	        	if (!start) break;
	        	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateOrder(false);	
					}
				});
	        }
	    }
	}
	
	/**
	 * Alert shown by setAlarm when the stored time cannot be parsed; OK only closes it.
	 */
	class DatetimeFormatErrorAlertDialog extends CustomAlertDialog {
		public DatetimeFormatErrorAlertDialog(Context context) {
			super(context);
		}
		@Override
		public String getTitle() {
			return "";
		}
		@Override
		public String getMessage() {
			return getString(R.string.alert_datetime_format_error);
		}
		@Override
		public void setOkButtonOnClick() {
		}
	}

	/**
	 * Alert shown when the server reports the order as cancelled.
	 */
	class DriverCancelAlertDialog extends CustomAlertDialog {
		public DriverCancelAlertDialog(Context context) {
			super(context);
		}
		@Override
		public String getTitle() {
			return "";
		}
		@Override
		public String getMessage() {
			return getString(R.string.alert_driver_cancel_order);
		}
		@Override
		public void setOkButtonOnClick() {
		}
	}
	
	/**
	 * Alert shown when the gift request returns a success value other than 1.
	 */
	class UseCoinFailedAlertDialog extends CustomAlertDialog {
		public UseCoinFailedAlertDialog(Context context) {
			super(context);
		}
		@Override
		public String getTitle() {
			return "";
		}
		@Override
		public String getMessage() {
			return getString(R.string.alert_use_coin_failed);
		}
		@Override
		public void setOkButtonOnClick() {
		}
	}
	
	/**
	 * Confirms a used gift and shows the order id returned by the server.
	 */
	class UseCoinSuccessAlertDialog extends CustomAlertDialog {
		int customer_id = -1;
		public UseCoinSuccessAlertDialog(Context context, int customer_id) {
			super(context);
			this.customer_id = customer_id;
		}
		@Override
		public String getTitle() {
			return "";
		}
		@Override
		public String getMessage() {
			// The message joins the order-id label, the id, the button label and the success text.
			return getString(R.string.order_id) + customer_id + getString(R.string.use_coin0_button) + " " + getString(R.string.alert_use_coin_success);
		}
		@Override
		public void setOkButtonOnClick() {
			// After refreshMember, interrupting the poller without clearing start cuts its sleep
			// short, so the order is refreshed almost at once and polling continues.
			refreshMember();
			if (thread != null) {
				thread.interrupt();
			}
		}
	}
	
	/**
	 * The message is resolved when the dialog is created; the Leave button just closes it.
	 */
	class CancelConfirmDialog extends CustomConfirmDialog {
		String message = getString(R.string.alert_cancel_order);
		public CancelConfirmDialog(Context context) {
			super(context);
		}
		@Override
		public String getTitle() {
			return "";
		}
		@Override
		public String getMessage() {
			return message;
		}
		@Override
		public void setLeaveButtonOnClick() {
			dismiss();
		}
		@Override
		public void setOkButtonOnClick() {
			// Posts the cancel status for the current order, then dismisses the dialog at once
			// without waiting. The reply either shows the driver-cancel alert or refreshes the
			// order.
			isLockButton = true;
			String url = "http://203.0.113.10/zennonix/UpdateCustomerMerchantStatusServlet2?member_type=0&device_type=0" + "&id=" + another.get("id") + "&user_id=" + another.get("user_id") + "&merchant_id=" + another.get("merchant_id") + "&status=91";
			System.out.println("url = " + url);
			Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
				@Override  
		    	public void onSuccess(HashMap<String, Object> obj) {
					try {
						String errorCode = (String) obj.get("error_code");
						if (ERROR_CODE_ORDER_CANCEL.equals(errorCode)) {
							DriverCancelAlertDialog driverCancelAlertDialog = new DriverCancelAlertDialog(Order.this);
							driverCancelAlertDialog.show();
						} else {
							updateOrder(false);
						}						
					} catch (Exception e) {
					}
					isLockButton = false;
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, e, errorResponse);
					isLockButton = false;
				}
			});
			dismiss();
		}
	}
			
	/**
	 * Tells the user the order still needs paying. Its OK button builds the same extras as the
	 * payment button and opens WXPayEntry with request code 1000, without checking the status
	 * again.
	 */
	class PaidFailedAlertDialog extends CustomAlertDialog {
		public PaidFailedAlertDialog(Context context) {
			super(context);
		}
		@Override
		public String getTitle() {
			return "";
		}
		@Override
		public String getMessage() {
			return getString(R.string.alert_paid_failed);
		}
		@Override
		public void setOkButtonOnClick() {
			int service_type = -1;
			try {
				service_type = (Integer) another.get("service_type");
			} catch (Exception e) {
			}
		    int customer_id = -1;
			try {
				customer_id = (Integer) another.get("id");
			} catch (Exception e) {
			}
		    int user_id = -1;
			try {
				user_id = (Integer) another.get("user_id");
			} catch (Exception e) {
			}
		    int merchant_id = -1;
			try {
				merchant_id = (Integer) another.get("merchant_id");
			} catch (Exception e) {
			}
		    String merchant_name = (String) another.get("merchant_name");
		    try {
		    	// As with the payment button, a null or unencodable field is sent as an empty
		    	// string.
		    	merchant_name = URLEncoder.encode(merchant_name, "UTF-8");
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	merchant_name = "";
		    }
		    String merchant_license = (String) another.get("merchant_license");
		    try {
		    	merchant_license = URLEncoder.encode(merchant_license, "UTF-8");
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	merchant_license = "";
		    }
		    String from_region = (String) another.get("from_region");
		    String from_address = (String) another.get("from_address");
		    String to_region = (String) another.get("to_region");
		    String to_address = (String) another.get("to_address");
		    int passenger_amount = (Integer) another.get("passenger_amount");
		    String booking_time = (String) another.get("booking_time");
		    String road_distance = (String) another.get("road_distance");
		    String price = (String) another.get("price");
		    try {
		    	from_region = URLEncoder.encode(from_region, "UTF-8");
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	from_region = "";
		    }
		    try {
		    	from_address = URLEncoder.encode(from_address, "UTF-8");
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	from_address = "";
		    }
		    try {
		    	to_region = URLEncoder.encode(to_region, "UTF-8");
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	to_region = "";
		    }
		    try {
		    	to_address = URLEncoder.encode(to_address, "UTF-8");
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	to_address = "";
		    }
			Intent intent = new Intent(Order.this, WXPayEntry.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("service_type", service_type);
			intent.putExtra("customer_id", customer_id);
			intent.putExtra("user_id", user_id);
			intent.putExtra("merchant_id", merchant_id);
			intent.putExtra("merchant_name", merchant_name);
			intent.putExtra("merchant_license", merchant_license);
			intent.putExtra("from_region", from_region);
			intent.putExtra("from_address", from_address);
			intent.putExtra("to_region", to_region);
			intent.putExtra("to_address", to_address);
			intent.putExtra("passenger_amount", passenger_amount);
			intent.putExtra("booking_time", booking_time);
			intent.putExtra("price", price);
			intent.putExtra("road_distance", road_distance);
		    startActivityForResult(intent, 1000);
			overridePendingTransition(R.drawable.moveout, R.drawable.movein);
		}
	}

	/**
	 * Informational alert shown by the payment button when the order is already paid; OK only
	 * closes it.
	 */
	class PaidSuccessAlertDialog extends CustomAlertDialog {
		public PaidSuccessAlertDialog(Context context) {
			super(context);
		}
		@Override
		public String getTitle() {
			return "";
		}
		@Override
		public String getMessage() {
			return getString(R.string.alert_paid_success);
		}
		@Override
		public void setOkButtonOnClick() {
		}
	}
}
