/*
 * Lets the user create a new ad or edit one of their own, then send it to the server and reload
 * the list of their own ads. Two modes are picked by the "Mine" intent extra. Without it, the
 * upload screen builds a multipart post on a background thread, and DoUpload and the reply both
 * report back through the uploader handler. With it, the edit screen preloads the ad and sends
 * update, sold or delete requests as URLs. Every server reply arrives at NetworkReciver. Any reply
 * that succeeds triggers RefreshList, and the Refresh_List reply then closes the progress dialog
 * and either offers to share the new ad or finishes the screen.
 */
package com.quavatia.zipla.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.quavatia.zipla.R;
import com.quavatia.zipla.list.MyData;
import com.quavatia.zipla.utils.ConnectionData;
import com.quavatia.zipla.utils.Global;
import com.quavatia.zipla.utils.PostValues;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.mime.content.StringBody;

public class RequestDetails extends Activity {
	EditText edtTitle, edtPhone, edtName, edtPrice;
	ImageView imgPreview, imgCheck;
	Button btnPublish, btnSave, catagories, btnCurreny, btnRemove;
	ProgressDialog prog = null;
	/**
	 * Index into the seven labels built by UpdateCategoriesData. It is -1 until a category is
	 * chosen or loaded, and CheckData refuses to send while it stays -1. translateCategoryToServer
	 * turns it into the server id.
	 */
	int Catagory_index = -1;
	/**
	 * Set by ChangeCurrency or by LoadData. The multipart upload sends it as UTF-8 and Save sends
	 * it URL-encoded.
	 */
	String str_Currency = "€";
	/**
	 * Starts as null and falls back to Global.self.g_CurrLocation wherever it is read. Its
	 * latitude and longitude feed both the upload and the list search URL.
	 */
	Location currentLocal = null;
	/**
	 * When true, the price field is locked by Touch and the server gets the price "0", whatever
	 * text the field shows.
	 */
	boolean Free = false;
	/**
	 * Path from the "FilePath" extra. It is handed to the multipart connection as the file to
	 * upload.
	 */
	String FileName;
	Swiper swiper = null;

