/*
 * Acts as a common activity base that sets up shared toolbar buttons, checks connectivity and runs
 * location tracking for its subclasses. On creation it reads the screen density, shows a dialog
 * that closes the activity when offline, attaches click handlers, and either starts location
 * tracking or asks for location permissions. Tracking starts a background thread that waits
 * briefly and then moves to the UI thread to register this activity as a LocationListener. Each
 * fix is stored in the static latLng, passed to the onLocationChanged() hook, converted, and sent
 * to the server under the locally stored account id. onDestroy stops the thread and removes
 * location updates.
 */
package com.zennonix;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import common.CoordinateTransformUtil;
import common.ListHttpResponseHandler;
import common.Utils;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;

public class Base extends FragmentActivity implements ICommon, LocationListener {
    /**
     * Fixed four-decimal pattern, so 1.5 formats as "1.5000".
     */
    public static final DecimalFormat rate_df = new DecimalFormat("0.0000");
    /**
     * Six fixed decimals are used for the coordinates sent to the server, so 31.2 becomes
     * "31.200000".
     */
    public static final DecimalFormat location_df = new DecimalFormat("0.000000");
    /**
     * Pads to at least two digits, so 7 formats as "07".
     */
    public static final DecimalFormat day_df = new DecimalFormat("00");
    public static final DecimalFormat price_df = new DecimalFormat("0.0");
    /**
     * No decimals, so a coin amount of 12.7 rounds to "13".
     */
    public static final DecimalFormat coin_df = new DecimalFormat("0");
    public static final DecimalFormat duration_df = new DecimalFormat("0.0");
    public static final float DEFAULT_DENSITY = 2.625f;

    /**
     * Static, so the last fix received by any instance is visible to every subclass. It holds the
     * coordinates as the Location reported them, before the conversion applied for the server.
     */
    public static LatLng latLng = null;
    /**
     * Set only when the service connection below is established; stays null until then.
     */
    public OrderNotificationService.MyBinder myBinder;
    LocationManager locationManager = null;
    /**
     * Background thread running initGPSTask; kept so activate() and deactivate() can interrupt it.
     */
    Thread initGPSTaskThread = null;
    /**
     * Read by initGPSTask after its first sleep; clearing it before an interrupt stops a pending
     * checkGPS() call.
     */
    boolean initGPSTaskStart = true;
    /**
     * Cached copy of the stored account, overwritten by each call to getAccount().
     */
    private HashMap<String, Object> account = null;

    /**
     * Gates only the server report in updateGPSPosition; latLng and the hook still update when it
     * is false.
     */
    boolean isUpdateLocation = true;

    /**
     * Replaced in onCreate with the real display density; 1 is only the value before that runs.
     */
    float density = 1;

    /**
     * Offline warning with an empty title; confirming it dismisses the dialog and closes the
     * owning activity.
     */
    class NoNetworkDialog extends CustomAlertDialog {
        public NoNetworkDialog(Context context) {
            super(context);
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public void setOkButtonOnClick() {
            dismiss();
            Base.this.finish();
        }

        @Override
        public String getMessage() {
            return getString(R.string.alert_no_network_title);
        }
    }

    public boolean isUpdateLocation() {
        return isUpdateLocation;
    }

    public void setUpdateLocation(boolean updateLocation) {
        this.isUpdateLocation = updateLocation;
    }

    /**
     * Reloads the "me" map from local storage on every call rather than returning the cached
     * field. Numeric values are turned into int: a stored 42.0 becomes 42. Values that are not
     * Double fail the cast and are left as they are. Replacing the value of an existing key is not
     * a structural change to a HashMap, so the put inside the key loop does not break the
     * iteration. Returns null when nothing is stored.
     */
    public HashMap<String, Object> getAccount() {
        account = (HashMap<String, Object>) Utils.loadObject(this,
                "me", "me", new HashMap<String, Object>().getClass());
        if (account != null) {
            Set<String> set = account.keySet();
            for (String key : set)
                try {
                    int value = (int) (double) account.get(key);
                    account.put(key, value);
                } catch (Exception e) {
                }
        }
        return account;
    }

