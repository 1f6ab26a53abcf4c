/*
 * Shows one address on a map. onCreate URL-decodes the address extra, sets the layout and wires
 * the toolbar buttons, and reads the account id. onStart asks the map fragment for its map until
 * onMapReady has stored one. onMapReady turns on zoom controls and the my-location layer. It then
 * geocodes the address on a worker thread and posts the marker and camera move back to the UI
 * thread.
 */
package com.zennonix;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import common.Common;

import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

public class Map extends Base implements OnMapReadyCallback, ICommon {

    private GoogleMap googleMap;
    private int mid = -1;
    /**
     * Decoded address text; it is both the geocoder query and the marker title.
     */
    String address = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        address = getIntent().getStringExtra("address");

        if(address != null) {
            // If decoding fails, the raw extra is kept.
            try {
                address = URLDecoder.decode(address, "UTF-8");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map);

        ((TextView)findViewById(R.id.title_textview)).setText(R.string.title_map);

        View view = findViewById(R.id.back_imageview);
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                }
            });
        }

        view = findViewById(R.id.qrcode_imageview);
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Map.this, QRCode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                }
            });
        }

        view = findViewById(R.id.share_imageview);
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The shared text is the site link with a newline before and after it, sent
                    // through a chooser titled with the app name.
                    String text = new StringBuilder().append("\n").append("http://www.share-site.example").append("\n").toString();

                    Intent share = new Intent(Intent.ACTION_SEND);

                    share.setType("image/*");
                    share.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    share.putExtra(android.content.Intent.EXTRA_TITLE, getString(R.string.app_name_title));
                    share.putExtra(android.content.Intent.EXTRA_TEXT, text);

                    startActivity(Intent.createChooser(share, getString(R.string.app_name)));
                }
            });
        }

        view = findViewById(R.id.account_imageview);
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Map.this, UpdateAccount.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                }
            });
        }

        // With no account, the exception is caught and mid stays -1.
        try {
            mid = (int)getAccount().get("id");
        } catch(Exception e) {
            e.printStackTrace();
        }

        initMap(savedInstanceState);
    }

    @Override
    protected void onStart() {
        System.out.println("Map[onStart] 000");

        super.onStart();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onStart runs every time the screen comes back. This check stops a new map request once
        // onMapReady has stored the map.
        if(googleMap == null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        // Enabling the my-location layer needs a granted location permission, or the platform
        // throws a SecurityException.
        this.googleMap.setMyLocationEnabled(true);

        final Geocoder coder = new Geocoder(this, Locale.getDefault());
        // Geocoder lookups block, so they run on a separate thread, and only the map calls go back
        // to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                List<Address> addresses;
                try {
                    // May throw an IOException
                    addresses = coder.getFromLocationName(address, 1);

                    // An empty result list, or a null address, throws here. The empty catch then
                    // swallows it, so no marker is added and the camera does not move.
                    final double latitude = addresses.get(0).getLatitude();
                    final double longitude = addresses.get(0).getLongitude();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            LatLng p1 = new LatLng(latitude, longitude);
                            // Marker side = density / DEFAULT_DENSITY × 70. For example, a ratio
                            // of 2 gives 140; the int cast drops any fraction.
                            float size = (int)(density / DEFAULT_DENSITY * 70.0f);
                            BitmapDescriptor marker_stand = BitmapDescriptorFactory.fromBitmap(Common.createScaledBitmap(Map.this, R.drawable.marker, size, size));

                            // create marker
                            MarkerOptions marker = new MarkerOptions().position(p1).title(address).snippet("").icon(marker_stand);

                            // adding marker
                            googleMap.addMarker(marker).showInfoWindow();

                            // The camera animates to zoom level 16 centred on the geocoded point.
                            CameraPosition cameraPosition = new CameraPosition.Builder().target(p1).zoom(16).build();
                            Map.this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    });
                } catch(Exception e) {
                }
            }
        }).start();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called at the end of onCreate; its body is empty.
     */
    public void initMap(Bundle savedInstanceState) {
    }
}
