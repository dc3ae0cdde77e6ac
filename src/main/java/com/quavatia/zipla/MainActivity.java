/*
 * Hosts the menu fragment (FragOne) and the list fragment (FragTwo) and relays messages between
 * them through their CallBack handlers, while the list reaches the activity through the Reciver
 * handler handed over in onCreate. Reciver opens the detail screen for a tapped ad, the camera or
 * the gallery. onActivityResult sends photos on to CropActivity and, on an OK result, asks the
 * menu to reload the profile with code 0x100E. For 250 ms after creation the back key cannot close
 * the screen, and at the end of that delay a one-time popup about old ads may appear.
 */
package com.quavatia.zipla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.quavatia.zipla.camera.CropActivity;
import com.quavatia.zipla.camera.RequestDetails;
import com.quavatia.zipla.utils.Global;

import java.io.File;

public class MainActivity extends Activity {
	FragOne MenuFragment;
	FragTwo ListFragment;
	boolean MenuOpen = false;

	/**
	 * Request codes for startActivityForResult.
	 */
	final int AdDetails = 0x1001;
	final int OpenGalley = 0x1002;
	final int OpenCamera = 0x1003;
	final int TAKE_PICTURE = 0x1004;
	final int UPLOAD_PICTURE = 0x1005;
	final int UPDATE_PROFILE_PIC = 0x1006;