    /**
     * Uses the runtime class, so a subclass instance reports the subclass's own simple name.
     */
    public String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * A null active network counts as offline; a network that is still connecting counts as
     * online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Density is read before super.onCreate so it is already set for anything that runs
        // afterwards.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;        // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
        System.out.println("density = " + density);
        super.onCreate(savedInstanceState);
        // The dialog only warns; setup below still runs, and the activity closes only when the
        // user confirms.
        if (!isOnline()) {
            new NoNetworkDialog(Base.this).show();
        }
        initButton();

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        int finePermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Tracking starts right away only if both coarse and fine location are granted; otherwise
        // the result arrives in onRequestPermissionsResult with code 1001.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED
                && finePermissionCheck == PackageManager.PERMISSION_GRANTED) {
            activate();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    1001);//自定义的code
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling thread and unregisters the listener so this destroyed activity gets no
        // more fixes.
        deactivate();
    }

    /**
     * Each handler is attached only if its view exists in the current layout; missing views are
     * skipped. Navigation targets are started with CLEAR_TOP and the same slide transition used by
     * back and onBackPressed.
     */
    public void initButton() {
        View viewObject = findViewById(R.id.back_imageview);
        if (viewObject != null) {
            viewObject.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Base.this.finish();
                    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                }
            });
        }
        viewObject = findViewById(R.id.search_imageview);
        if (viewObject != null) {
            viewObject.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Passes the raw text, which may be empty, as the search_key extra to the
                    // product list.
                    EditText edittext = findViewById(R.id.search_edittext);
                    String search = edittext.getText().toString();
                    Intent intent = new Intent(Base.this, ProductList2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("search_key", search);
                    startActivity(intent);
                    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                }
            });
        }
        viewObject = findViewById(R.id.qrcode_imageview);
        if (viewObject != null) {
            viewObject.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(Base.this, QRCode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                }
            });
        }
        viewObject = findViewById(R.id.share_imageview);
        if (viewObject != null) {
            viewObject.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The logo is inserted into the media store, and the string returned for it is
                    // parsed into the shared stream URI; the text extra carries a download link.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Title", null)));
                    intent.putExtra(Intent.EXTRA_TEXT, "" +
                            "http://203.0.113.20/download.html" + "\n" +
                            "");
                    startActivity(Intent.createChooser(intent, "Select"));
                }
            });
        }
        viewObject = findViewById(R.id.account_imageview);
        if (viewObject != null) {
            viewObject.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(Base.this, UpdateAccount.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Base.this.startActivity(intent);
                    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                }
            });
        }
        viewObject = findViewById(R.id.coin_textview);
        if (viewObject != null) {
            viewObject.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(Base.this, RechargeList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Base.this.startActivity(intent);
                    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                }
            });
        }
    }

    public class ExtendedServiceConnection implements ServiceConnection {

        // 标记服务是否绑定成功
        private boolean isServiceConnected = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 标记服务已绑定成功
            isServiceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 标记服务未绑定成功
            isServiceConnected = false;
        }

        /**
         * 外部获取服务是否成功绑定的接口
         */
        public boolean isServiceConnected() {
            return isServiceConnected;
        }
    }

    /**
     * Calling super keeps the isServiceConnected flag in step. On connect the binder is cast to
     * the service's MyBinder and started at once.
     */
    public ExtendedServiceConnection mServiceConnection = new ExtendedServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // 获取服务对象
            super.onServiceConnected(className, service);
            myBinder = (OrderNotificationService.MyBinder) service;
            myBinder.start();
        }

        public void onServiceDisconnected(ComponentName className) {
            super.onServiceDisconnected(className);
        }
    };

    /**
     * Does nothing without a stored account. A non-empty reply replaces the stored "me" map with
     * its first row, and an empty reply deletes it. Any exception thrown while the request is
     * being built is ignored.
     */
    public void refreshMember() {
        try {
            account = getAccount();
            String strURL;
            if (account != null) {
                strURL = "http://203.0.113.10/zennonix/SelectMemberServlet?member_type=0&device_type=0&id="
                        + account.get("id");
                System.out.println("url = " + strURL);
                Utils.getDataAsync(strURL,
                        new ListHttpResponseHandler("data") {
                            @Override
                            public void onSuccess(List<HashMap<String, Object>> listResponse) {
                                if (!listResponse.isEmpty()) {
                                    HashMap<String, Object> member = listResponse.get(0);
                                    Utils.deleteObject(Base.this,
                                            "me", "me");
                                    Utils.storeObject(Base.this,
                                            "me", "me", member);
                                } else {
                                    Utils.deleteObject(Base.this,
                                            "me", "me");
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  Throwable throwable, JSONArray errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                            }
                        });
            }

        } catch (Exception e) {
        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1001 comes from onCreate; activate() runs whatever the grant results are, and it
        // then checks the GPS provider itself.
        if (requestCode == 1001) {//自定义的code
            activate();
        } else if (requestCode == 1002) {//自定义的code
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//允许
                //需要使用的权限已正常授予，执行业务逻辑
                String provider = "";
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);//高精度
                //忽略其他参数
                provider = locationManager.getBestProvider(criteria, true);//获取GPS信息
                if (provider == null) {
                    provider = LocationManager.GPS_PROVIDER;
                }
                System.out.println("MapActivity:checkGPS 000 provider = " + provider);
                // The negated test registers updates unless the device is on API 23 or higher and
                // both location permissions are denied.
                if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    // Removing first keeps this activity from being registered twice with the
                    // manager.
                    locationManager.removeUpdates(this);
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                }
            }
        }
    }

    public void updateGPSPosition(double latitude, double longitude) {
        // Returns before reading the account, so no request is built while reporting is switched
        // off.
        if (!isUpdateLocation) {
            return;
        }
        String location_latitude = location_df.format(latitude);
        String location_longitude = location_df.format(longitude);

        // Stays -1 when no account is stored (the null map throws) or when its id is not an int;
        // in either case no request is sent.
        int member_id = -1;
        try {
            account = getAccount();
            member_id = (int) account.get("id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (member_id != -1) {
            String strURL = "http://203.0.113.10/zennonix/UpdateMemberLocationServlet?member_type=0&device_type=0&id="
                    + member_id + "&latitude=" + location_latitude + "&longitude=" + location_longitude;
            System.out.println("Base:updateGPSPosition url = " + strURL);
            // The reply is ignored; the call only pushes the position to the server.
            Utils.getDataAsync(strURL, new ListHttpResponseHandler("data") {
                @Override
                public void onSuccess(HashMap<String, Object> response) {

                }
            });
        }

    }

    public void onLocationChanged(Location location) {
        System.out.println("onLocationChanged=" + location);
        try {
            // latLng gets the unconverted coordinates, and the hook runs before the server update
            // so subclasses see the new value first.
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
            onLocationChanged();
            // The converter takes longitude first and returns longitude at index 0 and latitude at
            // index 1, so the indices are swapped when calling updateGPSPosition(latitude,
            // longitude).
            double[] gcj = CoordinateTransformUtil.wgs84togcj02(location.getLongitude(), location.getLatitude());
            updateGPSPosition(gcj[1], gcj[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empty hook for subclasses, called after latLng has been updated.
     */
    public void onLocationChanged() {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Runs once per thread: it waits 2 s, calls checkGPS() if the flag is still set, then sleeps
     * 20 s and ends. An interrupt during the first sleep is caught, and the flag then decides
     * whether checkGPS() still runs.
     */
    private Runnable initGPSTask = new Runnable() {
        public void run() {
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (initGPSTaskStart) {
                System.out.println("MapActivity:initGPSTask 000");
                try {
                    checkGPS();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(20000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * With the GPS provider off, only the system location settings screen is opened and no thread
     * starts. Otherwise any earlier thread is stopped before a fresh one starts, so only one
     * pending check is active.
     */
    public void activate() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isOpenGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        System.out.println("initMap 000 provider, isOpenGPS  = " + isOpenGPS);
        if (!isOpenGPS) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        } else {
            if (initGPSTaskThread != null) {
                initGPSTaskStart = false;
                initGPSTaskThread.interrupt();
            }
            // Set again after interrupting the old thread so the new thread will call checkGPS().
            initGPSTaskStart = true;
            initGPSTaskThread = new Thread(initGPSTask);
            initGPSTaskThread.start();
        }
    }

    /**
     * Safe to call twice: both steps check for null first, and removing updates for a listener
     * that is not registered does nothing.
     */
    public void deactivate() {
        if (initGPSTaskThread != null) {
            initGPSTaskStart = false;
            initGPSTaskThread.interrupt();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Moves to the UI thread because the location manager is called from the background task. It
     * picks the best enabled high-accuracy provider, falling back to GPS when none is returned. It
     * asks for permission with code 1002 only on API 23 or higher when both permissions are
     * denied; otherwise it re-registers with a 10-second minimum interval and no minimum distance.
     */
    public void checkGPS() {
        System.out.println("MapActivity:checkGPS start");
        runOnUiThread(new Runnable() {
            public void run() {
                System.out.println("checkGPS 001 requestLocationUpdates");
                String provider = "";
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);//高精度
                //忽略其他参数
                provider = locationManager.getBestProvider(criteria, true);//获取GPS信息
                if (provider == null) {
                    provider = LocationManager.GPS_PROVIDER;
                }
                System.out.println("MapActivity:checkGPS 000 provider = " + provider);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(Base.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Base.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Base.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            1002);//自定义的code
                } else {
                    System.out.println("checkGPS 002 requestLocationUpdates");
                    locationManager.removeUpdates(Base.this);
                    locationManager.requestLocationUpdates(provider, 10000, 0, Base.this);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The superclass call already finishes the activity; finish() is repeated and the slide
        // transition applied so leaving matches the back button handler.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.drawable.moveout, R.drawable.movein);
    }

}
