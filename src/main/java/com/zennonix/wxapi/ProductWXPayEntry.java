/*
 * Runs a checkout screen for three kinds of purchase (cart contents, a single product, or coins)
 * and tracks whether the resulting order gets paid. onCreate reads the kind from the "payment_id"
 * extra, loads the signed-in account through getAccount, fills the matching layout and wires the
 * buttons; without a usable account id it opens Login and finishes. The PayPal button posts order
 * rows to the server, shows a payment page in a WebView and starts an UpdateThread that calls
 * refreshOrder every five seconds until the order reads as paid. WeChat results reach onResp
 * through msgApi, and onResp, refreshOrder and handleMessage all record success by storing the
 * "paid_message" flag.
 */
package com.zennonix.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zennonix.Base;
import com.zennonix.CustomAlertDialog;
import com.zennonix.Login;
import com.zennonix.ProductOrderList;
import com.zennonix.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import common.ListHttpResponseHandler;
import common.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Acts as the WeChat event handler as well as the checkout activity, so msgApi delivers results
 * straight to this object's onReq and onResp.
 */
public class ProductWXPayEntry extends Base implements IWXAPIEventHandler {
	/**
	 * Coordinates returned by the address picker in onActivityResult; they stay "-1" until that
	 * result arrives.
	 */
	String currentLatitude = "-1";
	String currentLongitude = "-1";
	
	/**
	 * Running state for the cart checkout: the click handler resets all three, each server
	 * response bumps the count, and ids are joined into cartCustomerId until the count reaches the
	 * number of cart entries.
	 */
	int cartItemCount = 0;
	String cartCustomerId = "";
	float cartTotalPrice = 0;
	
	/**
	 * Alphabet that randomString draws each character from, uniformly via rnd.
	 */
	static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";  
	static SecureRandom rnd = new SecureRandom();  
	
	 ProcessDialogAsyncTask processDialogAsyncTask = null;
	 /**
	  * Shared by every ProcessDialogAsyncTask, so a new task can cancel the dialog an earlier one
	  * left open.
	  */
	 ProgressDialog progressDialog;  
	 
	 String out_trade_no = null;
	 
	 String clientToken = null;
	 /**
	  * Request code whose result onActivityResult treats as an address pick; SCAN_REQUEST_CODE is
	  * only used when launching Login and gets no result handling here.
	  */
	 final int REQUEST_CODE = 2122;
	 final int SCAN_REQUEST_CODE = 2123;
	 String item_name;
	 String merchant_name;
	 String title = null;
	 String description = null;
	 String currency = null;
	 String param = "";
	 String product_name = null;
	 String tel_no = null;
	 String country_code = null;
	 String email = null;
	 
	 /**
	  * The -1 defaults remain whenever the launching intent or the chosen branch supplies no
	  * value, for example merchant_id on the coin path.
	  */
	 int mid = -1;
	 int merchant_id = -1;
	 int item_id = -1;
	 
	 String address_textview;
	 
	 String price = "";
	 
	 double logistics_price = 90;
	 
	 int coin = 0;
	 int amount = 0;
	 
	 /**
	  * Read from the "payment_id" extra; a value matching none of the three constants skips layout
	  * setup entirely, so only the generic button wiring in onCreate runs.
	  */
	 int payment_id = -1;
	 
	 /**微信支付API*/
	IWXAPI msgApi = null;
	 
	private static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";
	
    /**
     * Loads the stored "me" map anew on each call and turns every Double value into an int by
     * truncation, so 42.0 becomes 42 and callers can cast "id" with (int). Values of other types
     * make the cast throw; that is swallowed and they stay unchanged. A null map is returned as
     * is.
     */
    @Override
    public HashMap<String, Object> getAccount(){
    	 HashMap<String, Object> me = Utils.loadObject(this, "me", "me", new HashMap<String, Object>().getClass());
    	 System.out.println("getMe() =  " + me);
    	 if(me != null){
    	 Set<String> keys = me.keySet();
    	 String key;
    	 for (Iterator i = keys.iterator(); i.hasNext();) {
         key = (String) i.next();
         Object value = me.get(key);
         try{
        	 me.put(key, (int) ((double)((Double)value)));
        	 
         }catch(Exception e){
         }
    	 }
    	 }
         return me;
         
    }
	