	/**
	 * Handles every network reply started here, whether upload, update, delete or list refresh. It
	 * acts only on messages whose what is 0 and whose obj is ConnectionData. The handler is
	 * created while the activity is built on the UI thread, so its dialogs and toasts run there. A
	 * POST, UpdateAd or DeleteAd reply leads to RefreshList, and the resulting Refresh_List reply
	 * ends the flow.
	 */
	Handler NetworkReciver = new Handler() {
		public void dispatchMessage(Message msg) {
			if (msg.what != 0)
				return;
			if (msg.obj instanceof ConnectionData) {
				final ConnectionData data = (ConnectionData) msg.obj;
				// A failed upload has no result: it shows the upload failure and lists nothing.
				if (data.RequestType == ConnectionData.POST) {
					Log.d("NetworkReciver", "post answer = " + data.result);
					Log.d("NetworkReciver", "post answer = " + data.FileUrl);
					if (data.result == null) {
						uploader.removeMessages(0);
						uploader.sendEmptyMessage(1);
						return;
					}
					RefreshList();
				}

				// Serves both the sold and the deleted action. The stored ad count is lowered by
				// one and never goes below zero, so "3" becomes "2" and "0" stays "0". An
				// unparsable value counts as 0 and is stored as "0".
				if (data.RequestType == ConnectionData.DeleteAd) {
					Log.d("NetworkReciver", "answer = " + data.result);
					SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String adNumber = ProfileData.getString("NUMBEROFADS", "0");
					int iadNumber = 0;
					try {
						iadNumber = Integer.parseInt(adNumber);
					} catch (NumberFormatException e) {
					}
					iadNumber--;
					if (iadNumber < 0) {
						iadNumber = 0;
					}
					ProfileData.edit().putString("NUMBEROFADS", "" + iadNumber).commit();
					RefreshList();
				}

				if (data.RequestType == ConnectionData.UpdateAd) {
					Log.d("NetworkReciver", "answer = " + data.result);
					RefreshList();
				}

				// The last step of each flow. A non-null result fills the shared list and closes
				// the progress dialog. A null result closes the dialog and shows the failure
				// dialog instead.
				if (data.RequestType == ConnectionData.Refresh_List) {
					if (data.result != null) {
						Global.self.InsertXmlDataToList(data.result);
						MyData Item = new MyData(R.layout.search_item, null);
						Item.SetUID("-2");
						Global.self.AddData(Item, 1);
						if (prog != null) {
							if (prog.isShowing()) {
								prog.dismiss();
								prog = null;
							}
						}
						// FromShare is true only if uploader has handled its success message
						// before this reply. In that case the user is asked about sharing the
						// entry at index 2 of the list just built. Otherwise the screen closes.
						if (FromShare)
							AskIfToShare(Global.self.ItemsInList.getItem(2));
						else
							finish();
						if (prog != null) {
							if (prog.isShowing()) {
								prog.dismiss();
								prog = null;
							}
						}
					} else {
						if (prog != null) {
							if (prog.isShowing()) {
								prog.dismiss();
								prog = null;
							}
						}
						ShowSendFailed();
					}
				}
			}
		}

	};
	/**
	 * While the ad is marked free, a touch on the price field shows a message, drops focus, hides
	 * the keyboard and consumes the event, so the price cannot be typed. When the ad is not free,
	 * the event passes through.
	 */
	View.OnTouchListener Touch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && Free) {
				Toast.makeText(v.getContext(), getString(R.string.Funny_Msg), Toast.LENGTH_LONG).show();
				v.clearFocus();
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return true;
			}
			return false;
		}
	};

	int mTotalLength;
	int PressCounter = 0;
	AlertDialog dialog = null;
	int Color = android.graphics.Color.WHITE;
	float Size = -10;
	/**
	 * Slot indices into Params. UploadAd fills slots 0 to 8.
	 */
	int PROFILE_PHONE = 0;
	int PRICE = 1;
	int TITLE = 2;
	int PIC_NAME = 9;
	int PROFILE_NAME = 3;
	int CATEGORY = 4;
	int ACTION = 5;
	int TOKEN = 6;
	int LAT = 7;
	int LON = 8;
	String[] Params = new String[9];
	// Text that may hold more than ASCII, such as the currency sign, goes as UTF-8.
	final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Set by uploader on message 0. It decides whether the Refresh_List reply asks about sharing
	 * or finishes.
	 */
	boolean FromShare = false;

	/**
	 * Gets message 0 (success) or 1 (failure), either delayed from DoUpload or sent by
	 * NetworkReciver when a POST reply has no result. It closes any open progress dialog first,
	 * whichever message it gets.
	 */
	Handler uploader = new Handler() {
		public void dispatchMessage(Message msg) {
			if (prog != null) {
				if (prog.isShowing()) {
					prog.dismiss();
					prog = null;
				}
			}
			if (msg.what == 0) {
				// Replaces the RESULT_CANCELED set in onCreate. This is the only place the result
				// becomes OK.
				setResult(RESULT_OK);
				// Marks a successful upload. The next Refresh_List reply then offers to share the ad
				// instead of finishing the screen directly.
				FromShare = true;
			}
			if (msg.what == 1) {
				Toast.makeText(RequestDetails.this, getString(R.string.Upload_Failed), Toast.LENGTH_LONG).show();
			}
		};
	};

	/**
	 * Passes the original intent extras through to ImagePreview, but takes title, price, phone and
	 * name from the fields as they are edited now. The category goes as the local index, not the
	 * server id.
	 */
	private void ShowImageFullScreen() {
		Intent ShowFullScreen = new Intent(this, ImagePreview.class);
		Intent data = getIntent();
		ShowFullScreen.putExtra("ImgUrl", data.getStringExtra("ImgUrl"));
		ShowFullScreen.putExtra("Title", edtTitle.getText().toString());
		ShowFullScreen.putExtra("Price", edtPrice.getText().toString());
		ShowFullScreen.putExtra("Dist", data.getStringExtra("Dist"));
		ShowFullScreen.putExtra("DriveMethod", data.getIntExtra("DriveMethod", 0));
		ShowFullScreen.putExtra("Lat", data.getStringExtra("Lat"));
		ShowFullScreen.putExtra("Lon", data.getStringExtra("Lon"));
		ShowFullScreen.putExtra("Phone", edtPhone.getText().toString());
		ShowFullScreen.putExtra("Name", edtName.getText().toString());
		ShowFullScreen.putExtra("TIMESTAMP", data.getStringExtra("TIMESTAMP"));
		ShowFullScreen.putExtra("ItemID", data.getStringExtra("ItemID"));
		ShowFullScreen.putExtra("Favorite", data.getBooleanExtra("Favorite", false));
		ShowFullScreen.putExtra("Currency", str_Currency);
		ShowFullScreen.putExtra("Category", Catagory_index);

		startActivity(ShowFullScreen);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

	}

	public void PressImage(View v) {
		ShowImageFullScreen();
	}

	/**
	 * Back does not reach super, so leaving always goes through VerifyBeforeExit. Other keys get
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			VerifyBeforeExit();
		} else {

			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * The edit screen closes at once. The upload screen asks for confirmation before it drops the
	 * unsent ad.
	 */
	private void VerifyBeforeExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.LeaveWithouSave_Title));
		if (getIntent().getStringExtra("Mine") != null) {
			finish();
		} else {
			builder.setMessage(getString(R.string.LeaveWithouSave));
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					RequestDetails.this.finish();
				}

			});

			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});

			builder.create().show();
		}
	}

	/**
	 * Fills the template with latitude, longitude and token in that order. Locale.ENGLISH keeps a
	 * decimal point, so a latitude of 48.5 prints as "48.5" and not "48,5". The category numbers
	 * here are list filter numbers, not the picker index used elsewhere.
	 */
	private void SendCategorySearchToServer(int Category) {
		String url = Global.self.g_Server;
		url += Global.self.g_FilteredUrl;
		double lon, lat;

		Log.d("Loc_Bug", "Global.self.g_CurrLocation = " + Global.self.g_CurrLocation);

		if (currentLocal == null)
			currentLocal = Global.self.g_CurrLocation;
		lon = currentLocal.getLongitude();
		lat = currentLocal.getLatitude();

		SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(Global.self.getApplicationContext());
		String userToken = ProfileData.getString("Token", null);

		url = String.format(Locale.ENGLISH, url, lat, lon, userToken);
		// Categories 3–9 add a server category id and 10–11 add a special filter. Category 1
		// replaces the whole URL with the favorites URL, formatted with the token only. Any other
		// category leaves the search unfiltered.
		switch (Category) {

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
		case 1:
			url = Global.self.g_Server + Global.self.g_GetFavorites;

			url = String.format(Locale.ENGLISH, url, userToken);
			break;
		case 13:
			url += "&specialFilter=myown";
			break;
		}
		// The shared list is cleared and restarted with a header item before the request goes out.
		// The reply handler then adds to it.
		Global.self.ItemsInList.clear();
		Global.self.StartFrom = 0;

		MyData Item = new MyData(R.layout.header_item, null);
		Global.self.AddData(Item);

		// Added in every case, including the favorites URL, so paging always starts from zero.
		url += "&startFrom=" + Global.self.StartFrom;
		Log.d("NetworkReciver", "SendCategorySearchToServer category = " + Category);
		Global.self.g_NetwotkHandler.PreformConnection(url, NetworkReciver, ConnectionData.Refresh_List);
	}

	/**
	 * Always reloads the list with category 13, which is the "myown" filter.
	 */
	private void RefreshList() {
		Global.self.ItemsInList.PickSearchCategory(13, true);
		Global.self.StartFrom = 0;
		SendCategorySearchToServer(13);
	}

	/**
	 * URL-encodes the text as UTF-8, so "Blue sofa" becomes "Blue+sofa". If the encoding is
	 * rejected, the text is returned unchanged.
	 */
	private String EncodeToSend(String TextToEncode) {
		String returnValue = TextToEncode;

		try {
			returnValue = URLEncoder.encode(returnValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		return returnValue;
	}

	/**
	 * The format arguments must follow the g_updateAd template order: token, ad id, title, name,
	 * phone, price, currency, category. Title, name, phone, price and currency are URL-encoded. A
	 * free ad sends the price "0", as an upload does.
	 */
	public void Save(View v) {

		if (CheckData()) {
			String url = Global.self.g_updateAd;
			SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(Global.self.getApplicationContext());
			String userToken = ProfileData.getString("Token", null);

			String AdID = getIntent().getStringExtra("ItemID");
			String Title = EncodeToSend(edtTitle.getText().toString());
			String Phone = EncodeToSend(edtPhone.getText().toString());
			String Name = EncodeToSend(edtName.getText().toString());

			String Price = EncodeToSend(Free ? "0" : edtPrice.getText().toString());
			String Currency = EncodeToSend(str_Currency);
			int category = translateCategoryToServer(Catagory_index);

			// This dialog is closed only when the Refresh_List reply arrives. The UpdateAd reply
			// first has to trigger RefreshList.
			prog = new ProgressDialog(this);
			prog.setTitle(R.string.sending_ad);
			prog.setMessage(getString(R.string.wait));
			prog.show();

			url = String.format(Locale.ENGLISH, url, userToken, AdID, Title, Name, Phone, Price, Currency, category);

			Log.d("NetworkReciver", "url = " + Global.self.g_Server + Global.self.g_updateAd);
			Global.self.g_NetwotkHandler.PreformConnection(Global.self.g_Server + url, NetworkReciver,
					ConnectionData.UpdateAd);
		}
	}

	/**
	 * Uses request type DeleteAd, like SendSellMessage, so either action lowers the stored ad count
	 * and reloads the list.
	 */
	private void SendRemoveMessage() {
		String url = Global.self.g_RemoveAd;
		SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(Global.self.getApplicationContext());
		String userToken = ProfileData.getString("Token", null);

		String AdID = getIntent().getStringExtra("ItemID");
		url = String.format(Locale.ENGLISH, url, userToken, AdID);

		Log.d("NetworkReciver", "url = " + Global.self.g_Server + Global.self.g_RemoveAd);
		Global.self.g_NetwotkHandler
				.PreformConnection(Global.self.g_Server + url, NetworkReciver, ConnectionData.DeleteAd);
	}

	/**
	 * Reports the ad as sold. It goes through the same DeleteAd reply path as a removal, so the ad
	 * count drops and the list reloads.
	 */
	private void SendSellMessage() {
		String url = Global.self.g_SellAd;
		SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(Global.self.getApplicationContext());
		String userToken = ProfileData.getString("Token", null);

		String AdID = getIntent().getStringExtra("ItemID");
		url = String.format(Locale.ENGLISH, url, userToken, AdID);

		Log.d("NetworkReciver", "url = " + Global.self.g_Server + Global.self.g_SellAd);
		Global.self.g_NetwotkHandler
				.PreformConnection(Global.self.g_Server + url, NetworkReciver, ConnectionData.DeleteAd);
	}

	/**
	 * Offers three buttons: Sold sends the sell request, Delete sends the remove request, and
	 * Cancel only closes the dialog.
	 */
	private void ShowRemoveMessage() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);

		String Title = getString(R.string.Remove_Title);
		String Message = getString(R.string.Remove_Message);
		String Positive = getString(R.string.Sold);
		String NeutralString = getString(R.string.Delete);
		String Negative = getString(R.string.Cancel);

		build.setTitle(Title);
		build.setMessage(Message);

		build.setPositiveButton(Positive, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SendSellMessage();
				dialog.dismiss();
			}
		});

		build.setNeutralButton(NeutralString, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SendRemoveMessage();
				dialog.dismiss();
			}
		});

		build.setNegativeButton(Negative, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		build.create().show();
	}

	public void Remove(View v) {
		ShowRemoveMessage();
	}

	/**
	 * Every way out of the screen passes through here: Back, Discard, the share choices and a
	 * Refresh_List reply. Each one hides the keyboard tied to the phone field's window and plays
	 * the slide-right transition.
	 */
	@Override
	public void finish() {
		super.finish();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtPhone.getWindowToken(), 0);

		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Toggles the free state and keeps the checkbox image and the price text in step with it.
	 */
	public void CheckFree(View v) {
		Free = !Free;

		if (Free == false) {
			imgCheck.setImageResource(R.drawable.check_false_moved);
			// Leaving free mode empties the field. CheckData then requires a real price before
			// anything can be sent.
			edtPrice.setText("");
			edtPrice.setTextColor(android.graphics.Color.BLACK);
		} else {
			imgCheck.setImageResource(R.drawable.check_true);
			// The field only displays the free label. The upload and Save both send "0" while Free
			// is true.
			edtPrice.setText(getString(R.string.Upload_Free));
			if (edtPrice.isFocused()) {
				edtPrice.clearFocus();
				InputMethodManager imm = (InputMethodManager) edtPrice.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

		}

	}

	/**
	 * Sets the global active-window value to 1 each time this screen comes to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		btnSave.requestFocus();
		Global.self.g_activeWindow = 1;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The "Mine" extra picks the edit layout. Its absence picks the upload layout, and the
		// same extra decides the buttons and exit behaviour below.
		if (getIntent().getStringExtra("Mine") != null) {
			setContentView(R.layout.editcreen);
		} else {
			setContentView(R.layout.uploadscreen);
		}

		edtPrice = (EditText) findViewById(R.id.edtPrice);
		edtTitle = (EditText) findViewById(R.id.edtTitle);
		edtPhone = (EditText) findViewById(R.id.edtPub_Phone);
		edtName = (EditText) findViewById(R.id.edtPub_Name);
		catagories = (Button) findViewById(R.id.spinner1);
		imgPreview = (ImageView) findViewById(R.id.imgThumbnale);
		imgCheck = (ImageView) findViewById(R.id.imgFavorite);
		btnPublish = (Button) findViewById(R.id.btnPublish);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnRemove = (Button) findViewById(R.id.btnRemove);
		btnCurreny = (Button) findViewById(R.id.btnCurrency);

		// Starts with the shared captured bitmap. In edit mode LoadData replaces it with the ad's
		// stored image.
		imgPreview.setImageBitmap(Global.self.BitmapToSave);
		FileName = getIntent().getStringExtra("FilePath");
		// Stays canceled unless an upload reports success through uploader.
		setResult(RESULT_CANCELED);

		SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String name = ProfileData.getString("USERNAME", "");
		String Phone = ProfileData.getString("USERPHONE", "");

		// A stored name equal to the filler means no real profile exists yet, so both fields start
		// empty.
		if (name.equals(Global.Name_Filler)) {
			name = "";
			Phone = "";
		}

		edtPhone.setText(Phone);
		edtName.setText(name);
		// Edit mode preloads the ad and hides Publish. Upload mode hides Save and Remove.
		if (getIntent().getStringExtra("Mine") != null) {
			LoadData();
			btnPublish.setVisibility(View.GONE);
		} else {
			btnSave.setVisibility(View.GONE);
			btnRemove.setVisibility(View.GONE);
		}

		edtPrice.setOnTouchListener(Touch);

		// Swipe gestures on the scroll view hide the keyboard.
		ScrollView scroll = (ScrollView) findViewById(R.id.scrollView1);
		swiper = new Swiper(this);
		scroll.setOnTouchListener(swiper);
		if (currentLocal == null)
			currentLocal = Global.self.g_CurrLocation;

	}

	/**
	 * Fills the fields from the intent extras of an existing ad. The currency, phone and name are
	 * used only when present. The category is used only when it parses as a number.
	 */
	private void LoadData() {
		String Desc = getIntent().getStringExtra("Title");
		String Price = getIntent().getStringExtra("Price");
		String Image = getIntent().getStringExtra("ImgUrl");
		String currency = getIntent().getStringExtra("Currency");
		String category = getIntent().getStringExtra("Category");
		String Phone = getIntent().getStringExtra("Phone");
		String Name = getIntent().getStringExtra("Name");

		        if (currency != null) {
		            str_Currency = currency;
		            btnCurreny.setText(currency);
		        }

		int i_category = -1;

		if (category != null) {
			try {
				i_category = Integer.parseInt(category);
			} catch (NumberFormatException e) {
			}
		}

		// Turns the server id into a picker index. For example, server id 5 gives index 1, the
		// second label. An unknown id gives index 0.
		if (i_category != -1) {
			String scatagories[] = new String[7];

			UpdateCategoriesData(scatagories);
			Catagory_index = translateCategoryFromServer(i_category);

			catagories.setText(scatagories[Catagory_index]);
		}

		edtPrice.setText(Price);
		// A stored price of "0" makes the ad free, which also locks the price field through Touch.
		if (Price.equals("0")) {
			Free = true;
		}

		edtTitle.setText(Desc);
		imgPreview.setImageBitmap(Global.self.GetImage(Image));

		if (Phone != null) {
			edtPhone.setText(Phone);
		}

		if (Name != null) {
			edtName.setText(Name);
		}
	}

	public void Back(View v) {
		VerifyBeforeExit();
	}

	/**
	 * Adds one to the stored ad count. If the profile still holds the filler name, it also saves
	 * the typed name and phone as the profile.
	 */
	private void UpdateProfileInfo() {
		SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String adNumber = ProfileData.getString("NUMBEROFADS", "0");
		String storedProfName = ProfileData.getString("USERNAME", getString(R.string.me));
		int iadNumber = Integer.parseInt(adNumber);

		SharedPreferences.Editor edit = ProfileData.edit();
		if (storedProfName.equals(Global.Name_Filler)) {
			edit.putString("USERNAME", edtName.getText().toString());
			edit.putString("USERPHONE", edtPhone.getText().toString());
		}
		edit.putString("NUMBEROFADS", "" + (iadNumber + 1));
		edit.commit();
	}

	/**
	 * Fills the array in picker order. Any slot past index 6 repeats the last label.
	 */
	private void UpdateCategoriesData(String[] data) {
		String text = null;
		for (int i = 0; i < data.length; i++) {
			switch (i) {
			case 0:
				text = getString(R.string.house_catagory);
				break;
			case 1:
				text = getString(R.string.fashion_catagory);
				break;
			case 2:
				text = getString(R.string.books_catagory);
				break;
			case 3:
				text = getString(R.string.electronics_catagory);
				break;
			case 4:
				text = getString(R.string.kids_catagory);
				break;
			case 5:
				text = getString(R.string.tickets_catagory);
				break;
			case 6:
				text = getString(R.string.General_catagory);
				break;
			}

			data[i] = text;
		}
	}

	/**
	 * Lists the seven category labels. The tapped position becomes Catagory_index and the button
	 * shows its label.
	 */
	public void ShowCatalog(View v) {
		final String scatagories[] = new String[7];

		UpdateCategoriesData(scatagories);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.No_Category));

		builder.setItems(scatagories, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null)
					dialog.dismiss();

				catagories.setText(scatagories[which]);
				Catagory_index = which;

			}
		});
		PressCounter = 0;
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Opens the messaging app with the share link as the body.
	 */
	public void ShareOnSMS(MyData Item) {

		Intent SMSIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", null));
		SMSIntent.putExtra("sms_body", CreateShareLink(Item));
		startActivity(SMSIntent);
	}

	public void ShareOnEmail(MyData Item) {
		String Title = Item.GetTtitle();
		Item.GetImgUrl();
		String Url = CreateShareLink(Item);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Title);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Url);
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	public void ShareOther(MyData Item) {
		String Title = Item.GetTtitle();
		Item.GetImgUrl();
		String Url = CreateShareLink(Item);

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Url);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Title);
		emailIntent.putExtra("sms_body", Url);
		emailIntent.setType("text/plain");
		startActivity(Intent.createChooser(emailIntent, "Sharing Options"));
	}

	/**
	 * Builds the ad page URL from the "ItemID" extra and the language string. It URL-encodes that
	 * URL and the title, then opens the mobile sharer page with them.
	 */
	public void ShareOnFacebook(MyData Item) {
		String Title = Item.GetTtitle();
		Item.GetImgUrl();
		CreateShareLink(Item);

		String FBUrl, Lang;
		Lang = getString(R.string.Lang);
		FBUrl = Global.self.g_BaseServerUrl + Global.self.g_ShareAd;
		FBUrl = String.format(Locale.ENGLISH, FBUrl, getIntent().getStringExtra("ItemID"), Lang);
		try {
			FBUrl = URLEncoder.encode(FBUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			Title = URLEncoder.encode(Title, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Uri uri = Uri.parse("http://m.facebook.com/sharer.php?u=" + FBUrl + "&s=" + Title + "&t=" + Title);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		startActivity(intent);
	}

	/**
	 * Formats the ad path with the item's UID and language, then places the base server URL and
	 * that path into the localized share text.
	 */
	private String CreateShareLink(MyData Item) {
		String ShareLink = getString(R.string.Share_Link);
		String AdLink = Global.self.g_ShareAd;

		AdLink = String.format(Locale.ENGLISH, AdLink, Item.GetUID(), getString(R.string.Lang));
		return String.format(Locale.ENGLISH, ShareLink, Global.self.g_BaseServerUrl, AdLink);
	}

	/**
	 * Raise a dialog for selecting which service to share the ad to.
	 */
	private void ShareAd(final MyData Item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String Options[] = getResources().getStringArray(R.array.share);

		builder.setItems(Options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The positions follow the share string array: 0 is SMS, 1 email, 2 Facebook, 3
				// other apps. A failure to start the chosen app is swallowed, so the dialog still
				// closes.
				switch (which) {
				case 0:
					try {
						ShareOnSMS(Item);
					} catch (Exception e) {
						// Do nothing
					}
					break;
				case 1:
					try {
						ShareOnEmail(Item);
					} catch (Exception e) {
						// Do nothing
					}
					break;
				case 2:
					try {
						ShareOnFacebook(Item);
					} catch (Exception e) {
						// Do nothing
					}
					break;
				case 3:
					try {
						ShareOther(Item);
					} catch (Exception e) {
						// Do nothing
					}
					break;

				default:
					break;
				}

				dialog.dismiss();
			}
		});
		AlertDialog d = builder.create();
		// Any dismissal, whether by a choice or by backing out, finishes the screen.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		d.show();
	}

	/**
	 * Shows a dialog when we fail to recive an answer from the server.
	 */
	private void ShowSendFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String title = getString(R.string.FailToSahreTitle);
		String message = getString(R.string.FailToSahreMessage);
		String no = getString(R.string.askIfToSahre_Ok);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Raise a dialog to ask if to share ad to the internet
	 */
	private void AskIfToShare(final MyData Item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String title = getString(R.string.askIfToSahreTitle);
		String message = getString(R.string.askIfToSahreMessage);
		String no = getString(R.string.askIfToSahre_Ok);
		String yes = getString(R.string.askIfToSahre_Share);

		builder.setTitle(title);
		builder.setMessage(message);
		// Share opens ShareAd, whose dismissal finishes the screen. The other button finishes at
		// once.
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShareAd(Item);
			}
		});
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		builder.create().show();
	}

	/**
	 * Picker index to server id: 0→1, 1→5, 2→2, 3→6, 4→7, 5→8, 6→0. Any other index, including -1,
	 * also gives 0. It is the inverse of translateCategoryFromServer.
	 */
	private int translateCategoryToServer(int index) {
		int returnValue = 0;

		switch (index) {
		case 0:
			returnValue = 1;
			break;

		case 1:
			returnValue = 5;
			break;

		case 2:
			returnValue = 2;
			break;

		case 3:
			returnValue = 6;
			break;

		case 4:
			returnValue = 7;
			break;

		case 5:
			returnValue = 8;
			break;

		case 6:
			returnValue = 0;
			break;

		}
		return returnValue;
	}

	/**
	 * Server id to picker index, the reverse of translateCategoryToServer. For example, 6 gives 3
	 * and 0 gives 6. Ids without a case, such as 3 or 4, fall to index 0.
	 */
	private int translateCategoryFromServer(int index) {
		int returnValue = 0;

		switch (index) {
		case 0:
			returnValue = 6;
			break;

		case 1:
			returnValue = 0;
			break;

		case 2:
			returnValue = 2;
			break;

		case 5:
			returnValue = 1;
			break;

		case 6:
			returnValue = 3;
			break;

		case 7:
			returnValue = 4;
			break;

		case 8:
			returnValue = 5;
			break;
		}
		return returnValue;
	}

	/**
	 * Collects the form values as multipart parts and hands them to the network layer along with
	 * the image file. It returns 2 when the request was handed over, 1 when building a part threw
	 * an IOException, and 0 when the location is unusable.
	 */
	private byte UploadMultiPart() {
		List<PostValues> valuesToSend = new ArrayList<PostValues>();
		byte returnValue = 0;
		PostValues valueToAdd;
		String descriptionToSend;

		try {
			SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String Token = ProfileData.getString("Token", null);
			valueToAdd = new PostValues("phone", new StringBody(edtPhone.getText().toString()));
			valuesToSend.add(valueToAdd);

			String nameToSend = edtName.getText().toString();
			valueToAdd = new PostValues("name", new StringBody(nameToSend, UTF_8));
			valuesToSend.add(valueToAdd);

			// A free ad sends "0" whatever the field shows.
			if (Free == false)
				valueToAdd = new PostValues("price", new StringBody(edtPrice.getText().toString()));
			else
				valueToAdd = new PostValues("price", new StringBody("0"));

			valuesToSend.add(valueToAdd);
			valueToAdd = new PostValues("currency", new StringBody(str_Currency, UTF_8));
			valuesToSend.add(valueToAdd);

			descriptionToSend = edtTitle.getText().toString();
			valueToAdd = new PostValues("description", new StringBody(descriptionToSend, UTF_8));
			valuesToSend.add(valueToAdd);

			// CheckData has already made sure an index was chosen, so this is one of the seven
			// mapped ids.
			valueToAdd = new PostValues("category", new StringBody("" + translateCategoryToServer(Catagory_index)));
			valuesToSend.add(valueToAdd);

			valueToAdd = new PostValues("token", new StringBody(Token));
			valuesToSend.add(valueToAdd);

			if (currentLocal == null) {
				currentLocal = Global.self.g_CurrLocation;
			}
			// A latitude or longitude of exactly 0 counts as no location. Nothing is sent, and
			// DoUpload shows the no-location dialog.
			if ((currentLocal.getLatitude() != 0) && (currentLocal.getLongitude() != 0)) {
				valueToAdd = new PostValues("lat", new StringBody("" + currentLocal.getLatitude()));
				valuesToSend.add(valueToAdd);
				valueToAdd = new PostValues("lon", new StringBody("" + currentLocal.getLongitude()));
				valuesToSend.add(valueToAdd);

				valueToAdd = new PostValues("action", new StringBody("uploadNewAd"));
				valuesToSend.add(valueToAdd);

				// This call only starts the request. The reply comes to NetworkReciver later as a
				// POST answer.
				Global.self.g_NetwotkHandler.PreformMultiPartConnection(Global.self.g_Server, NetworkReciver,
						valuesToSend.toArray(), FileName);
				returnValue = 2;
			} else
				returnValue = 0;
		} catch (IOException e) {

			// Comes from building the string parts. Nothing has been sent, and DoUpload turns this
			// into the upload-failed toast.
			e.printStackTrace();
			returnValue = 1;
		}

		return returnValue;
	}

	private void ShowNoLocDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.No_Loc_Title);
		builder.setMessage(R.string.No_Loc_Content);
		builder.setPositiveButton(R.string.Search_OK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		builder.create().show();
	}

	/**
	 * Runs after CheckData has passed. It raises the stored ad count and builds Params, then shows
	 * a progress dialog and starts DoUpload to do the network work away from the UI thread.
	 */
	public void UploadAd() {
		String Token;

		// The count goes up before the server has answered, so a failed upload still raises it.
		UpdateProfileInfo();
		SharedPreferences ProfileData = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Token = ProfileData.getString("Token", null);

		// Plain "key=value" strings. The text here is not URL-encoded.
		Params[PROFILE_PHONE] = "phone=" + edtPhone.getText().toString();
		Params[PROFILE_NAME] = "name=" + edtName.getText().toString();
		Params[PRICE] = "price=" + edtPrice.getText().toString();
		Params[TITLE] = "description=" + edtTitle.getText().toString();
		Params[CATEGORY] = "category=" + translateCategoryToServer(Catagory_index);
		Params[ACTION] = "action=uploadNewAd";
		Params[TOKEN] = "token=" + Token;

		if (currentLocal == null) {
			currentLocal = Global.self.g_CurrLocation;
		}
		Params[LAT] = "lat=" + currentLocal.getLatitude();
		Params[LON] = "lon=" + currentLocal.getLongitude();

		if (prog != null) {
			if (prog.isShowing()) {
				prog.dismiss();
				prog = null;
			}
		}
		prog = new ProgressDialog(this);
		prog.setTitle(R.string.Upload_Prog_Title);
		prog.setMessage(getString(R.string.Upload_Prog_Message));
		// The progress dialog cannot be cancelled by the user. Only uploader, a later reply or
		// the no-location path dismisses it.
		prog.setCancelable(false);
		prog.show();
		DoUpload s = new DoUpload();
		s.start();
	}

	/**
	 * Checks in order: title of at least two characters, then a price unless free, name, category,
	 * phone. Only the first problem found is shown, and true is returned only when every check
	 * passes.
	 */
	private boolean CheckData() {
		boolean returnValue = false;

		if (edtTitle.getText().toString().length() < 2) {
			Toast.makeText(this, R.string.No_Title, Toast.LENGTH_LONG).show();
		} else if ((edtPrice.getText().toString().length() == 0) && (Free == false)) {
			Toast.makeText(this, R.string.No_Price, Toast.LENGTH_LONG).show();
		} else if (edtName.getText().toString().length() == 0) {
			Toast.makeText(this, R.string.No_Name, Toast.LENGTH_LONG).show();
		} else if (Catagory_index == -1) {
			Toast.makeText(this, R.string.No_Category, Toast.LENGTH_LONG).show();
		} else if (edtPhone.getText().toString().length() == 0) {
			Toast.makeText(this, R.string.No_Phone, Toast.LENGTH_LONG).show();
		} else
			returnValue = true;

		return returnValue;
	}

	public void Upload(View v) {
		if (CheckData())
			UploadAd();
	}

	public void Discard(View v) {
		finish();
	}

	/**
	 * Picks a currency from the resource array. The tapped button shows it, and the choice is
	 * stored for the next send.
	 */
	public void ChangeCurrency(final View v) {
		final String Catagories[] = getResources().getStringArray(R.array.currency);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.No_Currency));

		builder.setItems(Catagories, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Button b = (Button) v;
				b.setText(Catagories[which]);
				str_Currency = Catagories[which];

			}
		});

		builder.create().show();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	/**
	 * Attached to the scroll view. When its detector reports a handled gesture, it hides the
	 * keyboard and consumes the event. Otherwise the scroll view handles the touch as usual.
	 */
	private class Swiper implements View.OnTouchListener {
		private final GestureDetector gestureDetector;

		public Swiper(Context ctx) {
			gestureDetector = new GestureDetector(ctx, new GestureListener());
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (gestureDetector.onTouchEvent(event)) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return true;
			}
			return false;
		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			private static final int SWIPE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			/**
			 * Returning false here does not stop the fling: GestureDetector still reports flings
			 * whatever onDown returns.
			 */
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			/**
			 * Counts only a mostly horizontal fling to the right of more than 100 px at more than
			 * 100 px per second. For example, x going from 50 to 200 with a y change of 20 at 300
			 * px/s returns true. The same move to the left returns false.
			 */
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				try {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();

					if (Math.abs(diffX) > Math.abs(diffY)) {
						if ((Math.abs(diffX) > SWIPE_THRESHOLD) && (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
							if (diffX > 0) {
								result = true;
							} else {
								result = false;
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

	/**
	 * Runs UploadMultiPart off the UI thread. Its result code picks the follow-up: 2 posts message
	 * 0 to uploader, 1 posts message 1, and 0 shows the no-location dialog. Messages 0 and 1
	 * arrive after a 500 ms delay, and uploader dismisses the progress dialog in both cases; the
	 * no-location path dismisses it itself.
	 */
	private class DoUpload extends Thread {
		public void run() {
			byte answer = UploadMultiPart();
			if (answer == 2) {
				uploader.sendEmptyMessageDelayed(0, 500);
			}
			if (answer == 1) {
				uploader.sendEmptyMessageDelayed(1, 500);
			}

			if (answer == 0) {
				Global.self.ConnecetToService();
				// Dialogs have to be created on the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Nothing was sent, so no reply will close the progress dialog.
						if (prog != null) {
							prog.dismiss();
							prog = null;
						}
						ShowNoLocDialog();
					}
				});

			}
		}
	}
}
