/*
 * Holds, in the one instance stored in Global.self at onCreate, what the screens share: the
 * server's URL templates, the adapter's rows, paging counters, the current location and an
 * in-memory picture cache. Replies are parsed by Parser into a map whose nested maps are ad
 * records. Records orders them, ToData turns each into a MyData row, and StartDownload fetches
 * each picture on its own thread through loadBitmap, reusing byte buffers from a shared pool.
 * Profile replies go to the default shared preferences, and every list method needs ItemsInList
 * set first.
 */
package com.quavatia.zipla.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsfire.adUnitJAR.sdk.AFAdSDK;
import com.quavatia.zipla.R;
import com.quavatia.zipla.list.CustomAdapter;
import com.quavatia.zipla.list.MyData;
import com.quavatia.zipla.location.LocationHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The Application class: the state every screen shares through Global.self, the list's rows, the
 * pictures held in memory and the server's addresses. The requests and their replies are the ones
 * the server stand-in (stubs/server/AdServer.java) documents.
 */
public class Global extends Application {

	/**
	 * Set in onCreate, before any activity or service runs; null until then.
	 */
	public static Global self;

	/** Result code of a screen that sends the user back to the main list. */
	public static final int HOME = Activity.RESULT_FIRST_USER;
	/** Seconds the splash and NetwotkHandler wait for the server. */
	public static final int TimerSec = 10;
	/** What USERNAME and USERPPIC hold while the user has no name or picture. */
	public static final String Name_Filler = "NoName";
	public static final String Picture_Filler = "NoPicture";

	// Messages between the screens. 1 is FragTwo's own "load more"; the others take free codes of
	// ConnectionData's range.
	public static final int Notify_Request_New_Data = 1;
	/**
	 * Reuses ConnectionData's own value, so both names mean the same message.
	 */
	public static final int Notify_Clear_Catagory = ConnectionData.Notify_Clear_Catagory;
	public static final int Notify_Catagory_Search = 4113;
	public static final int Notify_Clear_Search = 4114;
	public static final int Notify_Close_Menu = 4115;
	public static final int Notify_Open_Menu = 4116;
	public static final int Notify_Profile_Photo = 4117;
	public static final int Notify_Refresh = 4118;
	public static final int Notify_SearchFocus = 4119;
	public static final int Notify_Text_Search = 4120;

	// The server. Its address is the one setting: the system property zipla.server, or this machine.
	public String g_BaseServerUrl = System.getProperty("zipla.server", "http://localhost:8080/");
	public String g_Server = g_BaseServerUrl + "server";
	/**
	 * Query templates appended to g_Server; callers fill each %s in order with String.format, as
	 * CropActivity does with g_GetUserData (token, longitude, latitude).
	 */
	public String g_GetToken = "?action=getToken&deviceID=%s&lon=%s&lat=%s";
	public String g_GetUserData = "?action=getUserData&token=%s&lon=%s&lat=%s";
	public String g_FilteredUrl = "?action=getAds&lat=%s&lon=%s&token=%s";
	public String g_GetFavorites = "?action=getFavorites&token=%s";
	public String g_RenewAll = "?action=renewAll&token=%s";
	public String g_DiscountAll = "?action=discountAll&token=%s";
	public String g_UpdateName = "?action=updateName&token=%s&name=%s";
	public String g_UpdatePhone = "?action=updatePhone&token=%s&phone=%s";
	public String g_DeleteProfile = "?action=deleteProfilePic&token=%s";
	public String g_AdOpenedUrl = "?action=adOpened&token=%s&adID=%s";
	public String g_ReportOffinsive = "?action=reportAd&token=%s&adID=%s";
	public String g_AddToFavorites = "?action=addFavorite&token=%s&adID=%s";
	public String g_removeFavorite = "?action=removeFavorite&token=%s&adID=%s";
	public String g_GetNeigborAds = "?action=getPublisherAds&token=%s&adID=%s&startFrom=%s";
	public String g_ShareAd = "share?adID=%s&lang=%s";
	public String g_updateAd = "?action=updateAd&token=%s&adID=%s&description=%s&name=%s&phone=%s&price=%s&currency=%s&category=%s";
	public String g_RemoveAd = "?action=removeAd&token=%s&adID=%s";
	public String g_SellAd = "?action=sellAd&token=%s&adID=%s";
	/**
	 * The two landing pages already hold the base address; only lang, ver and hid remain to be
	 * formatted.
	 */
	public String g_HelpLandPage = g_BaseServerUrl + "help?lang=%s&ver=%s&hid=%s";
	public String g_InfoLandPage = g_BaseServerUrl + "info?lang=%s";