	/**
	 * Back can close the activity only while this is true; onCreate clears it and EnableClose sets
	 * it again 250 ms later.
	 */
	boolean b_enableClose = true;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes SacledPic.jpg from a folder named after the package on external storage, if the
		// file exists.
		String tempFilePath = Environment.getExternalStorageDirectory() + "/"
				+ getPackageName() + "/SacledPic.jpg";
		File savedPic = new File(tempFilePath);
		if (savedPic.exists())
			savedPic.delete();

	}

	/**
	 * Runs from the delayed message posted in onCreate: it re-enables closing and then tries to
	 * show the old-ads popup.
	 */
	Handler EnableClose = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			b_enableClose = true;
			showOldPopUp(MainActivity.this);
		}
	};

	private void OpenProfileScreen() {

		// Sends category "13" to both fragments; FragOne has no case for 13, so its labels all
		// return to dark blue, and the list fragment receives the same value.
		Message msg = MenuFragment.CallBack.obtainMessage(
				Global.Notify_Catagory_Search, "13");
		MenuFragment.CallBack.sendMessage(msg);
		ListFragment.CallBack
				.obtainMessage(Global.Notify_Catagory_Search, "13")
				.sendToTarget();
	}

	/**
	 * The dialog shows at most once per setting of Global.self.g_ShowOldPopUp, because the flag is
	 * cleared before it is built, and never once DontShowAgian is saved as true. Since that case
	 * returns early, the checkbox always starts unchecked. OK saves the checkbox state with a
	 * synchronous commit and then opens the profile view.
	 */
	public void showOldPopUp(Context context) {

		SharedPreferences ProfileData = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean DontShowAgian = ProfileData.getBoolean("DontShowAgian", false);

		if (!Global.self.g_ShowOldPopUp || DontShowAgian)
			return;

		Global.self.g_ShowOldPopUp = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.old_Ads_popup_Title);
		builder.setMessage(R.string.old_Ads_popup_Message);

		// Setup a CheckBox dialog
		final CheckBox chkDontShowAgian = new CheckBox(context);
		chkDontShowAgian.setText(R.string.old_Ads_popup_CheckBoc);
		chkDontShowAgian.setChecked(DontShowAgian);
		builder.setView(chkDontShowAgian);

		// Add action buttons
		builder.setPositiveButton(R.string.old_Ads_popup_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences ProfileData = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor edit = ProfileData.edit();
						edit.putBoolean("DontShowAgian",
								chkDontShowAgian.isChecked());
						edit.commit();
						OpenProfileScreen();
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	Handler Reciver = new Handler() {
		public void dispatchMessage(Message msg) {
			// 0xff00 is tested on its own, apart from the chain below; codes 1 and 0 exclude each
			// other, 1 storing the menu state carried as a Boolean in msg.obj and 0 opening an ad.
			if (msg.what == 0xff00) {
				View currentFocus = getCurrentFocus();
				if (currentFocus != null) {
					currentFocus.clearFocus();
				}
			}

			if (msg.what == 1)
				MenuOpen = (Boolean) msg.obj;
			else if (msg.what == 0) {
				Bundle data = msg.getData();

				Intent ShowFullScreen;

				// Ads with a "Mine" key open RequestDetails, which also gets "Mine"; all others
				// open ShowImageOnLargeScreen. Missing int extras arrive as 0 and a missing
				// Favorite as false.
				if (data.getString("Mine") != null) {
					ShowFullScreen = new Intent(MainActivity.this,
							RequestDetails.class);
					ShowFullScreen.putExtra("Mine", "Mine");
				} else {
					ShowFullScreen = new Intent(MainActivity.this,
							ShowImageOnLargeScreen.class);
				}

				ShowFullScreen.putExtra("ImgUrl", data.getString("ImgUrl"));
				ShowFullScreen.putExtra("Title", data.getString("Title"));
				ShowFullScreen.putExtra("Price", data.getString("Price"));
				ShowFullScreen.putExtra("Dist", data.getString("Dist"));
				ShowFullScreen.putExtra("DriveMethod",
						data.getInt("DriveMethod"));
				ShowFullScreen.putExtra("Lat", data.getString("Lat"));
				ShowFullScreen.putExtra("Lon", data.getString("Lon"));
				ShowFullScreen.putExtra("Phone", data.getString("Phone"));
				ShowFullScreen.putExtra("Name", data.getString("Name"));
				ShowFullScreen
						.putExtra("TIMESTAMP", data.getString("TIMESTAMP"));
				ShowFullScreen.putExtra("ItemID", data.getString("ItemID"));

				ShowFullScreen.putExtra("Favorite",
						data.getBoolean("Favorite", false));

				ShowFullScreen.putExtra("Currency", data.getString("Currency"));
				ShowFullScreen.putExtra("Category", data.getString("Category"));

				ShowFullScreen.putExtra("ItemIndex", data.getInt("ItemIndex"));

				startActivityForResult(ShowFullScreen, AdDetails);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}

			if (msg.what == 2) {
				// Any old Pic.jpg at the root of external storage is deleted first, and its Uri is
				// kept in Global.self.imageUri because the TAKE_PICTURE result handling reads it
				// from there, not from the returned Intent.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				File photo = new File(Environment.getExternalStorageDirectory(),
						"Pic.jpg");
				if (photo.exists())
					photo.delete();

				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
				Global.self.imageUri = Uri.fromFile(photo);
				startActivityForResult(intent, TAKE_PICTURE);
			}

			if (msg.what == 3) {
				Intent i = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, OpenGalley);
			}

			// Code 4 forwards 0x100E so the menu fragment reloads the profile.
			if (msg.what == 4)
				MenuFragment.CallBack.sendEmptyMessage(0x100E);

			if (msg.what == Global.Notify_Clear_Catagory)
				MenuFragment.CallBack
						.sendEmptyMessage(Global.Notify_Clear_Catagory);

		}
	};

	/**
	 * Drops the search string and tells the list to clear its search, as Home and ClearSearch do.
	 */
	Handler LowMemHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			Log.d("LowMemHandler", "Handler");

			Global.self.ItemsInList.ClearSearchString();
			Message m = ListFragment.CallBack
					.obtainMessage(Global.Notify_Clear_Search);
			m.sendToTarget();
		};
	};

	// *********************** Click Functinos
	// **********************************
	public void refresh(View v) {
	}

	public void Home(View v) {
		Global.self.ItemsInList.ClearSearchString();
		Message m = ListFragment.CallBack
				.obtainMessage(Global.Notify_Clear_Search);
		m.sendToTarget();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Global.self.m_adSdk.onStart(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == UPLOAD_PICTURE) {
			Log.d("ProfileBug", "UPLOAD_PICTURE");
			if (resultCode == Activity.RESULT_OK) {
				Log.d("ProfileBug", "RESULT_OK");
				MenuFragment.CallBack.sendEmptyMessage(0x100E);
				Global.self.ItemsInList.notifyDataSetChanged();
			}
		}

		if (requestCode == AdDetails) {
			// Global.HOME clears the search; any other result, cancel included, only redraws the
			// list.
			if (resultCode == Global.HOME) {
				Message m = ListFragment.CallBack
						.obtainMessage(Global.Notify_Clear_Search);
				m.sendToTarget();
			} else {
				Global.self.ItemsInList.notifyDataSetChanged();
			}
		}

		// The content Uri is resolved to a file path via the DATA column, and CropActivity
		// receives that path. No result is awaited. A provider that
		// gives no cursor, no row or no DATA column gives no path, and nothing opens.
		if (requestCode == OpenGalley && resultCode == Activity.RESULT_OK) {
			Uri selectedImage = data.getData();
			Intent crop = new Intent(MainActivity.this, CropActivity.class);

			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			String picturePath = null;
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (cursor.moveToFirst() && columnIndex != -1)
					picturePath = cursor.getString(columnIndex);
				cursor.close();
			}

			if (picturePath != null) {
				crop.putExtra("URI", picturePath);
				crop.putExtra("PROFILE", true);
				startActivity(crop);
			}
		}

		if (requestCode == TAKE_PICTURE) {
			Log.d("ProfileBug", "TAKE_PICTURE");
		}

		if (requestCode == TAKE_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d("ProfileBug", "RESULT_OK");
				Intent crop = new Intent(MainActivity.this, CropActivity.class);
				// The camera path passes a Uri string under "URI" while the gallery path passes a
				// file path, so CropActivity receives both forms under one key.
				crop.putExtra("URI", Global.self.imageUri.toString());
				crop.putExtra("PROFILE", true);
				// The crop result returns as UPDATE_PROFILE_PIC, whose OK reloads the menu
				// profile.
				startActivityForResult(crop, UPDATE_PROFILE_PIC);
			}
		}

		if (requestCode == UPDATE_PROFILE_PIC) {
			if (resultCode == Activity.RESULT_OK) {
				MenuFragment.CallBack.sendEmptyMessage(0x100E);
			}
		}
	};

	// **************** Activity functions ***********************
	public void CatSearch(View v) {
		// The view's tag must be a String holding a category number, because FragOne parses it; a
		// tag of "5" highlights the books label. The search string is cleared before the list
		// receives the category.
		Message msg = MenuFragment.CallBack.obtainMessage(
				Global.Notify_Catagory_Search, v.getTag());
		MenuFragment.CallBack.sendMessage(msg);

		Global.self.ItemsInList.ClearSearchString();
		ListFragment.CallBack.obtainMessage(Global.Notify_Catagory_Search,
				v.getTag()).sendToTarget();
	}

	public void ClearSearch(View v) {
		Global.self.ItemsInList.ClearSearchString();
		Message m = ListFragment.CallBack
				.obtainMessage(Global.Notify_Clear_Search);
		m.sendToTarget();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// Both fragments come from the layout, and the list gets Reciver right away so its
		// messages reach this activity.
		ListFragment = (FragTwo) getFragmentManager().findFragmentById(
				R.id.fragment3);

		MenuFragment = (FragOne) getFragmentManager().findFragmentById(
				R.id.fragment1);

		ListFragment.SetHolder(Reciver);
		Global.self.m_adSdk.prepare(this);

		b_enableClose = false;
		EnableClose.sendEmptyMessageDelayed(0, 250);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back with the menu still recorded as open asks the list to close it.
		if (MenuOpen) {
			Message msg = ListFragment.CallBack
					.obtainMessage(Global.Notify_Close_Menu);
			msg.sendToTarget();
		}

		Global.self.m_adSdk.onStart(this);

	}

	// ***************************************************************
	public void OpenCamera(View v) {
		// Only a stored name equal to Global.Name_Filler waits for an UPLOAD_PICTURE result, whose
		// OK reloads the profile and redraws the list. A missing USERNAME reads as the "me" string
		// and takes the other path unless that string equals the filler.
		SharedPreferences ProfileData = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String storedProfName = ProfileData.getString("USERNAME",
				getString(R.string.me));

		Intent takepic = new Intent(MainActivity.this, CropActivity.class);

		if (storedProfName.equals(Global.Name_Filler))
			startActivityForResult(takepic, UPLOAD_PICTURE);
		else
			startActivity(takepic);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key opens the list's slide menu instead; returning false keeps the system
		// options menu hidden.
		Message msg = ListFragment.CallBack
				.obtainMessage(Global.Notify_Open_Menu);
		msg.sendToTarget();

		return false;
	}

	// back Button Interception
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the menu open, back closes it and is consumed. Otherwise, once closing is enabled,
		// old data is cleared, the list gets code 0x9919, and default handling follows; in the
		// first 250 ms back is consumed and does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (MenuOpen) {
				Message msg = ListFragment.CallBack
						.obtainMessage(Global.Notify_Close_Menu);
				msg.sendToTarget();

			} else {
				if (b_enableClose) {
					Global.self.ClearOldData(this);
					ListFragment.CallBack.sendEmptyMessage(0x9919);
					return super.onKeyDown(keyCode, event);
				} else {
					return true;
				}
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		Log.d("Main", "Low memory");

		// The same cleanup as when closing with back.
		Global.self.ClearOldData(this);
	}

}
