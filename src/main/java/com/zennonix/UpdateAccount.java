/*
 * Lets a signed-in member view and edit their profile: on creation it fetches the member record by
 * the stored account id, fills the text fields and downloads two image variants. The upload button
 * validates the nickname and wechat fields, sends every field as a URL-encoded query parameter,
 * and then posts the current photo as JPEG. A photo comes from the gallery or the camera through
 * SelectPhotoDialog and onActivityResult, which decode it, rotate it by its EXIF orientation and
 * store it in photoBitmap and iconBitmap. The download also fills those two fields, and onDestroy
 * recycles them. ProcessDialogAsyncTask shows a shared spinner that closes on the server reply or
 * after eight seconds. On success, a dialog reloads the member record, stores it as "me" and
 * returns to MainList.
 */
package com.zennonix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import common.ImageHttpResponseHandler;
import common.ListHttpResponseHandler;
import common.Utils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class UpdateAccount extends Base implements ICommon {
	
		/**
		 * Request codes come in camera/gallery pairs per image slot, with camera even and gallery
		 * odd. Only slot 0 (camera 0, gallery 1) is wired to a button and handled in
		 * onActivityResult.
		 */
		public static final int COMPANY_COMMENT_ADD_CAMERA_REQUEST0 = 0;
		public static final int COMPANY_COMMENT_ADD_GALLERY_REQUEST0 = 1;
		public static final int COMPANY_COMMENT_ADD_CAMERA_REQUEST1 = 2;
		public static final int COMPANY_COMMENT_ADD_GALLERY_REQUEST1 = 3;
		public static final int COMPANY_COMMENT_ADD_CAMERA_REQUEST2 = 4;
		public static final int COMPANY_COMMENT_ADD_GALLERY_REQUEST2 = 5;
		public static final int COMPANY_COMMENT_ADD_CAMERA_REQUEST3 = 6;
		public static final int COMPANY_COMMENT_ADD_GALLERY_REQUEST3 = 7;
		public static final int COMPANY_COMMENT_ADD_CAMERA_REQUEST4 = 8;
		public static final int COMPANY_COMMENT_ADD_GALLERY_REQUEST4 = 9;
		
		/**
		 * One spinner shared by every ProcessDialogAsyncTask. A new task cancels whichever dialog
		 * is still held here before showing its own, and close() sets the field to null.
		 */
		ProgressDialog progressDialog;
		
		String[] type = null;
		String[] typeCode = null;
		String currentTypeCode = "";
		/**
		 * Member id read from the stored account. It stays -1 when that read fails, and the
		 * profile fetch at the end of onCreate uses it as it is.
		 */
		int mid = -1;
		/**
		 * Set only by the profile fetch and sent back unchanged as the name parameter on upload,
		 * since no field on screen edits it.
		 */
		String name = null;
		/**
		 * MediaStore row created when the camera is chosen. The camera writes the photo there, and
		 * onActivityResult queries it for the file path.
		 */
		private Uri imageUri = null;
		private Intent intent = null;
		
		
		/**
		 * Full-size photo from the latest pick or from the profile download, whichever ran last.
		 * The upload posts whatever is held here, so after a refresh it posts the downloaded image
		 * back even if no new one was picked.
		 */
		Bitmap photoBitmap = null;
		/**
		 * Icon-sized variant, filled by resizeIcon after a pick or by the 0.png download.
		 * onActivityResult treats a non-null value as the signal that a preview can be shown.
		 */
		Bitmap iconBitmap = null;
		
		
        /**
         * Latest spinner task. The update reply and the image upload thread both close the spinner
         * through this field.
         */
        ProcessDialogAsyncTask processDialogAsyncTask = null;

		String lat = null;
		String lon = null;
		
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        try{
		        // Any failure here, including a null account or a missing id, sends the user to
		        // Login. onCreate then carries on, so the layout still loads and the fetch below
		        // runs with mid still at -1.
		        HashMap account = getAccount();
		        
		        mid = (Integer)account.get("id");
	        }catch(Exception e){
	        	e.printStackTrace();
	        	Intent intent = new Intent(this,Login.class);
	 			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 			startActivityForResult(intent, 2123);
	        }
	        
	        setContentView(R.layout.update_account);

	        // Both permission checks run on every create and ask independently. Their results
	        // arrive in onRequestPermissionsResult under codes 0 and 1, which are kept apart from
	        // the activity result codes.
	        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            ActivityCompat.requestPermissions(this,
	                    PERMISSIONS_STORAGE,
	                    REQUEST_EXTERNAL_STORAGE);
	        }
	        
	        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						PERMISSIONS_CAMERA,
						REQUEST_CAMERA);
			}
	        
	        
	        TextView tv = findViewById(R.id.title_textview);
	    	tv.setText(R.string.title_account);

	        initButton();
	        

	    	// Opens the gallery/camera chooser for slot 0, so results come back as request 1
	    	// (gallery) or request 0 (camera).
	    	View image_button0 = findViewById(R.id.image_button0);
	    	if(image_button0 != null){
	    		image_button0.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						
						new SelectPhotoDialog(UpdateAccount.this,COMPANY_COMMENT_ADD_GALLERY_REQUEST0,COMPANY_COMMENT_ADD_CAMERA_REQUEST0).show();
					}});
	    	}
	    	
	    	View upload_button = findViewById(R.id.upload_button);
	    	if(upload_button != null){
	    		upload_button.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						
						System.out.println("register button:onClick");
						
						TextView tv = findViewById(R.id.email_textview);
						String email = tv.getText().toString();
						// Email is optional: an empty value is sent as an empty parameter rather
						// than rejected.
						if(email == null || "".equals(email)){
							email = "";
						}
						
						try{
							// Each value is percent-encoded as UTF-8 before being joined into the
							// query string. If encoding throws, the raw text is used.
							email = URLEncoder.encode(email,"UTF-8");
						}catch(Exception e){
							e.printStackTrace();
						}
						
						tv = findViewById(R.id.nickname_textview);
						String nickname = tv.getText().toString();
						if(nickname == null || "".equals(nickname)){
							new MessageAlertDialog(getString(R.string.alert_nickname_empty),UpdateAccount.this).show();
							return;
						}
						
						// Length must be 2 to 200 characters inclusive: "a" is rejected as too
						// short, "ab" passes, and a 201-character nickname is rejected as too
						// long. The checks run on the raw text before encoding.
						if(nickname.length() < 2){
							new MessageAlertDialog(getString(R.string.alert_nickname_short),UpdateAccount.this).show();
							return;
						}
						if(nickname.length() > 200){
							new MessageAlertDialog(getString(R.string.alert_nickname_long),UpdateAccount.this).show();
							return;
						}
						try{
							nickname = URLEncoder.encode(nickname,"UTF-8");
						}catch(Exception e){
							e.printStackTrace();
						}
						
						tv = findViewById(R.id.wechat_textview);
						String wechat = tv.getText().toString();
						if(wechat == null || "".equals(wechat)){
							new MessageAlertDialog(getString(R.string.alert_wechat_empty),UpdateAccount.this).show();
							return;
						}
						// Same pattern with bounds of 4 to 20: "abc" fails, while "abcd" and any
						// 20-character value pass.
						if(wechat.length() < 4){
							new MessageAlertDialog(getString(R.string.alert_wechat_short),UpdateAccount.this).show();
							return;
						}
						if(wechat.length() > 20){
							new MessageAlertDialog(getString(R.string.alert_wechat_long),UpdateAccount.this).show();
							return;
						}
						
						try{
							wechat = URLEncoder.encode(wechat,"UTF-8");
						}catch(Exception e){
							e.printStackTrace();
						}
						
						tv = findViewById(R.id.description_textview);
						String description = tv.getText().toString();
						// Description has no length rule and may be empty.
						if(description != null){
							try{
								description = URLEncoder.encode(description,"UTF-8");
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						
						// Uses the name stored by the last profile fetch, not anything typed on
						// screen.
						String name = UpdateAccount.this.name;
						try{
							name = URLEncoder.encode(name,"UTF-8");
						}catch(Exception e){
							e.printStackTrace();
						}
						
						// The spinner starts before the request and closes itself after 8 s unless
						// the reply closes it first.
						processDialogAsyncTask = new ProcessDialogAsyncTask(getString(R.string.upload_in_progress));
						processDialogAsyncTask.execute();
						
						String url = null;
						HashMap account = getAccount();
						// The id is read again from the stored account here instead of reusing
						// mid.
						int memberId = (Integer)account.get("id");
						if(lat != null && lon != null){
							url = "http://203.0.113.18/zennonix/UpdateMemberServlet?member_type=0&device_type=0&id="+memberId+"&name="+name+"&email="+email+"&wechat="+wechat+"&nickname="+
									nickname+"&description="+description;
						}else{
							url = "http://203.0.113.18/zennonix/UpdateMemberServlet?member_type=0&device_type=0&id="+memberId+"&name="+name+"&email="+email+"&wechat="+wechat+"&nickname="+
									nickname+"&description="+description;
						}
						System.out.println("button:onClick url = "+url);
						Utils.getDataAsync(url, new ListHttpResponseHandler("data"){

							@Override
							public void onSuccess(HashMap<String,Object> data) {
								
								// success is read as an Integer. A value of 1 leads to the image
								// upload, and any other value, such as 0, shows
								// UpdateAccountFailedAlertDialog.
								int success = (Integer)data.get("success");
								
								System.out.println("register button:onClick success = "+success);
								
								if(processDialogAsyncTask != null){
									processDialogAsyncTask.close();
								}
								
								if(success == 1){

									// The id returned by the update becomes the member_id for the
									// image post.
									final int id = (Integer)data.get("id");
									
									
									// The blocking HTTP post runs on a plain thread because
									// Android forbids network calls on the main thread. UI work is
									// sent back with runOnUiThread.
									Thread thread = new Thread(new Runnable(){
										public void run(){
											if(photoBitmap != null){
												
												processDialogAsyncTask = new ProcessDialogAsyncTask(getString(R.string.upload_image_in_progress)+" 1...");
												// AsyncTask.execute must be called on the main
												// thread, so the spinner is started there while this
												// thread continues to the post.
												runOnUiThread(new Runnable(){
                                                    @Override
                                                    public void run() {

                                                        processDialogAsyncTask.execute();

                                                    }
                                                });

												// row=0 matches image slot 0, the only slot this
												// screen fills.
												String iurlstr = "http://203.0.113.18/zennonix/InsertMemberImageServlet?member_type=0&device_type=0&member_id="+id+"&row=0";
												System.out.println("UpdateAccount:register image button:onClick url = "+iurlstr);
												HttpClient httpClient = Utils.getHttpClient();
									            HttpPost httpPost = new HttpPost(iurlstr);

									            httpPost.setHeader("Content-Type", "image/jpg;charset=utf-8");

									            ByteArrayOutputStream baos = new ByteArrayOutputStream();
												
												// The whole bitmap is encoded as a quality-100 JPEG
												// into a byte array, which becomes the request body.
												photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
												byte[] imageBytes = baos.toByteArray();
												
												
									           
									            ByteArrayEntity reqEntity = new ByteArrayEntity(imageBytes);

									            httpPost.setEntity(reqEntity);

									           
									            System.out.println("UpdateAccount:register image button");

									            
									            // Post failures are only printed. The flow still
									            // closes the spinner and shows the success dialog.
									            try {
									                
									                HttpResponse res = httpClient.execute(httpPost);
									                Utils.getData(res);
									            }

									            catch(Exception e) {
									                e.printStackTrace();
									                
									            }
									            
									            try {
									                if(processDialogAsyncTask != null){
									                	processDialogAsyncTask.close();
									                }
									            }

									            catch(Exception e) {
									                e.printStackTrace();
									            }
												
											}

											
											
											
											
											// Reached whether or not a photo existed and whether
											// or not the post worked, so a success-1 reply always
											// ends in the success dialog.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													new UpdateAccountSuccessAlertDialog(UpdateAccount.this).show();
												}
											});
										}
									});
									
									thread.start();
								}else{
									new UpdateAccountFailedAlertDialog(UpdateAccount.this).show();
								}
							}
							
						});
						
					}});
	    	}
	    	
	    	
	    	// Each clear button empties its own field. The address button empties both region and
	    	// address.
	    	View remove_button = findViewById(R.id.remove_company_name_button);
	    	if(remove_button != null){
	    		remove_button.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						TextView tv = findViewById(R.id.company_name_textview);
						tv.setText("");
					}});
	    	}
	    	
	    	remove_button = findViewById(R.id.remove_nickname_button);
	    	if(remove_button != null){
	    		remove_button.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						TextView tv = findViewById(R.id.nickname_textview);
						tv.setText("");
					}});
	    	}
	    	
	    	remove_button = findViewById(R.id.remove_description_button);
	    	if(remove_button != null){
	    		remove_button.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						TextView tv = findViewById(R.id.description_textview);
						tv.setText("");
					}});
	    	}
	    	
	    	remove_button = findViewById(R.id.remove_wechat_button);
	    	if(remove_button != null){
	    		remove_button.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						TextView tv = findViewById(R.id.wechat_textview);
						tv.setText("");
					}});
	    	}
	    	
	    	remove_button = findViewById(R.id.remove_address_button);
	    	if(remove_button != null){
	    		remove_button.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						TextView tv = findViewById(R.id.region_textview);
						tv.setText("");
						
						tv = findViewById(R.id.address_textview);
						tv.setText("");
					}});
	    	}
	    	
	    	
	    	// Fetches the member record by mid to fill the form. With mid at -1 the request is
	    	// still sent.
	    	String refresh_url = "http://203.0.113.18/zennonix/SelectMemberServlet?member_type=0&device_type=0&id="+mid;
			System.out.println("refresh url = "+refresh_url);
			
			Utils.getDataAsync(refresh_url, new ListHttpResponseHandler("data"){

				@Override
				public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
					
					System.out.println("refresh success 000");
					
					// The callback moves to the main thread because it updates views.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								List<HashMap<String,Object>> list = Utils.getData(response, "data");
								// Only the first record is used, and an empty list leaves the form
								// untouched.
								if(!list.isEmpty()){
									HashMap<String,Object> member = list.get(0);
									
									int id = (Integer)member.get("id");
									String name = (String)member.get("name");
									String email = (String)member.get("email");
									String wechat = (String)member.get("wechat");
									String nickname = (String)member.get("nickname");
									System.out.println("refresh success 001 name2 = "+name);
									String description = (String)member.get("description");
									
									String region = (String)member.get("region");
									String address = (String)member.get("address");
									
									// Stores the name for the later upload, which sends it
									// unchanged.
									UpdateAccount.this.name = name;
									
									TextView tv1 = findViewById(R.id.id_textview);
									tv1.setText(String.valueOf(id));
									
									tv1 = findViewById(R.id.name_textview);
									tv1.setText(name);

									tv1 = findViewById(R.id.email_textview);
									tv1.setText(email);
									
									tv1 = findViewById(R.id.wechat_textview);
									tv1.setText(wechat);
									
									tv1 = findViewById(R.id.nickname_textview);
									tv1.setText(nickname);
									
									tv1 = findViewById(R.id.description_textview);
									tv1.setText(description);
									
									// Region and address keep their current text when the record
									// lacks them. The other fields are set even when their value
									// is null.
									if(region != null){
										tv1 = findViewById(R.id.region_textview);
										tv1.setText(region);
									}
									
									if(address != null){
										tv1 = findViewById(R.id.address_textview);
										tv1.setText(address);
									}
									
									// replaceAll takes a regex, so the dot matches any character.
									// A path ending in _0.png becomes _1.png, and that variant is
									// the one shown and held as photoBitmap. A missing icon_path
									// throws, and the catch below swallows it.
									String iurl = "http://203.0.113.18/zennonix"+((String)member.get("icon_path")).replaceAll("0.png", "1.png");
									
									Utils.getImageAsync(iurl, new ImageHttpResponseHandler() {
										@Override
										public void onSuccessLoadBitmap(final Bitmap b) {
											// Assigned on the network callback thread. Only the
											// view update goes through runOnUiThread.
											photoBitmap = b;
							    			System.out.println("setListItemView 002:"+b);
							    			
							    			runOnUiThread(new Runnable() {
												@Override
												public void run() {

													ImageView iv = findViewById(R.id.imageview0);
									    			iv.setVisibility(View.VISIBLE);
									    			iv.setImageBitmap(Utils.resizeBitmap(b ,UpdateAccount.this ,IMAGE_BOUND));
												}
											});
										}
									});
									
		    						// The reverse substitution fetches the 0.png variant into
		    						// iconBitmap, which this screen never displays.
		    						iurl = "http://203.0.113.18/zennonix"+((String)member.get("icon_path")).replaceAll("1.png", "0.png");
									
									Utils.getImageAsync(iurl, new ImageHttpResponseHandler() {
										@Override
										public void onSuccessLoadBitmap(final Bitmap b) {
											iconBitmap = b;
							    			System.out.println("setListItemView 002:"+b);
										}
									});
									
								}
							}catch(Exception e){
								
							}
						}
					});
				}
			});
			
	    }

	    protected void onResume() {
			super.onResume();
		}

		protected void onPause() {
			super.onPause();

			
		}



		/**
		 * Shows a non-cancelable, indeterminate spinner with the given message and dismisses it
		 * after a fixed 8-second sleep, unless close() runs first. An AsyncTask runs only once, so
		 * each use creates a new instance.
		 */
		public class ProcessDialogAsyncTask extends AsyncTask<String,Void,Object> {
        	
        	String message = "";
        	
        	public ProcessDialogAsyncTask(String message){
        		this.message = message;
        	}
        	
    		@Override
    		protected void onPreExecute(){
    			System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");
    			// Cancels a spinner left by an earlier task so only one is shown, since the field
    			// is shared across instances.
    			if(progressDialog != null){
	            	if(progressDialog.isShowing()){
	            		progressDialog.cancel();
	            	}
	            	progressDialog = null;
	            }
    			// Arguments: empty title, the message, indeterminate true and cancelable false, so
    			// the back key cannot dismiss the spinner.
    			progressDialog = ProgressDialog.show(UpdateAccount.this, "", message, true, false);
    			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 001");
    		}

    		@Override
    		protected void onPostExecute(Object obj) {
    			
    		}

    		@Override
    	    protected Object doInBackground(String... params) {
    			System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");
    			try{
    				// 8000 ms is the fallback timeout. A sleep that is interrupted early still
    				// falls through to close().
    				Thread.sleep(8000);
    			}catch(Exception e){
    				
    			}
    			close();
    			return null;
    		}
    		
    		/**
    		 * Dismisses the dialog, cancels it if it is still showing, and sets the field to null.
    		 * Further calls then do nothing until another task shows a spinner.
    		 */
    		public void close(){
    			System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 001");
    			if(progressDialog != null){
    				System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 002");
    				progressDialog.dismiss();
    	            if(progressDialog.isShowing()){
    	            	progressDialog.cancel();
    	            }
    	            progressDialog = null;
    	            System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 003");
    			}
    		}
    		
    	}
	    
	   

	    /**
	     * Shown after a successful update. Its OK button refreshes the cached account and returns
	     * to the main list.
	     */
	    class UpdateAccountSuccessAlertDialog extends CustomAlertDialog {

			public UpdateAccountSuccessAlertDialog(Context context) {
				super(context);
			}

			@Override
			public String getTitle() {
				return "";
			}

			@Override
			public String getMessage() {
				return getString(R.string.alert_add_item_success);
			}

			@Override
			public void setOkButtonOnClick() {

				// Without a stored account, OK does nothing further.
				HashMap account = getAccount();
				if(account == null){
					return;
				}
				// Looks the member up by the stored country_code and tel_no rather than by id.
				String url = "http://203.0.113.18/zennonix/SelectMemberServlet?member_type=0&device_type=0&country_code="+account.get("country_code")+"&tel_no="+account.get("tel_no");

				System.out.println("VerificationCodeConfirmDialog2: url="+url);
				Utils.getDataAsync(url, new ListHttpResponseHandler("data"){
					@Override
					public void onSuccess(HashMap<String,Object> member) {
						
						// The stored "me" object is deleted and rewritten with the fresh record,
						// so later reads get the updated profile.
						Utils.deleteObject(UpdateAccount.this,"me","me");
						
						Utils.storeObject(UpdateAccount.this,"me", "me", member);

						// CLEAR_TOP drops this screen when MainList is already on the stack.
						Intent intent = new Intent(UpdateAccount.this, MainList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

						overridePendingTransition(R.drawable.moveout, R.drawable.movein);
					}
				});
			}

		}
	
	    /**
	     * Failure notice whose OK button takes no extra action.
	     */
	    class UpdateAccountFailedAlertDialog extends CustomAlertDialog {

			public UpdateAccountFailedAlertDialog(Context context) {
				super(context);
			}

			@Override
			public String getTitle() {
				return "";
			}

			@Override
			public String getMessage() {
				return getString(R.string.alert_add_item_failed);
			}

			@Override
			public void setOkButtonOnClick() {
				
			}

		}
	    
	    /**
	     * Chooser whose two buttons launch the gallery or the camera with the request codes given
	     * at construction.
	     */
	    class SelectPhotoDialog extends CustomSelectPhotoDialog {
			int galleryId = -1;
			int cameraId = -1;
			public SelectPhotoDialog(Activity context,int gid,int cid) {
				super(context);
				
				galleryId = gid;
				cameraId = cid;
			}

			@Override
			public String getTitle() {
				return "";
			}

			@Override
			public String getMessage() {
				return getString(R.string.confirm_select_photo);
			}
			
			
			
			@Override
			public void setGalleryButtonOnClick() {
				// Stores the pick intent in the activity's intent field. The data URI of the
				// result is read in onActivityResult.
				intent = new Intent(Intent.ACTION_PICK,
	            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	            startActivityForResult(intent, galleryId);
			}

			@Override
			public void setCameraButtonOnClick() {
				
				// Inserting a row with only a title and description reserves a content URI for the
				// camera to write into. imageUri must keep it until the result arrives, because
				// the camera branch reads the file path from it.
				ContentValues values = new ContentValues();

	            values.put(MediaStore.Images.Media.TITLE, "New Picture");

	            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");

	            imageUri = getContentResolver().insert(

	                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


	            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	            // NO_HISTORY keeps the camera activity off the back stack once it returns.
	            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	            intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
	            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

	            startActivityForResult(intent, cameraId);
			}

		}
	    
	    /**
	     * General one-button notice used for validation errors. OK just closes it.
	     */
	    class MessageAlertDialog extends CustomAlertDialog {

	    	String message = null;
	    	
			public MessageAlertDialog(String message,Context context) {
				super(context);
				this.message = message;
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
			public void setOkButtonOnClick() {
				dismiss();
			}

		}
	    
	    /**
	     * Recycles both bitmaps and sets the fields to null, so their pixel memory is released
	     * when the screen is destroyed.
	     */
	    public void onDestroy(){
	    	
	    	
	    	super.onDestroy();
	    	
	    	System.out.println("onDestroy");
	    	
	    	if(photoBitmap != null){
				
				photoBitmap.recycle();
				photoBitmap = null;
			}
	    	
	    	if(iconBitmap != null){
				
				iconBitmap.recycle();
				iconBitmap = null;
			}
	    	
	    }
	    
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);

			
		}
		
		
		/**
		 * Maps a checkbox to 1 when checked and 0 otherwise.
		 */
		public int getCheck(CheckBox box){
			if(box.isChecked()){
				return 1;
			}else{
				return 0;
			}
		}
		
		@Override
	    protected void onActivityResult(int request, int result, Intent data) {

	        // Any exception in either branch, such as a pick that returns no data, is only
	        // printed.
	        try {
	        	
	        	System.out.println("onActivityResult request = "+request);
	        	
	            // Camera result: the photo is read from the file behind imageUri, so this branch
	            // depends on setCameraButtonOnClick having set that field.
	            if ((request == COMPANY_COMMENT_ADD_CAMERA_REQUEST0)){
	            	
	            	
	            	
	            	// The DATA column gives a file system path, which is what ExifInterface is
	            	// constructed from here.
	            	String[] filePathColumn = { MediaStore.Images.Media.DATA };
	                Cursor cursor = getContentResolver().query(imageUri,
	                        filePathColumn, null, null, null);
	                cursor.moveToFirst();

	                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	                String filePath = cursor.getString(columnIndex);
	                
	            	ExifInterface exif = new ExifInterface(filePath);
	            	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	            	int rotationAngle = 0;
	            	// Only the three rotate tags map to an angle. Normal, flipped or unknown
	            	// orientations leave 0.
	            	switch(orientation){
	            	case ExifInterface.ORIENTATION_ROTATE_90:
	            		rotationAngle = 90;break;
	            	case ExifInterface.ORIENTATION_ROTATE_180:
	            		rotationAngle = 180;break;
	            	case ExifInterface.ORIENTATION_ROTATE_270:
	            		rotationAngle = 270;break;
	            	}

	                cursor.close();

	            	// Decoded against 420x560 target bounds and then rotated. At 90 or 270 degrees
	            	// the sides swap, so a 300x400 bitmap becomes 400x300.
	            	photoBitmap = Utils.decodeSampledBitmapFromResource(filePath, 420, 560);
	            	
	            	Matrix matrix=new Matrix();
					matrix.postRotate(rotationAngle);
					photoBitmap=Bitmap.createBitmap(photoBitmap,0,0,photoBitmap.getWidth(),photoBitmap.getHeight(),matrix,true);
	            	
	            	iconBitmap = Utils.resizeIcon(photoBitmap);

	            } else if (request == COMPANY_COMMENT_ADD_GALLERY_REQUEST0) {
	            	System.out.println("000");
	            	
	                // Gallery result: the URI of the picked item comes from the returned intent.
	                Uri selectedImage = data.getData();
	                
	                String[] filePathColumn = { MediaStore.Images.Media.DATA };
	                
	                Cursor cursor = getContentResolver().query(selectedImage,
	                        filePathColumn, null, null, null);
	                cursor.moveToFirst();

	                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	                String filePath = cursor.getString(columnIndex);
	                
	                ExifInterface exif = new ExifInterface(filePath);
	            	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	            	
	            	System.out.println("001 orientation = "+orientation);
	            	
	            	int rotationAngle = 0;
	            	switch(orientation){
	            	case ExifInterface.ORIENTATION_ROTATE_90:
	            		rotationAngle = 90;break;
	            	case ExifInterface.ORIENTATION_ROTATE_180:
	            		rotationAngle = 180;break;
	            	case ExifInterface.ORIENTATION_ROTATE_270:
	            		rotationAngle = 270;break;
	            	}

	                cursor.close();

	            	// Same 420x560 decode bounds as the camera branch.
	            	int w = 420;
					int h = 560;
					
					System.out.println("002 columnWidth = "+w+",columnHeight = "+h);

	            	photoBitmap = Utils.decodeSampledBitmapFromResource(filePath, w, h);
	            	
	            	Matrix matrix=new Matrix();
					matrix.postRotate(rotationAngle);
					
					
					photoBitmap=Bitmap.createBitmap(photoBitmap,0,0,photoBitmap.getWidth(),photoBitmap.getHeight(),matrix,true);
	            	
	            	iconBitmap = Utils.resizeIcon(photoBitmap);
	            	
	            	System.out.println("003");

	            }
	            
	            // A non-null iconBitmap means some decode or download has finished. The preview
	            // then shows photoBitmap scaled to IMAGE_BOUND and becomes visible.
	            if(iconBitmap != null){
	            	ImageView iv = findViewById(R.id.imageview0);
	            	iv.setImageBitmap(Utils.resizeBitmap(photoBitmap ,UpdateAccount.this ,IMAGE_BOUND));
	    			iv.setVisibility(View.VISIBLE);
	            }
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
		
		/**
		 * Lists 13 region strings. Tapping one writes it into region_textview, and the neutral
		 * button only closes the dialog.
		 */
		private void regionDialog(){
			
			final String[] listStr = 
				{getString(R.string.hk), 
					getString(R.string.zh),
					getString(R.string.mc),
					getString(R.string.zs),
					getString(R.string.sz),
					getString(R.string.hz),
					getString(R.string.dg),
					getString(R.string.gzh),
					getString(R.string.jm),
					getString(R.string.zq),
					getString(R.string.sd),
					getString(R.string.py),
					getString(R.string.fs)};
		 AlertDialog.Builder listDlg = new AlertDialog.Builder(this);
		 
		 listDlg.setTitle(getString(R.string.region));
		 
		// Implement the listener event of list of dialog
		 DialogInterface.OnClickListener dlgListLis = new DialogInterface.OnClickListener() {  
		  public void onClick(DialogInterface dialog, int which) {
			  TextView tv = findViewById(R.id.region_textview);
			tv.setText(listStr[which]);
		  }  
		 };
		 // Implement the listener event of dialog itself
		 DialogInterface.OnClickListener dlgBtnLis = new DialogInterface.OnClickListener() {  
		  public void onClick(DialogInterface dialog, int which) {  
		  } 
		 };
		 
		 
		 // Setup the simple list for dialog
		 listDlg.setItems(listStr, dlgListLis); 
		 
		 // Setup the neutral button of dialog
		 listDlg.setNeutralButton(getString(R.string.cancel), dlgBtnLis);
		 
		 listDlg.show(); 
		}

		
		// Storage Permissions
		private static final int REQUEST_EXTERNAL_STORAGE = 0;
		private static final int REQUEST_CAMERA = 1;
		/**
		 * Read and write storage are requested together whenever write access is missing.
		 */
		private static String[] PERMISSIONS_STORAGE = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		private static String[] PERMISSIONS_CAMERA = {
				Manifest.permission.CAMERA
		};

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			switch (requestCode) {
				case REQUEST_EXTERNAL_STORAGE:
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0) {

						int val = grantResults[0];

					}
					break;
				case REQUEST_CAMERA:
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0) {

						int val = grantResults[0];

					}
					break;
			}

		}
		
}
