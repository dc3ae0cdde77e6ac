/*
 * Shows one ad full screen: its picture, title, price, distance, time and publisher, a small
 * static map with a marker, and under them a paged list of the publisher's other ads. The ad's
 * data comes from the launching intent's extras. The intent also holds state across onStart
 * passes, because IntentOpened, TestString and Favorite are written back into it. onCreate sets
 * the layout and reports the opening; each onStart rebinds views through ReadyViewForMap and
 * ReadyScreen, then readyMap adds the map fragment after 750 ms and places the marker 1500 ms
 * later. Server replies for favorites and ad pages arrive on NetworkReciver, keyed by RequestType,
 * and the InnerSwiper scroll listener asks for the next page using StartFrom as the offset.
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
import android.graphics.Point;
import android.graphics.Rect;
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
import android.view.LayoutInflater;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * The public methods that take a single View (Back, Call, SMS, Share, Report, MarkAsFav, Home,
 * OpenMapWindow) have the signature used by layout onClick attributes. The map fragment goes
 * through the platform getFragmentManager, not the support manager this FragmentActivity also has.
 */
public class ShowImageOnLargeScreen extends FragmentActivity {
	

	/**
	 * Request codes for startActivityForResult. onActivityResult matches both, so a Global.HOME
	 * result from the inner ad screen or the large map closes this screen too.
	 */
	final int AdDetails = 0x00001001;
	final int ShowLargeMap = 0x00001002;

	ImageView imgFullScreen;
	ImageView imgLineSeperator;
	ImageView imgdriveMethod;
	ImageView imgFavorite;

	TextView txtTitle;
	TextView txtPrice;
	
	TextView txtTime;
	TextView txtDist;

	TextView txtPublishername;
	TextView txtPublishername2;

	RelativeLayout imgBorder;
	ImageView ivLoader;
	ImageView imgProfile;
	LinearLayout LnrProfileHolder;
	ScrollView scroll;

	/**
	 * A drawable resource id taken from the DriveMethod extra; 0 keeps the layout's default icon.
	 */
	int driveMethod;

	ProgressDialog p_dialog;

	private static final String TAG_MYMAPFRAGMENT ="TAG_MyMapFragment";
	MapFragment myMapFragment;
	private GoogleMap mMap;
	
	/**
	 * Scratch buffer handed to Global.self.loadBitmap by the download task. There is one per
	 * activity and it is used off the UI thread.
	 */
	byte Buffer[] = new byte[1024];
	int byteRead=0;
	LinearLayout ScrollHolder = null;

	boolean ReloadLayout = false;
	boolean b_favoriate = false;
	
	UserProfile userProfile = null;
	/**
	 * Paging offset for the publisher's ads. -1 means no page has arrived yet, and 0 means there
	 * are no more pages to fetch. Trace: pages of 10, 10 and then 0 ads move it from -1 to 10,
	 * then 20, then 0.
	 */
	int StartFrom = -1;
	/**
	 * Loader row kept as the last child of ScrollHolder. When it scrolls into view, InnerSwiper
	 * requests the next page.
	 */
	View refreshItem = null;
	Swiper swiper = null;
	InnerSwiper innerSwiper = null;
	int ItemIndex;

	String UrlOfImage;

	/**
	 * Edge flag so one request goes out each time the loader row comes into view, not one on every
	 * touch while it stays visible.
	 */
	boolean RefreshVisible = false;
	
	private void NotifyServerThatAdIsOpened() {
		// IntentOpened is written back into this activity's intent. Only the first call that sees
		// the intent sends NotifyOpen, and later passes over the same intent skip it.
		String ValueReturnedFromIntent = getIntent().getStringExtra("IntentOpened");
		
		if (ValueReturnedFromIntent==null) {
			String url = Global.self.g_Server + Global.self.g_AdOpenedUrl;
			SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(Global.self.getApplicationContext());
			getIntent().putExtra("IntentOpened","TRUE");
			String userToken = ProfileData.getString("Token", null);
			// The server URL is a format string filled with the token and then the ad id.
			// Locale.ENGLISH keeps any formatted digits ASCII.
			url=String.format(Locale.ENGLISH,url,userToken, getIntent().getStringExtra("ItemID"));
			Global.self.g_NetwotkHandler.PreformConnection(url, NetworkReciver, ConnectionData.NotifyOpen);			
		}
	}
	
	/**
	 * Runs on every onStart, both directly and again from ReadyViewForMap, so the box follows the
	 * current screen width after rotation.
	 */
	private void UpdateBorderSize() {
	    imgBorder = (RelativeLayout)findViewById(R.id.imgBorder);
		
	    LinearLayout.LayoutParams params =(LinearLayout.LayoutParams) imgBorder.getLayoutParams();
        int Width = 512;
        int Height = 512;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);


        int scaledWidth = (int) (Width * metrics.density);
        int scaledHeight = (int) (Height * metrics.density);
		// The 512 starting value is replaced before use, so the box's height equals the screen
		// width in pixels. For example, a 1080-pixel-wide display gives a 1080-pixel-tall picture
		// area. Only the height is set.
		Height= metrics.widthPixels;
		
        params.height=Height;

