/*
 * Shows a map centred on one fixed office location with a titled marker, plus a text link that
 * opens the WebSite activity. onCreate builds the toolbar and the link, then asks the map fragment
 * for its map. The map arrives later through onMapReady, which sets the controls, adds the marker
 * and moves the camera, so gMap stays null until that callback runs. The link hands WebSite a
 * title and a URL through intent extras.
 */
package com.pribezo.nafakasacco.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pribezo.nafakasacco.R;

public class FindUsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap gMap;

    private TextView ToSiteTV;

    private String wsiteSTR = null;

    private String urlSTR = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_us);

        setTitle("");

        // The cast assumes the fragment with this id in the layout is a SupportMapFragment; any
        // other type throws ClassCastException.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.findusmap);

        // getMapAsync returns at once, and onMapReady runs later on the main thread, so no code in
        // onCreate may touch gMap.
        mapFragment.getMapAsync(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Find Us");
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because setSupportActionBar has just been
            // called with a non-null toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar's up arrow is routed to the back action, so it closes this
                    // screen just as the back key does.
                    onBackPressed();
                }
            });
        }

        ToSiteTV = (TextView) findViewById(R.id.toSite);

        ToSiteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebSite reads the same two keys; whenever the intent carries extras, it replaces
                // its own default URL and title with whatever getString returns, null included.
                Intent webC = new Intent(getApplicationContext(), WebSite.class);
                wsiteSTR = "Meadow Savings Union";
                urlSTR = "http://www.meadow-savings.example/";

                webC.putExtra("wsiteSTR", wsiteSTR);
                webC.putExtra("urlSTR", urlSTR);
                startActivity(webC);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        // On-screen zoom and my-location buttons are hidden, while pinch zoom, rotation and a
        // compass stay on.
        gMap.getUiSettings().setZoomControlsEnabled(false);
        gMap.getUiSettings().setMyLocationButtonEnabled(false);
        gMap.getUiSettings().setCompassEnabled(true);
        gMap.getUiSettings().setRotateGesturesEnabled(true);
        gMap.getUiSettings().setZoomGesturesEnabled(true);

        // Office location
        LatLng latln = new LatLng(-1.170931,36.831370);
        // display marker
        gMap.addMarker(new MarkerOptions().position(latln).title("Meadow Savings Union / FOSA"));
        // moveCamera centres on the office at once, then animateCamera zooms to level 15 around
        // that same centre.
        gMap.moveCamera(CameraUpdateFactory.newLatLng(latln));
        gMap.animateCamera(CameraUpdateFactory.zoomTo(15));

        // Storing the lat/lng values in a MarkerOptions object
        MarkerOptions markerOptions = new MarkerOptions();
        // Title and position match the marker added above, so both markers show at the same point.
        markerOptions.title("Meadow Savings Union / FOSA"); // title
        markerOptions.position(latln); // lat/lng
        // Setting the marker icon
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        gMap.addMarker(markerOptions);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
