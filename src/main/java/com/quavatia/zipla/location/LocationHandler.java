/*
 * Runs as a started service that cannot be bound and keeps Global.self supplied with the device
 * location. Creating it connects a Play services LocationClient; once it is connected, or when the
 * service is started, the AskGoogleServices handler pushes the client's last location to
 * Global.self.UpdateLocation and repeats every 30 seconds, or reconnects if the client has
 * dropped. If the client fails to connect, the service falls back to LocationManager updates from
 * the network and GPS providers. Destroying it disconnects the client, unregisters those listeners
 * and cancels the pending poll.
 */
package com.quavatia.zipla.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.quavatia.zipla.utils.Global;

public class LocationHandler extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener{

	
	public MyLocationListener NetworkListener,GPSListener;
    public LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public LocationClient mLocationClient = null;
	
    @Override
    public void onCreate() {
        super.onCreate();
      
		mLocationClient = new LocationClient(this,this,this);
		mLocationClient.connect();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
       
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Starts the polling loop; if the client is not connected yet, the handler calls connect()
		// and onConnected starts the loop again.
		AskGoogleServices.sendEmptyMessage(0);
		return super.onStartCommand(intent, flags, startId);
	
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        DissconnectFromLocation();
    }
    
	public void DissconnectFromLocation()
	{
		mLocationClient.disconnect();
        // Both listeners are created together in ConnectLocationManager, so a non-null
        // NetworkListener implies GPSListener is set too.
        if (NetworkListener!= null )
        {
        	locationManager.removeUpdates(GPSListener);
        	locationManager.removeUpdates(NetworkListener);
        }
        // Without this the delayed message would keep firing every 30 seconds after the service is
        // gone.
        AskGoogleServices.removeMessages(0);
        
	}
	
    public void ConnectLocationManager()
    {
    	// A later failure asks again with the same listeners, so no earlier pair stays registered.
    	if (NetworkListener == null) {
    		NetworkListener = new MyLocationListener();
    		GPSListener = new MyLocationListener();
    	}
       	// Network updates at most every 30 s and GPS every 45 s, with no minimum distance.
       	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000,0, NetworkListener);
       	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 45000,0, GPSListener);
    }
	

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Failed to connect to client
       	ConnectLocationManager();
	}


	@Override
	public void onConnected(Bundle connectionHint) {
		AskGoogleServices.sendEmptyMessage(0);
	
	}

	@Override
	public void onDisconnected() {
		
	}
	 Handler AskGoogleServices=new Handler(){
	    	
			@Override
			public void dispatchMessage(Message msg) {
				if (mLocationClient.isConnected())
				{
					Global.self.UpdateLocation(mLocationClient.getLastLocation());	
					AskGoogleServices.sendEmptyMessageDelayed(0, 30000);
				}
				else
				{
					mLocationClient.connect();
				}
			
				
			}
	    };
}
