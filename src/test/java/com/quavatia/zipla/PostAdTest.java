/*
 * Robolectric tests of posting an ad, from the photo to the upload, and of editing and removing
 * one's own ads. takePhoto plays the camera app: it writes a 640 x 480 JPEG to the file named in
 * the pending capture intent and returns RESULT_OK. filledForm runs main screen, crop, form, fills
 * the required fields and picks the first category. expectToast presses Upload and checks which
 * missing field the form reports first. The tests then read the server's copy of each ad through
 * AppDriver.
 */
package com.quavatia.zipla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavatia.zipla.camera.CropActivity;
import com.quavatia.zipla.camera.CustomImageView;
import com.quavatia.zipla.camera.ImagePreview;
import com.quavatia.zipla.camera.RequestDetails;
import com.quavatia.zipla.utils.Global;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting a new ad, then editing, previewing and removing it. */
@RunWith(RobolectricTestRunner.class)
public class PostAdTest {
	AppDriver app = new AppDriver();

	@After
	public void stop() {
		app.stop();
	}

	/** The camera app answers with a 640 x 480 photo. */
	static void takePhoto(Activity asker) throws Exception {
		// Peeking leaves the intent pending, so receiveResult below can answer that same request.
		Intent camera = shadowOf(asker).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo is written where the app asked the camera to put it.
		Files.write(new File(output.getPath()).toPath(), AppDriver.jpeg(640, 480));
		shadowOf(asker).receiveResult(camera, Activity.RESULT_OK, null);
	}

