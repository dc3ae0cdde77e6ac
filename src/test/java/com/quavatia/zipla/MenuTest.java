/*
 * Robolectric tests of the main screen's side menu. The menu opens when the list fragment's left
 * margin grows, which slide reads. The category labels filter the shared list and change colour to
 * show which one is chosen, and the help and info labels load server pages into a web view that
 * takes the list's place. Each test starts the server before the app and stops both afterwards.
 */
package com.quavatia.zipla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatia.zipla.utils.Global;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side menu, its category labels and its help and info pages. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	AppDriver app = new AppDriver();

	@After
	public void stop() {
		app.stop();
	}

	static int slide(MainActivity main) {
		// Reads the left margin of the list fragment's view: above 0 while the menu is open, 0
		// when it is shut.
		return ((RelativeLayout.LayoutParams) main.ListFragment.getView().getLayoutParams()).leftMargin;
	}

	@Test
	public void theMenuSlidesOpenAndShut() throws Exception {
		app.startServer();
		MainActivity main = app.start(32.08, 34.78);

		main.findViewById(R.id.btnHelp).performClick();
		// Each open or shut runs over 500 ms, so the margin is read only after the slide ends.
		AppDriver.idle(500);
		assertTrue(main.MenuOpen);
		assertTrue(slide(main) > 0);

		// With the menu open, Back shuts it and the main screen stays.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppDriver.idle(500);
		assertFalse(main.MenuOpen);
		assertEquals(0, slide(main));

		main.onCreateOptionsMenu(null); // the menu key
		AppDriver.idle(500);
		assertTrue(main.MenuOpen);
		// The help button shuts the menu as well as opening it.
		main.findViewById(R.id.btnHelp).performClick();
		AppDriver.idle(500);
		assertFalse(main.MenuOpen);

		// The swipe moves right along y 300, from x 50 to x 600.
		BrowseTest.drag(AppDriver.list(main), 50, 300, 600, 300); // a swipe to the right
		AppDriver.idle(500);
		assertTrue(main.MenuOpen);
		assertTrue(slide(main) > 0);
	}

	@Test
	public void aCategoryLabelListsThatCategoryAndHomeListsAll() throws Exception {
		app.startServer();
		String seller = AppDriver.seller("seller");
		AppDriver.post(seller, "Sofa", "100", "1", 32.08, 34.78);    // house
		AppDriver.post(seller, "Laptop", "300", "6", 32.08, 34.781); // electronics
		// At 2 this is the only ad below 10; the Sofa costs 100 and the Laptop 300.
		AppDriver.post(seller, "Cheap pen", "2", "0", 32.08, 34.782);
		MainActivity main = app.start(32.08, 34.78);

		TextView house = (TextView) main.findViewById(R.id.txtHouse);
		house.performClick();
		AppDriver.waitFor("the house ads", () -> AppDriver.titles().equals(Arrays.asList("Sofa")));
		// The chosen label takes the house colour while the others keep dark blue.
		assertEquals(main.getResources().getColor(R.color.house_textcolor), house.getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.dark_blue),
				((TextView) main.findViewById(R.id.txtElec)).getCurrentTextColor());

		main.findViewById(R.id.txtLessThen10).performClick();
		AppDriver.waitFor("the ads below 10", () -> AppDriver.titles().equals(Arrays.asList("Cheap pen")));

		main.Home(null);
		// Home takes the filter off, so all three ads come back.
		AppDriver.waitFor("all ads", () -> AppDriver.titles().size() == 3);
	}

	@Test
	public void helpAndInfoShowTheirPagesInTheWebView() throws Exception {
		app.startServer();
		MainActivity main = app.start(32.08, 34.78);
		WebView web = (WebView) main.findViewById(R.id.webView1);

		main.findViewById(R.id.txtHelp).performClick();
		AppDriver.idle(300);
		assertEquals(View.VISIBLE, main.findViewById(R.id.webHolder).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.lstHolder).getVisibility());
		String help = shadowOf(web).getLastLoadedUrl();
		// The help page URL carries the language and version before an id whose value varies.
		assertTrue(help, help.startsWith(AppDriver.BASE + "help?lang=en&ver=1.0&hid="));
		// A link followed on the page stays in the web view.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppDriver.BASE + "info?lang=en"));
		assertEquals(AppDriver.BASE + "info?lang=en", shadowOf(web).getLastLoadedUrl());

		main.findViewById(R.id.txtInfo).performClick();
		AppDriver.idle(300);
		assertEquals(AppDriver.BASE + "info?lang=en", shadowOf(web).getLastLoadedUrl());

		// A category label brings the list back and hides the web view.
		main.findViewById(R.id.txtHouse).performClick();
		AppDriver.idle(300);
		assertEquals(View.VISIBLE, main.findViewById(R.id.lstHolder).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.webHolder).getVisibility());
	}
}
