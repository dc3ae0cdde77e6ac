/*
 * Shows the details of one listing passed in through the launching intent: an image fetched from a
 * URL, title, price, distance, publisher name and time, favorite and travel-mode icons, a small
 * static map with a marker, and a share action. On each start, onStart binds the views and fills
 * them from the intent extras. ReadyScreen then either reuses the bitmap cached in
 * Global.self.g_imageToShow or downloads it with LoadImageFromInternet, which stores it there. The
 * map is built later through the readyMap handler: message 0, 750 ms after onStart, adds the
 * MapFragment, and message 1, 1500 ms after that, configures the map and places the marker.
 * Tapping the map or marker opens MapWindow with the same Lat/Lon strings.
 */
package com.quavatia.zipla.camera;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavatia.zipla.MapWindow;
import com.quavatia.zipla.R;
import com.quavatia.zipla.utils.Global;
import com.quavatia.zipla.utils.UserProfile;

import java.util.Locale;

public class ImagePreview extends Activity {
	/**
	 * Lets AddingMapFragment find a fragment added earlier, so a repeated onStart does not stack a
	 * second map.
	 */
	private static final String TAG_MYMAPFRAGMENT = "TAG_MyMapFragment";

	MapFragment myMapFragment;
	LinearLayout ScrollHolder = null;
	ImageView imgProfile;
	ImageView imgFullScreen;
	ImageView imgFavorite;
	ImageView imgdriveMethod;

	ProgressBar prgImg;
	ScrollView scroll;
	TextView txtTitle;
	TextView txtPrice;
	TextView txtDist;
	TextView txtPublishername;
	TextView txtTime;
	
	int driveMethod;

	RelativeLayout imgBorder;
	UserProfile userProfile = null;
	/**
	 * Scratch buffer handed to Global.self.loadBitmap by every LoadImageFromInternet task of this
	 * activity.
	 */
	byte[] Buffer = new byte[1024];