	public CustomAdapter ItemsInList;
	public NetwotkHandler g_NetwotkHandler = new NetwotkHandler();
	public Location g_CurrLocation;
	public AFAdSDK m_adSdk;

	/** The paging offset sent as startFrom. */
	public int StartFrom = 0;
	public boolean NoMoreAds = false;
	/** Ads in the list. */
	public int TotalAdds = 0;
	/** The loading row goes once no more ads come, however few the list holds. */
	public int g_PAGELESSTOTALADS = 0;
	/** The pictures being downloaded. */
	public final Set<String> Tasks = Collections.synchronizedSet(new HashSet<String>());
	public int ThreadCount = 0;

	public Bitmap g_imageToShow;
	public Bitmap BitmapToSave;
	public Uri imageUri;
	public int g_activeWindow;
	public boolean g_webViewShowing = false;
	public int g_webViewNumber;
	public boolean g_ShowOldPopUp = false;

	/**
	 * Pictures in memory keyed by their server path; every access synchronizes on the map because
	 * download threads write to it.
	 */
	final HashMap<String, Bitmap> Images = new HashMap<String, Bitmap>();
	/**
	 * Pool of 1024-byte read buffers shared by the download threads, guarded by synchronizing on
	 * the list.
	 */
	final List<byte[]> FreeBuffers = new ArrayList<byte[]>();

	@Override
	public void onCreate() {
		super.onCreate();
		self = this;
	}

	// ************************ List rows ************************

	/**
	 * Appends the row and returns 2. A row whose UID is already listed is updated in place
	 * instead, and 1 is returned.
	 */
	public int AddData(MyData Item) {
		// UIDInList decides between update and append, so a page that repeats an ad refreshes its
		// row instead of listing it twice.
		if (ItemsInList.UIDInList(Item.GetUID())) {
			ItemsInList.UpdateList(Item);
			return 1;
		}
		ItemsInList.add(Item);
		return 2;
	}

	/** Inserts the row at Position, or returns false when its UID is already listed. */
	public boolean AddData(MyData Item, int Position) {
		if (ItemsInList.UIDInList(Item.GetUID()))
			return false;
		ItemsInList.insert(Item, Position);
		return true;
	}

	public boolean RemoveItemByID(String ID) {
		return ItemsInList.RemoveItemByID(ID);
	}

	public int GetAmount() {
		return ItemsInList.getCount();
	}

	public void refreshAdapter() {
		ItemsInList.notifyDataSetChanged();
	}

	/**
	 * Adds the reply's ads as item_ad rows, in the server's order, then one ad-network row, and starts
	 * downloading the pictures not yet in memory.
	 * @return the number of ads read, or -1 when the reply is missing or can't be read
	 */
	public int InsertXmlDataToList(String xml) {
		// A null or empty parse means no reply or an unreadable one; the list and counters are
		// left untouched.
		HashMap<String, Object> values = new Parser().ParseData(xml);
		if (values == null || values.isEmpty())
			return -1;

		int AdsRead = 0;
		for (HashMap<String, String> record : Records(values)) {
			MyData Item = ToData(record);
			// Through AddData an ad already listed is updated in place; its picture download
			// starts either way, and StartDownload skips one already held or in progress.
			AddData(Item);
			StartDownload(Item.GetImgUrl(), null);
			AdsRead++;
		}
		// Both counters grow by every ad read, including ones that only updated an existing row.
		StartFrom += AdsRead;
		TotalAdds += AdsRead;

		// The ad-network row's UID carries the new offset, e.g. "AppsFire 20" after a first page
		// of 20 ads, so each page's row is new to UIDInList and is appended rather than merged
		// into the last one. An empty page adds none.
		if (AdsRead > 0) {
			MyData AdNetworkRow = new MyData(R.layout.item_appsfire, null);
			AdNetworkRow.SetUID("AppsFire " + StartFrom);
			AddData(AdNetworkRow);
		}
		return AdsRead;
	}

