/*
 * Shows the cooperative's location on a Google map and links to its website. onCreate asks the map
 * fragment for its map asynchronously, and onMapReady later configures the gestures and places
 * markers at one fixed coordinate. A tap on the website text opens the WebSite activity with a
 * display name and URL passed as extras. SlideToDown animates the findUsLayout panel downward and
 * then moves it for real by changing its layout margins.
 */
package com.pribezo.nafakasacco.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.navigation.WebSite;

public class FindusA extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Stays null until onMapReady runs, so nothing may use it from onCreate.
     */
    private GoogleMap gMap;
    private RelativeLayout findUsLayout;
    private TextView ToSiteTV;
    private String wsiteSTR = null, urlSTR = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findus);
        setTitle("");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.findusmap);
        // The map arrives later through onMapReady on this activity, not synchronously.
        mapFragment.getMapAsync(this);

        findUsLayout = findViewById(R.id.Coord_findus);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Find Us");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        //TO WEBSITE
        ToSiteTV = findViewById(R.id.toSite);
        ToSiteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webC = new Intent(getApplicationContext(), WebSite.class);
                wsiteSTR = "Example Cooperative";
                urlSTR = "http://www.cooperative.example//";
                // WebSite reads these two extras by the keys "wsiteSTR" and "urlSTR", so the names
                // must match there.
                webC.putExtra("wsiteSTR", wsiteSTR);
                webC.putExtra("urlSTR", urlSTR);
                startActivity(webC);
            }
        });
    }


    //***************************SHOW THE MAP**************************************
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;

        gMap.getUiSettings().setZoomControlsEnabled(false);
        gMap.getUiSettings().setMyLocationButtonEnabled(false);
        gMap.getUiSettings().setCompassEnabled(true);
        gMap.getUiSettings().setRotateGesturesEnabled(true);
        gMap.getUiSettings().setZoomGesturesEnabled(true);

        LatLng latln = new LatLng(-1.170931, 36.831370);
        gMap.addMarker(new MarkerOptions().position(latln).title("Example Cooperative"));
        // The camera is centred on the marker first, then zoomed in with an animation to level 14.
        gMap.moveCamera(CameraUpdateFactory.newLatLng(latln));
        gMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f));

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title("Example Cooperative");
        markerOptions.position(latln);
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        // A second marker with a green icon is placed at the same point as the first,
        // default-coloured one.
        gMap.addMarker(markerOptions);
    }

    public void SlideToDown(View view) {
        // Moves the panel down by 5.2 times its own height over 400 ms, with no horizontal
        // movement.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 5.2f);
        slide.setDuration(400);
        // Fill-after keeps the panel drawn at its end position until onAnimationEnd moves its real
        // layout.
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        findUsLayout.startAnimation(slide);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findUsLayout.clearAnimation();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(findUsLayout.getWidth(), findUsLayout.getHeight());
                // The translation only moved the drawing, so the top margin is set to the same
                // distance to keep the panel in place and clickable. For a height of 100 px the
                // margin is 520 px. These parameters replace the panel's existing layout rules.
                lp.setMargins(0, (int) (findUsLayout.getHeight() * 5.2f), 0, 0);
                findUsLayout.setLayoutParams(lp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
