/*
 * Shows one product's detail screen and lets the user add it to a cart or buy it. onCreate reads
 * the product map from the launching intent into the another field. It then fetches the full
 * product record, the merchant record keyed by its merchant_id, and the product's image list, and
 * fills the views from each response on the UI thread. The cart button stores a delimited summary
 * and opens the cart list. The purchase button goes through a login activity when getAccount
 * returns null, and onActivityResult resumes the purchase on success and also loads picked images
 * into five slots whose bitmaps onDestroy recycles.
 */
package com.zennonix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.wxapi.ProductWXPayEntry;

import common.ImageHttpResponseHandler;
import common.ListHttpResponseHandler;
import common.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Product extends Base{
	/**
	 * Request codes for the five image slots; onActivityResult maps code N to imageviewN,
	 * image_buttonN, bitmapN and bitmapN0.
	 */
	public static final int COMPANY_COMMENT_ADD_IMAGE_REQUEST0 = 0;
	public static final int COMPANY_COMMENT_ADD_IMAGE_REQUEST1 = 1;
	public static final int COMPANY_COMMENT_ADD_IMAGE_REQUEST2 = 2;
	public static final int COMPANY_COMMENT_ADD_IMAGE_REQUEST3 = 3;
	public static final int COMPANY_COMMENT_ADD_IMAGE_REQUEST4 = 4;
	/**
	 * One-decimal formatter shared by the product response handler, so that "12" is shown as
	 * "12.0".
	 */
	private static final DecimalFormat df0   = new DecimalFormat("0.0");
	public static final int COMPANY_COMMENT_ADD_ICON_REQUEST = 10;
	private Uri imageUri = null;
	private Intent intent = null;
	/**
	 * Each slot N keeps a full image in bitmapN and a thumbnail in bitmapN0. The network callbacks
	 * and onActivityResult fill them, and onDestroy recycles and clears them.
	 */
	Bitmap bitmap0 = null;
	Bitmap bitmap00 = null;
	Bitmap bitmap1 = null;
	Bitmap bitmap10 = null;
	Bitmap bitmap2 = null;
	Bitmap bitmap20 = null;
	Bitmap bitmap3 = null;
	Bitmap bitmap30 = null;
	Bitmap bitmap4 = null;
	Bitmap bitmap40 = null;
	ProgressDialog progressDialog;
	ProcessDialogAsyncTask processDialogAsyncTask = null;
	/**
	 * Product map taken from the launching intent; the cart, purchase and first request read it,
	 * and purchase also writes "amount" into it.
	 */
	HashMap<String, Object> another = null;
	/**
	 * Merchant record, set only when the merchant request succeeds, so it stays null until then.
	 */
	HashMap<String, Object> companyMap = null;
	/**
	 * Star images decoded once in onCreate and reused for each rating icon.
	 */
	Bitmap star = null;
	Bitmap star_filled = null;
	int roomId = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller must pass "another" as a SerializableObject wrapping a list of maps; only the
		// first map is used. purchase passes its own map onward in the same shape.
		SerializableObject serializableObject = (SerializableObject)getIntent().getSerializableExtra("another");
		List<HashMap<String, Object>> listData = (List<HashMap<String, Object>>)serializableObject.object;
		another = listData.get(0);
		setContentView(R.layout.product);
		((TextView)findViewById(R.id.title_textview)).setText(R.string.title_product);
		// Decoded before the product request starts, because its callback sets these bitmaps on
		// the rating icons.
		star = BitmapFactory.decodeResource(Product.this.getResources(), R.drawable.star);
		star_filled = BitmapFactory.decodeResource(Product.this.getResources(), R.drawable.star_filled);
		initButton();
		View cartButton = findViewById(R.id.cart_button);
		if(cartButton!=null){
			cartButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// All four prices are stored as strings and parsed here. A missing or
					// non-numeric value makes parseDouble throw inside the click handler.
					String tempPrice = (String)another.get("price");
					String logisticsPrice = (String)another.get("logistics_price");
					String taxPrice = (String)another.get("tax_price");
					String tranPrice = (String)another.get("transaction_price");
					String rate = (String)another.get("rate");
					double sumPrice;
					// Example: price "10", logistics "2", tax "1.5", transaction "0" give 13.5,
					// which is stored as "13.5".
					sumPrice = Double.parseDouble(tempPrice)+Double.parseDouble(logisticsPrice)
							+Double.parseDouble(taxPrice)+Double.parseDouble(tranPrice);
					DecimalFormat	df = new DecimalFormat("0.0");
					// Cart entries are keyed by the product id in the "cart" store. The value
					// joins id, type, name, a quantity of 1, the summed price, rate and
					// merchant_id with '&', so a '&' inside the name would shift later fields for
					// anyone who splits the value. Storing again under the same id replaces the
					// earlier entry.
					Utils.storeObject(Product.this,"cart",""+(int)another.get("id"),
							""+another.get("id")+"&"+another.get("type")+"&"+another.get("name")+"&"
									+"1&"+df.format(sumPrice)+"&"+rate
									+"&"+another.get("merchant_id"));
					Intent intent = new Intent(Product.this,ProductCartList.class);
					// CLEAR_TOP reuses an existing cart screen on the back stack instead of
					// stacking a second one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("rate", rate);
					startActivity(intent);
					overridePendingTransition(R.drawable.moveout,R.drawable.movein);
				}
			});
		}
		View purchaseButton = findViewById(R.id.purchase_button);
		if(purchaseButton!=null){
			purchaseButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// With no account, Login is started under request 2123, and onActivityResult
					// calls purchase only when it returns RESULT_OK.
					Object account = getAccount();
					if(account==null){
						Intent intent = new Intent(Product.this,Login.class);
						startActivityForResult(intent, 2123);
						overridePendingTransition(R.drawable.moveout,R.drawable.movein);
					}else{
						purchase();
					}
				}
			});
		}
		View mapButton = findViewById(R.id.company_map_button);
		if(mapButton!=null){
			mapButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(true){
						SerializableObject serializable = new SerializableObject();
						List<HashMap<String, Object>> listData0 =new ArrayList<HashMap<String, Object>>();
						listData0.add(companyMap);
						serializable.object =listData0;
					}
				}
			});
		}
		// The product is requested again by its id, and the response replaces the partial data
		// from the intent for display.
		String url = "http://203.0.113.10/zennonix/SelectProductServlet?member_type=00&id="+another.get("id");
		System.out.println("refresh url="+url);
		Utils.getDataAsync(url,new ListHttpResponseHandler("data") {
			@Override
			public void onSuccess(final HashMap<String, Object> data) {
				super.onSuccess(data);
				// The response arrives off the UI thread, so every view update is posted here.
				runOnUiThread(new Runnable(){
					public void run() {
						// Any exception not caught by an inner block, such as a missing id,
						// expiry_date, create_date or update_date, ends this whole update
						// silently. Later views and the merchant and image requests are then
						// skipped.
						try{
							int id=(int)data.get("id");
							int merchant_id=(int)data.get("merchant_id");
							try{
								// The type is an index into the product_type1 array. A missing
								// value or an index out of range shows the "other" string instead.
								int type=(int)data.get("type");
								((TextView)findViewById(R.id.type_textview)).setText(getResources().getStringArray(R.array.product_type1)[type]);
							}catch(Exception e){
								((TextView)findViewById(R.id.type_textview)).setText(R.string.other);
							}

							try{
								int country=(int)data.get("country");
								// Each country entry has the form "code,name". The name whose code
								// matches is shown. With no match the view keeps its current text,
								// and a bad entry falls to the "other" text.
								String[] country_name = getResources().getStringArray(R.array.country_name);
								for(int i=0;i<country_name.length;i++){
									String[] countries = country_name[i].split(",");
									if(Integer.parseInt(countries[0])==country){
										((TextView)findViewById(R.id.country_textview)).setText(countries[1]);
									}
								}
							}catch(Exception e){
								((TextView)findViewById(R.id.country_textview)).setText(R.string.other);
							}

							String name=(String)data.get("name");
							System.out.println("refresh 001 name2 = "+name);
							String description=(String)data.get("description");
							// Defaults to 3 when the score is missing or not an Integer, and is
							// then halved with integer division. A raw 7 becomes 3, and the
							// default becomes 1.
							int score=3;
							try{
								score=(int)data.get("score");
							}catch(Exception e){	}
							score = score/2;
							String remark=(String)data.get("remark");
							long expiryDate=(long)data.get("expiry_date");
							String icon_path=(String)data.get("icon_path");
							String original_price=(String)data.get("original_price");
							try{
								double price = Double.parseDouble(original_price);
								String temp = df0.format(price);
							}catch(Exception e){}
							System.out.println("refresh 002 icon_path2 = "+icon_path);
							// Each price that parses is reformatted with one decimal; a value that
							// does not parse is shown as received.
							String price=(String)data.get("price");
							try{
								double price0 = Double.parseDouble(price);
								price = df0.format(price0);
							}catch(Exception e){}
							String logistics_price=(String)data.get("logistics_price");
							try{
								double logisticsPrice0 = Double.parseDouble(logistics_price);
								logistics_price = df0.format(logisticsPrice0);
							}catch(Exception e){}
							String tax_price=(String)data.get("tax_price");
							try{
								double taxPrice0 = Double.parseDouble(tax_price);
								tax_price = df0.format(taxPrice0);
							}catch(Exception e){}
							String transaction_price =(String)data.get("transaction_price");
							try{
								double transaction_price0 = Double.parseDouble(transaction_price);
								transaction_price = df0.format(transaction_price0);
							}catch(Exception e){}
							String rate =(String)data.get("rate");
							try{
								double rate0 = Double.parseDouble(rate);
								rate = df0.format(rate0);
							}catch(Exception e){}
							try{
								double price0 = Double.parseDouble(price)*Double.parseDouble(rate);
								String temp0 = df0.format(price0);
							}catch(Exception e){	}
							System.out.println("refresh 003 rate2 = "+rate);
							long createDate=(long)data.get("create_date");
							long updateDate=(long)data.get("update_date");
							// Stays 0 when absent, which shows the "havent" text; only 1 shows
							// "have".
							int verify0=0;
							try{
								verify0=(int)data.get("verify0");
							}catch(Exception e){	}
							String verify_remark0="";
							try{
								verify_remark0=(String)data.get("verify_remark0");
							}catch(Exception e){	}

							((TextView)findViewById(R.id.name_textview)).setText(name);
							TextView descriptionTextView = findViewById(R.id.description_textview);
							System.out.println("refresh 004 description2 = "+description);
							// Only a non-null description is parsed as HTML, so a null leaves the
							// view's current text.
							if(description!=null){
								descriptionTextView.setText(Html.fromHtml(description));
							}
							((TextView)findViewById(R.id.remark_textview)).setText(remark);
							((TextView)findViewById(R.id.price_textview)).setText(String.valueOf(price));
							((TextView)findViewById(R.id.logistics_price_textview)).setText(getString(R.string.currency)+logistics_price);
							((TextView)findViewById(R.id.tax_price_textview)).setText(getString(R.string.currency)+tax_price);
							((TextView)findViewById(R.id.transaction_price_textview)).setText(getString(R.string.currency)+transaction_price);
							TextView verify0TextView = findViewById(R.id.verify0_textview);
							if(verify0==1)
								verify0TextView.setText(R.string.have);
							else
								verify0TextView.setText(R.string.havent);
							TextView verifyRemarkTextView = findViewById(R.id.verify_remark0_textview);
							verifyRemarkTextView.setText(verify_remark0);
							((TextView)findViewById(R.id.score_textview)).setText(String.valueOf(score)+getString(R.string.score2));
							ImageView icon0 = findViewById(R.id.icon0);
							ImageView icon1 = findViewById(R.id.icon1);
							ImageView icon2 = findViewById(R.id.icon2);
							ImageView icon3 = findViewById(R.id.icon3);
							ImageView icon4 = findViewById(R.id.icon4);
							// A score of N fills the last N of the five icons with star_filled,
							// counting back from icon4, and the others get star. For example, 3
							// fills icon2 to icon4. A score outside 0 to 5 leaves the icons as
							// they are.
							if(score==0){
								icon0.setImageBitmap(star);
								icon1.setImageBitmap(star);
								icon2.setImageBitmap(star);
								icon3.setImageBitmap(star);
								icon4.setImageBitmap(star);
							}else if(score==1){
								icon0.setImageBitmap(star);
								icon1.setImageBitmap(star);
								icon2.setImageBitmap(star);
								icon3.setImageBitmap(star);
								icon4.setImageBitmap(star_filled);
							}else if(score==2){
								icon0.setImageBitmap(star);
								icon1.setImageBitmap(star);
								icon2.setImageBitmap(star);
								icon3.setImageBitmap(star_filled);
								icon4.setImageBitmap(star_filled);
							}else if(score==3){
								icon0.setImageBitmap(star);
								icon1.setImageBitmap(star);
								icon2.setImageBitmap(star_filled);
								icon3.setImageBitmap(star_filled);
								icon4.setImageBitmap(star_filled);
							}else if(score==4){
								icon0.setImageBitmap(star);
								icon1.setImageBitmap(star_filled);
								icon2.setImageBitmap(star_filled);
								icon3.setImageBitmap(star_filled);
								icon4.setImageBitmap(star_filled);
							}else if(score==5){
								icon0.setImageBitmap(star_filled);
								icon1.setImageBitmap(star_filled);
								icon2.setImageBitmap(star_filled);
								icon3.setImageBitmap(star_filled);
								icon4.setImageBitmap(star_filled);
							}
							// Started only after the product fields are applied, because it needs
							// merchant_id from this response.
							String url = "http://203.0.113.10/zennonix/SelectMerchantServlet?id="+merchant_id;
							System.out.println("refresh url="+url);
							Utils.getDataAsync(url,new ListHttpResponseHandler("data") {
								@Override
								public void onSuccess(final HashMap<String, Object> dataMap) {
									super.onSuccess(dataMap);
									// Set before posting to the UI thread, so the field is
									// available as soon as this callback runs.
									companyMap = dataMap;
									runOnUiThread(new Runnable(){
										public void run() {
											String name=(String)dataMap.get("company_name");
											((TextView)findViewById(R.id.company_name_textview)).setText(name);

											String region=(String)dataMap.get("region");
											((TextView)findViewById(R.id.company_region_textview)).setText(region);

											String province=(String)dataMap.get("province");
											((TextView)findViewById(R.id.company_province_textview)).setText(province);

											String city=(String)dataMap.get("city");
											((TextView)findViewById(R.id.company_city_textview)).setText(city);

											String area=(String)dataMap.get("area");
											((TextView)findViewById(R.id.company_area_textview)).setText(area);

											String address=(String)dataMap.get("company_address");
											((TextView)findViewById(R.id.company_address_textview)).setText(address);
											// Each call saves one merchant location value under a
											// store and key of the same name, so a later merchant
											// overwrites them.
											Utils.storeObject(Product.this, "merchant_province", "merchant_province", province);
											Utils.storeObject(Product.this, "merchant_city", "merchant_city", city);
											Utils.storeObject(Product.this, "merchant_area", "merchant_area", area);
										}
									});
								}
							});
							// Images are looked up by the product id passed as member_id; each
							// entry's path1 is a path relative to the server base.
							String url0 = "http://203.0.113.10/zennonix/SelectProductImageServlet?member_id="+id;
							System.out.println("setListItemView url="+url0);
							Utils.getDataAsync(url0
									,new ListHttpResponseHandler("data") {
								@Override
								public void onSuccess(List<HashMap<String, Object>> data) {
									super.onSuccess(data);
									System.out.println("setListItemView data.size()="+data.size());
									// Up to five entries are used, each in its own slot in list
									// order. Each entry starts two downloads, one with "0.jpg"
									// changed to "1.jpg" and one with "1.jpg" changed to "0.jpg".
									// Entries past the fifth are ignored.
									if(0<data.size()){
										String url = "http://203.0.113.10/zennonix"+(String)data.get(0).get("path1");
										url = url.replaceAll("0.jpg", "1.jpg");
										System.out.println("setListItemView url = " + url);
										// The first download is kept full size in bitmap0, and a
										// copy scaled to IMAGE_BOUND is shown in imageview0. The
										// view is unhidden only once a bitmap arrives.
										Utils.getImageAsync(url,new ImageHttpResponseHandler() {
											@Override
											public void onSuccessLoadBitmap(
													final Bitmap bitmap) {
												bitmap0=bitmap;
												System.out.println("setListItemView 002:"+bitmap);
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														findViewById(R.id.imageview0).setVisibility(View.VISIBLE);
														((ImageView)findViewById(R.id.imageview0)).setImageBitmap(Utils.resizeBitmap(bitmap,Product.this,IMAGE_BOUND));
													}
												});
											}
										});
										// The second download is kept in bitmap00 and shown
										// unscaled on image_button0.
										String url01 = "http://203.0.113.10/zennonix"+(String)data.get(0).get("path1");
										url01 = url01.replaceAll("1.jpg", "0.jpg");
										System.out.println("setListItemView url = " + url01);
										Utils.getImageAsync(url01,new ImageHttpResponseHandler() {
											@Override
											public void onSuccessLoadBitmap(
													final Bitmap bitmap00) {
												Product.this.bitmap00=bitmap00;
												System.out.println("setListItemView 002:"+bitmap00);
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														findViewById(R.id.image_button0).setVisibility(View.VISIBLE);
														((ImageView)findViewById(R.id.image_button0)).setImageBitmap(Product.this.bitmap00);
													}
												});
											}
										});
									}
									// Slot 1 follows the same two-download pattern as slot 0,
									// using bitmap1 and bitmap10.
									if(1<data.size()){
										String url = "http://203.0.113.10/zennonix"+(String)data.get(1).get("path1");
										url = url.replaceAll("0.jpg", "1.jpg");
										System.out.println("setListItemView url = " + url);
										Utils.getImageAsync(url,new ImageHttpResponseHandler() {
											@Override
											public void onSuccessLoadBitmap(
													final Bitmap bitmap) {
												Product.this.bitmap1=bitmap;
												System.out.println("setListItemView 002:"+bitmap);
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														findViewById(R.id.imageview1).setVisibility(View.VISIBLE);
														((ImageView)findViewById(R.id.imageview1)).setImageBitmap(Utils.resizeBitmap(bitmap,Product.this,IMAGE_BOUND));
													}
												});
											}
										});
										String url10 = "http://203.0.113.10/zennonix"+(String)data.get(1).get("path1");
										url10 = url10.replaceAll("1.jpg", "0.jpg");
										System.out.println("setListItemView url = " + url10);
										Utils.getImageAsync(url10,new ImageHttpResponseHandler() {
											@Override
											public void onSuccessLoadBitmap(
													final Bitmap bitmap10) {
												Product.this.bitmap10 = bitmap10;
												System.out.println("setListItemView 002:"+bitmap10);
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														findViewById(R.id.image_button1).setVisibility(View.VISIBLE);
														((ImageView)findViewById(R.id.image_button1)).setImageBitmap(Product.this.bitmap10);
													}
												});
											}
										});
									}
									// Slot 2 follows the same pattern, using bitmap2 and bitmap20.
									if(2<data.size()){
										String url = "http://203.0.113.10/zennonix"+(String)data.get(2).get("path1");
										url = url.replaceAll("0.jpg", "1.jpg");
										System.out.println("setListItemView url = " + url);
										Utils.getImageAsync(url,new ImageHttpResponseHandler() {
											@Override
											public void onSuccessLoadBitmap(
													final Bitmap bitmap) {
												bitmap2=bitmap;
												System.out.println("setListItemView 002:"+bitmap);
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														findViewById(R.id.imageview2).setVisibility(View.VISIBLE);
														((ImageView)findViewById(R.id.imageview2)).setImageBitmap(Utils.resizeBitmap(bitmap,Product.this,IMAGE_BOUND));
													}
												});
											}
										});
										String url20 = "http://203.0.113.10/zennonix"+(String)data.get(2).get("path1");
										url20 = url20.replaceAll("1.jpg", "0.jpg");
										System.out.println("setListItemView url = " + url20);
										Utils.getImageAsync(url20,new ImageHttpResponseHandler() {
											@Override
											public void onSuccessLoadBitmap(
													final Bitmap bitmap20) {
												Product.this.bitmap20=bitmap20;
												System.out.println("setListItemView 002:"+bitmap20);
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														findViewById(R.id.image_button2).setVisibility(View.VISIBLE);
														((ImageView)findViewById(R.id.image_button2)).setImageBitmap(Product.this.bitmap20);
													}
												});
											}
										});
									}
									// Slot 3 follows the same pattern, using bitmap3 and bitmap30.
									if(3<data.size()){
										String url = "http://203.0.113.10/zennonix"+(String)data.get(3).get("path1");
										url = url.replaceAll("0.jpg", "1.jpg");
										System.out.println("setListItemView url = " + url);
										Utils.getImageAsync(url,new ImageHttpResponseHandler() {
											@Override
											public void onSuccessLoadBitmap(
													final Bitmap bitmap) {
												bitmap3=bitmap;
												System.out.println("setListItemView 002:"+bitmap);
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														findViewById(R.id.imageview3).setVisibility(View.VISIBLE);
														((ImageView)findViewById(R.id.imageview3)).setImageBitmap(Utils.resizeBitmap(bitmap,Product.this,IMAGE_BOUND));
													}
												});
											}
										});
										String url30 = "http://203.0.113.10/zennonix"+(String)data.get(3).get("path1");
										url30 = url30.replaceAll("1.jpg", "0.jpg");
										System.out.println("setListItemView url = " + url30);
										Utils.getImageAsync(url30,new ImageHttpResponseHandler() {
											@Override
											public void onSuccessLoadBitmap(
													final Bitmap bitmap30) {
												Product.this.bitmap30=bitmap30;
												System.out.println("setListItemView 002:"+bitmap30);
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														findViewById(R.id.image_button3).setVisibility(View.VISIBLE);
														((ImageView)findViewById(R.id.image_button3)).setImageBitmap(Product.this.bitmap30);
													}
												});
											}
										});
									}
									// Slot 4 follows the same pattern, using bitmap4 and bitmap40.
									if(4<data.size()){
										String url = "http://203.0.113.10/zennonix"+(String)data.get(4).get("path1");
										url=url.replaceAll("0.jpg", "1.jpg");
										System.out.println("setListItemView url = " + url);
										Utils.getImageAsync(url,new ImageHttpResponseHandler() {
											@Override
											public void onSuccessLoadBitmap(
													final Bitmap bitmap) {
												bitmap4=bitmap;
												System.out.println("setListItemView 002:"+bitmap);
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														findViewById(R.id.imageview4).setVisibility(View.VISIBLE);
														((ImageView)findViewById(R.id.imageview4)).setImageBitmap(Utils.resizeBitmap(bitmap,Product.this,IMAGE_BOUND));
													}
												});
											}
										});
										String url40 = "http://203.0.113.10/zennonix"+(String)data.get(4).get("path1");
										url40=url40.replaceAll("1.jpg", "0.jpg");
										System.out.println("setListItemView url = " + url40);
										Utils.getImageAsync(url40,new ImageHttpResponseHandler() {
											@Override
											public void onSuccessLoadBitmap(
													final Bitmap bitmap40) {
												Product.this.bitmap40 = bitmap40;
												System.out.println("setListItemView 002:"+bitmap40);
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														findViewById(R.id.image_button4).setVisibility(View.VISIBLE);
														((ImageView)findViewById(R.id.image_button4)).setImageBitmap(Product.this.bitmap40);
													}
												});
											}
										});
									}
								}
							});
						}catch(Exception e){}
					}
				});
			}
		});
	}



	/**
	 * Passes the product on to the payment screen. It is reached either from the purchase button
	 * with an account present, or after a successful login under request 2123.
	 */
	public void purchase(){
		TextView amountTextView = findViewById(R.id.amount_textview);
		int amount = 0;
		try{
			// A blank or non-numeric amount field leaves the amount at 0; "3" gives 3.
			amount = Integer.parseInt(amountTextView.getText().toString());
		}catch(Exception e){}
		// The amount is written into the shared product map, so the map passed below and any later
		// use in this activity see it.
		another.put("amount", amount);
		Intent intent = new Intent(Product.this, ProductWXPayEntry.class);
		String itemPrice = (String)another.get("price");
		// id and merchant_id must be Integer values in the map, or these casts throw before the
		// payment screen starts.
		int itemId = (int)another.get("id");
		String itemName = (String)another.get("name");
		int merchantId = (int)another.get("merchant_id");
		String merchantName = (String)another.get("merchant_name");
		intent.putExtra("page_type", "0");
		intent.putExtra("payment_id", PAYMENT_ID_SINGLE_PRODUCT);
		intent.putExtra("item_id", itemId);
		intent.putExtra("item_name", itemName);
		intent.putExtra("merchant_id", merchantId);
		intent.putExtra("merchant_name", merchantName);
		intent.putExtra("price", itemPrice);
		intent.putExtra("amount", amount);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The map is wrapped in a one-element list inside a SerializableObject, the same shape
		// onCreate reads with get(0).
		SerializableObject serializable = new SerializableObject();
		List<HashMap<String,Object>> listData = new ArrayList<HashMap<String,Object>>();
		System.out.println("listData = "+another);
		listData.add(another);
		serializable.object = listData;
		intent.putExtra("another", serializable);
		startActivity(intent);
		overridePendingTransition(R.drawable.moveout,R.drawable.movein);

	}
	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		System.out.println("onDestroy");
		// Each bitmap is checked for null first, because a slot is filled only when its download
		// or pick succeeded, and a product can have fewer than five images.
		if(bitmap0!=null){
			bitmap0.recycle();
			bitmap0 = null;
		}
		if(bitmap00!=null){
			bitmap00.recycle();
			bitmap00 = null;
		}
		if(bitmap1!=null){
			bitmap1.recycle();
			bitmap1 = null;
		}
		if(bitmap10!=null){
			bitmap10.recycle();
			bitmap10 = null;
		}
		if(bitmap2!=null){
			bitmap2.recycle();
			bitmap2 = null;
		}
		if(bitmap20!=null){
			bitmap20.recycle();
			bitmap20 = null;
		}
		if(bitmap3!=null){
			bitmap3.recycle();
			bitmap3 = null;
		}
		if(bitmap30!=null){
			bitmap30.recycle();
			bitmap30 = null;
		}
		if(bitmap4!=null){
			bitmap4.recycle();
			bitmap4 = null;
		}
		if(bitmap40!=null){
			bitmap40.recycle();
			bitmap40 = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle saveInstanceState){
		super.onSaveInstanceState(saveInstanceState);
	}

	/**
	 * Turns a checkbox state into 1 when checked and 0 otherwise.
	 */
	public int getCheck(CheckBox checkBox){
		if(checkBox.isChecked()){
			return 1;
		}else{
			return 0;
		}
	}
	@Override
	protected void onActivityResult(int request, int resultCode, Intent data) {
		System.out.println("onActivityResult request = "+request);
		try{
			// A login result returns early, so it never reaches the image branches.
			if(request==2123){
				if(resultCode==RESULT_OK)
					purchase();
				return;
			}else if(request ==  COMPANY_COMMENT_ADD_IMAGE_REQUEST0){
				// Each image branch expects the bytes under the "image" extra. A cancelled result
				// with null data throws, and the catch below only prints it, leaving the slot
				// unchanged.
				byte[] by = data.getByteArrayExtra("image");
				bitmap0=BitmapFactory.decodeByteArray(by, 0, by.length);
				// Slot 0 gets two images from the decoded bitmap: a resizeIcon thumbnail for the
				// button and an IMAGE_BOUND-scaled copy for the large view.
				bitmap00 = Utils.resizeIcon(bitmap0);
				((ImageView)findViewById(R.id.image_button0)).setImageBitmap(bitmap00);
				((ImageView)findViewById(R.id.imageview0)).setImageBitmap(Utils.resizeBitmap(bitmap0,this,IMAGE_BOUND));
				findViewById(R.id.imageview0).setVisibility(View.VISIBLE);
			}
			// Slots 1 to 4 repeat the slot 0 steps with their own views and bitmap fields; each
			// code matches only its own branch.
			if(request ==  COMPANY_COMMENT_ADD_IMAGE_REQUEST1){
				byte[] by = data.getByteArrayExtra("image");
				bitmap1=BitmapFactory.decodeByteArray(by, 0, by.length);
				bitmap10 = Utils.resizeIcon(bitmap1);
				((ImageView)findViewById(R.id.image_button1)).setImageBitmap(bitmap10);
				((ImageView)findViewById(R.id.imageview1)).setImageBitmap(Utils.resizeBitmap(bitmap1,this,IMAGE_BOUND));
				findViewById(R.id.imageview1).setVisibility(View.VISIBLE);
			}
			if(request ==  COMPANY_COMMENT_ADD_IMAGE_REQUEST2){
				byte[] by = data.getByteArrayExtra("image");
				bitmap2=BitmapFactory.decodeByteArray(by, 0, by.length);
				bitmap20 = Utils.resizeIcon(bitmap2);
				((ImageView)findViewById(R.id.image_button2)).setImageBitmap(bitmap20);
				((ImageView)findViewById(R.id.imageview2)).setImageBitmap(Utils.resizeBitmap(bitmap2,this,IMAGE_BOUND));
				findViewById(R.id.imageview2).setVisibility(View.VISIBLE);
			}
			if(request == COMPANY_COMMENT_ADD_IMAGE_REQUEST3){
				byte[] by = data.getByteArrayExtra("image");
				bitmap3=BitmapFactory.decodeByteArray(by, 0, by.length);
				bitmap30 = Utils.resizeIcon(bitmap3);
				((ImageView)findViewById(R.id.image_button3)).setImageBitmap(bitmap30);
				((ImageView)findViewById(R.id.imageview3)).setImageBitmap(Utils.resizeBitmap(bitmap3,this,IMAGE_BOUND));
				findViewById(R.id.imageview3).setVisibility(View.VISIBLE);
			}
			if(request ==  COMPANY_COMMENT_ADD_IMAGE_REQUEST4){
				byte[] by = data.getByteArrayExtra("image");
				bitmap4=BitmapFactory.decodeByteArray(by, 0, by.length);
				bitmap40 = Utils.resizeIcon(bitmap4);
				((ImageView)findViewById(R.id.image_button4)).setImageBitmap(bitmap40);
				((ImageView)findViewById(R.id.imageview4)).setImageBitmap(Utils.resizeBitmap(bitmap4,this,IMAGE_BOUND));
				findViewById(R.id.imageview4).setVisibility(View.VISIBLE);
			}
		}catch(Exception e){ e.printStackTrace();}

	}


		/**
		 * Shows a spinner with the given message and closes it about eight seconds later. The
		 * progressDialog field is shared with the activity, so only one spinner is tracked at a
		 * time.
		 */
		public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {
			String message = "";
			public ProcessDialogAsyncTask(String message){
				this.message = message;
			}
			@Override
			protected void onPreExecute() {
				// Any spinner still tracked is cancelled first, so starting a second task replaces
				// the first spinner instead of leaving it open.
				if(progressDialog!=null){
					if(progressDialog.isShowing()){
						progressDialog.cancel();
					}
					progressDialog = null;
				}
				// Indeterminate and not cancelable, so the user cannot dismiss it; only close
				// clears it.
				progressDialog = ProgressDialog.show(Product.this, "", message, true,false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}

			@Override
			protected Object doInBackground(String... url) {
				try{
				   // The url arguments are not used; the background step only waits for eight
				   // seconds.
				   Thread.sleep(8000);
				}catch(Exception e){}
				close();
				return null;
			}
			/**
			 * Dismisses the tracked dialog and clears the field, so a later onPreExecute starts
			 * from null.
			 */
			public void close(){
				if(progressDialog!=null){
					progressDialog.dismiss();
					if(progressDialog.isShowing()){
						progressDialog.cancel();
					}
					progressDialog = null;
				}
			}
			@Override
			protected void onPostExecute(Object result) {
			}
		}
		/**
		 * Photo source dialog whose two buttons start the gallery or the camera under the request
		 * codes passed in.
		 */
		class SelectPhotoDialog extends CustomSelectPhotoDialog{
			int galleryId = -1;
			int cameraId = -1;
			public SelectPhotoDialog(Activity context,int galleryId,int cameraId) {
				super(context);
				this.galleryId = galleryId;
				this.cameraId = cameraId;
			}
			@Override
			public String getMessage() {
				return getString(R.string.confirm_select_photo);
			}
			@Override
			public void setGalleryButtonOnClick() {
				// Assigns the activity's intent field and offers a chooser over every app that
				// returns an image, under galleryId.
				intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent,""), galleryId);
			}

			@Override
			public void setCameraButtonOnClick() {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "New Picture");
				values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
				// Creates an empty media store entry first and keeps its uri in imageUri, because
				// EXTRA_OUTPUT tells the camera to write the photo there.
				imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// NO_HISTORY keeps the camera activity off the back stack once the user leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, cameraId);
			}
			@Override
			public String getTitle() {
				return "";
			}
		}

		/*
		 * message dialog
		 */
		class MessageAlertDialog extends CustomAlertDialog{
			String message;
			/**
			 * Alert with a fixed message and an empty title; the OK button only dismisses it.
			 */
			public MessageAlertDialog(String message,Context context) {
				super(context);
				this.message = message;
			}
			@Override
			public String getMessage() {
				return message;
			}
			@Override
			public String getTitle() {
				return "";
			}
			@Override
			public void setOkButtonOnClick() {
				dismiss();
			}
		}



}