	/**
	 * The publisher's other ads: a row per ad added to Holder, tagged with its MyData and clicking
	 * to Click.
	 */
	public UserProfile InsertXmlDataToLinearLayout(String xml, LinearLayout Holder,
			View.OnClickListener Click, int StartFrom) {
		HashMap<String, Object> values = new Parser().ParseData(xml);
		// No reply yields an empty name, the picture filler and a count of 0, and no rows are
		// added.
		if (values == null)
			return new UserProfile(0, "", Picture_Filler);

		List<HashMap<String, String>> records = Records(values);
		for (HashMap<String, String> record : records) {
			MyData Item = ToData(record);
			// Each row is inflated without attaching, filled with title, price ("0" shows the free
			// text) and age, and added to Holder at the end.
			View row = LayoutInflater.from(Holder.getContext()).inflate(R.layout.item_ad, Holder, false);
			((TextView) row.findViewById(R.id.txtTitle)).setText(Item.GetTtitle());
			((TextView) row.findViewById(R.id.txtDescr)).setText(Item.GetPrice().equals("0")
					? getString(R.string.Upload_Free) : Item.GetCurrency() + " " + Item.GetPrice());
			((TextView) row.findViewById(R.id.txtDescr1)).setText(GetTimeToShow(Item.GetTimeStamp()));
			ImageView picture = (ImageView) row.findViewById(R.id.imgItem);
			// A picture in memory is shown at once; otherwise the download sets it on this row's
			// image view when it arrives.
			if (GetImage(Item.GetImgUrl()) != null)
				picture.setImageBitmap(GetImage(Item.GetImgUrl()));
			else
				StartDownload(Item.GetImgUrl(), picture);
			row.setTag(Item);
			row.setOnClickListener(Click);
			Holder.addView(row);
		}

		// NAME and PICTURE sit at the top level of the parsed map as strings, beside the nested ad
		// records.
		String Name = (String) values.get("NAME");
		String Picture = (String) values.get("PICTURE");
		// With a picture path, its download starts so it is in memory later; either way the path
		// or filler is returned.
		if (Picture == null || Picture.length() == 0)
			Picture = Picture_Filler;
		else
			StartDownload(Picture, null);
		// AdNumber counts the records of this reply alone.
		return new UserProfile(records.size(), Name == null ? "" : Name, Picture);
	}