	static void set(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void expectToast(RequestDetails form, int message) {
		form.Upload(null);
		assertEquals(form.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/** The upload form, filled in, for a photo taken from the main screen. */
	static RequestDetails filledForm(MainActivity main) throws Exception {
		main.OpenCamera(null);
		CropActivity crop = AppDriver.next(main, CropActivity.class);
		takePhoto(crop);
		crop.Crop(null);
		RequestDetails form = AppDriver.next(crop, RequestDetails.class);
		set(form, R.id.edtTitle, "Lamp");
		set(form, R.id.edtPrice, "12");
		set(form, R.id.edtPub_Name, "Avi");
		set(form, R.id.edtPub_Phone, "0527654321");
		form.ShowCatalog(null);
		// Picks the first category in the list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return form;
	}

	@Test
	public void anUploadThatFailsIsToldAsFailed() throws Exception {
		app.startServer();
		RequestDetails form = filledForm(app.start(32.08, 34.78));
		// With the server stopped before Upload, the request fails.
		app.stop(); // the server is gone
		form.Upload(null);
		AppDriver.waitFor("the failure", () -> form.getString(R.string.Upload_Failed).equals(ShadowToast.getTextOfLatestToast()));
		// After a failure the progress dialog must not stay up.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withoutALocationFixTheUploadSaysSoAndFreesTheScreen() throws Exception {
		app.startServer();
		RequestDetails form = filledForm(app.start(0, 34.78)); // a latitude of 0 counts as no fix
		form.Upload(null);
		// The progress dialog Upload opened, captured before the no-location dialog replaces it as
		// the latest.
		Dialog progress = ShadowDialog.getLatestDialog();
		AppDriver.waitFor("the no-location dialog", () -> form.getString(R.string.No_Loc_Content)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(progress.isShowing());
	}

	@Test
	public void theCropViewMadeInCodeDarkensOnlyTheBandsOfItsShape() {
		CustomImageView view = new CustomImageView(Global.self);
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		view.layout(0, 0, 400, 300);
		view.draw(canvas);
		// 50 is half of the 100 px by which the long side exceeds the short one; turned upright,
		// the bands move from X to Y.
		assertEquals(50, view.GetMaxDiffX());
		view.layout(0, 0, 300, 400); // turned upright
		view.draw(canvas);
		assertEquals(0, view.GetMaxDiffX());
		assertEquals(50, view.GetMaxDiffY());
	}

	@Test
	public void aPhotoIsCroppedCheckedUploadedAndOfferedForSharing() throws Exception {
		app.startServer();
		MainActivity main = app.start(32.08, 34.78);

		main.OpenCamera(null);
		CropActivity crop = AppDriver.next(main, CropActivity.class);
		takePhoto(crop);
		crop.Crop(null);
		// A 640 x 480 photo comes out of the crop 480 x 480, a square on its shorter side.
		assertEquals(480, Global.self.BitmapToSave.getWidth());
		assertEquals(480, Global.self.BitmapToSave.getHeight());
		assertTrue(crop.isFinishing());
		Intent toForm = shadowOf(crop).peekNextStartedActivity();
		// The crop screen forwards its result, so what the form returns reaches the main screen.
		assertTrue((toForm.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertTrue(new File(toForm.getStringExtra("FilePath")).getName().equals("SacledPic.jpg"));
		RequestDetails form = AppDriver.next(crop, RequestDetails.class);

		// Each press finds the next missing field, in order: title, price, name, category, phone.
		expectToast(form, R.string.No_Title);
		set(form, R.id.edtTitle, "Kids bike");
		expectToast(form, R.string.No_Price);
		// Ticking free meets the price rule and posts a price of 0.
		form.CheckFree(form.findViewById(R.id.imgFavorite));
		expectToast(form, R.string.No_Name);
		set(form, R.id.edtPub_Name, "Avi");
		expectToast(form, R.string.No_Category);
		form.ShowCatalog(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// Picking item 4 shows the kids category on the button; it is saved as category 7.
		assertEquals(form.getString(R.string.kids_catagory), ((Button) form.findViewById(R.id.spinner1)).getText());
		expectToast(form, R.string.No_Phone);
		set(form, R.id.edtPub_Phone, "0527654321");
		form.ChangeCurrency(form.findViewById(R.id.btnCurrency));
		// Item 2 sets the currency, saved as "£".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		// The server is slow to answer, so the upload's own acknowledgement comes first.
		synchronized (app.server) {
			form.Upload(null);
			AppDriver.idle(700);
		}
		AppDriver.waitFor("the question to share", () -> form.getString(R.string.askIfToSahreMessage)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The form ends with RESULT_OK before the user answers the share question.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		// With specialFilter=myown and this phone's token, the server returns only this phone's
		// ads.
		String mine = AppDriver.get("action=getAds&lat=32.08&lon=34.78&specialFilter=myown&token="
				+ android.preference.PreferenceManager.getDefaultSharedPreferences(Global.self).getString("Token", null));
		assertEquals("Kids bike", AppDriver.field(mine, "DESCRIPTION"));
		assertEquals("0", AppDriver.field(mine, "PRICE"));
		assertEquals("£", AppDriver.field(mine, "CURRENCY"));
		assertEquals("7", AppDriver.field(mine, "CATEGORY"));
		assertEquals("Avi", AppDriver.field(mine, "PUBLISHER_NAME"));
		try (java.io.InputStream picture = new java.net.URL(AppDriver.BASE + AppDriver.field(mine, "PIC_FILENAM")).openStream()) {
			assertTrue(picture.readAllBytes().length > 0);
		}
		assertEquals(Arrays.asList("Kids bike"), AppDriver.titles());
		// The list then shows only the user's own ads, under category 13.
		assertEquals(13, Global.self.ItemsInList.GetCategoryToSearchBy());

		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent sms = shadowOf(form).getNextStartedActivity();
		assertTrue(sms.getStringExtra("sms_body").contains("share?adID="));
	}

	@Test
	public void myAdIsSavedPreviewedAndRemoved() throws Exception {
		app.startServer();
		String token = AppDriver.seller("this-phone");
		AppDriver.get("action=updateName&token=" + token + "&name=Noa");
		AppDriver.post(token, "Desk", "80", "1", 32.08, 34.78);
		AppDriver.post(token, "Chair", "20", "1", 32.08, 34.78);
		// Storing the seller's token as this phone's own makes the app see Desk and Chair as its
		// own ads.
		android.preference.PreferenceManager.getDefaultSharedPreferences(Global.self).edit().putString("Token", token).commit();
		MainActivity main = app.start(32.08, 34.78);

		((android.view.View) main.findViewById(R.id.imgProfileImg).getParent()).performClick(); // the header: my ads
		AppDriver.waitFor("my ads", () -> Global.self.ItemsInList.GetCategoryToSearchBy() == 13
				&& AppDriver.titles().size() == 2);

		AppDriver.list(main).performItemClick(null, AppDriver.position("Desk"), 0);
		AppDriver.idle(100);
		RequestDetails form = AppDriver.next(main, RequestDetails.class);
		assertEquals("Desk", ((EditText) form.findViewById(R.id.edtTitle)).getText().toString());
		// Tapping one's own ad opens it in the form to edit, with the publish button hidden.
		assertEquals(android.view.View.GONE, form.findViewById(R.id.btnPublish).getVisibility());

		set(form, R.id.edtTitle, "Oak desk");
		set(form, R.id.edtPrice, "70");
		form.PressImage(null);
		ActivityController<ImagePreview> preview = AppDriver.shown(form, ImagePreview.class);
		assertEquals("Oak desk", ((TextView) preview.get().findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("$ 70", ((TextView) preview.get().findViewById(R.id.txtViews)).getText().toString());
		preview.pause().stop().destroy(); // as the system does on a turn, before its map is added
		// Idling past both map delays after the preview is destroyed means those delayed steps
		// must cope with an ended activity.
		AppDriver.idle(2500);

		form.CheckFree(form.findViewById(R.id.imgFavorite));
		set(form, R.id.edtPub_Phone, "+972 50 1234567");
		form.Save(null);
		AppDriver.waitFor("the saved ad", () -> AppDriver.titles().contains("Oak desk"));
		assertTrue(form.isFinishing());
		String saved = AppDriver.get("action=getAds&lat=32.08&lon=34.78");
		// Cut from the edited ad onward, so the field reads come from this ad and not from others
		// before it.
		saved = saved.substring(saved.indexOf("<DESCRIPTION>Oak desk"));
		assertEquals("0", AppDriver.field(saved, "PRICE"));
		assertEquals("+972 50 1234567", AppDriver.field(saved, "PUBLISHER_PHONE"));

		AppDriver.list(main).performItemClick(null, AppDriver.position("Chair"), 0);
		AppDriver.idle(100);
		RequestDetails chair = AppDriver.next(main, RequestDetails.class);
		chair.Remove(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // sold
		AppDriver.waitFor("the sold ad to go", () -> AppDriver.titles().equals(Arrays.asList("Oak desk")));
		// The saved count of ads drops from 2 to 1 after the sold ad is removed.
		assertEquals("1", android.preference.PreferenceManager.getDefaultSharedPreferences(Global.self)
				.getString("NUMBEROFADS", null));
		assertFalse(AppDriver.get("action=getAds&lat=32.08&lon=34.78").contains("Chair"));
	}
}