    HashMap<String,Object> another = null;
    
    /**
     * The single payment-status poller; every place that starts one stops the previous one first,
     * and onDestroy stops the last.
     */
    UpdateThread thread = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A null app id is passed here and the id is supplied by registerApp instead; handleIntent
		// then dispatches any WeChat result carried by the launch intent to onReq or onResp.
		msgApi = WXAPIFactory.createWXAPI(this, null);
		msgApi.registerApp("WX_REGISTER_APP_ID_PLACEHOLDER");
		
		msgApi.handleIntent(getIntent(), this);
		
		payment_id = getIntent().getIntExtra("payment_id", -1);
		if(payment_id == PAYMENT_ID_CART){
			coin = 0;
			product_name = getIntent().getStringExtra("product_name");
			price = getIntent().getStringExtra("price");
			amount = getIntent().getIntExtra("amount", 1);
			// Casting a missing id or reading from a null account throws, which is taken to mean
			// nobody is signed in: Login opens and this screen closes before any layout is set.
			try{
			mid = (int)getAccount().get("id");
			}catch(Exception e){
				e.printStackTrace();
				Intent intent = new Intent(ProductWXPayEntry.this, Login.class);
					startActivityForResult(intent, SCAN_REQUEST_CODE);
					finish();
					return;
			}
			email = (String)getAccount().get("email");
			tel_no = (String)getAccount().get("tel_no");
			country_code = (String)getAccount().get("country_code");

	        setContentView(R.layout.product_cart_payment);
	        TextView title_textview = findViewById(R.id.title_textview);
	        title_textview.setText(R.string.title_payment);
	        
	        
	        TextView textview = findViewById(R.id.name_textview);
	        // The cart's product name is rendered as HTML rather than shown as plain text.
	        textview.setText(Html.fromHtml(product_name));
	        
	        textview = findViewById(R.id.amount_textview);
	        textview.setText(String.valueOf(amount));
	        
	        textview = findViewById(R.id.price_textview);
	        // The cart path shows the same price extra as both unit and total price, without
	        // multiplying by amount.
	        textview.setText(price_df.format(Double.parseDouble(price)));
	        
	        textview = findViewById(R.id.total_price_textview);
	        textview.setText(price_df.format(Double.parseDouble(price)));
	        
	        initButton();
		}else if(payment_id == PAYMENT_ID_SINGLE_PRODUCT){
			item_id = getIntent().getIntExtra("item_id", -1);
			item_name = getIntent().getStringExtra("item_name");
			if(item_name != null)
			try{
				// Names arrive URL-encoded from the caller; if decoding fails the raw string is
				// kept.
				item_name = URLDecoder.decode(item_name, "UTF-8");
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
			merchant_id = getIntent().getIntExtra("merchant_id", -1);
			merchant_name = getIntent().getStringExtra("merchant_name");
			if(merchant_name != null)
			try{
				merchant_name = URLDecoder.decode(merchant_name, "UTF-8");
			}catch(Exception e){
				e.printStackTrace();
			}
			
			coin = 0;
			price = getIntent().getStringExtra("price");
			amount = getIntent().getIntExtra("amount", 1);
			try{
			mid = (int)getAccount().get("id");
			}catch(Exception e){
				e.printStackTrace();
				Intent intent = new Intent(ProductWXPayEntry.this, Login.class);
					startActivityForResult(intent, SCAN_REQUEST_CODE);
					finish();
					return;
			}
			email = (String)getAccount().get("email");
			tel_no = (String)getAccount().get("tel_no");
			country_code = (String)getAccount().get("country_code");

	        setContentView(R.layout.product_payment);
	        TextView title_textview = findViewById(R.id.title_textview);
	        title_textview.setText(R.string.title_payment);
	        
	        
	        TextView name_textview = findViewById(R.id.name_textview);
	        name_textview.setText(item_name);
	        
	        TextView price_textview = findViewById(R.id.price_textview);
	        price_textview.setText(price_df.format(Double.parseDouble(price)));
	        
	        TextView total_price_textview = findViewById(R.id.total_price_textview);
	        // Total is amount times unit price, e.g. amount 3 and price "12.5" give 37.5 before
	        // price_df formats it; a missing or non-numeric price throws here.
	        total_price_textview.setText(price_df.format(amount * Double.parseDouble(price)));
	        
	        initButton();
		}else if(payment_id == PAYMENT_ID_COIN){
			try{
			mid = (int)getAccount().get("id");
			}catch(Exception e){
				e.printStackTrace();
				Intent intent = new Intent(ProductWXPayEntry.this, Login.class);
					startActivityForResult(intent, SCAN_REQUEST_CODE);
					finish();
					return;
			}
			email = (String)getAccount().get("email");
			tel_no = (String)getAccount().get("tel_no");
			country_code = (String)getAccount().get("country_code");

	        setContentView(R.layout.payment);
	        TextView title_textview = findViewById(R.id.title_textview);
	        title_textview.setText(R.string.title_payment);
	        
	        item_id = getIntent().getIntExtra("item_id", -1);
			item_name = getIntent().getStringExtra("item_name");
			if(item_name != null)
			try{
				item_name = URLDecoder.decode(item_name, "UTF-8");
				
			}catch(Exception e){
				e.printStackTrace();
			}
	        
	        price = getIntent().getStringExtra("price");
			amount = getIntent().getIntExtra("amount", 1);
			// Coin count defaults to 0 and is forwarded in both the server query and the payment
			// URL.
			coin = getIntent().getIntExtra("coin", 0);
	
			TextView original_price_textview = findViewById(R.id.original_price_textview);
			// Shows the raw price extra unformatted beside the formatted one.
			original_price_textview.setText(price);
			
			TextView price_textview = findViewById(R.id.price_textview);
	        price_textview.setText(price_df.format(Double.parseDouble(price)));
	        
	        initButton();
		}
		
		 View submit_button = findViewById(R.id.wechat_submit_button);
		    if(submit_button != null)
		    submit_button.setOnClickListener(new OnClickListener(){
			    
			    @Override
				public void onClick(View view) {
			    }
		    });
		    
		 
		submit_button = findViewById(R.id.paypal_submit_button);
	    if(submit_button != null)
	    submit_button.setOnClickListener(new OnClickListener(){
		    
		    @Override
			public void onClick(View view) {
		    	// Checks sign-in again at click time; with no stored account, Login is started
		    	// with CLEAR_TOP and the handler stops.
		    	if(getAccount() == null){
		    		Intent intent = new Intent(ProductWXPayEntry.this, Login.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
					startActivityForResult(intent, SCAN_REQUEST_CODE);
					overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					return;
				}
		    	
		    	System.out.println("paypal_submit_button = 000");
		        // Encoding a null name, as for merchant_name on the coin and cart paths where it
		        // is never set, throws and is caught, leaving an empty string in the query.
		        String merchant_name = "";
		        try{
			    	merchant_name = URLEncoder.encode(ProductWXPayEntry.this.merchant_name, "UTF-8");
		        }catch(Exception e){
		        	e.printStackTrace();
		        }
		        
		        String item_name = "";
		        try{
		        	item_name = URLEncoder.encode(ProductWXPayEntry.this.item_name, "UTF-8");
		        }catch(Exception e){
		        	e.printStackTrace();
		        }
		        
		        String address = "";
		        
				// The typed address is URL-encoded for the query and stored unencoded under
				// "address", the same key onBackPressed writes.
				TextView address_textview = findViewById(R.id.address_textview);
				  try{
			    	address = URLEncoder.encode(address_textview.getText().toString(), "UTF-8");
					
					Utils.storeObject(ProductWXPayEntry.this, "address", "address", address_textview.getText().toString());
			    	
				  }catch(Exception e){
			        	e.printStackTrace();
			        }
				  System.out.println("paypal_submit_button = 001 payment_id = " + payment_id);
				  
				  
				  if(payment_id != PAYMENT_ID_CART){
		    	// Single product and coin orders create one server row; group_id is the click time
		    	// in milliseconds and price is amount times unit price formatted by price_df.
		    	String requestURL = "http://203.0.113.10/zennonix/InsertCustomerServlet";
		    	requestURL += "?type=0&group_id=" + System.currentTimeMillis() + "&user_id=" + mid + "&name=" + item_name + "&product_name=" + item_name
		    			+  "&address=" + address+ "&merchant_id=" + merchant_id + "&product_id=" + ProductWXPayEntry.this.item_id
		    			+ "&amount=" + amount + "&coin=" + coin + "&price=" + Base.price_df.format((amount * Double.parseDouble(price)));
		    	
		    	System.out.println("paypal_submit_button = 000  url = " + requestURL);
		    	
		        Utils.getDataAsync(requestURL, new ListHttpResponseHandler("data") {
	        	    
		           public void onSuccess(HashMap<String, Object> response) {
					    int success = (int)response.get("success");
					    int customer_id = (int) response.get("id");
						// The new row's id becomes the payment reference, suffixed with the
						// current time in whole seconds, e.g. id 57 at 123 s gives "57_123".
						String requestURL = "http://203.0.113.10/zennonix/paypal_payment.jsp?customer_id=" + customer_id + "_" + (System.currentTimeMillis() / 1000)
						+ "&coin=" + coin + "&price=" + amount * Double.parseDouble(price);
						
						System.out.println("paypal url = " + requestURL);
						
						WebView webview = findViewById(R.id.payment_webview);
						
						webview.setWebViewClient(new WebViewClient( ));
						webview.setWebChromeClient(new WebChromeClient());
						
						// JavaScript is enabled for the hosted payment page, and the WebView is
						// made visible over the form once loading starts.
						webview.getSettings().setJavaScriptEnabled(true);
						
						webview.loadUrl(requestURL);
						webview.setVisibility(View.VISIBLE);

						    
						    // Stopping the earlier poller first keeps at most one thread querying
						    // the server if the button is pressed again.
						    if(thread != null){
		    	            	thread.start = false;
		    	            	thread.interrupt();
		    	            	thread = null;
		    	            	}
			    	        thread = new UpdateThread(customer_id);
			    	        thread.start();
		           
		     }
		        });
		        
				  }else{
					  // One timestamp is taken for the whole cart so every item row shares the
					  // same group_id.
					  long current = System.currentTimeMillis();
					  
					  cartItemCount = 0;
					  cartTotalPrice = 0;
					  cartCustomerId = "";
					  
					  System.out.println("paypal_submit_button = 002");
					  
					  // Each stored cart entry is one string of &-separated fields: product id,
					  // name, image URL, quantity and unit price, in that order; an entry with
					  // fewer fields throws an index exception.
					  List<String> cartItemList = Utils
	    						.loadAllObject(ProductWXPayEntry.this, "cart", String.class);
					  
					  for(int k = 0; k < cartItemList.size(); k ++){

		    				String[] cartInfoList = cartItemList.get(k).split("&");
		    				String product_id = cartInfoList[0];
		    				String product_name = cartInfoList[1];
		    				try{
		    					URLEncoder.encode(product_name, "utf-8");
		    				}catch(Exception e){
		    				}
		    				String image_url = cartInfoList[2];
		    				String encode_image_url = image_url;
		    				try{
		    					encode_image_url = URLEncoder.encode(image_url, "utf-8");
		    				}catch(Exception e){
		    				}
		    				String quantity = cartInfoList[3];
		    				String product_price = cartInfoList[4];
		    				// Total accumulates quantity times unit price as a float, e.g. entries
		    				// 2 × 3.5 and 1 × 4 give 11.0; it becomes the price sent to the
		    				// payment page.
		    				cartTotalPrice += Integer.parseInt(quantity) * Float.parseFloat(product_price);
		    				
		    				String url = "http://203.0.113.10/zennonix/InsertCustomerServlet";
	    					
	    			    	url += "?type=0&group_id=" + current + "&user_id=" + mid + "&name=" 
	    			    			+ encode_image_url + "&product_name=" + encode_image_url
	    			    	+  "&address=" + address+ "&merchant_id=" 
	    			    			+ merchant_id + "&product_id=" + product_id
	    			    	+ "&amount=" + quantity + "&coin=" + coin + "&price=" + Base.price_df.format((Integer.parseInt(quantity) * Double.parseDouble(product_price)));
	    			      System.out.println("url = " + url);
	        			    // Requests are fired without waiting on each other, so responses can
	        			    // arrive in any order; cartItemCount counts them as they come.
	        			    Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
	        		                     
	        			           public void onSuccess(HashMap<String, Object> response) {
	        			        	   
	        			        	   int customer_id = (int) response.get("id");
	        						   cartItemCount ++;
	        			        	   
	        			        	   // Only the response that brings the count to the list size
	        			        	   // builds the payment page. Ids are joined in arrival order
	        			        	   // with commas, the last without one, so arrivals 7, 9, 4
	        			        	   // give "7,9,4". An empty cart sends no request and loads
	        			        	   // nothing.
	        			        	   if(cartItemCount == cartItemList.size()){
	        			        		    cartCustomerId += customer_id;
	            			        	   
	        							    String requestURL = "http://203.0.113.10/zennonix/paypal_payment.jsp?customer_id=" + cartCustomerId + "_"
	        							    + (System.currentTimeMillis() / 1000) + "&coin=" + coin + "&price=" + cartTotalPrice;
	        							    
	        							    System.out.println("paypal url = " + requestURL);
	        							    
	        							    WebView webview = findViewById(R.id.payment_webview);
	        							    
	        							    webview.setWebViewClient(new WebViewClient( ));
	        							    webview.setWebChromeClient(new WebChromeClient());
	        							    
	        							    webview.getSettings().setJavaScriptEnabled(true);
	        							    
	        							    webview.loadUrl(requestURL);
	        							    webview.setVisibility(View.VISIBLE);
	        							    
	        							    if(thread != null){
				    			            	thread.start = false;
				    			            	thread.interrupt();
				    			            	thread = null;
				    			            	}
	        						        // Polling follows only the id from the last response
	        						        // to arrive.
	        						        thread = new UpdateThread(customer_id);
	        						        thread.start();
	        			        	   }else{
	        			        		   cartCustomerId += customer_id + ",";
	        			        	   }
	        			        	   
	        			           }
	        		        });
					  }
				  }
					
					
		    }
	    });
	    