	/** The AD records of a parsed reply, in the order the server sent them. */
	@SuppressWarnings("unchecked")
	private List<HashMap<String, String>> Records(HashMap<String, Object> values) {
		// The TreeMap sorts by the number after the last space of each nested record's key, so
		// keys ending 1, 2 and 10 come out in that order rather than as strings sort. Values that
		// aren't maps are skipped; a key whose ending isn't a number throws NumberFormatException,
		// and two keys with the same number keep one record.
		TreeMap<Integer, HashMap<String, String>> ordered = new TreeMap<Integer, HashMap<String, String>>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (entry.getValue() instanceof HashMap) {
				String key = entry.getKey();
				ordered.put(Integer.valueOf(key.substring(key.lastIndexOf(' ') + 1)),
						(HashMap<String, String>) entry.getValue());
			}
		}
		return new ArrayList<HashMap<String, String>>(ordered.values());
	}

	private MyData ToData(HashMap<String, String> record) {
		// Missing fields stay null, except FAVORITE, which is true only for exactly "1".
		MyData Item = new MyData(R.layout.item_ad, record.get("PIC_FILENAM"));
		Item.SetUID(record.get("UID"));
		Item.SetDesc(record.get("DESCRIPTION"));
		Item.SetPrice(record.get("PRICE"));
		Item.SetCurrency(record.get("CURRENCY"));
		Item.SetCategory(record.get("CATEGORY"));
		Item.SetLat(record.get("LAT"));
		Item.SetLon(record.get("LON"));
		Item.SetTimeStamp(record.get("TIMESTAMP"));
		Item.SetViewed(record.get("VIEWS"));
		Item.SetFavoriate("1".equals(record.get("FAVORITE")));
		Item.SetPublisher_Name(record.get("PUBLISHER_NAME"));
		Item.SetPublisher_Phone(record.get("PUBLISHER_PHONE"));
		return Item;
	}

	// ************************ Pictures ************************

	/**
	 * Starts downloading each picture of the reply not yet in memory.
	 * @return the number of pictures the reply names
	 */
	public int CacheImages(String xml) {
		HashMap<String, Object> values = new Parser().ParseData(xml);
		if (values == null)
			return 0;
		// Counts every record, including ones whose picture is already held.
		int Named = 0;
		for (HashMap<String, String> record : Records(values)) {
			Named++;
			StartDownload(record.get("PIC_FILENAM"), null);
		}
		return Named;
	}

	/**
	 * Downloads the picture off the main thread, keeping it in Tasks until it ends, into memory and,
	 * when a view is given, onto it. A picture in memory or already downloading is left alone.
	 */
	void StartDownload(final String path, final ImageView view) {
		// Tasks.add returns false when the path is already there, so at most one thread fetches a
		// path at a time.
		if (GetImage(path) != null || !Tasks.add(path))
			return;
		new Thread() {
			@Override
			public void run() {
				byte[] Buffer = TakeBuffer();
				try {
					final Bitmap image = loadBitmap(path, Buffer);
					if (image != null) {
						InsertImageToMemory(path, image, false);
						if (view != null)
							view.post(new Runnable() {
								@Override
								public void run() {
									view.setImageBitmap(image);
								}
							});
					}
				} finally {
					// Runs whether or not the download worked: the buffer returns to the pool and
					// the path leaves Tasks, so a failed picture is fetched again on a later call.
					GiveBackBuffer(Buffer);
					Tasks.remove(path);
				}
			}
		}.start();
	}

	byte[] TakeBuffer() {
		synchronized (FreeBuffers) {
			// Reuses the buffer returned last, else makes a new one, so the pool grows to the most
			// downloads that ran at once.
			return FreeBuffers.isEmpty() ? new byte[1024] : FreeBuffers.remove(FreeBuffers.size() - 1);
		}
	}

	void GiveBackBuffer(byte[] Buffer) {
		synchronized (FreeBuffers) {
			FreeBuffers.add(Buffer);
		}
	}

	/** Drops the download buffers kept from earlier downloads. */
	public void ResetBufferInUse() {
		synchronized (FreeBuffers) {
			FreeBuffers.clear();
		}
	}

	public Bitmap GetImage(String path) {
		synchronized (Images) {
			return Images.get(path);
		}
	}

	/** Stores the picture; Replace false keeps one already held under that path. */
	public void InsertImageToMemory(String path, Bitmap image, boolean Replace) {
		synchronized (Images) {
			// Replace false keeps the first picture stored under a path, so a late download can't
			// overwrite one put in with Replace true.
			if (Replace || !Images.containsKey(path))
				Images.put(path, image);
		}
	}

	public void ClearOldData(Context context) {
		synchronized (Images) {
			Images.clear();
		}
	}

	/**
	 * Downloads g_BaseServerUrl + path and decodes it sampled down to at most a screen's pixels.
	 * @return the picture, or null on failure
	 */
	public Bitmap loadBitmap(String path, byte[] Buffer) {
		InputStream in = null;
		// Spaces in the path are escaped as %20 before the URL is opened against the base address.
		try {
			in = new URL(g_BaseServerUrl + path.replace(" ", "%20")).openStream();
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			int byteRead;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((byteRead = in.read(Buffer)) > 0)
				dataStream.write(Buffer, 0, byteRead);
			byte[] data = dataStream.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			DisplayMetrics screen = getResources().getDisplayMetrics();
			long MaxSize = (long) screen.widthPixels * screen.heightPixels;
			// The sample doubles while the decoded area would exceed the screen's. On a 1080x1920
			// screen (2,073,600 pixels) a 4000x3000 picture gives 12,000,000 at 1, 3,000,000 at 2
			// and 750,000 at 4, which fits. The long cast keeps the product from overflowing int.
			options.inSampleSize = 1;
			while ((long) (options.outWidth / options.inSampleSize) * (options.outHeight / options.inSampleSize) > MaxSize)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			// Undecodable data decodes to null, which StartDownload treats as no picture.
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	// ************************ Profile ************************

	/**
	 * Stores the token and the user's data of a token or user-data reply.
	 * @return false for a missing reply or one without a token
	 */
	public boolean ReadProfileData(String xml) {
		HashMap<String, Object> values = new Parser().ParseData(xml);
		// A parse failure or a reply without TOKEN leaves the stored profile untouched.
		if (values == null || values.get("TOKEN") == null)
			return false;

		String Name = (String) values.get("NAME");
		String Picture = (String) values.get("PICTURE");
		// An empty NAME or PICTURE is stored as its filler; commit writes synchronously before the
		// picture download starts.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("Token", (String) values.get("TOKEN"))
				.putString("USERNAME", Name.length() == 0 ? Name_Filler : Name)
				.putString("USERPPIC", Picture.length() == 0 ? Picture_Filler : Picture)
				.putString("USERPHONE", (String) values.get("PHONE"))
				.putString("NUMBEROFADS", (String) values.get("ADS_NUMBER"))
				.commit();
		if (Picture.length() > 0)
			StartDownload(Picture, null);
		// Only sets the flag when OLD_ADS is "1"; nothing here clears it.
		if ("1".equals(values.get("OLD_ADS")))
			g_ShowOldPopUp = true;
		return true;
	}

	/** Stores the name or phone that the server confirms; true when it did. */
	public boolean ReadProfileName(String xml) {
		HashMap<String, Object> values = new Parser().ParseData(xml);
		if (values == null)
			return false;
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// NAME wins when both are present; a reply with neither stores nothing and returns false.
		if (values.get("NAME") != null)
			edit.putString("USERNAME", (String) values.get("NAME"));
		else if (values.get("PHONE") != null)
			edit.putString("USERPHONE", (String) values.get("PHONE"));
		else
			return false;
		return edit.commit();
	}

	// ************************ Place and device ************************

	public void ConnecetToService() {
		startService(new Intent(this, LocationHandler.class));
	}

	public void UpdateLocation(Location location) {
		// A null fix is ignored, so the last known location stays.
		if (location != null)
			g_CurrLocation = location;
	}

	/** The great-circle distance in metres. */
	public double getDistanceFromLatLonInMeter(double lat1, double lon1, double lat2, double lon2) {
		// Haversine formula on a sphere of radius 6,371,000 m; two points one degree of latitude
		// apart on the same meridian give about 111,195 m.
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public float RealSize(int DP) {
		// Converts density-independent pixels for this display, e.g. 16 dp on a density-2 screen
		// gives 32.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP, getResources().getDisplayMetrics());
	}

	public String GetDeviceUID() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * An ad's age: minutes within the hour, hours within two days, else the date. The timestamp is
	 * in seconds; an unreadable one shows nothing.
	 */
	public String GetTimeToShow(String TimeStamp) {
		long Seconds;
		try {
			Seconds = Long.parseLong(TimeStamp);
		} catch (NumberFormatException e) {
			return "";
		}
		// Age in whole seconds: 30 s shows 1 minute (never 0), 7,200 s shows 2 hours, 47 h 59 min
		// shows 47 hours, and from 48 h the short local date. A timestamp in the future gives a
		// negative age and shows 1 minute.
		long Age = System.currentTimeMillis() / 1000 - Seconds;
		if (Age < 3600)
			return Math.max(1, Age / 60) + " " + getString(R.string.Time_min);
		if (Age < 48 * 3600)
			return Age / 3600 + " " + getString(R.string.Time_hour);
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(Seconds * 1000));
	}

	public void StartAppsFire() {
		m_adSdk = new AFAdSDK();
	}
}
