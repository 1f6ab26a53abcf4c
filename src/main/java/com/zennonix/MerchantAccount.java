/*
 * Shows one merchant's profile fetched from a server, lets the user dial the merchant's phone
 * numbers, clear text fields, and attach photos from the camera or gallery to several image slots.
 * onCreate reads the merchant id from the launching intent, queries the server asynchronously,
 * fills the text views on the UI thread, then downloads two variants of the merchant icon into
 * bitmap0 and bitmap00. onActivityResult maps each request code to one slot: it resolves a file
 * path, rotates the decoded image by its EXIF orientation, keeps a full copy and an icon copy, and
 * redraws every slot that already holds a picture. ProcessDialogAsyncTask shows a blocking spinner
 * through the shared progressDialog field and closes it after eight seconds.
 */
package com.zennonix;

import android.Manifest;
import android.app.ProgressDialog;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import common.ImageHttpResponseHandler;
import common.ListHttpResponseHandler;
import common.Utils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MerchantAccount extends Base implements ICommon {

    /**
     * Activity request codes for image picks, in camera/gallery pairs; onActivityResult compares
     * the incoming code against each pair to choose which bitmap fields and image view receive the
     * photo. Codes 0 and 1 feed bitmap0/bitmap00 and imageview0, the same view the downloaded
     * merchant icon is drawn in.
     */
    public static final int CAMERA_REQUEST0             = 0;
    public static final int GALLERY_REQUEST0            = 1;

    /**
     * Codes 2 and 3 fill car_type_bitmap0/00, shown in car_type_imageview.
     */
    public static final int CAR_TYPE_CAMERA_REQUEST0    = 2;
    public static final int CAR_TYPE_GALLERY_REQUEST0   = 3;

    /**
     * Codes 4 and 5 fill hk_license_bitmap0/00, shown in hk_license_imageview0.
     */
    public static final int HK_LICENSE_CAMERA_REQUEST0  = 4;
    public static final int HK_LICENSE_GALLERY_REQUEST0 = 5;

    /**
     * Codes 6 and 7 fill cn_license_bitmap0/00, shown in cn_license_imageview0.
     */
    public static final int CN_LICENSE_CAMERA_REQUEST0  = 6;
    public static final int CN_LICENSE_GALLERY_REQUEST0 = 7;

    /**
     * Codes 8 and 9 fill idcard_bitmap0/00, shown in idcard_imageview.
     */
    public static final int IDCARD_CAMERA_REQUEST0      = 8;
    public static final int IDCARD_GALLERY_REQUEST0     = 9;

    /**
     * Codes 10 and 11 fill hrp_bitmap0/00, shown in hrp_imageview.
     */
    public static final int HRP_CAMERA_REQUEST0         = 10;
    public static final int HRP_GALLERY_REQUEST0        = 11;

    /**
     * Permission request codes read by onRequestPermissionsResult. They share the values 0 and 1
     * with CAMERA_REQUEST0 and GALLERY_REQUEST0 without clashing, because permission results and
     * activity results arrive through separate callbacks.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 0;
    private static final int REQUEST_CAMERA = 1;

    /**
     * One CALL_PHONE request code per dialable field (tel_no, tel_no2, tel_no3).
     * onRequestPermissionsResult has no case for them, so after the user grants the permission the
     * call is placed only on the next tap.
     */
    public static final int PERMISSION_CALL0      = 1000;
    public static final int PERMISSION_CALL1      = 1001;
    public static final int PERMISSION_CALL2      = 1002;

    /**
     * Shared by ProcessDialogAsyncTask: onPreExecute replaces any existing dialog and close()
     * dismisses it and sets this back to null, so at most one dialog is tracked at a time.
     */
    ProgressDialog progressDialog;

    /**
     * The camera branches of onActivityResult look up the captured photo's file path through this
     * uri, so it must point at the new image before those results arrive.
     */
    private Uri imageUri = null;

    private Intent intent = null;

    /**
     * Each slot keeps a pair: the ...0 bitmap is the rotated full decode drawn (after resizing) in
     * the slot's image view, and the ...00 bitmap is Utils.resizeIcon's copy of it. A non-null
     * ...00 is what marks a slot as filled in onActivityResult. For this main slot both fields are
     * also set from the server download in onCreate.
     */
    Bitmap bitmap0         = null;
    Bitmap bitmap00        = null;

    Bitmap car_type_bitmap0         = null;
    Bitmap car_type_bitmap00        = null;

    Bitmap license_bitmap0         = null;
    Bitmap license_bitmap00        = null;

    Bitmap hk_license_bitmap0         = null;
    Bitmap hk_license_bitmap00        = null;

    Bitmap cn_license_bitmap0         = null;
    Bitmap cn_license_bitmap00        = null;

    Bitmap idcard_bitmap0         = null;
    Bitmap idcard_bitmap00        = null;

    Bitmap hrp_bitmap0         = null;
    Bitmap hrp_bitmap00        = null;

    /**
     * Merchant id from the launching intent; stays -1 when the extra is absent, and is sent to the
     * server as the id parameter either way.
     */
    int mid = -1;

    /**
     * Wires up the call and clear buttons, then starts the profile request; the views it fills are
     * only populated once the asynchronous response comes back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getIntExtra returns the -1 default when "merchant_id" was not put in the intent.
        try {
            mid = getIntent().getIntExtra("merchant_id", -1);
        }catch(Exception ex){
            ex.printStackTrace();
        }

        // The layout must be set before any findViewById below, otherwise every lookup returns
        // null.
        setContentView(R.layout.merchant_account);

        TextView titleTextView = findViewById(R.id.title_textview);
        titleTextView.setText(R.string.title_merchant);

        // The first number view is tinted blue and made clickable to place a call with whatever
        // text it currently shows.
        final TextView telNoTextView = findViewById(R.id.tel_no_textview);
        telNoTextView.setTextColor(getResources().getColor(R.color.blue));
        telNoTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_CALL);
                // The number is taken from the view at tap time, trimmed and percent-encoded, so a
                // leading plus becomes %2B; for example "+85212345678" yields the uri
                // "tel:%2B85212345678".
                i.setData(Uri.parse("tel:" + Uri.encode(telNoTextView.getText().toString().trim())));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ACTION_CALL needs CALL_PHONE at run time; without it the code asks for the
                // permission and returns, so this tap places no call and the user must tap again
                // after granting.
                if (ActivityCompat.checkSelfPermission(MerchantAccount.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MerchantAccount.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL0);
                    return;
                } else {
                    startActivity(i);
                }
            }
        });

        // Same dial behaviour for the second number, using PERMISSION_CALL1; when the server sends
        // no tel_no2 the view is empty and the resulting uri is just "tel:".
        final TextView telNo2TextView = findViewById(R.id.tel_no2_textview);
        telNo2TextView.setTextColor(getResources().getColor(R.color.blue));
        telNo2TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_CALL);
                i.setData(Uri.parse("tel:" + Uri.encode(telNo2TextView.getText().toString().trim())));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (ActivityCompat.checkSelfPermission(MerchantAccount.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MerchantAccount.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL1);
                    return;
                } else {
                    startActivity(i);
                }
            }
        });

        // Same dial behaviour for the third number, using PERMISSION_CALL2; an empty tel_no3 also
        // gives a bare "tel:" uri.
        final TextView telNo3TextView = findViewById(R.id.tel_no3_textview);
        telNo3TextView.setTextColor(getResources().getColor(R.color.blue));
        telNo3TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_CALL);
                i.setData(Uri.parse("tel:" + Uri.encode(telNo3TextView.getText().toString().trim())));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (ActivityCompat.checkSelfPermission(MerchantAccount.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MerchantAccount.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL2);
                    return;
                } else {
                    startActivity(i);
                }
            }
        });

        initButton();

        // 删除company name
        View removeNameButton = findViewById(R.id.remove_company_name_button);
        // findViewById returns null when the layout has no view with this id, so each clear button
        // is wired only if present. Clearing only empties the view's text; nothing is sent to the
        // server here.
        if(removeNameButton != null) {
            removeNameButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TextView nameEditText = findViewById(R.id.company_name_textview);
                    nameEditText.setText("");
                }
            });
        }

        // 删除email
        View removeEmailButton = findViewById(R.id.remove_email_button);
        // Clears the email view; same null guard as above.
        if(removeEmailButton != null) {
            removeEmailButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TextView emailEditText = findViewById(R.id.email_textview);
                    emailEditText.setText("");
                }
            });
        }

        // 删除nickname
        View removeNicknameButton = findViewById(R.id.remove_nickname_button);
        // Clears the nickname view; same null guard.
        if(removeNicknameButton != null) {
            removeNicknameButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TextView nicknameEditText = findViewById(R.id.nickname_textview);
                    nicknameEditText.setText("");
                }
            });
        }

        // 删除port
        View removePortButton = findViewById(R.id.remove_port_button);
        // Clears the port view; same null guard.
        if(removePortButton != null) {
            removePortButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TextView editText = findViewById(R.id.port_textview);
                    editText.setText("");
                }
            });
        }

        // 删除license
        View removeLicenseButton = findViewById(R.id.remove_license_button);
        // Clears the license view; same null guard.
        if(removeLicenseButton != null) {
            removeLicenseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TextView editText = findViewById(R.id.license_textview);
                    editText.setText("");
                }
            });
        }

        // 删除车型
        View removeCarTypeButton = findViewById(R.id.remove_car_type_button);
        // Clears the car type view; same null guard.
        if(removeCarTypeButton != null) {
            removeCarTypeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TextView editText = findViewById(R.id.car_type_textview);
                    editText.setText("");
                }
            });
        }

        // 删除description
        View removeDescriptionButton = findViewById(R.id.remove_description_button);
        // Clears the description view; same null guard.
        if(removeDescriptionButton != null) {
            removeDescriptionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TextView editText = findViewById(R.id.description_textview);
                    editText.setText("");
                }
            });
        }

        // 删除wechat
        View removeWechatButton = findViewById(R.id.remove_wechat_button);
        // Clears the wechat view; same null guard.
        if(removeWechatButton != null) {
            removeWechatButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TextView editText = findViewById(R.id.wechat_textview);
                    editText.setText("");
                }
            });
        }

        // 删除bank name
        View removeBankNameButton = findViewById(R.id.remove_bank_name_button);
        // Clears the bank name view; same null guard.
        if(removeBankNameButton != null) {
            removeBankNameButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TextView editText = findViewById(R.id.bank_name_textview);
                    editText.setText("");
                }
            });
        }

        // 删除bank account
        View removeBankAccountButton = findViewById(R.id.remove_bank_account_button);
        // Clears the bank account view; same null guard.
        if(removeBankAccountButton != null) {
            removeBankAccountButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TextView editText = findViewById(R.id.bank_account_textview);
                    editText.setText("");
                }
            });
        }

        // The query always carries member_type=0 and device_type=0, then the merchant id; with mid
        // = 42 the url ends in "&id=42", and with no extra it ends in "&id=-1".
        String url = "http://203.0.113.18/zennonix/SelectMerchantServlet?member_type=0";
        url += "&device_type=0";

        url += "&id=" + mid;

        System.out.println("refresh url = "+url);

        // The response handler is keyed on "data"; all view updates inside onSuccess are posted
        // with runOnUiThread so they run on the UI thread whichever thread delivers the callback.
        Utils.getDataAsync(url, new ListHttpResponseHandler("data") {

            public void onSuccess(int argStatusCode, Header[] argHeaders, final JSONObject json) {

                System.out.println("refresh success 000");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Utils.getData turns the "data" entry of the JSON into a list of rows
                            // as maps; only the first row is used.
                            List<HashMap<String, Object>> list = Utils.getData(json, "data");

                            // An empty result leaves every view as the layout defined it.
                            if(!list.isEmpty()){

                                HashMap<String, Object> map = list.get(0);

                                // These casts expect Integer and String values in the row; a
                                // missing or differently typed value throws, the empty catch below
                                // swallows it, and the views not yet set keep their previous text.
                                int id = (Integer) map.get("id");

                                String name   = (String) map.get("name");
                                String email  = (String) map.get("email");

                                // The first number is rebuilt as "+" + country_code + tel_no; for
                                // example country_code "852" and tel_no "12345678" give
                                // "+85212345678".
                                String tel_no   = "+" + (String) map.get("country_code") + map.get("tel_no");
                                String tel_no2  = (String) map.get("tel_no2");
                                // tel_no2 gets a "+" only when present; otherwise the view is set
                                // to an empty string rather than null.
                                if (tel_no2 != null) {
                                    tel_no2 = "+" + tel_no2;
                                }else{
                                    tel_no2 = "";
                                }

                                // tel_no3 follows the same rule as tel_no2.
                                String tel_no3  = (String) map.get("tel_no3");

                                if (tel_no3 != null) {
                                    tel_no3 = "+" + tel_no3;
                                }else{
                                    tel_no3 = "";
                                }

                                String wechat   = (String) map.get("wechat");
                                String nickname = (String) map.get("nickname");

                                System.out.println("refresh success 001 name2 = "+name);

                                String description = (String) map.get("description");

                                ((TextView) findViewById(R.id.id_textview)).setText(String.valueOf(id));
                                ((TextView) findViewById(R.id.name_textview)).setText(name);
                                ((TextView) findViewById(R.id.email_textview)).setText(email);
                                ((TextView) findViewById(R.id.tel_no_textview)).setText(tel_no);
                                ((TextView) findViewById(R.id.tel_no2_textview)).setText(tel_no2);
                                ((TextView) findViewById(R.id.tel_no3_textview)).setText(tel_no3);
                                ((TextView) findViewById(R.id.wechat_textview)).setText(wechat);
                                ((TextView) findViewById(R.id.nickname_textview)).setText(nickname);

                                ((TextView) findViewById(R.id.description_textview)).setText(description);

                                // The five scores are each cast to Integer and shown as plain
                                // decimal text; the first absent score stops the remaining ones
                                // and the image downloads below.
                                int score0 = (Integer) map.get("score0");
                                ((TextView) findViewById(R.id.score0_textview)).setText(String.valueOf(score0));

                                int score1 = (Integer) map.get("score1");
                                ((TextView) findViewById(R.id.score1_textview)).setText(String.valueOf(score1));

                                int score2 = (Integer) map.get("score2");
                                ((TextView) findViewById(R.id.score2_textview)).setText(String.valueOf(score2));

                                int score3 = (Integer) map.get("score3");
                                ((TextView) findViewById(R.id.score3_textview)).setText(String.valueOf(score3));

                                int score4 = (Integer) map.get("score4");
                                ((TextView) findViewById(R.id.score4_textview)).setText(String.valueOf(score4));

                                // The displayed icon is the "1.png" variant of icon_path; for
                                // example "/icons/m12_0.png" becomes "/icons/m12_1.png".
                                // replaceAll treats the pattern as a regular expression, so the
                                // dot matches any character and every match in the path is
                                // replaced.
                                Utils.getImageAsync("http://203.0.113.18/zennonix"+((String)map.get("icon_path")).replaceAll("0.png", "1.png"), new ImageHttpResponseHandler() {
                                    @Override
                                    public void onSuccessLoadBitmap(final Bitmap bitmap) {

                                        // Stored in the field so onDestroy can recycle it; a later
                                        // camera or gallery pick for codes 0 or 1 overwrites it.
                                        bitmap0 = bitmap;

                                        //输出日志信息
                                        System.out.println("setListItemView 002:" + bitmap);

                                        // The view change is posted back to the UI thread, and the
                                        // view is shrunk with Utils.resizeBitmap against
                                        // IMAGE_BOUND rather than shown at full size.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                findViewById(R.id.imageview0).setVisibility(View.VISIBLE);
                                                ((ImageView) findViewById(R.id.imageview0)).setImageBitmap(Utils.resizeBitmap(bitmap, MerchantAccount.this, IMAGE_BOUND));
                                            }
                                        });
                                    }
                                });

                                // The second download swaps "1.png" for "0.png" to get the other
                                // variant; it is only kept in bitmap00, never drawn, but its
                                // presence lets onActivityResult redraw imageview0 from bitmap0.
                                Utils.getImageAsync("http://203.0.113.18/zennonix"+((String)map.get("icon_path")).replaceAll("1.png", "0.png"), new ImageHttpResponseHandler() {
                                    @Override
                                    public void onSuccessLoadBitmap(final Bitmap bitmap) {

                                        bitmap00 = bitmap;
                                    }
                                });
                            }
                        }catch (Exception ex){

                        }

                    }
                });

            }
        });

    }

    /**
     * Recycles only the main-slot pair, freeing their pixel memory, and nulls the fields so
     * nothing uses the recycled bitmaps; the other slots' bitmaps are left to garbage collection.
     */
    @Override
    public void onDestroy(){

        super.onDestroy();

        if(bitmap0 != null){
            bitmap0.recycle();
            bitmap0 = null;
        }

        if(bitmap00 != null){
            bitmap00.recycle();
            bitmap00 = null;
        }
    }

    /**
     * Nothing extra is saved, so on recreation mid is read again from the intent, the profile is
     * fetched again, and picked photos are not restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps a checkbox state to 1 when checked and 0 otherwise.
     */
    public int getCheck(CheckBox checkbox){
        if(checkbox.isChecked()){
            return 1;
        }else{
            return 0;
        }
    }

    /**
     * Runs one branch per request code and then redraws every filled slot, in the order idcard,
     * hrp, car_type, hk_license, cn_license, main. The result code is not consulted. Any
     * exception, such as from a null intent, an empty cursor or an unreadable file, jumps to the
     * catch at the end, so slots after the failing point are not redrawn for that result.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {

        System.out.println("onActivityResult request = "+request);

        try{

            // Camera branch: the path comes from the imageUri field, not from the returned intent.
            if (request == IDCARD_CAMERA_REQUEST0) {

                // The DATA column of MediaStore gives the image's file path, which ExifInterface
                // and the path-based decoder both need.
                String[] projection0 = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(imageUri, projection0, null, null, null);
                // The return value of moveToFirst is not checked; an empty cursor makes getString
                // throw, which ends up in the catch below.
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(projection0[0]));

                // EXIF orientation tells how the stored pixels must be turned to appear upright;
                // ROTATE_90 maps to 90 degrees, and flipped, transposed or undefined values fall
                // through to 0.
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                cursor.close();
                // Requested decode size of 420 by 560 pixels, passed to
                // Utils.decodeSampledBitmapFromResource to avoid decoding the full-resolution
                // photo.
                int columnWidth  = 420;
                int columnHeight = 560;

                Bitmap bitmap =  Utils.decodeSampledBitmapFromResource(imagePath, columnWidth, columnHeight);
                Matrix matrix = new Matrix();
                // The rotation is applied by createBitmap with filtering on, and the output takes
                // the rotated bounds, so a 420 by 560 decode turned 90 degrees comes out 560 by
                // 420.
                matrix.postRotate(rotationAngle);
                idcard_bitmap0  = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The icon copy is built from the rotated bitmap, so both copies share the same
                // upright orientation.
                idcard_bitmap00 = Utils.resizeIcon(idcard_bitmap0);

            } else if (request == IDCARD_GALLERY_REQUEST0) {

                // Gallery branch: the picked image's content uri comes from the returned intent's
                // data.
                Uri selectedImage = intent.getData();

                String[] projection0 = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, projection0, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(projection0[0]));
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                cursor.close();
                int columnWidth  = 420;
                int columnHeight = 560;

                Bitmap bitmap =  Utils.decodeSampledBitmapFromResource(imagePath, columnWidth, columnHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                idcard_bitmap0  = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                idcard_bitmap00 = Utils.resizeIcon(idcard_bitmap0);
            }

            // This block runs on every activity result, not only for the id card codes, so an
            // already chosen id card image is redrawn each time; it shows a resized copy of the
            // full bitmap, not the icon.
            if(idcard_bitmap00 != null){
                ImageView imageView = findViewById(R.id.idcard_imageview);
                imageView.setImageBitmap(Utils.resizeBitmap(idcard_bitmap0, MerchantAccount.this, IMAGE_BOUND));
                imageView.setVisibility(View.VISIBLE);
            }

            // Same pipeline as the id card branches, storing into hrp_bitmap0 and hrp_bitmap00.
            if (request == HRP_CAMERA_REQUEST0) {

                String[] projection0 = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(imageUri, projection0, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(projection0[0]));

                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                cursor.close();
                int columnWidth  = 420;
                int columnHeight = 560;

                Bitmap bitmap =  Utils.decodeSampledBitmapFromResource(imagePath, columnWidth, columnHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                hrp_bitmap0  = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                hrp_bitmap00 = Utils.resizeIcon(hrp_bitmap0);

            } else if (request == HRP_GALLERY_REQUEST0) {

                Uri selectedImage = intent.getData();

                String[] projection0 = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, projection0, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(projection0[0]));
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                cursor.close();
                int columnWidth  = 420;
                int columnHeight = 560;

                Bitmap bitmap =  Utils.decodeSampledBitmapFromResource(imagePath, columnWidth, columnHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                hrp_bitmap0  = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                hrp_bitmap00 = Utils.resizeIcon(hrp_bitmap0);
            }

            // Redraws the hrp slot whenever it holds an image, whatever request just completed.
            if(hrp_bitmap00 != null){
                ImageView imageView = findViewById(R.id.hrp_imageview);
                imageView.setImageBitmap(Utils.resizeBitmap(hrp_bitmap0, MerchantAccount.this, IMAGE_BOUND));
                imageView.setVisibility(View.VISIBLE);
            }

            // Same pipeline for the car type slot; the camera path again depends on imageUri.
            if (request == CAR_TYPE_CAMERA_REQUEST0) {

                String[] projection0 = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(imageUri, projection0, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(projection0[0]));

                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                cursor.close();
                int columnWidth  = 420;
                int columnHeight = 560;

                Bitmap bitmap =  Utils.decodeSampledBitmapFromResource(imagePath, columnWidth, columnHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                car_type_bitmap0  = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                car_type_bitmap00 = Utils.resizeIcon(car_type_bitmap0);
            }  else if (request == CAR_TYPE_GALLERY_REQUEST0) {

                Uri selectedImage = intent.getData();

                String[] projection0 = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, projection0, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(projection0[0]));
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                cursor.close();
                int columnWidth  = 420;
                int columnHeight = 560;

                Bitmap bitmap =  Utils.decodeSampledBitmapFromResource(imagePath, columnWidth, columnHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                car_type_bitmap0  = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                car_type_bitmap00 = Utils.resizeIcon(car_type_bitmap0);
            }

            // Redraws the car type slot whenever it is filled.
            if(car_type_bitmap00 != null){
                ImageView imageView = findViewById(R.id.car_type_imageview);
                imageView.setImageBitmap(Utils.resizeBitmap(car_type_bitmap0, MerchantAccount.this, IMAGE_BOUND));
                imageView.setVisibility(View.VISIBLE);
            }

            // Same pipeline for the hk_license slot.
            if (request == HK_LICENSE_CAMERA_REQUEST0) {

                String[] projection0 = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(imageUri, projection0, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(projection0[0]));

                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                cursor.close();
                int columnWidth  = 420;
                int columnHeight = 560;

                Bitmap bitmap =  Utils.decodeSampledBitmapFromResource(imagePath, columnWidth, columnHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                hk_license_bitmap0  = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                hk_license_bitmap00 = Utils.resizeIcon(hk_license_bitmap0);

            } else if (request == HK_LICENSE_GALLERY_REQUEST0) {

                Uri selectedImage = intent.getData();

                String[] projection0 = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, projection0, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(projection0[0]));
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                cursor.close();
                int columnWidth  = 420;
                int columnHeight = 560;

                Bitmap bitmap =  Utils.decodeSampledBitmapFromResource(imagePath, columnWidth, columnHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                hk_license_bitmap0  = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                hk_license_bitmap00 = Utils.resizeIcon(hk_license_bitmap0);
            }

            // Redraws the hk_license slot whenever it is filled.
            if(hk_license_bitmap00 != null){
                ImageView imageView = findViewById(R.id.hk_license_imageview0);
                imageView.setImageBitmap(Utils.resizeBitmap(hk_license_bitmap0, MerchantAccount.this, IMAGE_BOUND));
                imageView.setVisibility(View.VISIBLE);
            }

            // Same pipeline for the cn_license slot.
            if (request == CN_LICENSE_CAMERA_REQUEST0) {

                String[] projection0 = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(imageUri, projection0, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(projection0[0]));

                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                cursor.close();
                int columnWidth  = 420;
                int columnHeight = 560;

                Bitmap bitmap =  Utils.decodeSampledBitmapFromResource(imagePath, columnWidth, columnHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                cn_license_bitmap0  = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                cn_license_bitmap00 = Utils.resizeIcon(cn_license_bitmap0);

            } else if (request == CN_LICENSE_GALLERY_REQUEST0) {

                Uri selectedImage = intent.getData();

                String[] projection0 = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, projection0, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(projection0[0]));
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                cursor.close();
                int columnWidth  = 420;
                int columnHeight = 560;

                Bitmap bitmap =  Utils.decodeSampledBitmapFromResource(imagePath, columnWidth, columnHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                cn_license_bitmap0  = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                cn_license_bitmap00 = Utils.resizeIcon(cn_license_bitmap0);
            }

            // Redraws the cn_license slot whenever it is filled.
            if(cn_license_bitmap00 != null){
                ImageView imageView = findViewById(R.id.cn_license_imageview0);
                imageView.setImageBitmap(Utils.resizeBitmap(cn_license_bitmap0, MerchantAccount.this, IMAGE_BOUND));
                imageView.setVisibility(View.VISIBLE);
            }

            // Main slot, checked last; a pick here replaces the server icon held in bitmap0 and
            // bitmap00 without recycling the old bitmaps.
            if (request == CAMERA_REQUEST0) {

                String[] projection0 = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(imageUri, projection0, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(projection0[0]));

                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                cursor.close();
                int columnWidth  = 420;
                int columnHeight = 560;

                Bitmap bitmap =  Utils.decodeSampledBitmapFromResource(imagePath, columnWidth, columnHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                bitmap0  = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap00 = Utils.resizeIcon(bitmap0);

            } else if (request == GALLERY_REQUEST0) {

                // Numbered log lines mark how far the gallery branch got before any exception.
                System.out.println("[MerchantAccountActivity3][onActivityResult] 000");

                Uri selectedImage = intent.getData();

                String[] projection0 = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, projection0, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(projection0[0]));
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                System.out.println("[MerchantAccountActivity3][onActivityResult] 001 orientation = "+orientation);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                cursor.close();
                int columnWidth  = 420;
                int columnHeight = 560;

                System.out.println("[MerchantAccountActivity3][onActivityResult] 002 columnWidth = " + columnWidth + ",columnHeight = " + columnHeight);

                Bitmap bitmap =  Utils.decodeSampledBitmapFromResource(imagePath, columnWidth, columnHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                bitmap0  = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap00 = Utils.resizeIcon(bitmap0);

                System.out.println("[MerchantAccountActivity3][onActivityResult] 003");

            }

            // bitmap00 may already be set by the icon download in onCreate, so any activity result
            // can redraw imageview0 from bitmap0 even when no main-slot pick happened.
            if(bitmap00 != null){
                ImageView imageView = findViewById(R.id.imageview0);
                imageView.setImageBitmap(Utils.resizeBitmap(bitmap0, MerchantAccount.this, IMAGE_BOUND));
                imageView.setVisibility(View.VISIBLE);
            }

        }catch(Exception ex){
            // Failures are only logged; views and bitmap fields keep whatever values they had
            // before the failing step.
            ex.printStackTrace();
        }

    }

    /**
     * Both handled codes only check that results arrived and then return; no case acts on a grant,
     * and the call codes 1000 to 1002 fall through the switch untouched.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length > 0) {
                }
                return;
            case REQUEST_CAMERA:
                if (grantResults.length > 0) {
                }
                return;
        }

    }

    /**
     * Shows a modal spinner with the given message for a fixed eight seconds and then closes it;
     * the url arguments passed to execute are not read.
     */
    public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {

        /**
         * Text shown in the dialog, set once by the constructor.
         */
        String message = "";

        public ProcessDialogAsyncTask(String message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {

            System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");

            // Cancels and drops any dialog still tracked, so starting a second task replaces the
            // first task's dialog instead of stacking another.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                progressDialog = null;
            }

            // Indeterminate and not cancelable, so the back key cannot close it; only close()
            // removes it.
            progressDialog = ProgressDialog.show(MerchantAccount.this, "", message, true, false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 001");

        }

        @Override
        protected Object doInBackground(String... urls) {

            System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");

            try {
                // Holds the dialog for 8000 ms; an interruption is swallowed, in which case
                // close() runs early.
                Thread.sleep(8000);
            }catch(Exception ex){

            }

            // Closing happens here at the end of doInBackground rather than in onPostExecute,
            // which is empty.
            close();

            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
        }

        /**
         * Dismisses the tracked dialog, cancels it too if it still reports showing, and clears the
         * field; when no dialog is tracked it does nothing, so a second call has no effect.
         */
        public void close(){

            // Log tags say doInBackground because this method is called from there.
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
}