        imgBorder.setLayoutParams(params);
        imgBorder.requestLayout();
	}
	
	private void AddingMapFragment()
	{
		try {
		FragmentManager myFragmentManager = getFragmentManager();
		// Looking the fragment up by tag first stops a second map being added when onStart runs
		// again or the fragment manager restored one.
		myMapFragment = (MapFragment) myFragmentManager.findFragmentByTag(TAG_MYMAPFRAGMENT);
		if (myMapFragment == null){
			myMapFragment = MapFragment.newInstance();

			FragmentTransaction fragmentTransaction = myFragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.tblSearch, myMapFragment, TAG_MYMAPFRAGMENT);
			// commit only schedules the transaction, so the map is not fetched here; readyMap's
			// message 1 asks for it later.
			fragmentTransaction.commit();
		}
			ProgressBar prg = (ProgressBar) findViewById(R.id.prgmap);
			prg.setVisibility(View.GONE);
			
		}catch(Exception e)
		{

		}
	}
	
	/**
	 * Two delayed steps. Message 0 adds the fragment and queues message 1. Removing any pending 1
	 * first means repeated onStart calls leave only one setup queued. On the first pass mMap is
	 * still null, so RefreshMarker does nothing and setUpMapIfNeeded draws the marker. On later
	 * passes the reverse holds.
	 */
	Handler readyMap = new Handler() {

		public void dispatchMessage(Message msg) {
			if  (msg.what==0) {
				readyMap.removeMessages(1);				
				AddingMapFragment();
				readyMap.sendEmptyMessageDelayed(1, 1500);
			}
			
			if (msg.what==1) {
				RefreshMarker();
				setUpMapIfNeeded();
			}
		};
	};

	/**
	 * Runs every time the screen becomes visible again, including the return from the large map or
	 * an inner ad. The Favorite extra read here may have been rewritten by a favorite reply.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Position of this ad in Global.self.ItemsInList, used to copy favorite changes back into
		// that list. -1 means the caller did not find it.
		ItemIndex = getIntent().getIntExtra("ItemIndex", -1);
		
		String Save = getIntent().getStringExtra("TestString");
		imgFavorite = (ImageView)findViewById(R.id.imgFavorite);
		
		boolean favorite = getIntent().getBooleanExtra("Favorite", false);
		
		if (favorite)
		{
			// Only a true extra changes the field; a false extra leaves the current value in
			// place.
			b_favoriate = favorite;
			imgFavorite.setImageResource(R.drawable.add_favorite_yellow);
		}
		
	    UpdateBorderSize();

	    ReadyViewForMap();

		readyMap.sendEmptyMessageDelayed(0,750);
	}

	protected void onResume() {
		super.onResume();
		Global.self.g_activeWindow = 2;
		// Redraws the marker when the map already exists. On the first resume mMap is still null,
		// so nothing happens.
		RefreshMarker();
	};

	
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			mMap=myMapFragment.getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {			    
			mMap.getUiSettings().setMyLocationButtonEnabled(false); 
			// All gestures are turned off so the small map is a fixed preview. Taps on it open
			// MapWindow through the listeners set below.
			mMap.getUiSettings().setAllGesturesEnabled(false);
			mMap.getUiSettings().setZoomControlsEnabled (false);
			try {
				MapsInitializer.initialize(this);
				String Lat = getIntent().getStringExtra("Lat");
				String Lon = getIntent().getStringExtra("Lon");


				if (Lat !=null && Lon !=null)
				{
					float fLat = Float.parseFloat(Lat);
					float fLon = Float.parseFloat(Lon);
					Log.d("123434","Lat = " + Lat + " Lon = " + Lon);
					Log.d("123434","Lat = " + fLat + " Lon = " + fLon);
					LatLng mapLocation = new LatLng(fLat, fLon);

					CameraUpdate cu;
					cu = CameraUpdateFactory.newLatLngZoom(mapLocation, 13);

					mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

						@Override
						public boolean onMarkerClick(Marker clickedMarker) {
							OpenMapWindow();
							// Returning false also lets the map's default marker handling run
							// after MapWindow is started.
							return false;
						}
					});

					mMap.moveCamera(cu);

					mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					
						public void onMapClick(LatLng point) {
							OpenMapWindow();
						}
						});

					MarkerOptions marker = new MarkerOptions();
					marker.position(mapLocation);
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pointer_72x72));						
					mMap.addMarker(marker);
				}
				else
				{
					// Without coordinates mMap stays assigned, so later calls skip setup and no
					// tap listeners or traffic layer are added.
					return;
				}
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
				// Clearing mMap lets the next call to this method try to obtain and set up the map
				// again.
				mMap=null;
			}
			
			if (mMap != null) {
				// The Map is verified. It is now safe to manipulate the map.
				setUpMap();
			}
		}
		}
	}

	/**
	 * Turns off the my-location layer and turns on the traffic layer.
	 * <p>
	 * Call only when we are sure that {@link #mMap} is not null.
	 */
	private void setUpMap() {

		mMap.setMyLocationEnabled(false); 
		mMap.setTrafficEnabled(true);
	}

	private void OpenMapWindow() {

		String Lat = getIntent().getStringExtra("Lat");
		String Lon = getIntent().getStringExtra("Lon");
		
		
		// Both coordinates are forwarded as the original strings. MapWindow's result comes back
		// under ShowLargeMap.
		if (Lat !=null && Lon !=null)
		{
			Intent OpenMap = new Intent(this,MapWindow.class);
			OpenMap.putExtra("Lat", Lat);
			OpenMap.putExtra("Lon", Lon);
			
			startActivityForResult(OpenMap, ShowLargeMap);
			overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
		}		
	}
	
	public void Back(View v) {
		finish();
	}

	/**
	 * MessageID must be a string resource id. The dialog has a single close button.
	 */
	private void ShowMessage(int MessageID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.CantOpen_Activity_Title);
		String Message = getString(MessageID);
		String ButtonMessage = getString(R.string.CantOpen_CloseButton);		

		builder.setMessage(Message);

		builder.setPositiveButton(ButtonMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void MakeCall() {
		
		try {
			// ACTION_CALL dials without a confirmation screen, which is why Call asks first. Any
			// failure, including a missing Phone extra or a refused call, ends in the error
			// dialog.
			String Phone = getIntent().getStringExtra("Phone");
	
			String uri = "tel:" + Phone.trim() ;
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(uri));
			
			startActivity(intent);
		}
		
		catch (Exception e) {
			ShowMessage(R.string.CantOpen_Activity_PHONE);
		}
	}
	
	public void Call(View v) {

		String Phone = getIntent().getStringExtra("Phone");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.Call_popup_Title));
		
		// The number is shown in the message so the user confirms the exact number before MakeCall
		// dials it.
		builder.setMessage(getString(R.string.Call_popup_Message)+" " + Phone);

		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MakeCall();
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});		

		AlertDialog alert = builder.create();
		alert.show();		
	}

	public void SMS(View v) {		
		
		try {
			String Phone = getIntent().getStringExtra("Phone");
			Intent SMSIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", Phone, null));
			// With true, the body is the short message that quotes the ad title rather than the ad
			// link, and it goes straight to the publisher's number.
			String String_ShareLink = CreateShareLink(true);
			SMSIntent.putExtra("sms_body", String_ShareLink);
			startActivity(SMSIntent);
		}
		
		catch (Exception e) {
			ShowMessage(R.string.CantOpen_Activity_SMS);
		}
	}

	public void OpenMapWindow(View v) {
		OpenMapWindow();
	}
	
	
	
	private void RefreshMarker()
	{
		if (mMap!=null)
		{
			mMap.clear();
			
			String Lat = getIntent().getStringExtra("Lat");
			String Lon = getIntent().getStringExtra("Lon");

			if (Lat !=null && Lon !=null)
			{
				float fLat = Float.parseFloat(Lat);
				float fLon = Float.parseFloat(Lon);
				Log.d("123434","Lat = " + Lat + " Lon = " + Lon);
				Log.d("123434","Lat = " + fLat + " Lon = " + fLon);
				LatLng mapLocation = new LatLng(fLat, fLon);					
				MarkerOptions marker = new MarkerOptions();
				marker.position(mapLocation);
				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pointer_72x72));						
				mMap.addMarker(marker);
			}
		}
	}

	public void Share(View v) {
		
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		String[] Options= getResources().getStringArray(R.array.share);
		builder.setItems(Options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Each option sets its error text before it runs, so the catch below shows the
				// message matching the option that failed.
				int ErrorMessage =0;
				
				try {
					switch (which) {

					case 0:
						ErrorMessage=R.string.CantOpen_Activity_SMS;
						ShareOnSMS();
						break;
					case 1:
						ErrorMessage=R.string.CantOpen_Activity_EMAIL;
						ShareOnEmail();
						break;
					case 2:
						ErrorMessage=R.string.CantOpen_Activity_FACEBOOK;
						ShareOnFacebook();
						break;
					case 3:
					ShareOther();
					break;
					}					
				}
				catch (Exception e) {
					ShowMessage(ErrorMessage);
				}
				// The list dialog is dismissed whether or not the chosen share action started.
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();	
	}
	
	/**
	 * Builds one of two texts. With false, g_ShareAd is filled with the ad id and language, then
	 * placed with g_BaseServerUrl into the Share_Link template. With true, the title is clipped
	 * and quoted into the Meet_Link template.
	 */
	private String CreateShareLink(boolean sendToPublisher)
	{		
		String AdLink;
		String Lang;
		
		String Title;
		
		String ShareLink;
		
		if (!sendToPublisher)
		{
			ShareLink = getString(R.string.Share_Link);
			
			AdLink = Global.self.g_ShareAd;
			Lang = getString(R.string.Lang);
			
			AdLink=String.format(Locale.ENGLISH, AdLink, getIntent().getStringExtra("ItemID"), Lang);
			
			ShareLink=String.format(Locale.ENGLISH, ShareLink, Global.self.g_BaseServerUrl,AdLink);
		}
		else
		{
			ShareLink = getString(R.string.Meet_Link);

			Title = getIntent().getStringExtra("Title");

			// Titles longer than 30 characters are cut. A 40-character title becomes its first 30
			// characters plus "...", 33 characters before the quotes are added.
			if (Title.length() > 30)
			{
				Title = Title.substring(0, 30)+ "...";				
			}
			
			Title = "\"" + Title + "\"";
			
			ShareLink=String.format(ShareLink, Title);
		}

		return ShareLink;
	}
	
	public void ShareOther() {
		
		
		String Title = getIntent().getStringExtra("Title");
		String String_ShareLink = CreateShareLink(false);

		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		// The link goes into both EXTRA_TEXT and sms_body, so apps that read either key get the
		// text.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String_ShareLink);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Look at ad from ZIPLA");

		emailIntent.putExtra("sms_body", String_ShareLink);
		emailIntent.setType("text/plain");


		startActivity(Intent.createChooser(emailIntent, "Sharing Options"));
	}
	
	public void ShareOnSMS() {
		
		
		// An empty recipient leaves the choice of number to the user in the messaging app.
		Intent SMSIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", null));
		String String_ShareLink = CreateShareLink(false);
		
		SMSIntent.putExtra("sms_body", String_ShareLink);
		startActivity(SMSIntent);
	}
	
	public void ShareOnEmail() {
		
		String Title = getIntent().getStringExtra("Title");
		String String_ShareLink = CreateShareLink(false);		
		
		// A mailto URI with no address limits the chooser to mail apps and leaves the recipient
		// blank.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "", null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Look at ad from ZIPLA");
		emailIntent.putExtra(Intent.EXTRA_TEXT, String_ShareLink);
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
	
	public void ShareOnFacebook() {


		String ImageUrl = getIntent().getStringExtra("ImgUrl");
		String Title = getIntent().getStringExtra("Title");

		String String_ShareLink = CreateShareLink(false);		
		// Builds the full ad URL, base plus the formatted share path, because the share page needs
		// an absolute address as its u parameter.
		String AdLink =  Global.self.g_BaseServerUrl + Global.self.g_ShareAd;		
		String Lang = getString(R.string.Lang);
		
		AdLink=String.format(Locale.ENGLISH, AdLink, getIntent().getStringExtra("ItemID"), Lang);
		
		try {
			 // Encoding makes the ad URL and title usable as query values. UTF-8 is always
			 // supported, so the catches do not run in practice.
			 AdLink = URLEncoder.encode(AdLink, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			Title = URLEncoder.encode(Title, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		Uri uri=Uri.parse("http://m.facebook.com/sharer.php?u="+AdLink+"&s="+Title+"&t="+Title);		
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);


	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// RESULT_OK is the default reply to the caller. GoHome replaces it with Global.HOME.
		this.setResult(RESULT_OK);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		setContentView(R.layout.fullscreenmode);
	    NotifyServerThatAdIsOpened();	
		
	}

	/**
	 * Called on every onStart, so every view is looked up and every listener set again each time
	 * the screen returns.
	 */
	private void ReadyViewForMap() {
// animation of loading ads..
		ivLoader = (ImageView) findViewById(R.id.imgAnim);
		ivLoader.setKeepScreenOn(true);
		AnimationDrawable frameAnimation =
				(AnimationDrawable) ivLoader.getDrawable();
		// The frame animation runs until the picture arrives and ReadyScreen or the download task
		// hides ivLoader.
		frameAnimation.start();

		imgFullScreen = (ImageView) findViewById(R.id.imgFullScreen);
		imgProfile = (ImageView) findViewById(R.id.imgProfile);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setMovementMethod(ScrollingMovementMethod.getInstance());
		txtPrice = (TextView) findViewById(R.id.txtViews);
		txtDist = (TextView)findViewById(R.id.txtDist);
		LnrProfileHolder = (LinearLayout)findViewById(R.id.LnrProfileHolder);
		imgLineSeperator = (ImageView)findViewById(R.id.imgLineSeperator);

		txtPublishername = (TextView)findViewById(R.id.txtpublishername);
		txtPublishername2 = (TextView)findViewById(R.id.txtpublishername2);
		txtPublishername.setText(getIntent().getStringExtra("Name"));
		txtPublishername2.setText(getIntent().getStringExtra("Name"));
		
		
		txtTime = (TextView)findViewById(R.id.txtTime);
		txtTime.setText(Global.self.GetTimeToShow(getIntent().getStringExtra("TIMESTAMP")));		

		ScrollHolder = (LinearLayout)findViewById(R.id.scrollholder);

		scroll = (ScrollView)findViewById(R.id.scrollView1);
		swiper = new Swiper(this);
		innerSwiper = new InnerSwiper(this);

		if (scroll!=null)
			scroll.setOnTouchListener(swiper);
		
		
		imgdriveMethod = (ImageView) findViewById(R.id.imgDriveMethod);
		imgFavorite = (ImageView) findViewById(R.id.imgFavorite);
		
		boolean favorite = getIntent().getBooleanExtra("Favorite", false);
		
		if (favorite)
			imgFavorite.setImageResource(R.drawable.add_favorite_yellow);

		driveMethod = getIntent().getIntExtra("DriveMethod", 0);
		if (driveMethod != 0)
			imgdriveMethod.setImageResource(driveMethod);

	

		String Test = getIntent().getStringExtra("TestString");
		// Marks the intent so that only the first pass over it recycles a leftover shared bitmap.
		// Later passes keep whatever g_imageToShow holds, and ReadyScreen shows it without a
		// download.
		getIntent().putExtra("TestString","Rotate");		

		if (Test==null)
		{
			if (Global.self.g_imageToShow!=null)
			{
				// Recycling frees the pixels of a bitmap left by an earlier screen, so this ad's
				// picture is downloaded fresh.
				Global.self.g_imageToShow.recycle();
				Global.self.g_imageToShow = null;
			}
		}

		UpdateBorderSize();
		
		ReadyScreen();
		
		// A view keeps one touch listener, so this replaces the Swiper set above. It stays in
		// place until the first neighbour-ads response installs innerSwiper. On a later onStart
		// that response is in already, and innerSwiper takes its place again below.
		scroll.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				txtTitle.getParent().requestDisallowInterceptTouchEvent(false);
				
				return false;
			}
		});
		if (StartFrom!=-1)
			scroll.setOnTouchListener(innerSwiper);
		
		
		
		// While a finger is on the title, ancestors are told not to steal the touch, so the title
		// can scroll its own text. The scroll view's listener above gives interception back on its
		// own touches.
		txtTitle.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				txtTitle.getParent().requestDisallowInterceptTouchEvent(true);
				
				return false;
			}
		});
		
	}

	private void SendReport() {
		String url = Global.self.g_Server;
		url = url + Global.self.g_ReportOffinsive;
		
		SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(Global.self.getApplicationContext());		
		String userToken = ProfileData.getString("Token", null);		
		// Same token-then-ad-id format as the other server calls. NetworkReciver has no branch for
		// Report_AD, so the reply is not shown to the user.
		url=String.format(Locale.ENGLISH,url,userToken, getIntent().getStringExtra("ItemID"));

		Global.self.g_NetwotkHandler.PreformConnection(url, NetworkReciver, ConnectionData.Report_AD);		
	}
	
	private void ShowConfirmBeforeSendingReport() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.Report_Title);
		builder.setMessage(getString(R.string.Report_Message));

		builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SendReport();
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});		

		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	public void Report(View v) {
		ShowConfirmBeforeSendingReport();	
	}
	
	public void MarkAsFav(View v)
	{
		String url = Global.self.g_Server;
		if (b_favoriate) {			
			// The current state picks remove or add. b_favoriate changes only when the
			// MARK_FAVORIATE reply arrives.
			url = url + Global.self.g_removeFavorite;
		} else {
			url = url + Global.self.g_AddToFavorites;
		}
		
		SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(Global.self.getApplicationContext());		
		String userToken = ProfileData.getString("Token", null);		
		// The token and ad id fill the add or remove URL in the same order as the other calls.
		url=String.format(Locale.ENGLISH,url,userToken, getIntent().getStringExtra("ItemID"));


		Log.d("MarkAsFav","ItemID = "+getIntent().getStringExtra("ItemID"));
		
		if (p_dialog != null) {
			p_dialog.dismiss();
			p_dialog = null;
		}
		
		p_dialog = new ProgressDialog(this);
		p_dialog.setTitle(R.string.sending_data);
		p_dialog.setMessage(getString(R.string.wait));

		Global.self.g_NetwotkHandler.PreformConnection(url, NetworkReciver, ConnectionData.MARK_FAVORIATE);
	}

	Handler NetworkReciver = new Handler() {
		public void dispatchMessage(Message msg) {
			// Only messages with what equal to 0 and a ConnectionData object are handled; anything
			// else is dropped.
			if (msg.what == 0) {
				if (msg.obj instanceof ConnectionData) {
					ConnectionData data = (ConnectionData) msg.obj;

					if (data.RequestType == ConnectionData.MARK_FAVORIATE) {
						// Any reply containing OK flips the stored state. Any other reply, or none,
						// leaves the state and the star as they were. The state is written back
						// into the intent, so a later onStart shows it and not the launch value.
						if (data.result != null && data.result.contains("OK")) {
							b_favoriate = !b_favoriate;
							getIntent().putExtra("Favorite", b_favoriate);
						if (b_favoriate)
						{
							imgFavorite.setImageResource(R.drawable.add_favorite_yellow);										
						}
						else
						{
							imgFavorite.setImageResource(R.drawable.add_favorite);
						}	
						}
						
						// Runs whether or not the reply said OK, so the shared list always gets
						// the state this screen now holds.
						if (ItemIndex!=-1)
						{
							Global.self.ItemsInList.getItem(ItemIndex).SetFavoriate(b_favoriate);						
						}
					}

					if (data.RequestType == ConnectionData.XML) {
						Log.d("ProfileData","ProfileData = " + data.result);
						Log.d("ProfileData","Global.self = " + Global.self);
						Log.d("ProfileData","ScrollHolder = " + ScrollHolder);
						
						// Parses the reply, adds one row per ad to ScrollHolder with ItemClick as
						// their click listener, and returns the publisher's profile. StartFrom is
						// passed as it was before this page.
						userProfile = Global.self.InsertXmlDataToLinearLayout(data.result, ScrollHolder,ItemClick, StartFrom);
						
						
						Log.d("ProfileData","userProfile = " + userProfile);
						
						// Adds the page size to the offset on later pages. The first page sets the
						// offset to its size. A later empty page sets it to 0, which stops further
						// paging.
						if (StartFrom!=-1 && userProfile.getAdNumber()!=0) {
							StartFrom = StartFrom + userProfile.getAdNumber();
						}
						else {
							StartFrom = userProfile.getAdNumber();
						}
						
						
						// Moves the loader row back to the bottom after the new rows, or removes
						// it when StartFrom has become 0.
						UpdateScrollHolder();
						
						txtPublishername2.setText(userProfile.getName());
						// The profile picture may still be downloading, so ShowProfilePic polls
						// for it.
						ShowProfilePic.sendEmptyMessageDelayed(0, 100);
						
						scroll.setVisibility(View.VISIBLE);
						ScrollHolder.setVisibility(View.VISIBLE);
                        scroll.setOnTouchListener(innerSwiper);

                        // A count of 0 means no ad rows and no loader row, so the whole publisher
                        // section is hidden.
                        if (ScrollHolder.getChildCount()==0) {
                            LnrProfileHolder.setVisibility(View.GONE);
                            imgLineSeperator.setVisibility(View.GONE);
                        }
						
					}

					if (data.RequestType == ConnectionData.Refresh_List) {
						Global.self.InsertXmlDataToList(data.result);
						MyData Item = new MyData(R.layout.search_item, null);

						Item.SetUID("-2");
						Global.self.AddData(Item, 1);
					}
				}
			}
		};
	};
	
	
	/**
	 * Global.HOME tells the caller to close as well. onActivityResult here passes it on the same
	 * way, so a chain of these screens unwinds.
	 */
	private void GoHome()
	{
		setResult(Global.HOME);
		finish();
	}
	
	public void Home(View v)
	{
		GoHome();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AdDetails ) {
			if (resultCode == Global.HOME) {
				GoHome();				
			}
		}

		if (requestCode == ShowLargeMap ) {
			if (resultCode == Global.HOME) {
				GoHome();				
			}
		}
		
	}
	
	/**
	 * Both branches bind the same text from the extras. They differ only in the picture: with no
	 * shared bitmap it is downloaded, otherwise it is shown at once and the loader hidden.
	 */
	private void ReadyScreen() {

		if (Global.self.g_imageToShow == null) {
			
			String Title = getIntent().getStringExtra("Title");
			String Price = getIntent().getStringExtra("Price");
			String Dist = getIntent().getStringExtra("Dist");
			String Currency = getIntent().getStringExtra("Currency");
			
			String Url = getIntent().getStringExtra("ImgUrl");
			txtDist.setText(Dist);
			txtTitle.setText(Title);
			
			// A price of exactly "0" shows the free label. Otherwise the currency and price are
			// joined with a space, for example "$" and "25" give "$ 25".
			if (Price.equals("0"))
			{
				txtPrice.setText(getString(R.string.Upload_Free));
			}
			else
			{
				txtPrice.setText(Currency + " " +Price);
			}
					

			if (Url != null) {
				// The task starts itself in its constructor, so no execute call is needed here.
				new LoadImageFromInternet(Url, imgFullScreen);
				
			}
		} else {
			
			String Title = getIntent().getStringExtra("Title");
			String Price = getIntent().getStringExtra("Price");
			String Dist = getIntent().getStringExtra("Dist");
			String Currency = getIntent().getStringExtra("Currency");
			txtDist.setText(Dist);			
			txtTitle.setText(Title);
			
			if (Price.equals("0"))
			{
				txtPrice.setText(getString(R.string.Upload_Free));
			}
			else
			{
				txtPrice.setText(Currency + " " +Price);
			}

			imgFullScreen.setVisibility(View.VISIBLE);
			imgFullScreen.setImageBitmap(Global.self.g_imageToShow);
			ivLoader.setVisibility(View.INVISIBLE);
			
			
		}
		
		// Req to Server 
		UpdateScrollHolder();
		
		// Only the first pass asks for the publisher's ads. A later onStart, on return from the
		// map or an ad, keeps the pages already loaded; further pages come as the user scrolls.
		if (scroll!=null && StartFrom==-1)
		{
			GetAdsList();
		}

		// On the first pass mMap is null and this does nothing. Later it re-centres and adds a
		// plain marker, which onResume's RefreshMarker, running after onStart, then replaces with
		// the custom icon.
		RefreshMap();
	}

	private void GetAdsList() {

		String url = Global.self.g_Server;
		url=url+Global.self.g_GetNeigborAds;
		
		SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(Global.self.getApplicationContext());		
		String userToken = ProfileData.getString("Token", null);		
		String ItemID = getIntent().getStringExtra("ItemID");
		
		// The first request asks from offset 0. Later ones ask from the number of ads received so
		// far, for example 20 after two pages of 10.
		if (StartFrom == -1) {
			url=String.format(Locale.ENGLISH,url,userToken, ItemID, 0);	
		}
		else
		{			
			url=String.format(Locale.ENGLISH,url,userToken, ItemID, StartFrom);
		}
		
		Log.d("GetAAAA","ItemID = "+ItemID+" StartFrom = "+StartFrom);

		// The reply arrives on NetworkReciver under ConnectionData.XML.
		Global.self.g_NetwotkHandler.PreformConnection(url, NetworkReciver, ConnectionData.XML);
	}
	
	private void RefreshMap()
	{
		String Lat = getIntent().getStringExtra("Lat");
		String Lon = getIntent().getStringExtra("Lon");
		
		if (Lat !=null && Lon !=null && mMap!=null)
		{
			mMap.clear();
			
			float fLat = Float.parseFloat(Lat);
			float fLon = Float.parseFloat(Lon);
			Log.d("123434","Lat = " + Lat + " Lon = " + Lon);
			Log.d("123434","Lat = " + fLat + " Lon = " + fLon);
			LatLng mapLocation = new LatLng(fLat, fLon);


			CameraUpdate cu;
			cu = CameraUpdateFactory.newLatLngZoom(mapLocation, 13);

			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker clickedMarker) {
					OpenMapWindow();
					return false;
				}
			});

			mMap.moveCamera(cu);

			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
		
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
	 * Horizontal fling listener for the scroll view. A fling to the right closes the screen.
	 */
	private class Swiper implements View.OnTouchListener {
		
		private final GestureDetector gestureDetector;

		public Swiper (Context ctx){
			gestureDetector = new GestureDetector(ctx, new GestureListener());
		}
		
		
		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			/**
			 * Distance in pixels and speed in pixels per second that a fling must exceed.
			 */
			private static final int SWIPE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				try {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					// Only mostly horizontal flings count. For example, dx 150, dy 40 and vx 800
					// pass and close the screen, while dx 80 is too short. A left fling is
					// consumed but does nothing.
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


		@Override
		public boolean onTouch(View v, MotionEvent event) {
		 
			// A handled gesture is consumed. Anything else falls through so the ScrollView still
			// scrolls normally.
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			}
			else {

				scroll.invalidate();
				return false;
			}
		}
	}
	
	/**
	 * True when either the top-left or the bottom-right corner of smallRect lies within bigRect,
	 * edges included, so partial overlap counts. For example, big (0,0,100,100) and small
	 * (90,90,150,150) give true from the top-left corner.
	 */
	private boolean isRectInsideRect(Rect bigRect, Rect smallRect) {
		if ((smallRect.left >= bigRect.left && smallRect.top >= bigRect.top && smallRect.left <= bigRect.right && smallRect.top <= bigRect.bottom)
			|| (smallRect.right <= bigRect.right && smallRect.bottom <= bigRect.bottom && smallRect.right >= bigRect.left && smallRect.bottom >= bigRect.top))
		return true;
		return false;
	}
	
	/**
	 * Vertical scroll listener that decides when to load the next page of the publisher's ads.
	 */
	private class InnerSwiper implements View.OnTouchListener {
		
		private final GestureDetector gestureDetector;

		public InnerSwiper (Context ctx){
			gestureDetector = new GestureDetector(ctx, new GestureListener());
		}
		
		/**
		 * Runs CheckLoc one second after a fling, once the scroll has mostly settled.
		 */
		Handler InnerHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				CheckLoc();
			}			
		};

		private void CheckLoc() {
			
			Log.d("getChildVisibleRect","CheckLoc");
            Rect visRect = new Rect();
    		Point p = new Point();
            scroll.getChildVisibleRect(refreshItem, visRect, p);

            Rect scrollBounds = new Rect(scroll.getScrollX(), scroll.getScrollY(), scroll.getScrollX() + scroll.getWidth(), scroll.getScrollY() + scroll.getHeight());
            int mesHeight = ScrollHolder.getMeasuredHeight();
            int currY = scroll.getScrollY() + scroll.getHeight();

            // getHitRect overwrites the result of getChildVisibleRect, so the test uses the loader
            // row's frame in its parent's coordinates.
            refreshItem.getHitRect(visRect);
            
            // Fires when the loader row is wholly inside the visible window, or the window's
            // bottom passes ScrollHolder's measured height. For example, scrollY 600 and height
            // 800 give 1400, which is past a height of 1300.
            if (scrollBounds.contains(visRect) || currY>mesHeight)
            {
            	if (!RefreshVisible)
            	{
            		// A StartFrom of 0 means the last page was empty, so nothing more is
            		// requested.
            		if (StartFrom!=0)
            		{
			            	RefreshVisible = true;
			            	Log.d("getChildVisibleRect","Visible");			            	
			            	GetAdsList();//refresh list of items
            		}
            		
            	}
            }
            else
    		{
            	if (RefreshVisible)
            	{
    				// Resetting the flag when the row leaves view lets its next appearance request
    				// another page.
    				RefreshVisible = false;
    				Log.d("getChildVisibleRect","Not visible");
            	}
    		}
		}
		
		
		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			private static final int SWIPE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				try {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					// Only mostly vertical flings over 100 pixels and 100 pixels per second count.
					if (Math.abs(diffY) > Math.abs(diffX)) {
						if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
							result = true;
						}
					} 
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				return result;
			}
		}


		@Override
		public boolean onTouch(View v, MotionEvent event) {
		 
			if (gestureDetector.onTouchEvent(event)) {
				Log.d("getChildVisibleRect","Swipe");
				// Removing any pending check first means only the last fling's check runs, one
				// second after it.
				InnerHandler.removeMessages(0);
				InnerHandler.sendEmptyMessageDelayed(0, 1000);
				
			}
			else {
				CheckLoc();
			}
			// Always returns false so the ScrollView still handles every touch itself.
			return false;
		}
	}

	private void UpdateScrollHolder() {
	    
		if (refreshItem == null) {
			// Inflated once with ScrollHolder as the parent for layout params but not attached.
			// The local ivLoader leaves the main picture's loader field untouched.
			refreshItem = LayoutInflater.from(this).inflate(
					R.layout.animate_item, ScrollHolder, false);
			ImageView ivLoader;
			ivLoader = (ImageView) refreshItem.findViewById(R.id.imgAnim);
			ivLoader.setKeepScreenOn(true);
			AnimationDrawable frameAnimation =
					(AnimationDrawable) ivLoader.getDrawable();
			frameAnimation.start();
		} else {
			// Removing and re-adding keeps the loader row after any rows added since.
			ScrollHolder.removeView(refreshItem);
		}
		
		
		// On the first call StartFrom is -1, so the loader row shows while the first page loads.
		// With 0 it is left out.
		if (StartFrom!=0) {
			ScrollHolder.addView(refreshItem);
		}
		

	}
	
	
    View.OnClickListener ItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Expects the clicked row's tag to be that ad's MyData.
            MyData data = (MyData)v.getTag();
            	
			Intent Inner = new Intent(ShowImageOnLargeScreen.this, showImageOnLargeScreenInner.class);
			Inner.putExtra("Title", data.GetTtitle());
			Inner.putExtra("Price", data.GetPrice());
			Inner.putExtra("Dist", data.GetDist());
			Inner.putExtra("ImgUrl", data.GetImgUrl());
			Inner.putExtra("ImgUrl", data.GetImgUrl());
			Inner.putExtra("Name", data.GetPublisher_Name());
			Inner.putExtra("Phone", data.GetPublisher_Phone());
			Inner.putExtra("DriveMethod", data.GetTravelType());
			Inner.putExtra("Lat", data.GetLat());
			Inner.putExtra("Lon", data.GetLon());
			Inner.putExtra("Lon", data.GetLon());
			Inner.putExtra("ItemID", data.GetUID());
			Inner.putExtra("Currency", data.GetCurrency());
	        Inner.putExtra("TIMESTAMP", data.GetTimeStamp());
	        
	        String ItemID = data.GetUID();

			boolean Fav=false;
			int tmpItemIndex=-1;
			
			
			// Looks the ad up by UID in the shared list to pass its favorite state and index. If
			// it is not found, false and -1 are passed.
			for (int i=0; i<Global.self.ItemsInList.getCount(); i++)
			{
				MyData item = Global.self.ItemsInList.getItem(i);
				if (item.GetUID().equals(ItemID))
				{
					tmpItemIndex=i;
					Fav = item.GetFavoriate();
					break;
				}
			}
			
			Inner.putExtra("Favorite", Fav);		
			Inner.putExtra("ItemIndex", tmpItemIndex);

			// The result comes back under AdDetails, where Global.HOME closes this screen too.
			startActivityForResult(Inner, AdDetails);
			overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
        }

    };

    Handler ShowProfilePic = new Handler() {

    	public void dispatchMessage(Message msg) {
    		
			  // No request is made when the profile uses Global.Picture_Filler. Otherwise this
			  // retries every 250 ms until GetImage returns a bitmap.
			  if (!userProfile.getPicUrl().equals(Global.Picture_Filler)) {
				  Bitmap UserPic = Global.self.GetImage(userProfile.getPicUrl());
				  
				  if (UserPic!=null)  {
					  imgProfile.setImageBitmap(UserPic);
				  }
				  else {
					  ShowProfilePic.sendEmptyMessageDelayed(0, 250);  
				  }
			  }    		
    	}
    }; 
    
	@Override
	protected void onDestroy() {
		// Dropping queued map steps stops the fragment being added or set up after the activity is
		// gone.
		readyMap.removeMessages(0);
		readyMap.removeMessages(1);
		super.onDestroy();
		if (Global.self.g_imageToShow != null)
		{
			// Only the shared reference is dropped here; the bitmap is not recycled.
			Global.self.g_imageToShow = null;
		}
	}

	@Override
	public void finish() {
		super.finish();
		readyMap.removeMessages(0);
		readyMap.removeMessages(1);
		// The slide-right exit mirrors the slide-left animation used when this app opens the next
		// screen.
		overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
	}

	/**
	 * Downloads the ad picture off the UI thread into the shared Global.self.g_imageToShow, then
	 * shows it and fills the text on the UI thread.
	 */
	class LoadImageFromInternet extends AsyncTask<String, Void, String>  {

		public LoadImageFromInternet(String Url,ImageView view) {
			_view = view;
			execute(Url);
		}

		@Override
		protected String doInBackground(String... params) {

			String Url = params[0];
			Bitmap image = null;
			if (Url==null) {
				Url=null;
			}
			else {
				  image = Global.self.loadBitmap(Url, Buffer);
					  if (image!=null) {
						  Global.self.g_imageToShow = image;
					  }
			}
			
			// The URL is returned only as a signal, so a null URL makes onPostExecute do nothing.
			return Url;
		}	 

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (_view!=null)
			if (result !=null) {
				// When the download failed the shared field is unchanged; if it is null, nothing
				// is shown and the loader keeps running.
				if (Global.self.g_imageToShow!=null) {
					_view.setImageBitmap(Global.self.g_imageToShow);
					_view.setVisibility(View.VISIBLE);	
					ivLoader.setVisibility(View.INVISIBLE);
					
					String Title = getIntent().getStringExtra("Title");
					String Price = getIntent().getStringExtra("Price");
					String Dist = getIntent().getStringExtra("Dist");
					String Currency = getIntent().getStringExtra("Currency");
					
					txtDist.setText(Dist);
					txtTitle.setText(Title);
					
					if (Price.equals("0"))
					{
						txtPrice.setText(getString(R.string.Upload_Free));
					}
					else
					{
						txtPrice.setText(Currency + " " +Price);
					}			
				}
			}		    	
		} 

		ImageView _view;

	} 

}
