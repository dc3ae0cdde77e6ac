/*
 * Robolectric tests of an ad's details screen and the screens it leads to: the publisher's other
 * ads, the favourite star, call, SMS, share, report and the map. seed posts three ads by one
 * seller at rising distances and starts the main screen; open taps a title in the list, keeps the
 * started details activity in shown and waits until the publisher's profile and the delayed map
 * are ready. The fields main and shown tie these steps together, and each open replaces shown.
 * Alert dialogs are answered with click, which always acts on the dialog shown most recently.
 */
package com.quavatia.zipla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatia.zipla.utils.Global;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** An ad's details, favourite, contact, share, report and map. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
	AppDriver app = new AppDriver();

	@After
	public void stop() {
		app.stop();
	}

	MainActivity main;
	ActivityController<ShowImageOnLargeScreen> shown;

	/** Opens the ad of that title from the list. */
	ShowImageOnLargeScreen open(String title) {
		// Only the adapter position is used: it comes from the title, and the view is null and the
		// id 0.
		AppDriver.list(main).performItemClick(null, AppDriver.position(title), 0);
		AppDriver.idle(100);
		shown = AppDriver.shown(main, ShowImageOnLargeScreen.class);
		ShowImageOnLargeScreen details = shown.get();
		// userProfile is set once the publisher's other ads have loaded; the idle after it then
		// covers both map delays.
		AppDriver.waitFor("the publisher's other ads", () -> details.userProfile != null);
		AppDriver.idle(2500); // the map is added after 750 ms and set up 1500 ms later
		return details;
	}

	void seed() throws Exception {
		app.startServer();
		String seller = AppDriver.seller("seller");
		// About 140 m from the user, while Lamp and Rug are much further away; all three belong to
		// the same seller.
		AppDriver.post(seller, "Sofa", "100", "1", 32.081, 34.781);
		AppDriver.post(seller, "Lamp", "15", "1", 32.2, 34.9);
		AppDriver.post(seller, "Rug", "0", "1", 32.3, 34.9);
		main = app.start(32.08, 34.78);
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Presses a button of the most recent alert dialog, then idles 100 ms so the action it starts
	 * can run.
	 */
	static void click(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		AppDriver.idle(100);
	}

	@Test
	public void theDetailsShowTheAdAndThePublishersOtherAds() throws Exception {
		seed();
		ShowImageOnLargeScreen details = open("Sofa");

		assertEquals("Sofa", text(details, R.id.txtTitle));
		assertEquals("$ 100", text(details, R.id.txtViews));
		assertEquals("Dana", text(details, R.id.txtpublishername));
		assertEquals("Dana", text(details, R.id.txtpublishername2));
		assertEquals("1 min", text(details, R.id.txtTime));
		AppDriver.waitFor("the picture", () -> ((ImageView) details.findViewById(R.id.imgFullScreen)).getDrawable() != null);
		assertTrue(((ImageView) details.findViewById(R.id.imgFullScreen)).getDrawable() instanceof BitmapDrawable);
		// Opening the ad once makes the server count one view.
		assertTrue(AppDriver.get("action=getAds&lat=32.08&lon=34.78").contains("<VIEWS>1</VIEWS>"));

		LinearLayout others = (LinearLayout) details.findViewById(R.id.scrollholder);
		// The seller's two other ads, Lamp and Rug, without the Sofa that is open.
		assertEquals(2, details.userProfile.getAdNumber());
		View rug = others.getChildAt(0);
		assertEquals("Rug", ((TextView) rug.findViewById(R.id.txtTitle)).getText().toString());
		rug.performClick();
		// A tap on another of the publisher's ads opens the inner details screen, which shows that
		// ad.
		showImageOnLargeScreenInner inner = AppDriver.next(details, showImageOnLargeScreenInner.class);
		assertEquals("Rug", text(inner, R.id.txtTitle));
		assertEquals(main.getString(R.string.Upload_Free), text(inner, R.id.txtViews));
	}

	@Test
	public void thePublishersOtherAdsComeInPagesAsTheUserScrolls() throws Exception {
		app.startServer();
		String seller = AppDriver.seller("seller");
		for (int i = 0; i < 23; i++)
			AppDriver.post(seller, "Ad " + i, "5", "1", 32.08, 34.78);
		main = app.start(32.08, 34.78);
		ShowImageOnLargeScreen details = open("Ad 22");
		LinearLayout others = (LinearLayout) details.findViewById(R.id.scrollholder);
		// Opening Ad 22 leaves 22 others; only the first page of 20 comes in, with a loading row
		// after it.
		assertEquals(21, others.getChildCount()); // 20 ads and the loading row
		AppDriver.leaveAndReturn(shown); // the pages shown stay as they were
		assertEquals(21, others.getChildCount());

		android.widget.ScrollView scroll = (android.widget.ScrollView) details.findViewById(R.id.scrollView1);
		// Scrolls to the bottom of the rows before the drag, so the drag goes past the end and
		// asks for the next page.
		scroll.scrollTo(0, others.getBottom());
		AppDriver.idle(100);
		BrowseTest.drag(scroll, 100, 400, 100, 100);
		AppDriver.waitFor("the next page", () -> others.getChildCount() == 23); // and the loading row
		// The next two ads come in after the first 20, and the second of them, at index 21, is Ad
		// 0; the loading row stays last.
		assertEquals("Ad 0", ((TextView) others.getChildAt(21).findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void theStarMarksAFavouriteOnTheServerTheScreenAndTheList() throws Exception {
		seed();
		ShowImageOnLargeScreen details = open("Sofa");
		ImageView star = (ImageView) details.findViewById(R.id.imgFavorite);

		// The star is a toggle: one tap marks the ad, on the screen and in the shared adapter too.
		details.MarkAsFav(star);
		AppDriver.waitFor("the yellow star", () -> image(star) == R.drawable.add_favorite_yellow);
		assertTrue(Global.self.ItemsInList.getItem(AppDriver.position("Sofa")).GetFavoriate());

		// The favourites label makes the list show only the marked ads.
		main.findViewById(R.id.txtFav).performClick();
		AppDriver.waitFor("the favourites", () -> AppDriver.titles().equals(Arrays.asList("Sofa")));

		ShowImageOnLargeScreen again = open("Sofa");
		ImageView star2 = (ImageView) again.findViewById(R.id.imgFavorite);
		assertEquals(R.drawable.add_favorite_yellow, image(star2));
		// A second tap takes the mark off again: the star turns grey and the adapter's flag is
		// cleared.
		again.MarkAsFav(star2);
		AppDriver.waitFor("the grey star", () -> image(star2) == R.drawable.add_favorite);
		assertFalse(Global.self.ItemsInList.getItem(AppDriver.position("Sofa")).GetFavoriate());
		AppDriver.leaveAndReturn(shown); // from the map: the star stays as the user left it
		assertEquals(R.drawable.add_favorite, image(star2));

		// The star of a publisher's other ad, on the inner details screen.
		((LinearLayout) again.findViewById(R.id.scrollholder)).getChildAt(0).performClick();
		showImageOnLargeScreenInner inner = AppDriver.next(again, showImageOnLargeScreenInner.class);
		ImageView star3 = (ImageView) inner.findViewById(R.id.imgFavorite);
		inner.MarkAsFav(star3);
		AppDriver.waitFor("the inner yellow star", () -> image(star3) == R.drawable.add_favorite_yellow);
		// The token kept under "Token" in the default shared preferences names this phone to the
		// server, so it can be used to ask for its favourites.
		String token = android.preference.PreferenceManager.getDefaultSharedPreferences(Global.self).getString("Token", null);
		assertTrue(AppDriver.get("action=getFavorites&token=" + token).contains("Rug"));

		// Opened again as a favourite, taken off, then back from the map: the next tap adds it.
		main.Home(null);
		AppDriver.waitFor("all ads", () -> AppDriver.titles().size() == 3);
		ShowImageOnLargeScreen third = open("Sofa");
		((LinearLayout) third.findViewById(R.id.scrollholder)).getChildAt(0).performClick();
		ActivityController<showImageOnLargeScreenInner> innerAgain = AppDriver.shown(third, showImageOnLargeScreenInner.class);
		ImageView star4 = (ImageView) innerAgain.get().findViewById(R.id.imgFavorite);
		// Rug was marked on the inner screen earlier, so its star opens yellow.
		assertEquals(R.drawable.add_favorite_yellow, image(star4));
		innerAgain.get().MarkAsFav(star4);
		AppDriver.waitFor("the inner grey star", () -> image(star4) == R.drawable.add_favorite);
		// Leaving and coming back must keep the grey star the user chose, not reload the old
		// yellow state.
		AppDriver.leaveAndReturn(innerAgain);
		assertEquals(R.drawable.add_favorite, image(star4));
		// Since the star is still grey, this tap adds Rug again and does not take it off.
		innerAgain.get().MarkAsFav(star4);
		AppDriver.waitFor("the inner yellow star again", () -> image(star4) == R.drawable.add_favorite_yellow);
		assertTrue(AppDriver.get("action=getFavorites&token=" + token).contains("Rug"));
	}

	@Test
	public void callAsksFirstAndSmsCarriesTheMeetText() throws Exception {
		seed();
		ShowImageOnLargeScreen details = open("Sofa");

		// Call asks first: the call intent starts only after the positive button.
		details.Call(null);
		click(DialogInterface.BUTTON_POSITIVE);
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0501234567", call.getDataString());

		details.SMS(null);
		// SMS asks nothing: its intent is the next one started.
		Intent sms = shadowOf(details).getNextStartedActivity();
		assertEquals("sms:0501234567", sms.getDataString());
		assertEquals("Hi, I saw your ad \"Sofa\". When can we meet?", sms.getStringExtra("sms_body"));
	}

	@Test
	public void eachShareCarriesTheAdsLink() throws Exception {
		seed();
		String id = Global.self.ItemsInList.getItem(AppDriver.position("Sofa")).GetUID();
		// The link every share must carry, built from the ad's UID.
		String link = AppDriver.BASE + "share?adID=" + id + "&lang=en";
		ShowImageOnLargeScreen details = open("Sofa");

		// Option 0 carries the link in sms_body, option 2 in the intent's data, URL-encoded, and
		// the rest in EXTRA_TEXT. A chooser is first unwrapped to the intent inside it.
		for (int option = 0; option < 4; option++) {
			details.Share(null);
			AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(choice).clickOnItem(option);
			Intent shared = shadowOf(details).getNextStartedActivity();
			if (Intent.ACTION_CHOOSER.equals(shared.getAction()))
				shared = shared.getParcelableExtra(Intent.EXTRA_INTENT);
			String carried = option == 0 ? shared.getStringExtra("sms_body")
					: option == 2 ? shared.getDataString() : shared.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(option + ": " + carried, carried.contains(option == 2 ? java.net.URLEncoder.encode(link, "UTF-8") : link));
		}
	}

	@Test
	public void aConfirmedReportReachesTheServer() throws Exception {
		seed();
		String id = Global.self.ItemsInList.getItem(AppDriver.position("Sofa")).GetUID();
		ShowImageOnLargeScreen details = open("Sofa");

		details.Report(null);
		// The negative button drops the report: after 300 ms the server still has none.
		click(DialogInterface.BUTTON_NEGATIVE);
		AppDriver.idle(300);
		assertEquals(0, app.reports(id));

		details.Report(null);
		click(DialogInterface.BUTTON_POSITIVE);
		// reports throws a checked reflection exception, which the lambda must wrap to throw.
		AppDriver.waitFor("the report", () -> {
			try {
				return app.reports(id) == 1;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * The map is read from the text of the holder's last child, which these tests cast to a
	 * TextView.
	 */
	static String map(ViewGroup holder) {
		return ((TextView) holder.getChildAt(holder.getChildCount() - 1)).getText().toString();
	}

	@Test
	public void theMapShowsTheAdAndTheFullMapFramesItAndTheUser() throws Exception {
		seed();
		ShowImageOnLargeScreen details = open("Sofa");
		ViewGroup box = (ViewGroup) details.findViewById(R.id.tblSearch);
		// The small map puts its marker on the Sofa's own position.
		assertTrue(map(box), map(box).contains("marker 32.08100,34.78100"));

		box.getChildAt(box.getChildCount() - 1).performClick();
		// Peeked, not taken, so the same intent can later carry MapWindow's result back to the
		// details screen.
		Intent opened = shadowOf(details).peekNextStartedActivity();
		MapWindow full = AppDriver.next(details, MapWindow.class);
		AppDriver.idle(700);
		ViewGroup fullMap = (ViewGroup) full.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		String shown = map(fullMap);
		assertTrue(shown, shown.startsWith("Map: bounds "));
		// For text such as "Map: bounds 32.07,34.77 to 32.09,34.79", splitting on " to " or ","
		// gives south, west, north, east.
		String[] corners = shown.substring("Map: bounds ".length(), shown.indexOf('\n')).split(" to |,");
		// The bounds must take in both the user, at 32.08,34.78, and the ad, at 32.081,34.781.
		assertTrue(shown, Double.parseDouble(corners[0]) < 32.08 && Double.parseDouble(corners[2]) > 32.081);
		assertTrue(shown, Double.parseDouble(corners[1]) < 34.78 && Double.parseDouble(corners[3]) > 34.781);
		assertTrue(shown, shown.contains("marker 32.08100,34.78100"));

		// Home ends the full map with Global.HOME. Handing that result to the details screen ends
		// it with the same code, so Home goes up past every screen.
		full.Home(null);
		assertTrue(full.isFinishing());
		assertEquals(Global.HOME, shadowOf(full).getResultCode());
		shadowOf(details).receiveResult(opened, Global.HOME, null);
		assertTrue(details.isFinishing());
		assertEquals(Global.HOME, shadowOf(details).getResultCode());
	}
}
