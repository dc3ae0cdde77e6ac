/*
 * Robolectric tests of the main list, built by seeding ads on a local test server through
 * AppDriver and then starting the app at a fixed location. Every check reads the one shared
 * adapter, Global.self.ItemsInList. The helpers build a row view for a title's position and read a
 * text or the resource behind an icon from it. Each test must call app.startServer before seeding
 * or starting, and the @After method stops the driver so nothing carries into the next test.
 */
package com.quavatia.zipla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatia.zipla.utils.Global;
import com.quavatia.zipla.utils.Parser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list near the user, its rows and its pages, and its ad-network rows. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * A new driver for each test, so servers and activities never leak between tests.
	 */
	AppDriver app = new AppDriver();

	@After
	public void stop() {
		app.stop();
	}

	static View row(ListView list, String title) {
		// Passing a null convertView makes the adapter inflate a fresh row, so the row shows the
		// adapter's current data and not some recycled view on screen.
		return Global.self.ItemsInList.getView(AppDriver.position(title), null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int icon(View row, int id) {
		// Returns the resource id the Robolectric shadow recorded for the drawable, so it can only
		// match R.drawable values set from resources, not bitmaps.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theServersRepliesAreReadWhole() throws Exception {
		// A long text of three-byte characters comes in many reads, none of which may split one.
		app.startServer();
		// Builds 3000 copies of U+20AC, which is 9000 bytes in UTF-8.
		String euros = new String(new char[3000]).replace('\0', '\u20ac');
		AppDriver.post(AppDriver.seller("seller"), euros, "35", "7", 32.08, 34.78);
		app.start(32.08, 34.78);
		// The one title must come back equal to the whole string, so no character may be lost or
		// replaced where the reads break.
		assertEquals(java.util.Arrays.asList(euros), AppDriver.titles());

		// Tags with nothing between them, as an XML writer may send them.
		java.util.HashMap<String, Object> values = new Parser().ParseData(
				"<RESPONSE><TOTAL>1</TOTAL><AD><UID>7</UID><DESCRIPTION>Chair</DESCRIPTION></AD></RESPONSE>");
		assertEquals("1", values.get("TOTAL"));
		// The AD element is parsed into its own map, checked by equality against UID and
		// DESCRIPTION; the message prints the whole map if it fails.
		assertTrue(values.toString(), values.containsValue(new java.util.HashMap<String, String>(
				java.util.Map.of("UID", "7", "DESCRIPTION", "Chair"))));
	}

	@Test
	public void rowsShowTheAdNearestFirstWithPriceTravelAndTime() throws Exception {
		app.startServer();
		String seller = AppDriver.seller("seller");
		AppDriver.post(seller, "Car seat", "35", "7", 32.08, 34.85);  // about 6.6 km: by car
		AppDriver.post(seller, "Free chair", "0", "1", 32.08, 34.781); // about 100 m: walking
		AppDriver.post(seller, "Old books", "8", "2", 32.1, 34.78);    // about 2.2 km: by bike

		MainActivity main = app.start(32.08, 34.78);
		ListView list = AppDriver.list(main);

		// Nearest first: about 100 m, then 2.2 km, then 6.6 km, whatever order the ads were posted
		// in.
		assertEquals(java.util.Arrays.asList("Free chair", "Old books", "Car seat"), AppDriver.titles());
		View chair = row(list, "Free chair");
		ImageView picture = (ImageView) chair.findViewById(R.id.imgItem);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertTrue(picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		assertEquals(main.getString(R.string.Upload_Free), text(chair, R.id.txtDescr));
		assertEquals("1 min", text(chair, R.id.txtDist));
		assertEquals(R.drawable.walk, icon(chair, R.id.imgDriveType));
		assertEquals("1 min", text(chair, R.id.txtDescr1));
		View books = row(list, "Old books");
		assertEquals("$ 8", text(books, R.id.txtDescr));
		assertEquals("8 min", text(books, R.id.txtDist));
		assertEquals(R.drawable.bike, icon(books, R.id.imgDriveType));
		assertEquals(R.drawable.car, icon(row(list, "Car seat"), R.id.imgDriveType));

		// The ad network is asked for an ad for its row, has none, and the row stays empty.
		int adNetworkRow = AppDriver.position("Car seat") + 1;
		assertEquals(R.layout.item_appsfire, Global.self.ItemsInList.getItem(adNetworkRow).GetLayoutID());
		View empty = Global.self.ItemsInList.getView(adNetworkRow, null, list);
		assertEquals(0, ((android.view.ViewGroup) empty.findViewById(R.id.holder)).getChildCount());
	}

	/** A finger drawn over the view in small steps. */
	static void drag(View view, float fromX, float fromY, float toX, float toY) {
		// Every event shares the down time t. Each of the eight moves covers an eighth of the path
		// and comes 40 ms after the last; for y from 600 to 200 that is 50 px a step. The up comes
		// at t + 400, 80 ms after the last move.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= 8; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 8, fromY + (toY - fromY) * i / 8, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void scrollingToTheEndBringsTheNextPageUntilNoMoreCome() throws Exception {
		app.startServer();
		String seller = AppDriver.seller("seller");
		// Each ad is 0.001 degrees further north than the one before, so the list keeps them in
		// the order of i.
		for (int i = 0; i < 25; i++)
			AppDriver.post(seller, "Ad " + i, "" + (i + 1), "1", 32.08 + i * 0.001, 34.78);

		MainActivity main = app.start(32.08, 34.78);
		ListView list = AppDriver.list(main);
		// Only the first page of 20 comes in, and a row with UID "-3" stands at the end while more
		// may come.
		assertEquals(20, AppDriver.titles().size());
		assertTrue(Global.self.ItemsInList.UIDInList("-3"));

		// The list is set at its last row and laid out before the upward drag, which scrolls past
		// the end and asks for the next page.
		list.setSelection(Global.self.ItemsInList.getCount() - 1);
		AppDriver.idle(200);
		drag(list, 100, 600, 100, 200);
		AppDriver.waitFor("the next page", () -> AppDriver.titles().size() == 25);
		assertEquals("Ad 24", AppDriver.titles().get(24));
		// Once the last five have come and no more are left, the "-3" row must go.
		AppDriver.waitFor("the loading row to go", () -> !Global.self.ItemsInList.UIDInList("-3"));
		assertFalse(Global.self.ItemsInList.UIDInList("-3"));
	}
}
