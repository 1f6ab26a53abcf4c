/*
 * Shows a map that follows one merchant's position, which is fetched again every 10 seconds.
 * onCreate takes the first record from the "another" intent extra, which supplies the merchant_id,
 * builds a density-scaled marker icon and fills the account email. onStart asks for the map
 * asynchronously, and onMapReady stores it and starts updateDriverGPS. The polling thread fetches
 * the merchant record, converts its coordinates with CoordinateTransformUtil.gcj02towgs84, and
 * then places or moves a single marker on the UI thread, centring the camera on it. The thread
 * runs until onDestroy clears the shared volatile start flag.
 */
package com.zennonix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import common.Common;
import common.CoordinateTransformUtil;
import common.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class OrderMap extends Base implements ICommon, OnMapReadyCallback {
	Thread initGPSTaskThread = null;

	/**
	 * Set by onMapReady; onStart only asks for the map while this is null, so the async request is
	 * not repeated once a map exists.
	 */
	private String lastProvider = null;
	
	private GoogleMap googleMap ;
	
	// 司机位置
	com.google.android.gms.maps.model.LatLng driver_latLng = null;
	/**
	 * Null until the first successful fetch creates it; later fetches move this same marker
	 * instead of adding new ones.
	 */
	Marker driver_marker;
	
	/**
	 * Assigned when ProgressDialogAsyncTask shows its "Waiting" dialog, and dismissed by that task
	 * after 5 seconds.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Interval in milliseconds: 10000 by default and after onRestart, raised to 30000 by onPause.
	 */
	long checkInterval = 10000L;
	
	boolean onPause = false;

	/**
	 * Volatile because the polling thread reads it while onDestroy clears it on the UI thread.
	 */
	volatile boolean start = true;

	/**
	 * Account id; stays -1 when the account lookup or the Integer cast fails.
	 */
	int mid = -1;
	
	/**
	 * First record of the "another" extra; the polling thread reads its merchant_id for every
	 * request.
	 */
	HashMap<String, Object> another = null;
	
	/**
	 * Marker icon built once in onCreate and reused for the marker created on the first fetch.
	 */
	BitmapDescriptor bitmapDescriptor = null;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra is read before super.onCreate; another stays null when the extra is missing or
		// its list is empty.
		Intent i = getIntent();
		SerializableObject so = (SerializableObject) i.getSerializableExtra("another");
		if (so != null) {
			List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) so.object;
			if (!data.isEmpty()) {
				another = data.get(0);
			}
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_map);
		
		// Truncated to int, then widened to float; for example, a density twice DEFAULT_DENSITY
		// gives 140, and 1.5 times gives 105.
		float size = (int) (density / DEFAULT_DENSITY * 70);
		bitmapDescriptor = BitmapDescriptorFactory
				.fromBitmap(Common.createScaledBitmap(this, R.drawable.marker, size, size));

		TextView title_textview = findViewById(R.id.title_textview);
		title_textview.setText(R.string.title_map);

		View back_imageview = findViewById(R.id.back_imageview);
		if (back_imageview != null) {
			back_imageview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}

			});
		}

		try {
			// Any failure, such as a missing account or a non-Integer id, is only logged and
			// leaves mid at -1.
			mid = (Integer) getAccount().get("id");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			EditText name_textview = findViewById(R.id.name_textview);
			name_textview.setText((String) getAccount().get("email"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		SupportMapFragment mapFragment = (SupportMapFragment)  getSupportFragmentManager().findFragmentById(R.id.map);
		if (googleMap == null) {
			// The map arrives later through onMapReady on this same object.
			mapFragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		this.googleMap.getUiSettings().setZoomControlsEnabled(true);
		this.googleMap.setMyLocationEnabled(true);
		
		// Polling starts only after the map exists, because the UI runnable it posts dereferences
		// googleMap.
		updateDriverGPS();
	}

	@Override
	public void initButton() {
		// 完成
		View ok_button = findViewById(R.id.ok_button);
		if (ok_button != null) {
			ok_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}

			});
		}
		
		// 返回
		View back_imageview = findViewById(R.id.back_imageview);
		if (back_imageview != null) {
			back_imageview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}

			});
		}
		
		// 分享
		View share_imageview = findViewById(R.id.share_imageview);
		if (share_imageview != null) {
			share_imageview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Share text is a newline followed by the shop link.
					String text = "" 
							+ "\n"
							+ "http://www.shop.example\n"
							;

					Intent emailintent = new Intent(android.content.Intent.ACTION_SEND);
					emailintent.setType("image/*");
					emailintent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
					emailintent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name_title));
					emailintent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(Intent.createChooser(emailintent, getString(R.string.app_name)));
				}

			});
		}
		
		// 评价
		View icon_imageview = findViewById(R.id.icon_imageview);
		if (icon_imageview != null) {
			icon_imageview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The current locale string is appended as the hl parameter, for example
					// "en_US".
					String url = "https://play.google.com/store/apps/details?id=com.example.app&hl=" + Locale.getDefault().toString();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}

			});
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		checkInterval = 10000L;
		onPause = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("[MapActivity2][onPause]");
		checkInterval = 30000L;
		onPause = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("Map:onDestroy");
		// Ends the polling loop at its next check, which comes after the current 10-second sleep.
		start = false;
	}

	/**
	 * Starts a new background thread on each call; the thread fetches the merchant record, updates
	 * the map on the UI thread and sleeps for 10 seconds.
	 */
	public void updateDriverGPS() {
		new Thread(new Runnable() {
			// This local flag is never cleared, so only the activity's start field ends the loop.
			boolean start = true;
			int index = 0;

			@Override
			public void run() {
				// Stops once the activity is destroyed
				while (start && OrderMap.this.start) {
					String requestURL = "http://203.0.113.18/zennonix/SelectMerchantServlet?id=" + another.get("merchant_id");
					System.out.println("requestURL = " + requestURL);
					// The fetch returns its list directly, which is why it runs on this thread and
					// not on the UI thread.
					List<HashMap<String, Object>> data = Utils.getData(requestURL, OrderMap.this);
					if (!data.isEmpty()) {
						final HashMap<String, Object> data_hashMap = data.get(0);
						try {
							// The latitude and longitude arrive as strings; a parse failure or a
							// missing value is caught below, and this round is skipped without a
							// map update.
							double lat = Double.parseDouble((String) data_hashMap.get("latitude"));
							double lon = Double.parseDouble((String) data_hashMap.get("longitude"));
							double[] latlongs = CoordinateTransformUtil.gcj02towgs84(lon, lat);
							// The converted array is in longitude, latitude order, so index 1
							// becomes the latitude and index 0 the longitude.
							driver_latLng = new com.google.android.gms.maps.model.LatLng(latlongs[1], latlongs[0]);
							
							// Marker and camera calls are posted to the UI thread because this
							// loop runs on a background thread.
							runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                	String nickname = (String) data_hashMap.get("nickname");
									
									if (driver_marker == null) {
										driver_marker = googleMap.addMarker(new MarkerOptions()
												.position(driver_latLng)
												.title(nickname)
												.snippet("")
												.icon(bitmapDescriptor)
												);
										driver_marker.showInfoWindow();
									} else {
										driver_marker.setPosition(driver_latLng);
										driver_marker.showInfoWindow();
									}

									// Each update centres the camera on the new position at zoom
									// 16.
									CameraPosition cameraPosition = new CameraPosition.Builder()
											.target(driver_latLng)
											.zoom(16)
											.build();
									
									googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                }

							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					try {
						// Sleeps for a fixed 10 seconds between fetches.
						Thread.sleep(10000L);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}).start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Shows a "Waiting" dialog, sleeps 5 seconds in the background, then dismisses the dialog from
	 * doInBackground.
	 */
	class ProgressDialogAsyncTask extends AsyncTask<String, Void, Object> {

		public ProgressDialogAsyncTask() {

		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(OrderMap.this, "", "Waiting");
		}

		@Override
		protected Object doInBackground(String... params) {
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
		}

	}
}
