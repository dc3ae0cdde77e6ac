/*
 * Drives the app's profile through AppDriver against the test server. startAsUser registers a
 * seller, stores its token in the preferences and opens the main screen, and myAds then switches
 * the list to the user's own ads, category 13. option opens the menu behind the category image and
 * picks an item by index, and answer fills the text dialog that some items open. Each test checks
 * both what the app shows or keeps in SharedPreferences and what the server itself returns, and
 * stop in @After shuts the app and server down.
 */
package com.quavatia.zipla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatia.zipla.camera.CropActivity;
import com.quavatia.zipla.utils.Global;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile, renewing and discounting all my ads, and the old-ads reminder. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	AppDriver app = new AppDriver();
	/**
	 * Set by startAsUser: the server's key for this phone's user, used for direct getUserData
	 * calls.
	 */
	String token;

	@After
	public void stop() {
		app.stop();
	}

	SharedPreferences prefs() {
		// Global.self serves as the Context here, so these are the same preferences the app reads
		// and writes.
		return PreferenceManager.getDefaultSharedPreferences(Global.self);
	}

	/** A user of this phone with one ad, at the main screen. */
	MainActivity startAsUser() throws Exception {
		token = AppDriver.seller("this-phone");
		AppDriver.get("action=updateName&token=" + token + "&name=Noa");
		AppDriver.post(token, "Desk", "80", "1", 32.08, 34.78);
		// commit writes the token before the app starts, so the app starts as this user instead of
		// asking the server for a new token.
		prefs().edit().putString("Token", token).commit();
		return app.start(32.08, 34.78);
	}

	static void myAds(MainActivity main) {
		((View) main.findViewById(R.id.imgProfileImg).getParent()).performClick();
		// The profile image's parent is the clickable holder. The list counts as my ads only once
		// its category is 13 and a row has loaded, and the short idle lets the screen settle.
		AppDriver.waitFor("my ads", () -> Global.self.ItemsInList.GetCategoryToSearchBy() == 13
				&& AppDriver.titles().size() > 0);
		AppDriver.idle(200);
	}

	/** Picks an option of the profile picture's menu. */
	static void option(MainActivity main, int which) {
		// In these tests 0 takes a photo, 1 picks from the gallery, 2 renames, 3 sets the phone
		// and 4 deletes the picture.
		main.findViewById(R.id.imgcatagory).performClick();
		// Lets the click open the menu dialog before the latest dialog is looked up.
		AppDriver.idle(200);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		AppDriver.idle(100);
	}

	static void answer(String text) {
		// Expects the dialog's custom view to hold the EditText as its first child; the positive
		// button sends the text.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void nameAndPhoneAreChangedAndThePictureDeleted() throws Exception {
		app.startServer();
		MainActivity main = startAsUser();
		// The name given to the server and the one Desk ad posted in startAsUser.
		assertEquals("Noa", text(main, R.id.txtProfileName));
		assertEquals("1 ads published", text(main, R.id.txtAdsPublished));
		myAds(main);

		option(main, 2);
		answer("Noa Levi");
		AppDriver.waitFor("the new name", () -> text(main, R.id.txtProfileName).equals("Noa Levi"));
		// Asks the server directly, so the new name must have been sent and not only shown.
		assertTrue(AppDriver.get("action=getUserData&token=" + token).contains("<NAME>Noa Levi</NAME>"));

		option(main, 3);
		answer("+972 52 1112233");
		// The phone is checked only in the preferences, under USERPHONE.
		AppDriver.waitFor("the new phone", () -> "+972 52 1112233".equals(prefs().getString("USERPHONE", null)));

		AppDriver.get("action=deleteProfilePic&token=" + token); // no picture yet either way
		option(main, 4);
		// Deleting leaves USERPPIC set to Global.Picture_Filler rather than removing it.
		AppDriver.waitFor("the filler picture", () -> Global.Picture_Filler.equals(prefs().getString("USERPPIC", null)));
	}

	/** Answers the gallery's query for a picked picture with its file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test to the picked file. Every query, whatever its uri or projection, returns
		 * one row holding it in MediaStore's DATA column, so the app finds that file path for any
		 * picked URI on this authority.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// true marks the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	void cropAndUpload(CropActivity crop) {
		// Crop is called directly with a null argument. The activity finishing with RESULT_OK
		// marks a finished upload, after which USERPPIC must have changed and the server's user
		// data must name the new value.
		String before = prefs().getString("USERPPIC", null);
		crop.Crop(null);
		AppDriver.waitFor("the uploaded picture", () -> crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertNotEquals(before, prefs().getString("USERPPIC", null));
		assertTrue(AppDriver.get2("action=getUserData&token=" + token).contains(prefs().getString("USERPPIC", null)));
	}

	@Test
	public void aNewPictureComesFromTheCameraOrTheGallery() throws Exception {
		app.startServer();
		MainActivity main = startAsUser();
		myAds(main);

		option(main, 0);
		PostAdTest.takePhoto(main);
		Intent toCrop = shadowOf(main).peekNextStartedActivityForResult().intent;
		// The crop request carries the photo as a file: URI in its URI extra.
		assertTrue(toCrop.getStringExtra("URI").startsWith("file:"));
		CropActivity crop = AppDriver.next(main, CropActivity.class);
		cropAndUpload(crop);
		// Robolectric does not route the crop's result back, so it is handed to main by hand; main
		// then shows the new picture as a BitmapDrawable.
		shadowOf(main).receiveResult(toCrop, Activity.RESULT_OK, null);
		AppDriver.waitFor("the menu's picture", () -> ((ImageView) main.findViewById(R.id.imgProfileImg))
				.getDrawable() instanceof BitmapDrawable);

		option(main, 1);
		Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A picture from an app that gives no cursor for it opens nothing.
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://nowhere/images/7")));
		assertNull(shadowOf(main).getNextStartedActivity());
		File picked = new File(Global.self.getCacheDir(), "picked.jpg");
		Files.write(picked.toPath(), AppDriver.jpeg(300, 500));
		Gallery.path = picked.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		crop = AppDriver.next(main, CropActivity.class);
		cropAndUpload(crop);
		// The crop is square on the shorter side: 300 by 500 becomes 300 by 300.
		assertEquals(300, Global.self.BitmapToSave.getWidth());
		assertEquals(300, Global.self.BitmapToSave.getHeight());

		// With the server gone the upload fails, which is told, and the picture stays to try again.
		option(main, 0);
		PostAdTest.takePhoto(main);
		CropActivity again = AppDriver.next(main, CropActivity.class);
		// The server stops after the crop screen opens, so only the upload fails.
		app.stop();
		again.Crop(null);
		AppDriver.waitFor("the failure", () -> again.getString(R.string.Upload_Failed).equals(ShadowToast.getTextOfLatestToast()));
		// Not finishing keeps the crop open so the user can try again.
		assertFalse(again.isFinishing());
	}

	@Test
	public void renewAndDiscountAllChangeAllMyAds() throws Exception {
		app.startServer();
		MainActivity main = startAsUser();
		myAds(main);
		// The Desk's TIMESTAMP before renewing, read straight from the server.
		String before = AppDriver.field(AppDriver.get("action=getAds&lat=32.08&lon=34.78"), "TIMESTAMP");
		// Waits over a second so a renewal can give a different TIMESTAMP even if the server
		// counts whole seconds.
		Thread.sleep(1100);

		main.findViewById(R.id.hldrrefresh).performClick();
		// Confirms the renew question.
		DetailsTest.click(DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor("renewed ads", () -> !before.equals(
				AppDriver.field(AppDriver.get2("action=getAds&lat=32.08&lon=34.78"), "TIMESTAMP")));

		main.findViewById(R.id.hlddiscount).performClick();
		DetailsTest.click(DialogInterface.BUTTON_POSITIVE);
		// The discount takes 10% off: the Desk posted at 80 shows 72.
		AppDriver.waitFor("the discounted list", () -> "72".equals(
				Global.self.ItemsInList.getItem(AppDriver.position("Desk")).GetPrice()));
		// The reloaded list is still my ads.
		assertEquals(13, Global.self.ItemsInList.GetCategoryToSearchBy());
	}

	@Test
	public void oldAdsBringTheReminderUntilToldNotTo() throws Exception {
		app.startServer(-1); // every ad counts as old
		MainActivity main = startAsUser();
		AppDriver.idle(300);
		// The reminder shows by itself at start-up, since the Desk counts as old.
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.old_Ads_popup_Message), shadowOf(reminder).getMessage());
		((CheckBox) shadowOf(reminder).getView()).setChecked(true);
		// The reminder's whole view is the checkbox; ticking it and confirming opens my ads with
		// the old Desk.
		DetailsTest.click(DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor("my ads", () -> Global.self.ItemsInList.GetCategoryToSearchBy() == 13
				&& AppDriver.titles().equals(Arrays.asList("Desk")));

		// Forgets the dialogs shown so far, so the second start is judged alone.
		ShadowAlertDialog.reset();
		// Starts again with the same preferences, where the ticked box keeps the reminder from
		// showing.
		app.start(32.08, 34.78);
		AppDriver.idle(300);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