	/**
	 * Stays null until setUpMapIfNeeded obtains it from the fragment; RefreshMap and RefreshMarker
	 * do nothing while it is null.
	 */
	private GoogleMap mMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Views are not bound here; ReadyViewForMap looks them up again on every onStart.
		setContentView(R.layout.imagepreview);

	}

	/**
	 * Passes the Lat/Lon extras on as the original strings, and does nothing when either is
	 * missing.
	 */
	private void OpenMapWindow() {
		String Lat = getIntent().getStringExtra("Lat");
		String Lon = getIntent().getStringExtra("Lon");

		if (Lat == null || Lon == null) return;

		Intent OpenMap = new Intent(this, MapWindow.class);
		OpenMap.putExtra("Lat", Lat);
		OpenMap.putExtra("Lon", Lon);
		startActivity(OpenMap);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	/**
	 * Acts only while mMap is null; if the fragment's map is not ready yet, mMap stays null and
	 * the next message 1 tries again.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			// Try to obtain the map from the MapFragment.

			mMap = myMapFragment.getMap();

			// Check if we were successful in obtaining the map.

			if (mMap != null) {
				// With gestures off the map acts as a fixed thumbnail, but taps still reach the
				// click listeners below.
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
				mMap.getUiSettings().setAllGesturesEnabled(false);
				mMap.getUiSettings().setZoomControlsEnabled(false);


				try {
					// The camera and bitmap-descriptor factories need the Maps library to be
					// initialized, so this runs before they are used.
					MapsInitializer.initialize(this);
					String Lat = getIntent().getStringExtra("Lat");
					String Lon = getIntent().getStringExtra("Lon");

					// Returning here leaves mMap set, so setUpMap is skipped and no later call
					// retries this setup.
					if (Lat == null || Lon == null) return;

					// The extras must be decimal strings such as "41.5"; parseFloat rejects
					// anything else.
					float fLat = Float.parseFloat(Lat);
					float fLon = Float.parseFloat(Lon);

					Log.d("123434", "Lat = " + Lat + " Lon = " + Lon);
					Log.d("123434", "Lat = " + fLat + " Lon = " + fLon);

					LatLng mapLocation = new LatLng(fLat, fLon);
					// Zoom level 13 centres the preview on the listing.
					CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(mapLocation, 13);

					mMap.setOnMarkerClickListener(new OnMarkerClickListener() {

						@Override
						public boolean onMarkerClick(Marker clickedMarker) {
							OpenMapWindow();
							// Returning false lets the map also run its default marker handling
							// after MapWindow is started.
							return false;
						}
					});
					mMap.moveCamera(cu);

					mMap.setOnMapClickListener(new OnMapClickListener() {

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
					// Clearing mMap skips setUpMap and lets the next message 1 retry from the
					// start.
					mMap = null;
				}

				if (mMap != null) {
					// The Map is verified. It is now safe to manipulate the
					// map.
					setUpMap();
				}
			}
		}
	}

	/**
	 * Removes every overlay and adds the marker with the custom pointer icon again, for example
	 * after the activity restarts with a map already present.
	 */
	private void RefreshMarker() {
		if (mMap != null) {
			mMap.clear();
			String Lat = getIntent().getStringExtra("Lat");
			String Lon = getIntent().getStringExtra("Lon");

			if (Lat == null || Lon == null) return;

			float fLat = Float.parseFloat(Lat);
			float fLon = Float.parseFloat(Lon);

			Log.d("123434", "Lat = " + Lat + " Lon = " + Lon);
			Log.d("123434", "Lat = " + fLat + " Lon = " + fLon);

			LatLng mapLocation = new LatLng(fLat, fLon);
			MarkerOptions marker = new MarkerOptions();
			marker.position(mapLocation);
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pointer_72x72));

			mMap.addMarker(marker);
		}
	}

	/***** The Map is verified. It is now safe to manipulate the map. *****/
	private void setUpMap() {
		// Traffic is shown, while the my-location layer stays off.
		mMap.setMyLocationEnabled(false);
		mMap.setTrafficEnabled(true);
	}

	/**
	 * The transaction commit is not immediate, which is why message 1 waits 1500 ms before reading
	 * the map. The map spinner is hidden whether the fragment is new or reused.
	 */
	private void AddingMapFragment() {
		FragmentManager myFragmentManager = getFragmentManager();
		myMapFragment = (MapFragment) myFragmentManager.findFragmentByTag(TAG_MYMAPFRAGMENT);

		if (myMapFragment == null) {
			// No map fragment yet: add a new instance.

			myMapFragment = MapFragment.newInstance();
			FragmentTransaction fragmentTransaction = myFragmentManager.beginTransaction();
			// The map lives in the R.id.tblSearch container.
			fragmentTransaction.add(R.id.tblSearch, myMapFragment, TAG_MYMAPFRAGMENT);
			fragmentTransaction.commit();
		}
		ProgressBar prgs = (ProgressBar)findViewById(R.id.prgmap);
		prgs.setVisibility(View.GONE);
	}

	private void ReadyViewForMap() {
		prgImg = (ProgressBar) findViewById(R.id.prgImgAd);
		imgFullScreen = (ImageView) findViewById(R.id.imgFullScreen);
		imgProfile = (ImageView) findViewById(R.id.imgProfile);
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtPrice = (TextView) findViewById(R.id.txtViews);
		txtDist = (TextView) findViewById(R.id.txtDist);
		
		txtPublishername = (TextView) findViewById(R.id.txtpublishername);
		txtPublishername.setText(getIntent().getStringExtra("Name"));
		
		txtTime = (TextView) findViewById(R.id.txtTime);
		txtTime.setText(Global.self.GetTimeToShow(getIntent().getStringExtra("TIMESTAMP")));

		ScrollHolder = (LinearLayout) findViewById(R.id.scrollholder);
		scroll = (ScrollView) findViewById(R.id.scrollView1);
		
		imgdriveMethod = (ImageView)findViewById(R.id.imgDriveMethod);
		imgFavorite = (ImageView)findViewById(R.id.imgFavorite);
		
		// The favorite flag defaults to false and can only switch the icon to the yellow one,
		// never back.
		boolean favorite = getIntent().getBooleanExtra("Favorite", false);
		if (favorite)
			imgFavorite.setImageResource(R.drawable.add_favorite_yellow);
		
		// The extra is used directly as a drawable resource id; 0 keeps the icon from the layout.
		driveMethod = getIntent().getIntExtra("DriveMethod", 0);
		if (driveMethod != 0) {
			imgdriveMethod.setImageResource(driveMethod);
		}

		// TestString is null only on the first onStart for this intent. Writing "Rotate" makes
		// later starts skip the reset below.
		String Test = getIntent().getStringExtra("TestString");
		getIntent().putExtra("TestString", "Rotate");

		if (Test == null) { // First Time.
			// On first start, a bitmap left from an earlier preview is dropped so ReadyScreen
			// downloads this listing's image instead.
			if (Global.self.g_imageToShow != null) {
				Global.self.g_imageToShow = null;
			}
		}
		
		UpdateBorderSize();
		ReadyScreen();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		getIntent().getStringExtra("TestString");
		getIntent().getBooleanExtra("Favorite", false);
		
		UpdateBorderSize();
		
		ReadyViewForMap();
		// Message 0 adds the map fragment once the screen has been filled.
		readyMap.sendEmptyMessageDelayed(0, 750);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Queued map messages go with the activity, even when the system ends it without finish.
		readyMap.removeMessages(0);
		readyMap.removeMessages(1);
		// Clears the shared bitmap so the next preview does not show this image.
		if (Global.self.g_imageToShow != null) {
			Global.self.g_imageToShow = null;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Drops pending map messages so the map is not built while the activity is closing.
		readyMap.removeMessages(0);
		readyMap.removeMessages(1);
		// The right-slide animation mirrors the left slide used when opening MapWindow.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	private void UpdateBorderSize() {
		imgBorder = (RelativeLayout) findViewById(R.id.imgBorder);
		// The cast requires imgBorder's parent to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgBorder.getLayoutParams();

		int Width = 512, Height = 512;

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int scaledWidth = (int) (Width * metrics.density);
		int scaledHeight = (int) (Height * metrics.density);
		// The border is made square: its height follows the screen width.
		Height = metrics.widthPixels;
		params.height = Height;

		imgBorder.setLayoutParams(params);

		imgBorder.requestLayout();
	}

	/**
	 * Starts itself from the constructor, so callers only construct it. The bitmap comes back
	 * through Global.self.g_imageToShow, and the task's result is just the URL.
	 */
	class LoadImageFromInternet extends AsyncTask<String, Void, String> {
		ImageView _view = null;

		public LoadImageFromInternet(String Url, ImageView view) {
			_view = view;
			execute(new String[] {Url});
		}

		@Override
		protected String doInBackground(final String... params) {

			String Url = params[0];

			// A null result makes onPostExecute skip all view updates.
			if (Url == null) return null;

			Bitmap image = Global.self.loadBitmap(Url, Buffer);
			// A failed load leaves the cached bitmap as it was.
			if (image != null) {
				Global.self.g_imageToShow = image;
			}
			return Url;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);

			if (_view != null && result != null) {
				// When no bitmap arrived, the spinner keeps showing and the text is left as
				// ReadyScreen set it.
				if (Global.self.g_imageToShow != null) {
					_view.setImageBitmap(Global.self.g_imageToShow);
					_view.setVisibility(View.VISIBLE);
					prgImg.setVisibility(View.INVISIBLE);

					String Title = getIntent().getStringExtra("Title");
					String Price = getIntent().getStringExtra("Price");
					String Dist = getIntent().getStringExtra("Dist");
					String Currency = getIntent().getStringExtra("Currency");

					// setting values into texts etc.
					txtDist.setText(Dist);
					txtTitle.setText(Title);
					// "0", an empty string or the localized free text all show the free label.
					// Otherwise the currency and price are joined with a space, as in "USD 25".
					// The Price extra must be present.
					if (Price.equals("0") || Price.equals(getString(R.string.Upload_Free)) || Price.equals("")) {
						txtPrice.setText(getString(R.string.Upload_Free));
					} else {
						txtPrice.setText(Currency + " " + Price);
					}
				}
			}
		}

	}

	private void ReadyScreen() {
		// With no cached bitmap the texts are filled now and the image is downloaded. Otherwise
		// the cached bitmap is shown at once and the spinner hidden.
		if (Global.self.g_imageToShow == null) {
			String Title = getIntent().getStringExtra("Title");
			String Price = getIntent().getStringExtra("Price");
			String Dist = getIntent().getStringExtra("Dist");
			String Currency = getIntent().getStringExtra("Currency");

			String Url = getIntent().getStringExtra("ImgUrl");

			txtDist.setText(Dist);
			txtTitle.setText(Title);
			if (Price.equals("0") || Price.equals(getString(R.string.Upload_Free)) || Price.equals(""))
				txtPrice.setText(getString(R.string.Upload_Free));
			else
				txtPrice.setText(Currency + " " + Price);

			if (Url != null) {
				// The task runs itself, so no reference is kept.
				new LoadImageFromInternet(Url, imgFullScreen);
			}
		} else {
			String Title = getIntent().getStringExtra("Title");
			String Price = getIntent().getStringExtra("Price");
			String Dist = getIntent().getStringExtra("Dist");
			String Currency = getIntent().getStringExtra("Currency");

			txtDist.setText(Dist);
			txtTitle.setText(Title);
			if (Price.equals("0") || Price.equals(getString(R.string.Upload_Free)) || Price.equals(""))
				txtPrice.setText(getString(R.string.Upload_Free));
			else
				txtPrice.setText(Currency + " " + Price);

			imgFullScreen.setVisibility(View.VISIBLE);
			imgFullScreen.setImageBitmap(Global.self.g_imageToShow);
			prgImg.setVisibility(View.INVISIBLE);
		}
		// On a first start mMap is still null, so this returns early and the handler draws the map
		// later.
		RefreshMap();
	}

	/**
	 * Takes a View so it can serve as a click handler.
	 */
	public void Back(View v) {
		finish();
	}

	/**
	 * Only shows a fixed toast.
	 */
	public void NoAction(View v) {

		Toast.makeText(this, "Sharing/calling no premmited to yourself", Toast.LENGTH_LONG).show();

	}

	// Message 0 adds the map fragment, message 1 sets up the map once it exists.
	Handler readyMap = new Handler() {
		// Both ids are checked independently, and any other id is ignored.
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == 0) {
				// Cancels a pending setup so repeated starts leave only one message 1 queued.
				removeMessages(1);

				// Add Fragment here
				AddingMapFragment();

				// Gives the fragment commit time to complete and the map time to be created before
				// getMap is called.
				sendEmptyMessageDelayed(1, 1500);
			}
			if (msg.what == 1) {
				// Runs before setUpMapIfNeeded; on the first round mMap is still null, so only the
				// setup adds the marker.
				RefreshMarker();
				setUpMapIfNeeded();
			}
		}
	};

	/**
	 * Unlike RefreshMarker, this also re-centres the camera and re-attaches the tap listeners, and
	 * it uses the default marker icon.
	 */
	private void RefreshMap() {
		String Lat = getIntent().getStringExtra("Lat");
		String Lon = getIntent().getStringExtra("Lon");

		if (Lat == null || Lon == null || mMap == null) return;

		mMap.clear();
		float fLat = Float.parseFloat(Lat);
		float fLon = Float.parseFloat(Lon);

		Log.d("123434", "Lat = " + Lat + " Lon = " + Lon);
		Log.d("123434", "Lat = " + fLat + " Lon = " + fLon);

		LatLng mapLocation = new LatLng(fLat, fLon);
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(mapLocation, 13);

		mMap.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker clickedMarker) {
				OpenMapWindow();
				return false;
			}
		});
		mMap.moveCamera(cu);
		mMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				OpenMapWindow();
			}

		});

		MarkerOptions marker = new MarkerOptions();
		marker.position(mapLocation);

		mMap.addMarker(marker);
	}

	private String CreateShareLink() {
		// Two format steps run in order. The g_ShareAd template is filled with ItemID and the Lang
		// string, then the Share_Link template with the base server URL and that result.
		// Locale.ENGLISH keeps the formatting the same whatever the device locale.
		String ShareLink = getString(R.string.Share_Link);
		String AdLink = Global.self.g_ShareAd;

		AdLink = String.format(Locale.ENGLISH, AdLink, getIntent().getStringExtra("ItemID"), getString(R.string.Lang));
		ShareLink = String.format(Locale.ENGLISH, ShareLink, Global.self.g_BaseServerUrl, AdLink);

		return ShareLink;
	}

	public void Share(View v) {
		ShareOther();
	}

	public void ShareOther() {
		getIntent().getStringExtra("Title");
		getIntent().getStringExtra("ImgUrl");

		String Url = CreateShareLink();

		// The link goes both in EXTRA_TEXT and in the sms_body extra, and the user picks the
		// target app from a chooser.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Url);
		emailIntent.putExtra("sms_body", Url); 
		emailIntent.setType("text/plain");

		startActivity(Intent.createChooser(emailIntent, "Sharing Options"));
	}
}
