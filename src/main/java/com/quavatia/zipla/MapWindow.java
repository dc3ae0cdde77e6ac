/*
 * Shows a destination, passed as "Lat" and "Lon" string extras in the launching intent, on a
 * Google map with a custom marker, framed together with the location held in
 * Global.self.g_CurrLocation. onStart builds the map once, centres it on the destination at zoom
 * 13 and, 500 ms later, has the UpdateView handler draw the marker and refit the camera. The
 * CreateSqueare button handler does the same drawing. Home and Back both close through the
 * overridden finish, and Home also returns Global.HOME.
 */
package com.quavatia.zipla;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavatia.zipla.utils.Global;

public class MapWindow extends FragmentActivity
{

	private GoogleMap mMap;
	
	/**
	 * Overrides dispatchMessage, so every message, whatever its contents, runs ShowLocationOnMap.
	 */
	Handler UpdateView = new Handler() {
	    	
			@Override
	        public void dispatchMessage(Message msg) {
				ShowLocationOnMap();
	        }
	    };

	    
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mapwindow);
		
		
	}
	
	private void GoHome()
	{
		// Set before finish so the calling activity receives Global.HOME.
		setResult(Global.HOME);
		finish();
	}
	
	public void Home(View v)
	{
		GoHome();
	}
	
	public void Back(View v)
	{
		finish();
	}
	
	public void finish() 
	{
		super.finish();
        // Runs after super.finish so every close, Back and Home included, slides right instead of
        // using the default transition.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		setUpMapIfNeeded();
	}

	/**
	 * Sets up the map if it has not already been instantiated, so that
	 * {@link #setUpMap()} is only called once when {@link #mMap} is not null.
	 * Does nothing further when the intent carries no "Lat"/"Lon" extras.
	 */
	private void setUpMapIfNeeded() {
	
		// mMap doubles as the once-only flag: after assignment later onStart calls skip this
		// block, and the catch clears it so the next onStart retries.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			try 
			{
				MapsInitializer.initialize(this);
				String Lat = getIntent().getStringExtra("Lat");
				String Lon = getIntent().getStringExtra("Lon");
				
				if (Lat == null || Lon == null)
				{
					// Returning here skips setUpMap while mMap stays assigned, so without extras
					// neither the location nor the traffic layer is enabled.
					return;
				}
				
				// A non-numeric extra throws NumberFormatException, which the catch below does not
				// handle.
				float fLat = Float.parseFloat(Lat);
				float fLon = Float.parseFloat(Lon);
				
				Log.d("123434","Lat = " + Lat + " Lon = "+ Lon);
				Log.d("123434","Lat = " + fLat + " Lon = "+ fLon);
				
				
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(fLat, fLon), 13);
				mMap.moveCamera(cu);
				
				mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
	                @Override
	                public void onMapClick(LatLng point) {
	                  }
	               });
				
				UpdateView.sendEmptyMessageDelayed(0, 500);
			}
			
			catch (GooglePlayServicesNotAvailableException e) 
			{
				e.printStackTrace();
				mMap = null;
            }
						
			// Check if we were successful in obtaining the map.
			if (mMap != null) 
			{
				setUpMap();
			}
		}
	}

	/**
	 * Enables the my-location layer and the traffic layer.
	 * <p>
	 * This should only be called once and when we are sure that {@link #mMap} is not null.
	 */
	private void setUpMap() 
	{
	    mMap.setMyLocationEnabled(true);
	    mMap.setTrafficEnabled(true);
      
	}
	
	public void CreateSqueare(View v)
	{
		 ShowLocationOnMap();
	}
	
	    /**
	     * Divides by 6371 to get radians, then converts: 0.05 gives about 7.85e-6 rad, roughly
	     * 0.00045 degrees.
	     */
	    private double meterToLatitude(double meterToNorth) 
	    {
	        double rad = meterToNorth / 6371;
	        return Math.toDegrees(rad);
	    }
	    private LatLng move ( LatLng startLL, double toNorth, double toEast ) 
	    {
	        double lonDiff = meterToLongitude(toEast, startLL.latitude);
	        double latDiff = meterToLatitude(toNorth);
	        return new LatLng(startLL.latitude + latDiff, startLL.longitude
	                + lonDiff);
	    }

	    /**
	     * Scales 6371 by cos(latitude), so the same offset spans more longitude away from the
	     * equator; at latitude 60 the result doubles.
	     */
	    private double meterToLongitude(double meterToEast, double latitude) 
	    {
	        double latArc = Math.toRadians(latitude);
	        double radius = Math.cos(latArc) * 6371;
	        double rad = meterToEast / radius;
	        return Math.toDegrees(rad);
	    }
	    
	    private void ShowLocationOnMap()
	    {
	    	String Lat = getIntent().getStringExtra("Lat");
			String Lon = getIntent().getStringExtra("Lon");
			
			if (Lat != null && Lon != null)
			{
				float fLat = Float.parseFloat(Lat);
				float fLon = Float.parseFloat(Lon);
				
				double currLat = Global.self.g_CurrLocation.getLatitude();
				double currLon = Global.self.g_CurrLocation.getLongitude();
				
				Log.d("123434","Lat = " + Lat + " Lon = "+ Lon);
				Log.d("123434","Lat = " + fLat + " Lon = "+ fLon);
				LatLng mapLocation = new LatLng(fLat,fLon); 
				LatLng CurrLocation = new LatLng(currLat,currLon); 
				
				int Dist = (int)Global.self.getDistanceFromLatLonInMeter(fLat, fLon, currLat, currLon);
				
				// Adds a marker on each call, so repeated calls stack markers at the same point.
				MarkerOptions destmarker = new MarkerOptions();
		        destmarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pointer_72x72));
		        destmarker.position(mapLocation);
		        mMap.addMarker(destmarker);
		        
				// Integer division: 99999/1000 is 99 and fits both points, while 100000 gives 100
				// and takes the zoom-12 branch.
				if ((Dist/1000) < 100)
				{
					LatLngBounds.Builder bld = new LatLngBounds.Builder();
					bld.include(mapLocation);
					bld.include(CurrLocation);
					LatLngBounds bounds = bld.build();
					
					LatLng norhtEast = bounds.northeast;
					LatLng southWest = bounds.southwest;
					
					// Widen the bounds a little when both points are close together
					if (Dist < 5000)
					{
						// Pushes the northeast corner further north and east, and the southwest
						// corner further south and west, by the same offset.
						norhtEast = move(norhtEast,0.05, 0.05);
						southWest = move(southWest,-0.05, -0.05);
					}
					
					// Reusing the builder only grows the first bounds; at 5000 m or more the
					// corners are unchanged and the bounds stay the same.
					bld.include(southWest);
					bld.include(norhtEast);
					
					bounds = bld.build();
					
					// Keeps 100 pixels of padding around both points; the camera jumps to this
					// fit, then animates the same update.
					CameraUpdate updateMove = CameraUpdateFactory.newLatLngBounds(bounds, 100);
					mMap.moveCamera(updateMove);
				    mMap.animateCamera(updateMove);
				}
				else
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mapLocation, 12));
			}
	    	    
	    }
	    
}