		  // Replaces the empty handler set earlier; the WeChat and Alipay buttons only show the
		  // payment_ready message.
		  submit_button = findViewById(R.id.wechat_submit_button);
		    if(submit_button != null)
		    submit_button.setOnClickListener(new OnClickListener(){
			    
			    @Override
				public void onClick(View view) {
			    	new MessageAlertDialog(getString(R.string.alert_payment_ready), ProductWXPayEntry.this).show();
			    }
		    });
		    
		    submit_button = findViewById(R.id.alipay_submit_button);
		    if(submit_button != null)
		    submit_button.setOnClickListener(new OnClickListener(){
			    
			    @Override
				public void onClick(View view) {
			    	new MessageAlertDialog(getString(R.string.alert_payment_ready), ProductWXPayEntry.this).show();
			    }
		    });
		
		    	  // Prefills the address field from the account's "address" entry when present; if
		    	  // the view is missing, setText throws and the error is ignored.
		    	  String address = getAccount() == null ? null : (String)getAccount().get("address");
		          if(address != null)
		          try{
		          TextView original_region_address_textview = findViewById(R.id.address_textview);
		          original_region_address_textview.setText(address);
		          
		          }catch(Exception e){
		          }
		    	
		    	 // Clears only the on-screen field; the stored copy changes on the next submit or
		    	 // back press.
		    	 View remove_address_button = findViewById(R.id.remove_address_button);
		    	    if(remove_address_button != null)
		    	    remove_address_button.setOnClickListener(new OnClickListener(){
		    		    
		    		    @Override
		    			public void onClick(View view) {
		    		    	TextView address_textview = findViewById(R.id.address_textview);
			                address_textview.setText("");
		    		    }
		    	    });
	}
	
	/**
	 * Returns len characters, each picked uniformly from AB with SecureRandom; len 0 gives an
	 * empty string.
	 */
	String randomString( int len ){
		   StringBuilder sb = new StringBuilder( len );
		   
		   for( int i = 0; i < len; i++ ) 
		      sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
		   return sb.toString();
	}
	
	/**
	 * Walks every network interface and returns the first non-loopback address it finds, IPv4 or
	 * IPv6 alike, or null when there is none or listing interfaces fails.
	 */
	private InetAddress getLocalAddress()
	{
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
	            {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    return inetAddress;
	                }
	            }
	        }
	    } catch (SocketException ex) {
	    }
	    return null;
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	 /**
	  * Stops the poller so it no longer posts refreshOrder calls to a destroyed activity.
	  */
	 @Override
	 public void onDestroy() {
	  super.onDestroy();
	  
	  System.out.println("onDestroy");
	  if(thread != null){
	  	thread.start = false;
	  	thread.interrupt();
	  	thread = null;
	  }
	 }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}

	/**
	 * Maps a checkbox to 1 when checked and 0 otherwise.
	 */
	public int getCheck(CheckBox cb){
		int temp = 0;
		if(cb.isChecked())
			temp = 1;
		return temp;
	}
	
	/**
	 * Handles only REQUEST_CODE results, filling the region, district and street fields and the
	 * coordinates; a result with null data throws and is caught, leaving the earlier values.
	 */
	protected void onActivityResult(int request, int result, Intent data) {
			 System.out.println("TransactionActivity:onActivityResult request = " + request);
			if (request == REQUEST_CODE) {
				try{
					
				String country_name = data.getExtras().getString("country_name");
				String city_name = data.getExtras().getString("city_name");
				String street_name = data.getExtras().getString("street_name");
				
				TextView original_region_address_region_textview = findViewById(R.id.region_textview);
				original_region_address_region_textview.setText(country_name);
				
				TextView original_region_address_textview = findViewById(R.id.district_textview);
				original_region_address_textview.setText(city_name);
				
				TextView address_textview = findViewById(R.id.address_textview);
				address_textview.setText(street_name);
				
				
				currentLatitude = data.getExtras().getString("latitude");
				currentLongitude = data.getExtras().getString("longitude");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
	}
		@Override
		protected void onResume() {
		  super.onResume();
		  
		 }
		
	 /**
	  * Asks the server for one customer row; when the first returned row's status equals
	  * CUSTOMER_STATUS_PAID it stores the paid flag and stops the poller. A null or empty list, or
	  * any exception while reading it, leaves the poller running so the next tick asks again.
	  */
	 public void refreshOrder(int customer_id){
			String requestURL = "http://203.0.113.10/zennonix/SelectCustomerServlet";
			requestURL += "?member_type=00&id=" + customer_id;

		    System.out.println("requestURL = " + requestURL);
		    
			Utils.getDataAsync(requestURL, new ListHttpResponseHandler("data") {
			    
		            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
		                System.out.println("success 000");
		                
		                // The parsing and the reset of the shared thread field are moved onto the
		                // UI thread.
		                runOnUiThread(new Runnable() { 

						    @Override 

						    public void run() { 

						    	try{
					    		List<HashMap<String,Object>> json = Utils.getData(response, "data");
					    		
					    		if(json == null)
					    		  return;
				    	  
					    		if(json.isEmpty())
					    		  return;
					    		
					    		int status = (int)json.get(0).get("status");
					    		if(status == CUSTOMER_STATUS_PAID){
					    			Utils.storeObject(ProductWXPayEntry.this, "paid_message", "paid_message", "1");
					    			if(thread != null){
				            	thread.start = false;
				            	thread.interrupt();
				            	thread = null;
				            	}
					    		}
					    	  }catch(Exception e){
					    	  }
						    
						    } 

						    }); 
		            }
		        });
		 }
		 
		/**
		 * Saves whatever is in the address field under "address" before closing with the slide
		 * transition.
		 */
		@Override
		public void onBackPressed() {
			TextView address_textview = findViewById(R.id.address_textview);
			
			try{
			String address = URLEncoder.encode(address_textview.getText().toString(), "UTF-8");
			
			Utils.storeObject(ProductWXPayEntry.this, "address", "address", address_textview.getText().toString());
			}catch(Exception e){
				e.printStackTrace();
			}
			finish();
			overridePendingTransition(R.drawable.moveout, R.drawable.movein);
		}

	
	    /**
	     * Shows text as a pick list; choosing entry which copies that string into the address
	     * field, while the neutral button just closes the dialog.
	     */
	    private void addressDialog(final String[] text) {
	         AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     	
	         builder.setTitle(getString(R.string.type));  
			DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {
				        TextView address_textview = findViewById(R.id.address_textview);
				        address_textview.setText(text[which]);
			     }
			 };
			 
			 DialogInterface.OnClickListener ocl2 = new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int which) {
	    	        }
	      };
			 
			 builder.setItems(text, ocl);    
			 builder.setNeutralButton(getString(R.string.cancel), ocl2);
			 builder.show();
	    }
		

		/**
		 * Shows a spinner with the given message, then after about eight seconds close dismisses
		 * it.
		 */
		public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object>
		{
			 
			 String message = "";
			 
			 public ProcessDialogAsyncTask(String msg){
				 message = msg;
			 }
		    protected void onPreExecute()
		    {
		    	
		    	System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");
		    	
		    	// Cancels a dialog a previous task left showing, so only one spinner is on screen.
		    	if(progressDialog != null){
		    		if(progressDialog.isShowing())
		    		progressDialog.cancel();
		    		
		    		progressDialog = null;
		    	}
		    	
		    	// Indeterminate and not cancelable, so the user cannot dismiss it; only close
		    	// removes it.
		    	progressDialog = ProgressDialog.show(ProductWXPayEntry.this, "", message, true, false);
		    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	
		    	System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 001");
		    }
		    
		    protected Object doInBackground(String... urls)
		    {
		    	System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");
		    	try{
					Thread.sleep(1000 * 8);
					}catch(Exception e){
					}
		    	
		    	close();
		    	
		        return null;
		        
		        
		    }
		 
		    public void close(){
		    	System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 001");
		    	if(progressDialog != null){
		    		
		    		System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 002");
		    		progressDialog.dismiss();
		    		
		    		if(progressDialog.isShowing())
		    			progressDialog.cancel();
		    		
		    		progressDialog = null;
		    		
		    		System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 003");
		    	}
		    }
		    
		    protected void onPostExecute(Object result)
		    {
		    }
		}
		
		/**
		 * Keeps the state it is given, but shows the fixed transaction-failed text with no title,
		 * and OK runs no extra action.
		 */
		class TransactionFailedAlertDialog extends CustomAlertDialog{
			 String trade_state = null;
			 public TransactionFailedAlertDialog(Context context, String state) {
					super(context);
					
					trade_state = state;
				}
			 
			@Override
		    public String getMessage(){
		    	return getString(R.string.alert_transaction_failed);
		    }
			
			@Override
		    public String getTitle(){
		    	return "";
		    }

			@Override
			public void setOkButtonOnClick() {
			}
			
		}
		
		class TransactionSuccessAlertDialog extends CustomAlertDialog{

			public TransactionSuccessAlertDialog(Context context) {
				super(context);
			}
			
			@Override
		    public String getMessage(){
		    	return getString(R.string.alert_transaction_success);
		    }
			
			@Override
		    public String getTitle(){
		    	return "";
		    }

			/**
			 * Returns RESULT_OK to the calling activity and closes the checkout.
			 */
			@Override
			public void setOkButtonOnClick() {
				Intent in = new Intent();
				setResult(Activity.RESULT_OK, in);
				finish();
			}
			
		}
		
		
		class OrderFailedAlertDialog extends CustomAlertDialog{

			public OrderFailedAlertDialog(Context context) {
				super(context);
			}
			
			@Override
		    public String getMessage(){
		    	return getString(R.string.alert_order_success);
		    }
			
			@Override
		    public String getTitle(){
		    	return "";
		    }

			@Override
			public void setOkButtonOnClick() {
				
			}
			
		}
		
		class OrderSuccessAlertDialog extends CustomAlertDialog{

			public OrderSuccessAlertDialog(Context context) {
				super(context);
			}
			
			@Override
		    public String getMessage(){
		    	return getString(R.string.alert_order_success);
		    }
			
			@Override
		    public String getTitle(){
		    	return "";
		    }

			/**
			 * Opens the order list, clearing activities above it if it is already on the back
			 * stack.
			 */
			@Override
			public void setOkButtonOnClick() {

				Intent intent = new Intent(ProductWXPayEntry.this, ProductOrderList.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity(intent);
				overridePendingTransition(R.drawable.moveout, R.drawable.movein);
			}
			
		}


	/**
	 * Generic notice showing the given text with no title; OK only dismisses it.
	 */
	class MessageAlertDialog extends CustomAlertDialog{

		String message = null;
		public MessageAlertDialog(String string, Context context) {
			super(context);
			
			message = string;
		}
		
		@Override
	    public String getMessage(){
	    	return message;
	    }
		
		@Override
	    public String getTitle(){
	    	return "";
	    }

		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}
		
	}
	
    /**
     * WeChat delivers its result as a new intent; it is stored as the current intent, dispatched
     * to onReq or onResp, and the screen then closes.
     */
    @Override
     protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	setIntent(intent);
        msgApi.handleIntent(intent, this);
        finish();
    }
	
	@Override
	public void onReq(BaseReq req) {
		System.out.println("ProductWXPayEntry onReq");
	}

	/**
	 * Only successful pay responses set the paid flag; other types and error codes are only
	 * logged.
	 */
	@Override
	public void onResp(BaseResp resp) {
		System.out.println("ProductWXPayEntry onResp");
				 // 5 is the WeChat SDK's COMMAND_PAY_BY_WX response type
				 if (resp.getType() == 5) {
					 System.out.println("ProductWXPayEntry onResp resp.getType() = ConstantsAPI.COMMAND_PAY_BY_WX errCode = " + resp.errCode);
					 
					 if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
						 Utils.storeObject(ProductWXPayEntry.this, "paid_message", "paid_message", "1");
					 }
				 }
		
	}
	
	/**
	 * Sets the paid flag whatever the map contains; the map itself is only logged.
	 */
	public void handleMessage(Map<String, String> result){
        System.out.println("ProductWXPayEntry handleMessage result = " + result.toString());
        
        Utils.storeObject(ProductWXPayEntry.this, "paid_message", "paid_message", "1");
	}
	
	
	/**
	 * Loops until start is cleared: each pass sleeps five seconds, then posts refreshOrder for
	 * customer_id to the UI thread. An interrupt cuts the sleep short, and the loop then posts
	 * once more before it rechecks start and exits.
	 */
	class UpdateThread extends Thread {
		boolean start = true;
		
		int customer_id = -1;
		
		public UpdateThread(int id){
			customer_id = id;
		}

		public void run() {
			while (start) {
				try {
					Thread.sleep(1000 * 5);// poll the order status every 5 seconds
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				final int customer_id2 = customer_id;
				runOnUiThread(new Runnable() {
					public void run() {
						refreshOrder(customer_id2);
					}
				});
			}

		}
	}
}
