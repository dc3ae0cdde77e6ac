/*
 * Checks the main list's text search and pull-to-refresh against the test server. A seller posts
 * ads before or after the app starts, and the list is read through AppDriver.titles.
 */
package com.quavatia.zipla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;


import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Text search and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	AppDriver app = new AppDriver();

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void textSearchListsTheMatchesOrTellsThereAreNone() throws Exception {
		app.startServer();
		String seller = AppDriver.seller("seller");
		// Two lamps differ in the case of "lamp" and lie at different distances from the phone;
		// the sofa does not match.
		AppDriver.post(seller, "Red lamp", "10", "1", 32.08, 34.78);
		AppDriver.post(seller, "Blue Lamp shade", "12", "1", 32.08, 34.781);
		AppDriver.post(seller, "Sofa", "100", "1", 32.08, 34.782);
		MainActivity main = app.start(32.08, 34.78);

		EditText search = (EditText) main.findViewById(R.id.edtSearch);
		search.setText("lamp");
		main.findViewById(R.id.imgSearch).performClick();
		// The match ignores case, and the nearer Red lamp comes first.
		AppDriver.waitFor("the lamps", () -> AppDriver.titles().equals(Arrays.asList("Red lamp", "Blue Lamp shade")));
		// A search that finds matches shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		search = (EditText) main.findViewById(R.id.edtSearch);
		search.setText("piano");
		// Enter in the box searches too.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppDriver.waitFor("the no-results dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.Search_Body),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A search with no match also empties the list.
		assertEquals(0, AppDriver.titles().size());
	}

	@Test
	public void pullingTheTopRowDownAsksForTheListAgain() throws Exception {
		app.startServer();
		String seller = AppDriver.seller("seller");
		AppDriver.post(seller, "Sofa", "100", "1", 32.08, 34.78);
		MainActivity main = app.start(32.08, 34.78);
		// Posted after the start, so it shows only once the list is asked for again.
		AppDriver.post(seller, "New table", "50", "1", 32.08, 34.78);
		assertEquals(Arrays.asList("Sofa"), AppDriver.titles());

		// Drags from y 2 to y 400 at x 100, starting on the top row, which is the pull that
		// reloads.
		BrowseTest.drag(AppDriver.list(main), 100, 2, 100, 400);
		AppDriver.waitFor("the list again", () -> AppDriver.titles().equals(Arrays.asList("New table", "Sofa")));
	}
}
