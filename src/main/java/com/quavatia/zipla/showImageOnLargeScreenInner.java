/*
 * Shows one ad full screen. The ad's fields come from the intent extras: title, price, distance,
 * image URL, coordinates, phone and publisher name. The activity also offers calling, SMS,
 * sharing, reporting and favorite toggling. onCreate sets the layout and tells the server the ad
 * was opened. Each onStart sizes the image frame, adds the map fragment, binds the views and fills
 * them through ReadyScreen, then posts a delayed readyMap message that builds a small
 * non-interactive map. The image loads in the background into the shared
 * Global.self.g_imageToShow. Server requests go through Global.self.g_NetwotkHandler, and their
 * replies come back to NetworkReciver. The intent extras act as mutable state: RefreshData and the
 * favorite reply write them back for later reads.
 */
package com.quavatia.zipla;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavatia.zipla.list.MyData;
import com.quavatia.zipla.utils.ConnectionData;
import com.quavatia.zipla.utils.Global;
import com.quavatia.zipla.utils.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class showImageOnLargeScreenInner extends FragmentActivity {
	/**
	 * Drawable resource id read from the "DriveMethod" extra; 0 means no icon is set.
	 */
	int driveMethod;
	MapFragment myMapFragment;
	
	/**
	 * Current favorite state; MarkAsFav picks add or remove from it, and only a successful server
	 * reply flips it.
	 */
	boolean b_favoriate;
	RelativeLayout imgBorder; 
	ProgressDialog p_dialog;
	TextView txtTitle;
	TextView txtDist;
	TextView txtPrice;
	TextView txtPublishername;
	TextView txtPublishername2;
	TextView txtTime;
	ImageView imgdriveMethod;
	ImageView ivLoader;
	ImageView imgLineSeperator;
	
	ImageView imgFullScreen;
	ImageView imgFavorite;
	/**
	 * Position of this ad in Global.self.ItemsInList, or -1 when the "ItemIndex" extra is absent;
	 * -1 skips the list update after a favorite reply.
	 */
	int ItemIndex;

	
	ScrollView scroll;
	private static final String TAG_MYMAPFRAGMENT = "TAG_MyMapFragment";
     private GoogleMap mMap;
     String UrlOfImage;
     /**
      * Read buffer and byte count shared by every loadBitmap call; they are fields, not locals.
      */
     byte[] Buffer = new byte[1024];
     int byteRead = 0;
     /**
      * Request code for MapWindow; onActivityResult matches on it to pass a HOME result on.
      */
     final int ShowLargeMap = 0x1002;
     LinearLayout ScrollHolder = null;
     LinearLayout LnrProfileHolder = null;
     UserProfile userProfile = null;
     Swiper swiper = null;
     
     /**
      * Turns horizontal flings on the scroll area into navigation: a rightward fling closes the
      * activity.
      */
     private class Swiper implements View.OnTouchListener{
 		private final GestureDetector gestureDetector;
 		   
 		public Swiper(Context ctx)
 		{
 			gestureDetector = new GestureDetector(ctx, new GestureListener());
 		}
 		   
 		@Override
 	    public boolean onTouch(View v, MotionEvent event) {
 	        return gestureDetector.onTouchEvent(event);
 	    }
 		   
 		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
 			private static final int SWIPE_THRESHOLD = 100;
 			private static final int SWIPE_VELOCITY_THRESHOLD = 100;
 		   
 			@Override
 			public boolean onDown(MotionEvent e) {
 				// Returning false lets the touched view's own handling take the down event, so the
 				// ScrollView still scrolls normally.
 				return false;
 			}
 		   
 			@Override
 			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
 				boolean result = false;
 				try {
 					float diffY = e2.getY() - e1.getY();
 					float diffX = e2.getX() - e1.getX();
 					// Only mostly horizontal gestures count. Example: dx 150, dy 40, velocityX 500
 					// passes both 100 thresholds, and because dx is positive the activity
 					// finishes. With dx -150 the fling is consumed but nothing happens.
 					if (Math.abs(diffX) > Math.abs(diffY)) {
 						if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
 							if (diffX > 0) {
 								result = true;
 								finish();
 							} else {
 								result = true;
 							}
 						}
 					}
 				} catch (Exception exception) {
 					exception.printStackTrace();
 				}
 				return result;
 			}
 		}
	}
     

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     	super.onActivityResult(requestCode, resultCode, data);
     	
     	// When MapWindow ends with Global.HOME, this screen also returns HOME and closes, passing
     	// the request upward.
     	if(requestCode == ShowLargeMap && resultCode == Global.HOME ){
     		GoHome();
     	}
     }
     
     /**
      * Rebuilds the shared list for a category. The filtered URL template is filled with latitude,
      * longitude and token. Category 1 swaps it for the favorites template filled with the token
      * only. Other listed codes append a categoryID or specialFilter parameter.
      * Global.self.g_CurrLocation must be set before the call.
      */
     private void SendCategorySearchToServer(int Category) {
 		String url = Global.self.g_Server + Global.self.g_FilteredUrl;
 		Log.d("Loc_Bug", "Global.self.g_CurrLocation = " + Global.self.g_CurrLocation);
 		double lon = Global.self.g_CurrLocation.getLongitude();
 		
 		double lat = Global.self.g_CurrLocation.getLatitude();
 		SharedPreferences ProfileData = PreferenceManager
 				.getDefaultSharedPreferences(Global.self.getApplicationContext());
 		String userToken = ProfileData.getString("Token", null);
 		url = String.format(Locale.ENGLISH, url, lat, lon, userToken);
 		// Categories without a case send the plain filtered URL.
 		switch (Category) {
 		case 1:{
 			url = Global.self.g_Server + Global.self.g_GetFavorites;
 			
 			url = String.format(Locale.ENGLISH, url, userToken);
 		}
 			break;
 		case 3:
 			url += "&categoryID=1";
 			break;
 		case 4:
 			url += "&categoryID=5";
 			break;
 		case 5:
 			url += "&categoryID=2";
 			break;
 		case 6:
 			url += "&categoryID=3";
 			break;
 		case 7:
 			url += "&categoryID=4";
 			break;
 		case 8:
 			url += "&categoryID=6";
 			break;
 		case 9:
 			url += "&categoryID=7";
 			break;
 		case 10:
 			url += "&specialFilter=freebies";
 			break;
 		case 11:
 			url += "&specialFilter=lessthanten";
 			break;
 		case 13:
 			url += "&specialFilter=myown";
 			break;
 		}

 		// The list is emptied and paging restarts at 0 before the request, so the reply's rows
 		// follow a fresh header item. Example for category 1: favorites URL plus "&startFrom=0".
 		Global.self.ItemsInList.clear();

 		Global.self.StartFrom = 0;
 		
 		MyData Item = new MyData(R.layout.header_item, null);
 		Global.self.AddData(Item);
 		url += "&startFrom=" + Global.self.StartFrom;
 		
 		Global.self.g_NetwotkHandler.PreformConnection(url,
 				NetworkReciver, ConnectionData.Refresh_List);
 	}
     
     private void RefreshList() {
 		// Re-sends the search for whatever category the shared list was last filtered by.
 		int CategoryFilteredBy = Global.self.ItemsInList
 				.GetCategoryToSearchBy();
 		Global.self.StartFrom = 0;
 		SendCategorySearchToServer(CategoryFilteredBy);

 	}
	
     /**
      * Called once from onCreate. Sends the token and the "ItemID" extra so the server records the
      * ad as opened; NetworkReciver ignores the reply.
      */
     private void NotifyServerThatAdIsOpened() {
		String url = Global.self.g_Server + Global.self.g_AdOpenedUrl;

		SharedPreferences ProfileData = PreferenceManager
				.getDefaultSharedPreferences(Global.self
						.getApplicationContext());
		
		// Marks the intent so later readers can see the open was already reported.
		getIntent().putExtra("IntentOpened", "TRUE");

		String userToken = ProfileData.getString("Token", null);
		url = String.format(Locale.ENGLISH, url, userToken, getIntent().getStringExtra("ItemID"));

		Global.self.g_NetwotkHandler.PreformConnection(url,
				NetworkReciver, ConnectionData.NotifyOpen);
	}
     
     /**
      * Sends the offensive-ad report for the "ItemID" extra. It runs only from the Yes button of
      * ShowConfirmBeforeSendingReport.
      */
     private void SendReport() {
 		String url = Global.self.g_Server + Global.self.g_ReportOffinsive;

 		
 		SharedPreferences ProfileData = PreferenceManager
 				.getDefaultSharedPreferences(Global.self
 						.getApplicationContext());

 		String userToken = ProfileData.getString("Token", null);
 		url = String.format(Locale.ENGLISH, url, userToken,getIntent().getStringExtra("ItemID"));

 		Global.self.g_NetwotkHandler.PreformConnection(url,
 				NetworkReciver, ConnectionData.Report_AD);
 	}
     
     private void ShowConfirmBeforeSendingReport() {
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		
 		builder.setTitle(R.string.Report_Title);
 		builder.setMessage(getString(R.string.Report_Message));
 		
         builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
 		    public void onClick(DialogInterface dialog, int which) {
 		        // User clicked OK button
 		    	SendReport();
 		    	dialog.dismiss();
 		    }
 		});
         
         builder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
 		    public void onClick(DialogInterface dialog, int which) {
 		    	dialog.dismiss();
 		    }
 		});
         
 		builder.create().show();
 	}
     
    public void Report(View v){
    	ShowConfirmBeforeSendingReport();
    }
    
     /**
      * Sets the image frame height to 512 dp converted to pixels.
      */
     private void UpdateBorderSize(){
    	 imgBorder = (RelativeLayout) findViewById(R.id.imgBorder);
    	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imgBorder.getLayoutParams();
    	
    	int Width = 512;
    	int Height = 512;
    	
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);
    	
    	
    	Width = (int) (Width * metrics.density);
    	Height = (int) (Height * metrics.density);
    	
    	// When the scaled size is wider than the screen, the height falls back to the screen
    	// width. Example: density 2 gives 1024 px, and on a 720 px wide screen the height becomes
    	// 720.
    	if (Width > metrics.widthPixels)
    		Height = metrics.widthPixels;
    	
    	params.height = Height;

    	imgBorder.setLayoutParams(params);
     }
     
     /**
      * Looks the map fragment up by tag first, so repeated onStart and onResume calls reuse one
      * fragment instead of adding another into R.id.tblSearch.
      */
     private void AddingMapFragment(){
 		try {
 	         FragmentManager myFragmentManager = getFragmentManager();
 	         myMapFragment
 	            =(MapFragment)myFragmentManager.findFragmentByTag(TAG_MYMAPFRAGMENT);

 	         // We need to create a new Fragment
 	         // if Fragment doesn't exist
 	         if(myMapFragment == null){

 	           // instantiate new myMapFragment
 	           myMapFragment = MapFragment.newInstance();

 	           // Create new fragment transaction
 	           FragmentTransaction fragmentTransaction = 
 	             myFragmentManager.beginTransaction();

 	           //add myMapFragment to R.id.tblSearch
 	           fragmentTransaction.add(R.id.tblSearch, myMapFragment, 
 	             TAG_MYMAPFRAGMENT);

 	           //commit to the change
 	           fragmentTransaction.commit();

 	          }
 	         
 	         // The map spinner is hidden only when nothing above threw; any exception is swallowed
 	         // and the spinner stays.
 	         ProgressBar prgmap  = (ProgressBar)findViewById(R.id.prgmap);
 	         prgmap.setVisibility(View.GONE);
 		
 		}catch(Exception e){
 			
 		}
 	}
 
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	getIntent().getStringExtra("TestString");
    	imgFavorite = (ImageView)findViewById(R.id.imgFavorite); 
    	// -1 when the screen was opened without a list position.
    	ItemIndex = getIntent().getIntExtra("ItemIndex", -1);
    	boolean favorite = getIntent().getBooleanExtra("Favorite", false);
    	if (favorite){
    		b_favoriate = favorite;
    		imgFavorite.setImageResource(R.drawable.add_favorite_yellow);
    	}
    	UpdateBorderSize();
    	AddingMapFragment();
    	ReadyViewForMap();
    	// The map is built 1500 ms later through readyMap. onResume posts the same message, but
    	// setUpMapIfNeeded does nothing once mMap is set.
    	readyMap.sendEmptyMessageDelayed(0, 1500);
    }
    

	 
    @Override  
    protected void onResume(){
    	super.onResume();
    	AddingMapFragment();
    	
    	// Records this screen as the active window in the shared Global state.
    	Global.self.g_activeWindow = 2;
    	
    	readyMap.sendEmptyMessageDelayed(0, 1500);
    }
    
    /**
     * Opens the full MapWindow with the same coordinate strings. Without both "Lat" and "Lon" it
     * does nothing.
     */
    private void OpenMapWindow(){
    	String Lat = getIntent().getStringExtra("Lat");
		String Lon = getIntent().getStringExtra("Lon");
		
		if (Lat == null || Lon == null)
			return;
				
		Intent OpenMap = new Intent(showImageOnLargeScreenInner.this, MapWindow.class);
		OpenMap.putExtra("Lat", Lat);
		OpenMap.putExtra("Lon", Lon);
		startActivityForResult(OpenMap, ShowLargeMap);
		// Slides left on the way in; finish() slides right on the way out.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }
    
	public void Back(View v){
		finish();
	}
	
	/**
	 * Any failure lands in the catch and shows the phone error dialog. That includes a missing
	 * "Phone" extra, where trim throws, or no activity able to place the call.
	 */
	private void MakeCall(){
		try{    		
			String Phone = getIntent().getStringExtra("Phone");
			String uri = "tel:" + Phone.trim();
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(uri));
			startActivity(intent);
		}catch(Exception e){
			ShowMessage(R.string.CantOpen_Activity_PHONE);
		}
	}
	 
	/**
	 * Asks for confirmation first; only Yes reaches MakeCall.
	 */
	public void Call(View v){
		String Phone = getIntent().getStringExtra("Phone");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Make call");
		builder.setMessage("Call " + Phone);
		
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        // User clicked OK button
		    	MakeCall();
		    	dialog.dismiss();
		    }
		});
        
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		});
        
		builder.create().show();
	}
	
	/**
	 * false builds the public ad link: g_ShareAd is filled with ItemID and the language string,
	 * then wrapped in Share_Link with the base server URL. true builds the Meet_Link message
	 * around the quoted title.
	 */
	private String CreateShareLink(boolean sendToPublisher){
		String ShareLink;
		
		if (sendToPublisher == false){
			ShareLink = getString(R.string.Share_Link);
			String AdLink = Global.self.g_ShareAd;
			String Lang = getString(R.string.Lang);
			AdLink = String.format(Locale.ENGLISH, AdLink, getIntent().getStringExtra("ItemID"), Lang);
		
			ShareLink = String.format(Locale.ENGLISH, ShareLink, Global.self.g_BaseServerUrl, AdLink);
		}else{
			ShareLink = getString(R.string.Meet_Link);
			String Title = getIntent().getStringExtra("Title");
			
			// Example: a 40-character title keeps its first 30 characters plus "...", then gains
			// quotes, giving 35 characters.
			if (Title.length() > 30)
				Title = Title.substring(0, 30) + "...";
			
			Title = "\"" + Title + "\"";
			ShareLink = String.format(ShareLink, Title);
		}
		
		return ShareLink;
	}
	
    /**
     * Opens the SMS app addressed to the publisher, with the Meet_Link text as the body; any
     * failure shows the SMS error dialog.
     */
    public void SMS(View v) {
    	try{
			String Phone = getIntent().getStringExtra("Phone");
	    	
	    	Intent SMSIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", Phone, null));
	    	SMSIntent.putExtra("sms_body", CreateShareLink(true));
	    	startActivity(SMSIntent);
			 }catch(Exception e){
				ShowMessage(R.string.CantOpen_Activity_SMS);
			 }
	} 
	
	 private void ShowMessage(int MessageID){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	
	    	builder.setTitle(R.string.CantOpen_Activity_Title);
	    	String Message = getString(MessageID);
	    	String ButtonMessage = getString(R.string.CantOpen_CloseButton);
	    	builder.setMessage(Message);
	    	
	    	builder.setPositiveButton(ButtonMessage, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			});
	    	
	    	builder.create().show();
	    }
	
	public void OpenMapWindow(View v){
		OpenMapWindow();
	}
	
	
    /**
     * Runs from readyMap. getMap can return null while the fragment is not ready, and then mMap
     * stays null so a later readyMap message tries again.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            mMap = myMapFragment
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
            	mMap.getUiSettings().setMyLocationButtonEnabled(false);
            	// The preview ignores gestures; taps on the map or the marker open MapWindow
            	// instead.
            	mMap.getUiSettings().setAllGesturesEnabled(false);
            	mMap.getUiSettings().setZoomControlsEnabled(false);
            	try {
    				MapsInitializer.initialize(this);
    				
    				String Lat = getIntent().getStringExtra("Lat");
    				String Lon = getIntent().getStringExtra("Lon");
    				
    				// Missing coordinates return from the whole method with mMap already set, so
    				// setUpMap is skipped and later calls do not retry.
    				if (Lat == null || Lon == null)
    					return;
    						
    				float fLat = Float.parseFloat(Lat);
    				float fLon = Float.parseFloat(Lon);
    				
    				Log.d("123434", "Lat = " + Lat + " Lon = " + Lon);
    				Log.d("123434", "Lat = " + fLat + " Lon = " + fLon);
    				
    				LatLng mapLocation = new LatLng(fLat, fLon);
    				// Zoom level 13 centred on the ad; RefreshMap uses the same level.
    				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(mapLocation, 13);
    				
    	            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
    					
    					@Override
    					public boolean onMarkerClick(Marker clickedMarker) {
    		                OpenMapWindow();						
    						// Returning false keeps the map's default marker click behaviour
    						// alongside opening MapWindow.
    						return false;
    					}
    				});
    	            
    				mMap.moveCamera(cu);
    				
    				mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
    	                
    	                @Override
    	                public void onMapClick(LatLng point) {
    	                	OpenMapWindow();
    	                }
    	            });

    				MarkerOptions marker = new MarkerOptions();
    		        marker.position(mapLocation);
    		        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pointer_72x72));
    		        
    		        mMap.addMarker(marker);
    			} catch (GooglePlayServicesNotAvailableException e) {
    				e.printStackTrace();
    				// Resetting mMap lets the next readyMap message try again from scratch.
    				mMap = null;
    			} 
            	
                // The Map is verified. It is now safe to manipulate the map.
                if (mMap != null) {
                    setUpMap();
                }
            }
        }
    }
	
    private void setUpMap() {
    	mMap.setMyLocationEnabled(false);
    	mMap.setTrafficEnabled(true);
    }
    

	 /**
	  * Shows the share options from R.array.share. Each case sets its error string before calling,
	  * so the catch shows the message for the channel that failed.
	  */
	 public void Share(View v){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	
	    	String [] Options = getResources().getStringArray(R.array.share);
	    	builder.setItems(Options, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int which) {
	    	               // The 'which' argument contains the index position
	    	               // of the selected item
	    	        	   
	    	        	   int ErrorMessage = 0;
	    	        	   
	    	        	   try{
	    	        	   switch(which){
	    	        	   case 0:
	    	        		   ErrorMessage = R.string.CantOpen_Activity_SMS;
	    	        		   ShareOnSMS();
	    	        		   break;
	    	        	   case 1:
	    	        		   ErrorMessage = R.string.CantOpen_Activity_EMAIL;
	    	        		   ShareOnEmail();
	    	        		   break;
	    	        	   case 2:
	    	        		   ErrorMessage = R.string.CantOpen_Activity_FACEBOOK;
	    	        		   ShareOnFacebook();
	    	        		   break;
	    	        	   case 3:
	    	        		   ShareOther();
	    	        		   break;
	    	        	   }
	    	        	   }catch(Exception e){
	    	        		   ShowMessage(ErrorMessage);
	    	        	   }
	    	               dialog.dismiss();
	    	           }
	    	    });
	    	
	    	builder.create().show();
	    }
	    
	    /**
	     * Hands the raw image URL and the title to any app through the system chooser.
	     */
	    public void ShareOther(){
	    	String Title = getIntent().getStringExtra("Title");
	    	String Url = getIntent().getStringExtra( "ImgUrl");
	    	
	    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Url);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Title);
			emailIntent.putExtra("sms_body", Url); 
			emailIntent.setType("text/plain"); 
		    startActivity(Intent.createChooser(emailIntent, "Sharing Options"));
	    }
	    
	    /**
	     * The SMS body is the public ad link from CreateShareLink(false), addressed to the
	     * publisher's phone.
	     */
	    public void ShareOnSMS(){
	    	String Url = getIntent().getStringExtra( "ImgUrl");
	    	String Phone = getIntent().getStringExtra("Phone");
	    	Url = CreateShareLink(false);
	    	
	    	Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	    	sendIntent.putExtra("sms_body", Url);
	    	sendIntent.putExtra("address", Phone);
	    	sendIntent.setType("vnd.android-dir/mms-sms");
	    	startActivity(sendIntent);
	    }
	    
	    
	    /**
	     * Sends remove when the ad is already a favorite and add otherwise. b_favoriate is not
	     * changed here; NetworkReciver flips it when the reply contains "OK".
	     */
	    public void MarkAsFav(View v){
	    	String url = Global.self.g_Server;
	    	if (b_favoriate == true)
	    		url += Global.self.g_removeFavorite;
	    	else
	    		url += Global.self.g_AddToFavorites;
	    	
	    	SharedPreferences ProfileData = PreferenceManager
	 				.getDefaultSharedPreferences(Global.self
	 						.getApplicationContext());
	 		
	 		getIntent().putExtra("IntentOpened", "TRUE");

	 		String userToken = ProfileData.getString("Token", null);
	 		url = String.format(Locale.ENGLISH, url, userToken, getIntent().getStringExtra("ItemID"));

	 		Global.self.g_NetwotkHandler.PreformConnection(url,
	 				NetworkReciver , ConnectionData.MARK_FAVORIATE);
	    }
	    
	    /**
	     * Handles network replies by RequestType: MARK_FAVORIATE is the favorite toggle and
	     * Refresh_List is the category search. Replies to NotifyOpen (ad opened) and Report_AD
	     * (report) arrive here too, but
	     * nothing is done with them. Only msg.what == 0 is handled.
	     */
	    Handler NetworkReciver = new Handler(){
			@Override
			public void dispatchMessage(Message msg){
				
				if (msg.what == 0) {
					if (msg.obj instanceof ConnectionData) {
						ConnectionData data = (ConnectionData) msg.obj;

						// favorite toggle response
						if (data.RequestType == ConnectionData.MARK_FAVORIATE) {
							
							if (data.result != null && data.result.contains("OK")){
								// The local state flips only when the reply contains "OK", so an
								// unsuccessful call leaves the star unchanged. The intent keeps the
								// state for a later onStart.
								b_favoriate = !b_favoriate;
								getIntent().putExtra("Favorite", b_favoriate);
								if (b_favoriate)
									imgFavorite.setImageResource(R.drawable.add_favorite_yellow);
								else
									imgFavorite.setImageResource(R.drawable.add_favorite);
							}
							
			        		// Runs whatever the reply said, so the list entry always mirrors the
			        		// current local state.
			        		if (ItemIndex != -1){
			        			Global.self.ItemsInList.getItem(ItemIndex).SetFavoriate(b_favoriate);
			        		}
						}
						// category search response
						if(data.RequestType == ConnectionData.Refresh_List){
			        		// Parses the reply into the shared list, then adds a search_item entry
			        		// tagged UID "-2" through AddData with 1 as the position argument.
			        		Global.self.InsertXmlDataToList(data.result);
			        		MyData Item = new MyData(R.layout.search_item, null);
						    Item.SetUID("-2");
						    Global.self.AddData(Item, 1);
						}
					}

				}
			}
		};
	    /**
	     * The mailto has an empty address so the user picks the recipient; the body is the public
	     * ad link.
	     */
	    public void ShareOnEmail(){
	    	String Title = getIntent().getStringExtra("Title");
	    	String Url = getIntent().getStringExtra( "ImgUrl");
	    	Url = CreateShareLink(false);
	    	
	    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	    	    "mailto","", null));
	    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Look at ad from ZIPLA");
	    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Url);
	    	startActivity(Intent.createChooser(emailIntent, "Send email..."));
	    }
	    
	    public void ShareOnFacebook(){
	    	String Url2 = getIntent().getStringExtra( "ImgUrl");
	    	String Ttile = getIntent().getStringExtra( "Title");
	    	String Url = CreateShareLink(false);
	    	
	    	// Spaces in the title become '+' for the query. A missing title throws, and Share's
	    	// catch then shows the Facebook error.
	    	Uri uri = Uri.parse("http://m.facebook.com/sharer.php?u=" +  Url + "&t=" + Ttile.replaceAll(" ", "+"));
	    	Intent intent =new Intent(Intent.ACTION_VIEW,uri);
	    	
	    	startActivity(intent);
	    }
	
	/**
	 * Returns Global.HOME, the same code this class checks when MapWindow closes.
	 */
	private void GoHome(){
		setResult(Global.HOME);
	
		finish();
	}
	
	public void Home(View v){
		GoHome();
	}  
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default result, so leaving by Back or a swipe reports RESULT_OK unless GoHome overrides
        // it.
        setResult(RESULT_OK);
        
        // requesting to turn the title OFF
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.fullscreenmode);    
        
        NotifyServerThatAdIsOpened();
    }
    
    /**
     * Binds the views and fills them from the extras on every onStart, then wires the touch
     * handling.
     */
    private void ReadyViewForMap(){
    	ivLoader = (ImageView)findViewById(R.id.imgAnim);
		ivLoader.setKeepScreenOn(true); 
	    // The loader image's drawable must be an AnimationDrawable; it spins until an image is
	    // shown.
	    AnimationDrawable frameAnimation = (AnimationDrawable) ivLoader.getDrawable();
	    frameAnimation.start(); 
	    
	    imgFullScreen = (ImageView)findViewById(R.id.imgFullScreen);
	    
	    
	    txtTitle = (TextView) findViewById(R.id.txtTitle);
	    txtTitle.setMovementMethod(new ScrollingMovementMethod());
		txtPrice = (TextView) findViewById(R.id.txtViews);
		txtDist = (TextView) findViewById(R.id.txtDist);
		
    	imgFavorite = (ImageView)findViewById(R.id.imgFavorite); 
    	boolean favorite = getIntent().getBooleanExtra("Favorite", false);
    	if (favorite){
    		b_favoriate = favorite;
    		imgFavorite.setImageResource(R.drawable.add_favorite_yellow);
    	}
		
		txtPublishername = (TextView) findViewById(R.id.txtpublishername); 
	    txtPublishername2 = (TextView) findViewById(R.id.txtpublishername2);
	    txtPublishername.setText(getIntent().getStringExtra("Name"));
	    txtPublishername2.setText(getIntent().getStringExtra("Name"));
	    
	    txtTime = (TextView)findViewById(R.id.txtTime);
	    txtTime.setText(Global.self.GetTimeToShow(getIntent().getStringExtra("TIMESTAMP")));
	    
	    ScrollHolder = (LinearLayout)findViewById(R.id.scrollholder);
	    LnrProfileHolder = (LinearLayout)findViewById(R.id.LnrProfileHolder); 
	    imgLineSeperator = (ImageView)findViewById(R.id.imgLineSeperator);
	    
	    LnrProfileHolder.setVisibility(View.GONE);
	    imgLineSeperator.setVisibility(View.GONE);
		
		scroll = (ScrollView)findViewById(R.id.scrollView1);
		
		swiper = new Swiper(this);
		
		scroll.setOnTouchListener(swiper);
		
		imgdriveMethod = (ImageView)findViewById(R.id.imgDriveMethod);
		driveMethod = getIntent().getIntExtra("DriveMethod", 0);
		
		// The extra holds a drawable resource id used directly as the icon.
		if(driveMethod != 0)
			imgdriveMethod.setImageResource(driveMethod);
    	
    	// On the first run the "TestString" extra is absent, so a cached image from an earlier
    	// screen is dropped. Writing "Rotate" makes later runs on this intent keep the cached
    	// image.
    	String Test = getIntent().getStringExtra("TestString");
    	getIntent().putExtra("TestString", "Rotate");
    	if (Test == null && Global.self.g_imageToShow != null){
    		Global.self.g_imageToShow = null;
    	}
    	
    	ReadyScreen();
    	
    	// Replaces the listener set above, keeping the swipe and adding the intercept reset.
    	scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,MotionEvent event) {
               // Touches on the scroll area let the ScrollView intercept events again, so it
               // scrolls normally, and go on to the swiper, so a rightward fling closes the screen.
               txtTitle.getParent().requestDisallowInterceptTouchEvent(false);
               return swiper.onTouch(v, event); 
            }
        });
    	
    	txtTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,MotionEvent event) {
               // While the title is touched, the outer ScrollView may not intercept, so the
               // title's own scrolling gets the gesture; returning false leaves the TextView's
               // handling in place.
               txtTitle.getParent().requestDisallowInterceptTouchEvent(true);
               return false; 
            }
        });
	    }
	    
   
	
    /**
     * Downloads from g_BaseServerUrl plus the path with spaces turned into %20, buffers all bytes,
     * then decodes with a sample size picked from the image bounds. Returns null on an
     * IOException.
     */
    public Bitmap loadBitmap(String url) {
    	  Bitmap bitmap = null;
    	  InputStream in = null;
    	  try {
    		  String UrlToSend = url.replace(" ", "%20");
    	    in = new URL(Global.self.g_BaseServerUrl + UrlToSend).openStream();
    	    
    	    ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            while (true) {
                    // read returns -1 at end of stream, which ends the loop.
                    if ((byteRead = in.read(Buffer)) > 0)
                            dataStream.write(Buffer, 0, byteRead);
                    else
                            break;
            }
			byte[] data = dataStream.toByteArray();
			int ReduceQuelity = 1;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = ReduceQuelity;
			// This decode only fills options.outWidth and outHeight; no pixels are allocated.
			options.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
					options);

			int Width = options.outWidth;
			int Height = options.outHeight;

			// MaxSize is 700 * 1024 = 716,800 pixels.
			int MaxSize = 700 * 1024;

			// keep halving the sample size until the decoded image fits in MaxSize pixels
			if ((Width * Height) > MaxSize) {
				// Each pass doubles inSampleSize and reads the bounds again; the final decode
				// below uses the last value.
				while ((Width * Height) > MaxSize) {
					ReduceQuelity *= 2;

					options.inSampleSize = ReduceQuelity;
					options.inJustDecodeBounds = true;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
							options);
					Width = options.outWidth;
					Height = options.outHeight;
				}
			}

			options.inSampleSize = ReduceQuelity;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    	  } catch (IOException e) {
    	    Log.e("loadBitmap", "Could not load Bitmap from: " + url);
    	  } finally {
    	    if (in != null) {
    	      try {
    	        in.close();
    	      } catch (IOException e) {
    	        e.printStackTrace();
    	      }
    	    }
    	  }
    	  return bitmap;
    	}
    
    /**
     * Starts itself in the constructor. The worker stores the decoded bitmap in
     * Global.self.g_imageToShow, and onPostExecute reads it from there rather than from the
     * result.
     */
    class LoadImageFromInternet  extends AsyncTask<String, Void, String> {

		ImageView _view;
		
		public LoadImageFromInternet(String Url, ImageView view){
			_view = view;
			execute(Url);
		}
    	@Override
    	protected String doInBackground(String... params) {
    		Bitmap image = null;
    		String Url = params[0];
    		if (Url == null)
    			Url = null;
    		else{
    		image = loadBitmap(Url);
    		
    	    if (image != null)
    	        Global.self.g_imageToShow = image;
    		}
    		// Returning the URL tells onPostExecute a load was attempted; a null URL skips the
    		// view update.
    		return Url;
    	}

    	@Override
    	protected void onPostExecute(String result) {
    		super.onPostExecute(result);
    		if (_view != null){
    		if (result != null ){
    			if (Global.self.g_imageToShow != null){
    			_view.setImageBitmap(Global.self.g_imageToShow);
    			_view.setVisibility(View.VISIBLE);
    			
    			ivLoader.setVisibility(View.INVISIBLE);
    			
    			String Title = getIntent().getStringExtra("Title");
    			String Price = getIntent().getStringExtra("Price");
    			String Dist = getIntent().getStringExtra("Dist");
    			
    			String Currency = getIntent().getStringExtra("Currency");
    			
    			txtDist.setText(Dist);
    			txtTitle.setText(Title);
    			
    			// A price of exactly "0" shows the free label instead of currency and amount.
    			if (Price.equals("0"))
    				txtPrice.setText(getString(R.string.Upload_Free));
    			else
    				txtPrice.setText(Currency + " " + Price);}
    			}
    		}
    	}
	}
    
    
    
    /**
     * Clears the map and re-adds a default-icon marker at the current extras. It returns early
     * while mMap is still null, which is the case before the first readyMap message.
     */
    private void RefreshMap(){
		String Lat = getIntent().getStringExtra("Lat");
		String Lon = getIntent().getStringExtra("Lon");
		
		if (Lat == null || Lon == null || mMap == null)
			return;
		else{
			mMap.clear();
			
			float fLat = Float.parseFloat(Lat);
			float fLon = Float.parseFloat(Lon);
			
			Log.d("123434", "Lat = " + Lat + " Lon = " + Lon);
			Log.d("123434", "Lat = " + fLat + " Lon = " + fLon);
			
			LatLng mapLocation = new LatLng(fLat, fLon);
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(mapLocation, 13);
			
			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				
				@Override
				public boolean onMarkerClick(Marker clickedMarker) {
	                OpenMapWindow();						
					return false;
				}
			});
			
			mMap.moveCamera(cu);
			
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
	             
	             @Override
	             public void onMapClick(LatLng point) {
	            	 OpenMapWindow();
	             }
	         });

			MarkerOptions marker = new MarkerOptions();
	        marker.position(mapLocation);
	        mMap.addMarker(marker);
		}
	}
	
	/**
	 * Shows another ad from the rows in ScrollHolder. Each child's tag must be a MyData; a
	 * matching UID copies that row into the extras, drops the cached image and reloads the screen.
	 */
	private void RefreshData(String Uid){
		int ChildCount = ScrollHolder.getChildCount();
		for (int i = 0; i < ChildCount; ++i){
			View cell = ScrollHolder.getChildAt(i);
			MyData data = (MyData)cell.getTag();
			
			if (data.GetUID().equals(Uid)){
				getIntent().putExtra("Title", data.GetTtitle());
				getIntent().putExtra("Price", data.GetPrice());
				getIntent().putExtra("Dist", data.GetDist());
				getIntent().putExtra("ImgUrl", data.GetImgUrl());
				getIntent().putExtra("Lat", data.GetLat());
				getIntent().putExtra("Lon", data.GetLon());
				getIntent().putExtra("Phone", data.GetPublisher_Phone());
				getIntent().putExtra("Name", data.GetPublisher_Name());
				
				Global.self.g_imageToShow = null;
				ReadyScreen();
				// Hidden until LoadImageFromInternet makes it visible again with the new bitmap.
				imgFullScreen.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Any message, whatever its what value, runs setUpMapIfNeeded on the main thread.
	 */
	Handler readyMap = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			setUpMapIfNeeded();
		}
	};
	
	View.OnClickListener ItemClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MyData data = (MyData)v.getTag();
			RefreshData(data.GetUID());
		}
	};
    
    /**
     * Without a cached image it fills the texts and starts a background load of the "ImgUrl"
     * extra. With one, it shows the bitmap Global.self.GetImage returns for that URL at once.
     * Either way the map is then refreshed.
     */
    private void ReadyScreen(){
    	if (Global.self.g_imageToShow == null){
    	String Title = getIntent().getStringExtra("Title");
		String Price = getIntent().getStringExtra("Price");
		String Dist = getIntent().getStringExtra("Dist");
		String Currency = getIntent().getStringExtra("Currency");
		
		String Url = getIntent().getStringExtra( "ImgUrl");
		
		txtDist.setText(Dist);
		txtTitle.setText(Title);
		
		if (Price.equals("0"))
			txtPrice.setText(getString(R.string.Upload_Free));
		else
			txtPrice.setText(Currency + " " + Price);
		
		if (Url != null){
    	    new LoadImageFromInternet(Url, imgFullScreen);
		
		}}
		else{
			String Title = getIntent().getStringExtra("Title");
			String Price = getIntent().getStringExtra("Price");
			String Dist = getIntent().getStringExtra("Dist");
			String PicUrl = getIntent().getStringExtra("ImgUrl");
			
			String Currency = getIntent().getStringExtra("Currency");
			
			txtDist.setText(Dist);
			txtTitle.setText(Title);
			
			if (Price.equals("0"))
				txtPrice.setText(getString(R.string.Upload_Free));
			else
				txtPrice.setText(Currency + " " + Price);
			
			imgFullScreen.setVisibility(View.VISIBLE);
			imgFullScreen.setImageBitmap(Global.self.GetImage(PicUrl));
			ivLoader.setVisibility(View.INVISIBLE);
		}
		
    	RefreshMap();
    }
     
	  @Override
	  protected void onDestroy() {
		  // Drops pending readyMap messages so setUpMapIfNeeded does not run after the activity is
		  // gone.
		  readyMap.removeMessages(0);
		  readyMap.removeMessages(1);
		  
	    super.onDestroy();
	    // Releases the shared cached image so the next detail screen loads its own.
	    if (Global.self.g_imageToShow != null){
	    	Global.self.g_imageToShow = null;
	    }
	  }
	  
	  @Override
		public void finish() {
			super.finish();
			// Every exit, including Back, a swipe and GoHome, slides out to the right.
			overridePendingTransition( R.anim.slide_right_in, R.anim.slide_right_out );
		}
	  
  }
