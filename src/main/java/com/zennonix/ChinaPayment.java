/*
 * Shows a payment QR image for one of three payment methods chosen by the launching intent's "pay"
 * extra, lets the user save it to the public Pictures folder, then offers to open the matching
 * payment app. onCreate reads pay, picks the agreement text and drawable, scales the drawable to
 * 1000 pixels high and centers it on a 700 by 1000 bitmap kept in bmOverlay. The payment button
 * writes bmOverlay out through saveToInternalStorage, and only on success shows
 * DownloadSuccessAlertDialog, whose OK button dispatches on pay to the launcher methods. The pay
 * field is read by onCreate, the save step and the dialog, so it must be set before any of them
 * runs.
 */
package com.zennonix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import common.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ChinaPayment extends Base implements ICommon {
	
	/**
	 * Composite image built in onCreate; the click handler saves only when it is non-null.
	 */
	Bitmap bmOverlay = null;
	
	/**
	 * Any value other than 0 or 1 falls into the last branch everywhere it is tested, so 5 behaves
	 * like 2.
	 */
	int pay = 1; // 0 alipay 1 wechat 2 payme
	
	/**
	 * Opens the app through its package launch intent with an extra asking for the scanner
	 * shortcut; returns silently when the package manager gives no launch intent for that package.
	 */
	public void isWeixinAvailable(Context context) {     //this method for wechat
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        if (intent == null) {
            return;
        }
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        context.startActivity(intent);
    }
	
	public void isAlipayAvailable(Context context) {     //this method for alipay
		// Uses a deep-link URI scheme rather than a package launch intent; the flags start it in a
		// new task with any existing task cleared.
		Uri alipayQrcodeUri = Uri.parse("alipayqr://platformapi/startapp?saId=10000007");
		Intent intent = new Intent(Intent.ACTION_VIEW,alipayQrcodeUri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
	}
	
	/**
	 * Empty, so for the third method the dialog's OK button only dismisses.
	 */
	public void isPaymeAvailable(Context context) {     //this method for payme
	}

	private static final int PERMISSION_REQUEST_CODE = 200;

	/**
	 * Returns true only when neither storage permission is granted.
	 */
	private boolean checkPermission(){

	      int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

	      int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

		return ((result1 != PackageManager.PERMISSION_GRANTED) && (result2 != PackageManager.PERMISSION_GRANTED));

	}

	/**
	 * Asks for both storage permissions in one request under PERMISSION_REQUEST_CODE, and only
	 * when neither is granted; if either is already granted, no request is made.
	 */
	private void requestPermission(){

	  if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED &&

	  	ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED) {

		if(ActivityCompat.shouldShowRequestPermissionRationale(ChinaPayment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && 
				ActivityCompat.shouldShowRequestPermissionRationale(ChinaPayment.this, Manifest.permission.READ_EXTERNAL_STORAGE)){

			ActivityCompat.requestPermissions(ChinaPayment.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},PERMISSION_REQUEST_CODE);

		    		       } 

		else {

			ActivityCompat.requestPermissions(ChinaPayment.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},PERMISSION_REQUEST_CODE);

		}
	    } 

    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request codes other than this screen's own are passed to the superclass.
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				if (permissions.length > 0) {
					int length = grantResults.length;

				        	} 
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Defaults to 1 when the extra is absent.
		pay = intent.getIntExtra("pay", 1);
		
		setContentView(R.layout.china_payment);
		TextView titleTextview = findViewById(R.id.title_textview);
		titleTextview.setText(R.string.title_payment);
		
		this.initButton();
		
		String customerName = "";
		// Any failure reading the account, such as a missing or non-string name, leaves
		// customerName empty.
		try {
			HashMap<String, Object> account = this.getAccount();
			customerName = (String) account.get("name");
		} catch (Exception e) {
		}
		
		if (pay == 0) {
			TextView agreement = findViewById(R.id.qrcode_agreement_textview);
			if (agreement != null) {
				agreement.setText(R.string.alipay_payment_agreement);
			}
		} else if (pay == 1) {
			TextView agreement = findViewById(R.id.qrcode_agreement_textview);
			if (agreement != null) {
				agreement.setText(R.string.wechat_payment_agreement);
			}
		} else {
			TextView agreement = findViewById(R.id.qrcode_agreement_textview);
			if (agreement != null) {
				agreement.setText(R.string.payme_payment_agreement);
			}
		}
        
        // 700x1000 ARGB canvas the payment image is centered on; this bitmap, not the raw
        // drawable, is what is shown and saved.
        bmOverlay = Bitmap.createBitmap(700, 1000, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);
		    
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		Bitmap paymentBitmap = null;
		if (pay == 0) {
			paymentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.alipay, opts);
		} else if (pay == 1) {
			paymentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wechat, opts);
		} else {
			paymentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.payme, opts);
		}
		// Scales to 1000 px high keeping the aspect ratio with integer math: a 500x800 drawable
		// becomes 1000*500/800 = 625 wide and is drawn at x=(700-625)/2=37, y=0; an 800x800 one
		// becomes 1000 wide, giving x=-150, so its sides are cut off by the canvas.
		paymentBitmap = Common.createScaledBitmap(this, paymentBitmap, 1000*paymentBitmap.getWidth()/paymentBitmap.getHeight(), 1000);

		canvas.drawBitmap(paymentBitmap, (bmOverlay.getWidth()-paymentBitmap.getWidth())/2, (bmOverlay.getHeight()-paymentBitmap.getHeight())/2, null);
		
        ImageView qrcodeImageview2 = this.findViewById(R.id.qrcode_imageview2);
        qrcodeImageview2.setImageBitmap(bmOverlay);
		
		View paymentButton = findViewById(R.id.payment_button);
		paymentButton.setClickable(true);
		paymentButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			System.out.println("payment_button 000");
			
			if (bmOverlay != null) {
				System.out.println("payment_button 001");
				// The success dialog appears only if the file write and the gallery steps all
				// completed without an exception.
				if (saveToInternalStorage(bmOverlay)) {
					System.out.println("payment_button 002");
					CustomAlertDialog dialog = new DownloadSuccessAlertDialog(ChinaPayment.this);
					dialog.show();
				}
			}
			}
		});
        
        // Requested at the end of onCreate, so the screen is already laid out while the permission
        // prompt is up.
        requestPermission();
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG into the public Pictures directory under a fixed
	 * name per payment method, so each save replaces the earlier file for that method. It then
	 * registers the file with MediaStore and broadcasts a media scan so gallery apps see it. Any
	 * exception, including from those later steps, makes it return false.
	 */
	private boolean saveToInternalStorage(Bitmap bitmap) {

		try {

		File pictures = Environment

		.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		String path = pictures.getAbsolutePath();

		Integer counter = 0;
		
		String filename = "";
		
		if (pay == 0) {
			filename = "alipay.jpg";
		} else if (pay == 1) {
			filename = "wechat.jpg";
		} else {
			filename = "payme.jpg";
		}

		File images = new File(path, filename);

		// try-with-resources closes the stream before the gallery steps read the file back.
		try (OutputStream fOut = new FileOutputStream(images)) {

		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

		fOut.flush();

		}

		MediaStore.Images.Media.insertImage(this.getContentResolver(), images.getAbsolutePath(), images.getName(), images.getName());

		this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
		Uri.fromFile(new File(images.getAbsolutePath()))));
		
		return true;

		} catch (Exception e) {

		e.printStackTrace();

		return false;

		}

		 }
	
	/**
	 * Inner class so it can read the activity's pay field; the message and OK action both follow
	 * pay, and the title is empty.
	 */
	class DownloadSuccessAlertDialog extends CustomAlertDialog {

		public DownloadSuccessAlertDialog(Context activity) {
			super(activity);
		}

		@Override
		public String getMessage() {
			if (pay == 0) {
				return ChinaPayment.this.getString(R.string.alert_download_success_alipay);
			} else if (pay == 1) {
				return ChinaPayment.this.getString(R.string.alert_download_success_wechat);
			} else {
				return ChinaPayment.this.getString(R.string.alert_download_success_payme);
			}
		}

		@Override
		public void setOkButtonOnClick() {
			if (pay == 0) {
				isAlipayAvailable(ChinaPayment.this);
			} else if (pay == 1) {
				isWeixinAvailable(ChinaPayment.this);
			} else {
				isPaymeAvailable(ChinaPayment.this);
			}
		}

		@Override
		public String getTitle() {
			return "";
		}

	}
}
