/*
 * Builds an 800x1000 shareable poster in onCreate and keeps it in the bmOverlay field. The poster
 * layers a randomly chosen background, a QR code for a member link that carries the account name
 * as the parent parameter, a logo, labels and two store buttons. It is shown in an image view, and
 * the download and share buttons both read bmOverlay. Download writes it as a JPEG to the public
 * Pictures directory and adds it to MediaStore. Share writes a timestamped JPEG into the cache and
 * sends it through a FileProvider URI in an ACTION_SEND chooser.
 */
package com.zennonix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import common.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class QRCode extends Base implements ICommon {
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
	 * with any other code go to the superclass.
	 */
	private static final int PERMISSION_REQUEST_CODE = 200;
	/**
	 * Returns true only when both the write and the read storage permissions are ungranted; if
	 * either one is granted it returns false.
	 */
	private boolean checkPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) 	!= PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Requests both storage permissions together under PERMISSION_REQUEST_CODE, and only when
	 * neither is granted; the answer arrives in onRequestPermissionsResult.
	 */
	private void requestPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) 	!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && 
				ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
			}
		}
	}
	@Override
		public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
			switch (requestCode) {
				case PERMISSION_REQUEST_CODE: {
					if (permissions.length > 0) { 
						// An empty grantResults array means the user cancelled the permission
						// dialog.
						if (grantResults.length  == 0) {//cancelled
						} else {
						}
					}
					break;
				}
				default: {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode);
		TextView titleTextView = findViewById(R.id.title_textview);
		titleTextView.setText(R.string.title_qrcode);
		initButton();
		// The first QR image view is hidden, and the composed poster is shown in qrcode_imageview2
		// instead.
		View imageView1 = findViewById(R.id.qrcode_imageview);
		if(imageView1!=null)
			imageView1.setVisibility(View.GONE);
		// name stays null if getAccount() throws or has no "name" entry, and string concatenation
		// then puts the text "null" into the link.
		String name = null;
		try{
			name = (String)getAccount().get("name");
		} catch (Exception ex) {
		}
		// All later coordinates assume this 800x1000 canvas size.
		bmOverlay = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);
    	BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bm = null;
		// Math.random() is in [0,1), so multiplying by 2 and casting gives 0 or 1, which picks
		// either background with equal chance.
		int choose = (int)(Math.random()*2);
		if(choose==0)
			bm = BitmapFactory.decodeResource(getResources(), R.drawable.background00, options);
		else
			bm = BitmapFactory.decodeResource(getResources(), R.drawable.background01, options);
		// Scales the background to 1000 px high and keeps its aspect ratio: a 600x1200 source
		// becomes 500x1000 and is drawn at x=(800-500)/2=150, y=0.
		Bitmap dest = Common.createScaledBitmap(this, bm, bm.getWidth()*1000/bm.getHeight(), 1000);
		canvas.drawBitmap(dest, (bmOverlay.getWidth()-dest.getWidth())/2, (bmOverlay.getHeight()-dest.getHeight())/2, null);
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		try {
			String country_code = null;
			try{
				country_code = (String) getAccount().get("country_code");
			} catch (Exception ex){
			}
			String url = null;
			// With the literal first, a null country_code takes the else branch instead of
			// throwing.
			if("86".equals(country_code)) 
				url = "http://203.0.113.18/member.jsp?lang=zh-CN&parent="+name;
			else
				url = "http://203.0.113.18/member.jsp?parent="+name;
			System.out.println("url ="+url);
        	// A zero margin drops the quiet zone; the 400x400 white tile drawn below gives the
        	// code its white border.
        	Map<EncodeHintType,Object> hints = new HashMap<EncodeHintType,Object>(3);
        	hints.put(EncodeHintType.MARGIN, 0);
			BitMatrix bitMatrix = qrCodeWriter.encode(url, BarcodeFormat.QR_CODE, 512, 512, hints);
			// The size is read back from the matrix rather than assumed to be the requested 512.
			int width = bitMatrix.getWidth(); 
			int height = bitMatrix.getHeight(); 
			Bitmap qrcode = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565); 
			for (int x = 0; x < width; x++) { 
				for (int y = 0; y < height; y++) { 
					// Each set module becomes a black pixel and each clear one white; RGB_565 is
					// enough because no alpha is needed.
					qrcode.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE); 
				} 
			} 
			// 390 px leaves a 5 px white border inside the 400 px tile: (400-390)/2=5.
			dest = Common.createScaledBitmap(this, qrcode, 390, 390);
			System.out.println("qrcode size = "+dest.getWidth()+","+dest.getHeight());
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xDD000000); //黑色半透明
			int border = 0;
			// Darkens a strip across the top. Its height uses the unscaled QR height, so with 512
			// it ends at (1000-512)/2=244, and the logo and label offsets below shift if the
			// encode size changes.
			canvas.drawRect(new Rect(border, border, bmOverlay.getWidth()-border, (bmOverlay.getHeight()-qrcode.getHeight())/2-border), paint);
			Bitmap dest2 = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888); 
			Canvas canvas2 = new Canvas(dest2);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE); 
			canvas2.drawRect(new Rect(0, 0, 400, 400), paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK); 
			// The stroke rectangle ends at 399 so that the 1 px black outline stays inside the 400
			// px bitmap.
			canvas2.drawRect(new Rect(0, 0, 400-1, 400-1), paint);
    		canvas2.drawBitmap(dest, (dest2.getWidth()-dest.getWidth())/2, (dest2.getHeight()-dest.getHeight())/2, null);
			// The tile is centred horizontally at x=200 and sits 72 px below the vertical centre:
			// y=(1000-400)/2+72=372.
			canvas.drawBitmap(dest2, (bmOverlay.getWidth()-dest2.getWidth())/2, (bmOverlay.getHeight()-dest2.getHeight())/2+72, null);
			Bitmap imgAppLogo = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo, options);
    		dest = Common.createScaledBitmap(this, imgAppLogo, 80, 80);
			// With a 512 px QR, the 80 px logo lands at y=244-80-130=34.
			canvas.drawBitmap(dest, (bmOverlay.getWidth()-dest.getWidth())/2, (bmOverlay.getHeight()-qrcode.getHeight())/2-dest.getHeight()-130, null);
			Bitmap imgTitleLabel = BitmapFactory.decodeResource(getResources(), R.drawable.header_title_zh_hk, options);
    		dest = Common.createScaledBitmap(this, imgTitleLabel, imgTitleLabel.getWidth()*60/imgTitleLabel.getHeight(), 60);
			// Title image scaled to 60 px tall, drawn at y=244-98=146 for a 512 px QR.
			canvas.drawBitmap(dest, (bmOverlay.getWidth()-dest.getWidth())/2, (bmOverlay.getHeight()-qrcode.getHeight())/2-98, null);
			Bitmap imgQrcodeLabel = BitmapFactory.decodeResource(getResources(), R.drawable.app_name, options);
    		dest = Common.createScaledBitmap(this, imgQrcodeLabel, 408, imgQrcodeLabel.getHeight()*408/imgQrcodeLabel.getWidth());
			canvas.drawBitmap(dest, (bmOverlay.getWidth()-dest.getWidth())/2, (bmOverlay.getHeight()-qrcode.getHeight())/2+28, null);
			Bitmap imgAndroidButton = BitmapFactory.decodeResource(getResources(), R.drawable.android_button, options);
    		dest = Common.createScaledBitmap(this, imgAndroidButton, 225, imgAndroidButton.getHeight()*225/imgAndroidButton.getWidth());
			// Two 225 px buttons plus a 10 px gap span 460 px, so the first starts at
			// (800-460)/2=170 and the second at 170+235=405, both 155 px above the bottom.
			canvas.drawBitmap(dest, (bmOverlay.getWidth()-460)/2, bmOverlay.getHeight()-155, null);
			Bitmap imgIphoneButton = BitmapFactory.decodeResource(getResources(), R.drawable.iphone_button, options);
    		dest = Common.createScaledBitmap(this, imgIphoneButton, 225, imgIphoneButton.getHeight()*225/imgIphoneButton.getWidth());
			canvas.drawBitmap(dest, (bmOverlay.getWidth()-460)/2+235, bmOverlay.getHeight()-155, null);
			Bitmap imgWebsiteLabel = BitmapFactory.decodeResource(getResources(), R.drawable.website, options);
    		dest = Common.createScaledBitmap(this, imgWebsiteLabel, 470, imgWebsiteLabel.getHeight()*470/imgWebsiteLabel.getWidth());
			canvas.drawBitmap(dest, (bmOverlay.getWidth()-dest.getWidth())/2, bmOverlay.getHeight()-75, null);
		} catch (WriterException e1) {
			e1.printStackTrace();
		}
		((ImageView)findViewById(R.id.qrcode_imageview2)).setImageBitmap(bmOverlay);
		View downloadButton = findViewById(R.id.download_button);
		downloadButton.setClickable(true);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bmOverlay!=null) {
					// The success dialog appears only when saving returns true; a failed save
					// shows nothing.
					if(saveToInternalStorage(bmOverlay)) {
						new DownloadSuccessAlertDialog(QRCode.this).show();
					}
				}
			}
		});
		View shareButton = findViewById(R.id.share_button);
		shareButton.setClickable(true);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bmOverlay!=null)
					shareFromInternalStorage(bmOverlay);
			}
		});
		// Runs after the poster is shown and both listeners are set, so the screen appears
		// whatever the user answers.
		requestPermission();
	}
	/**
	 * Set once in onCreate and read by both button listeners, which each check it for null first.
	 */
	Bitmap bmOverlay = null;
	/**
	 * Shown after a successful save, with an empty title, the localized success message and no
	 * action on OK.
	 */
	class DownloadSuccessAlertDialog extends CustomAlertDialog {
		public DownloadSuccessAlertDialog(Context context) {
			super(context);
		}
		@Override
		public String getTitle() {
			return "";
		}
		@Override
		public String getMessage() {
			return QRCode.this.getString(R.string.alert_download_success);
		}

		@Override
		public void setOkButtonOnClick() {
		}
	}
	/**
	 * Writes the poster at JPEG quality 100 to a fixed file name in the public Pictures directory,
	 * replacing any earlier file, then inserts it into the MediaStore image collection. Any
	 * exception, such as a denied permission, makes it return false.
	 */
	private boolean saveToInternalStorage(Bitmap bitmapImage){
		try{
			String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			Integer counter = 0;
			File mypath=new File(path, "my_zennonix_qrcode.jpg");
			OutputStream fos = new FileOutputStream(mypath);
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			fos.flush();
			fos.close();
			MediaStore.Images.Media.insertImage(getContentResolver(), mypath.getAbsolutePath(), mypath.getName(), mypath.getName());
			return true;
		} catch (Exception e){
			return false;
		}
	}
	/**
	 * Each share writes a new file under cache/images named with the current milliseconds, builds
	 * a content URI for it and opens a chooser. Write errors are only printed.
	 */
	public void shareFromInternalStorage(Bitmap bitmapImage){
		String stringPhotoFileName = String.valueOf(System.currentTimeMillis());
		try { 
			File cacheDir = new File(getCacheDir(), "images"); 
			// mkdirs creates cache/images on first use; on later calls it returns false because
			// the directory exists, and that result is ignored.
			cacheDir.mkdirs(); 
			FileOutputStream fileOutputStream = new FileOutputStream(cacheDir + "/image" + stringPhotoFileName + ".jpg"); 
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream); 
			fileOutputStream.close(); 
		} catch (FileNotFoundException e) { 
			e.printStackTrace(); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		} 
		// Rebuilt with the same timestamped name, so the URI points at the file just written.
		File cacheDir = new File(getCacheDir(), "images"); 
		// The authority "com.zennonix" must match the FileProvider declared for this app, and
		// its paths must cover cache/images. Otherwise getUriForFile throws.
		Uri photoURI = FileProvider.getUriForFile(this, "com.zennonix",   new File(cacheDir, "image" + stringPhotoFileName + ".jpg")); 

		if(photoURI != null){ 
			Intent shareIntent = new Intent(); 
			shareIntent.setAction(Intent.ACTION_SEND); 
			// The read grant lets the receiving app open the content URI without needing a storage
			// permission of its own.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
			shareIntent.setDataAndType(photoURI, getContentResolver().getType(photoURI)); 
			shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI); 
			startActivity(Intent.createChooser(shareIntent, "Choose an app")); 
		} 
	}
}
