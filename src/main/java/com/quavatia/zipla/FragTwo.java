/*
 * Runs a list screen that loads items from a server for the current location and category, and
 * lets the user slide the content aside to uncover a menu panel, pull the first row down to
 * refresh, reach the list end to load the next page, or open a web page instead of the list.
 * Requests start from CallBack (fed by the shared adapter through SetNotifyTo), Swiper or
 * onCreateView. They go through DoShowAnimation, DoAction, RequestData or
 * SendCategorySearchToServer to Global.self.g_NetwotkHandler, which answers on NetworkReciver. XML
 * answers pass through ProcessXmlData twice: the first pass starts image caching and waits until
 * Global.self.Tasks is empty, the second pass fills the adapter. The flags GettingData,
 * GetMoreData, IgnoreList, Refreshing and UpdateSelection are shared by all these paths, and prog
 * with MinTimeReached keeps any progress dialog up for at least 1250 ms. SetHolder must be called
 * before the panel moves, because GoRight and GoLeft post to Holder without a null check.
 */
package com.quavatia.zipla;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatia.zipla.camera.CropActivity;
import com.quavatia.zipla.list.CustomAdapter;
import com.quavatia.zipla.list.MyData;
import com.quavatia.zipla.utils.ConnectionData;
import com.quavatia.zipla.utils.Global;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * onCreateView registers this class as the click listener of the help button, and onClick toggles
 * the side panel for it.
 */
public class FragTwo extends Fragment implements View.OnClickListener {
	/**
	 * The inflated root of this fragment; GoRight, GoLeft and Swiper slide it sideways by changing
	 * its RelativeLayout left margin and setting the right margin to the negative of the same
	 * value.
	 */
	View MyView;
	/**
	 * Action codes carried from CallBack and RefreshData through DoShowAnimation into DoAction,
	 * where they are compared only with each other to pick the request.
	 */
	final int Renew_Action = 4097;
	final int Discount_Action = 4098;
	final int Search_Action = 4099;
	final int Refresh_Action = 4100;

	ListView lstItems;
	Handler Holder;

	/**
	 * True only while a paging request from RequestData is pending: ProcessXmlData then appends
	 * instead of clearing the list, and NetworkReciver skips the list fade for the XML answer.
	 */
	boolean GetMoreData = false;
	/**
	 * When set, the next Notify_Request_New_Data in CallBack is dropped once and the flag is
	 * cleared; DoShowAnimation and ProcessXmlData set it, while every Swiper touch and the end of
	 * image caching clear it.
	 */
	boolean IgnoreList = false;

	/**
	 * Location used for list requests; SendCategorySearchToServer copies
	 * Global.self.g_CurrLocation into it only when it is null or UpdateSelection is set, so paging
	 * keeps the location of the search it continues.
	 */
	Location currentLocal = null;

	/**
	 * Blocks RefreshData from starting a second refresh and makes Swiper pass every touch to the
	 * list; NetworkReciver clears it 500 ms after the cached data has been put into the list.
	 */
	boolean Refreshing = false;
	/**
	 * Whether the pull header text currently reads the release text; on ACTION_UP a true value
	 * starts the refresh instead of collapsing the header.
	 */
	boolean MessageChanged = false;
	boolean ToFar = false;
	/**
	 * Dir is 0 until a drag direction is chosen, 1 while dragging right, 2 while dragging left and
	 * 3 for a vertical pull; DirCounter counts consecutive move events in the same horizontal
	 * direction.
	 */
	int DirCounter = 0;
	int Dir = 0;
	/**
	 * Set by ProgBarMinTime what 0, 1250 ms after a sender cleared it; the code that dismisses
	 * prog checks it first.
	 */
	boolean MinTimeReached = false;

	/**
	 * Keeps a progress dialog up for at least 1250 ms. The senders clear MinTimeReached and post
	 * what 0 after 1250 ms to mark the minimum time as reached. what 1 polls every 250 ms until
	 * then, and only then dismisses and clears prog.
	 */
	Handler ProgBarMinTime = new Handler() {
		public void dispatchMessage(Message msg) {
			if (msg.what == 0) {
				MinTimeReached = true;
			}

			if (msg.what == 1) {
				if (MinTimeReached) {
					// prog may already be null here if another path dismissed it while this poll
					// was queued.
					if (prog != null) {
						prog.dismiss();
						prog = null;
					}
				} else { // Wait a quarter second and try again
					ProgBarMinTime.sendEmptyMessageDelayed(1, 250);
				}
			}
		}
	};

	/**
	 * Receives network results: what 0 carries a ConnectionData whose RequestType picks the
	 * branch, what 1 is the image-cache wait loop posted by ProcessXmlData, and what 2 ends
	 * Refreshing.
	 */
	Handler NetworkReciver = new Handler() {
		public void dispatchMessage(Message msg) {

			if (msg.what == 0) {
				ConnectionData data = null;

				if (msg.obj instanceof ConnectionData) {
					Log.d("DoShowAnimation", "Step 8.1 (NetworkReciver)");
					if (Global.self.ItemsInList.getCount() == 1) {
					}

					data = (ConnectionData) msg.obj;

					// Full profile reload: after a successful ReadProfileData the adapter is
					// redrawn and Holder gets what 4.
					if (data.RequestType == ConnectionData.GetTuserData) {
						if (Global.self.ReadProfileData(data.result)) {
							Global.self.refreshAdapter();
							Holder.sendEmptyMessage(4);
						}

						// Closes the dialog now if 1250 ms have passed, else leaves it to the
						// ProgBarMinTime poll. Example: an answer at 400 ms queues polls near 650,
						// 900 and 1150 ms, then MinTimeReached is set at 1250 ms and the poll near
						// 1400 ms dismisses.
						if (MinTimeReached) {
							if (prog != null) {
								prog.dismiss();
								prog = null;
							}
						} else { // Wait a quarter second and try again
							ProgBarMinTime.sendEmptyMessageDelayed(1, 250);
						}
					}

					// The profile picture delete response (Delete_Profile) does not update the list
					// itself. It starts a full profile reload (GetTuserData), which later dismisses
					// the dialog.
					if (data.RequestType == ConnectionData.Delete_Profile) {
						RefreshUserData();
						removeMessages(ConnectionData.Time_Out);

					}

					// The phone answer is parsed with ReadProfileName, the same parser as the name
					// answer, and both then redraw the adapter.
					if (data.RequestType == ConnectionData.Change_Phone) {
						removeMessages(ConnectionData.Time_Out);
						Log.d("Change_Name", "Response = " + data.result);

						if (Global.self.ReadProfileName(data.result)) {
							Global.self.refreshAdapter();
							Holder.sendEmptyMessage(4);
						}

						if (MinTimeReached) {
							if (prog != null) {
								prog.dismiss();
								prog = null;
							}
						} else { // Wait a quarter second and try again
							ProgBarMinTime.sendEmptyMessageDelayed(1, 250);
						}
					}

					if (data.RequestType == ConnectionData.Change_Name) {
						removeMessages(ConnectionData.Time_Out);
						Log.d("Change_Name", "Response = " + data.result);

						if (Global.self.ReadProfileName(data.result)) {
							Global.self.refreshAdapter();
							Holder.sendEmptyMessage(4);
						}

						if (MinTimeReached) {
							if (prog != null) {
								prog.dismiss();
								prog = null;
							}
						} else { // Wait a quarter second and try again
							ProgBarMinTime.sendEmptyMessageDelayed(1, 250);
						}

					}

					// On a timeout the dialog is closed at once without waiting for the minimum
					// time, and any queued Profile_Action messages are dropped.
					if (data.RequestType == ConnectionData.Time_Out) {

						if (prog != null) {
							prog.dismiss();
							prog = null;
						} else { // Wait a quarter second and try again
							ProgBarMinTime.sendEmptyMessageDelayed(1, 250);
						}

						removeMessages(ConnectionData.Profile_Action);
					}

					// Answer to the renew or discount request: it cancels the pending timeout and
					// reloads the current category as a first page (Clear true).
					if (data.RequestType == ConnectionData.Profile_Action) {
						removeMessages(ConnectionData.Time_Out);
						int CategoryFilteredBy = Global.self.ItemsInList
								.GetCategoryToSearchBy();

						GetMoreData = false;
						GettingData = true;
						SendCategorySearchToServer(CategoryFilteredBy, true,
								null);
					}

					// A new search fades the list out first, and DoAnimation applies the stored
					// category and processes the data when the fade ends; a paging answer skips
					// the fade.
					if (data.RequestType == ConnectionData.XML) {
						Log.d("DoShowAnimation", "Step 8.2 (NetworkReciver)");
						if (!GetMoreData) {
							DoAnimation(lstItems, true, data);
						} else {
							ProcessXmlData(data, true);
						}
					}

					if (data != null) {
						Log.d("SearchError", "data = " + data.RequestType);
					}

					// Cleared after every ConnectionData message, including right after the
					// Profile_Action branch started a new search, so RequestData is not blocked
					// while that search is pending.
					GettingData = false;
				} // if

			} // if

			// Posted by ProcessXmlData after CacheImages started image loads; it re-posts itself
			// every 100 ms while Global.self.Tasks is non-empty, then runs ProcessXmlData with
			// CacheOnly false so the images are not cached a second time.
			if (msg.what == 1) {
				ConnectionData data = (ConnectionData) msg.obj;
				if (Global.self.Tasks.size() > 0) {
					// Images are still loading, try again in 100 ms
					Log.d("Cache", "Global.self.Tasks.size() = "
							+ Global.self.Tasks.size());
					Message msg2 = obtainMessage(1, data);
					sendMessageDelayed(msg2, 100);
				} else {
					Log.d("Cache", "Global.self.Tasks.size() = "
							+ Global.self.Tasks.size());

					ProcessXmlData(data, false);
					IgnoreList = false;

					// Refreshing stays true for 500 ms after the list update, so Swiper keeps
					// passing touches to the list while the new rows settle.
					sendEmptyMessageDelayed(2, 500);
				}
			}

			if (msg.what == 2) {
				Refreshing = false;
			}
		}
	};

	/**
	 * Host handler for messages out of this fragment: what 0 with a Bundle for an opened item,
	 * what 1 with a Boolean panel state, 2 for the camera, 3 for the file browser, 4 after a
	 * profile change, 65280 when touch scrolling starts, and Notify_Clear_Catagory.
	 */
	public void SetHolder(Handler holder) {
		Holder = holder;
	}

	/**
	 * Guard against overlapping list requests: RequestData returns at once while it is true;
	 * DoAction, Notify_Refresh, the Profile_Action branch and RequestData set it.
	 */
	boolean GettingData = false;
	/**
	 * what 0 re-sends the renew-all request with the current token. Its response follows the
	 * Profile_Action path.
	 */
	Handler AnimationStuck = new Handler() {
		public void dispatchMessage(Message msg) {
			if (msg.what == 0) {
				String Token = PreferenceManager.getDefaultSharedPreferences(
						Global.self.getApplicationContext()).getString("Token",
						null);

				String url = Global.self.g_Server + Global.self.g_RenewAll;
				url = String.format(Locale.ENGLISH, url, Token);
				Global.self.g_NetwotkHandler.PreformConnection(url,
						NetworkReciver, ConnectionData.Profile_Action);
			}
		}
	};

	/**
	 * AnimFiller is the loading strip; imgFiller and imgFiller_webview get the swipe listener only
	 * while the panel is open, so drags on the uncovered strip move the panel.
	 */
	View AnimFiller;
	LinearLayout Filler;
	ImageView imgFiller;
	ImageView imgFiller_webview;

	float XDown = 0;
	float YDown = 0;
	boolean Pressed = false;
	boolean Moving = false;
	boolean UpdateSelection = false;
	boolean Close = false;
	/**
	 * Slide distance in pixels; CalcMaxLeftMargin replaces this default with 80% of the screen
	 * width.
	 */
	int MaxLeftMargin = 360;
	/**
	 * Time in ms for a slide across the full MaxLeftMargin; GoRight and GoLeft scale it by the
	 * distance left to travel.
	 */
	float AnimationDur = 250;
	/**
	 * Largest height of the pull header row; onCreateView sets it to 95 dp in pixels.
	 */
	int UpdateCellMaxHeight = 100;

	Handler Test = new Handler() {
		public void dispatchMessage(Message msg) {

			if (msg.what == 0) {
				View obj = (View) msg.obj;

			} else {
				// Removes the row with UID -3 before adding a new one, so a second -3 row is not
				// added next to the existing one.
				MyData Item = new MyData(R.layout.animate_item, null);
				Item.SetUID("-3");
				Global.self.RemoveItemByID("-3");
				Global.self.AddData(Item);
			}
		}
	};

	/**
	 * Shrinks a list row in steps and then re-adds the -3 row. With Size 100 and Count 1, each
	 * step removes 10 px (100/10, 90/9, 80/8 …) and waits 10*10+150 = 250 ms, until Count reaches
	 * 10 at height 10.
	 */
	Handler animHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			int Size = msg.arg1;
			int Count = msg.arg2;

			Log.d("animHandler", "Size = " + Size + " Count = " + Count);

			View view = (View) msg.obj;
			if (msg.what == 0) {

				if (Count < 10) {
					AbsListView.LayoutParams params = (AbsListView.LayoutParams) view
							.getLayoutParams();

					// While Count is below 10 the divisor 10 - (Count - 1) is at least 2, so this
					// never divides by zero.
					int HeightChange = Size / (10 - (Count - 1));
					Size -= HeightChange;

					params.height = Size;
					view.setLayoutParams(params);
					view.requestLayout();

					Count++;

					// This message will force the animation handler to handle a
					// little layout pause so the animation can be smoother
					Message nextMsg = obtainMessage(0, Size, Count, view);
					sendMessageDelayed(nextMsg, (HeightChange * 10) + 150);
				}

				else { // Process the final stage of the layout animation
					Count++;
					Message nextMsg = obtainMessage(1, Size, Count, view);
					sendMessageDelayed(nextMsg, 150);
				}
			}

			if (msg.what == 1) {
				Global.self.RemoveItemByID("-3");

				MyData Item = new MyData(R.layout.animate_item, null);
				Item.SetUID("-3");
				Global.self.AddData(Item);

				lstItems.scheduleLayoutAnimation();
				lstItems.requestLayout();
				lstItems.setLayoutTransition(null);
			}
		}
	};

	/**
	 * Central dispatcher for notifications from the shared adapter and for this fragment's own
	 * Swiper; one message can pass several of the if blocks below.
	 */
	public Handler CallBack = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Once set, ProcessXmlData stops before collapsing the loading strip and before the
			// no-results dialog.
			if (msg.what == 39193) {
				Close = true;
			}

			if (msg.what == 26214) {
				Global.self.ItemsInList.notifyDataSetChanged();
			}

			if (msg.what == Global.Notify_Profile_Photo) {

				ShowProfileOptions();
			} else if (msg.what == Global.Notify_SearchFocus) {
				GoLeft();
			} else if (msg.what == 3) {
				Intent takepic = new Intent(MyView.getContext(),
						CropActivity.class);
				startActivity(takepic);
			} else {
				// Renew all: scrolls to the top, then DoAction sends the g_RenewAll request, whose
				// Profile_Action answer reloads the current category.
				if (msg.what == 65526) { // Renew ALL

					lstItems.smoothScrollToPosition(0);
					Log.d("Animation", "Ready 0");
					int Category = Global.self.ItemsInList.GetCategoryToSearchBy();
					DoShowAnimation(lstItems, true, Renew_Action, Category);

				}

				// DoAction builds the discount URL itself from g_DiscountAll and the token.
				if (msg.what == 65527) { // Discount ALL

					String Token = PreferenceManager.getDefaultSharedPreferences(
							Global.self.getApplicationContext()).getString("Token",
							null);

					String url = Global.self.g_Server + Global.self.g_DiscountAll;
					url = String.format(Locale.ENGLISH, url, Token);
					int Category = Global.self.ItemsInList.GetCategoryToSearchBy();
					DoShowAnimation(lstItems, true, Discount_Action, Category);

				}

				// Reloads the current category from the first page without the list fade; Clear is
				// false, so NoMoreAds is not reset and the keyboard is not hidden here.
				if (msg.what == Global.Notify_Refresh) {
					Log.d("Notify_Refresh", "call back Notify_Refresh");
					GettingData = true;
					int CategoryFilteredBy = Global.self.ItemsInList
							.GetCategoryToSearchBy();
					Global.self.StartFrom = 0;
					GetMoreData = false;
					SendCategorySearchToServer(CategoryFilteredBy, false, null);
				} else if (msg.what == Global.Notify_Close_Menu) { // Switches the
																	// menu show
																	// state
					if (Shown)
						GoLeft();
					else
						GoRight();
				} else if (msg.what == Global.Notify_Open_Menu) { // Switches the
																	// menu show
																	// state
					if (Shown)
						GoLeft();
					else
						GoRight();
				} else if (msg.what == 2) { // Switches the menu show state
					// Each of these three codes toggles the panel: an open panel closes and a
					// closed one opens.
					if (Shown)
						GoLeft();
					else
						GoRight();
				} else {

					// Paging trigger: a set IgnoreList drops one such request and clears itself;
					// otherwise pending what 1 messages are removed and RequestData loads the next
					// page, unless a fetch is already running.
					if (msg.what == Global.Notify_Request_New_Data) {

						if (IgnoreList) {
							IgnoreList = false;
							return;
						} else {
							removeMessages(1);
							RequestData();
						}
					}

					// The text is only checked for null; DoAction takes the search string from the
					// adapter through SetSearchStr and GetSearchString, and the list replaces the
					// web view first.
					if (msg.what == Global.Notify_Text_Search) {
						String Text = (String) msg.obj;
						if (Text != null) {
							if (Global.self.g_webViewShowing) {
								lstHolder.setVisibility(View.VISIBLE);
								webHolder.setVisibility(View.GONE);
							}
							Global.self.g_webViewShowing = false;
							int Category = Global.self.ItemsInList
									.GetCategoryToSearchBy();
							DoShowAnimation(lstItems, true, Search_Action, Category);
						}
					}

					// obj is a decimal string. Categories 12 and 2 show a web page instead of the
					// list; any other value runs a new search with UpdateSelection set, so the
					// list clears and the location is read again. A null or non-numeric obj throws
					// NumberFormatException, which is caught, and then nothing changes, not even
					// the panel.
					if (msg.what == Global.Notify_Catagory_Search) {
						try {
							Log.d("CallBack", "msg.obj = " + msg.obj);
							int CategoryToSearchBy = Integer.parseInt((String) msg.obj);
							if (CategoryToSearchBy == 12
									|| CategoryToSearchBy == 2) {
								// Show's the webview and not the list
								if (!Global.self.g_webViewShowing) {
									lstHolder.setVisibility(View.GONE);
									webHolder.setVisibility(View.VISIBLE);
								}
								Global.self.g_webViewShowing = true;
								ShowWebView(CategoryToSearchBy);
							} else {
								// Show's the list and not the webview
								if (Global.self.g_webViewShowing) {
									lstHolder.setVisibility(View.VISIBLE);
									webHolder.setVisibility(View.GONE);
								}
								Global.self.g_webViewShowing = false;

								UpdateSelection = true;
								DoShowAnimation(lstItems, true, Search_Action,
										CategoryToSearchBy);
							}
							GoLeft();
						} catch (NumberFormatException e) {

						}
					}

					// Clears the search by refreshing with category -1 and the fade; DoAnimation
					// then sends Notify_Clear_Catagory to Holder because the stored category is
					// -1.
					if (msg.what == Global.Notify_Clear_Search) {

						RefreshData(-1, true);
						GoLeft();
					}
				}
			}
		}
	};

	/**
	 * Shows the list instead of the web view and, unless a refresh is running, starts one.
	 * ShowAnimation true goes through DoShowAnimation, which also sets IgnoreList and the dialog
	 * minimum time; the pull-to-refresh release uses false and calls DoAction directly.
	 */
	private void RefreshData(int categoryToSearchBy, boolean ShowAnimation) {
		if (Global.self.g_webViewShowing) {
			// Show's the list and not the webview
			lstHolder.setVisibility(View.VISIBLE);
			webHolder.setVisibility(View.GONE);
		}

		Global.self.g_webViewShowing = false;
		UpdateSelection = true;
		if (Refreshing == false) {
			Refreshing = true;
			if (ShowAnimation) {
				DoShowAnimation(lstItems, true, Refresh_Action,
						categoryToSearchBy);
			} else {
				DoAction(Refresh_Action, categoryToSearchBy);
			}
		}
	}

	/**
	 * Fades the text view down to 10% alpha over 300 ms, swaps the text when that fade ends, then
	 * fades back in over 300 ms, so the change takes about 600 ms.
	 */
	private synchronized void UpdateTextAnimation(final String NewText,
			final TextView viewToChange) {
		// Updates the text view
		Animation in = new AlphaAnimation(0.1f, 1.0f);
		in.setDuration(300);

		// fade animation
		Animation out = new AlphaAnimation(1.0f, 0.1f);
		out.setDuration(300);
		out.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				viewToChange.setText(NewText);
				viewToChange.startAnimation(in);

			}

		});
		viewToChange.startAnimation(out);
	}

	/**
	 * A tap while the panel is open only closes the panel. Otherwise an item with an image URL is
	 * opened, through Holder what 0 with a Bundle when Holder is set, or by starting
	 * ShowImageOnLargeScreen with fewer fields; items without an image URL are ignored.
	 */
	private void OpenBigPicture(int ItemIndex) {

		if (Shown) {
			GoLeft();
		} else {
			MyData ItemData = Global.self.ItemsInList.getItem(ItemIndex);
			String ImgUrl = ItemData.GetImgUrl();

			String Title = ItemData.GetTtitle();
			String Price = ItemData.GetPrice();

			if (ImgUrl != null) {
				if (Holder != null) {
					Bundle Data = new Bundle();
					// Sets that the view was activated from "MY" class
					if (Global.self.ItemsInList.GetCategoryToSearchBy() == 13)
						Data.putString("Mine", "Mine");

					Data.putString("ImgUrl", ImgUrl);
					Data.putString("Title", Title);
					Data.putString("Price", Price);
					Data.putString("Dist", ItemData.GetDist());
					Data.putInt("DriveMethod", ItemData.GetTravelTypeBlue());
					Data.putString("Lat", ItemData.GetLat());
					Data.putString("Lon", ItemData.GetLon());
					Data.putString("Phone", ItemData.GetPublisher_Phone());
					Data.putString("Name", ItemData.GetPublisher_Name());
					Data.putString("TIMESTAMP", ItemData.GetTimeStamp());
					Data.putString("ItemID", ItemData.GetUID());
					Data.putBoolean("Favorite", ItemData.GetFavoriate());
					Data.putString("Currency", ItemData.GetCurrency());
					Data.putString("Category", ItemData.GetCategory());
					Data.putInt("ItemIndex", ItemIndex);

					Message msg = Holder.obtainMessage(0);
					msg.setData(Data);
					msg.sendToTarget();
				} else {
					// Open the Image Preview Class
					Intent ShowFullScreen = new Intent(MyView.getContext(),
							ShowImageOnLargeScreen.class);
					ShowFullScreen.putExtra("ImgUrl", ImgUrl);
					ShowFullScreen.putExtra("Title", Title);
					ShowFullScreen.putExtra("Price", Price);
					ShowFullScreen.putExtra("Dist", ItemData.GetDist());
					ShowFullScreen.putExtra("Lat", ItemData.GetLat());
					ShowFullScreen.putExtra("Lon", ItemData.GetLon());
					ShowFullScreen.putExtra("Phone",
							ItemData.GetPublisher_Phone());
					ShowFullScreen
							.putExtra("Name", ItemData.GetPublisher_Name());
					startActivity(ShowFullScreen);
				}
			}
		}

	}

	/**
	 * Absolute distance truncated to int, e.g. 12.7 and 3.2 give 9.
	 */
	private int CalcDist(float P1, float P2) {
		return (int) Math.abs(P1 - P2);
	}

	/**
	 * True while the panel is open; it decides which way the toggles go and which views the swipe
	 * listener is on.
	 */
	boolean Shown = false;

	/**
	 * Opens the panel: the list stops getting the swipe listener and the uncovered strips get it,
	 * so touches on the open panel reach Swiper through the strips.
	 */
	private void GoRight() {
		lstItems.setOnTouchListener(null);
		imgFiller.setOnTouchListener(swiper);
		imgFiller_webview.setOnTouchListener(swiper);

		Global.self.ItemsInList.HideKeyboard();

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MyView
				.getLayoutParams();

		final int CurrentMargin = params.leftMargin;
		// Distance still to travel, never negative. Example: MaxLeftMargin 800 and current margin
		// 200 give 600 px, and a duration of 250*600/800 = 187 ms.
		int tmpLeftMargin = MaxLeftMargin - CurrentMargin;
		if (tmpLeftMargin < 0)
			tmpLeftMargin = 0;
		final int newLeftMargin = tmpLeftMargin;

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MyView
						.getLayoutParams();

				params.leftMargin = CurrentMargin
						+ (int) (newLeftMargin * interpolatedTime);
				params.rightMargin = (CurrentMargin + (int) (newLeftMargin * interpolatedTime))
						* -1;
				MyView.setLayoutParams(params);
			}
		};

		// The duration is at least 5 ms, so a panel already fully open still runs a short
		// animation and posts its state.
		int DurTime = (int) (AnimationDur * newLeftMargin / MaxLeftMargin);
		if (DurTime < 5)
			DurTime = 5;
		a.setDuration(DurTime);
		MyView.startAnimation(a);
		Shown = true;

		Message msg = Holder.obtainMessage(1, Boolean.TRUE);
		msg.sendToTarget();
	}

	/**
	 * Closes the panel and moves the swipe listener back to the list; the margin goes from its
	 * current value to 0.
	 */
	private void GoLeft() {
		lstItems.setOnTouchListener(swiper);
		imgFiller.setOnTouchListener(null);
		imgFiller_webview.setOnTouchListener(null);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MyView
				.getLayoutParams();
		final int CurrentMargin = params.leftMargin;

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MyView
						.getLayoutParams();

				params.leftMargin = CurrentMargin
						- (int) (CurrentMargin * interpolatedTime);
				params.rightMargin = (CurrentMargin - (int) (CurrentMargin * interpolatedTime))
						* -1;
				MyView.setLayoutParams(params);
			}
		};

		// The duration scales with the margin: from 400 of 800 px it is 250*400/800 = 125 ms, and
		// at least 5 ms.
		int DurTime = (int) (AnimationDur * CurrentMargin / MaxLeftMargin);
		if (DurTime < 5)
			DurTime = 5;
		a.setDuration(DurTime);
		MyView.startAnimation(a);
		Shown = false;

		Message msg = Holder
				.obtainMessage(1, Boolean.FALSE);
		msg.sendToTarget();
	}

	private void RefreshUserData() {
		// Without a location there is nothing to reload with, as in a search; the dialog closes.
		if (Global.self.g_CurrLocation == null) {
			ProgBarMinTime.sendEmptyMessage(1);
			return;
		}
		String Token = PreferenceManager.getDefaultSharedPreferences(
				Global.self.getApplicationContext()).getString("Token", null);

		// The URL is filled with token, longitude and latitude in that order; the answer comes
		// back as GetTuserData.
		String Url = Global.self.g_Server + Global.self.g_GetUserData;
		Url = String.format(Locale.ENGLISH, Url, Token,
				Global.self.g_CurrLocation.getLongitude(),
				Global.self.g_CurrLocation.getLatitude());

		Global.self.g_NetwotkHandler.PreformConnection(Url, NetworkReciver,
				ConnectionData.GetTuserData);
	}

	/**
	 * One touch listener used for the list and for both strips. The GestureDetector first takes
	 * horizontal flings; other events are tracked by hand: ACTION_DOWN records the press,
	 * ACTION_MOVE chooses between pull-to-refresh and panel drag, and ACTION_UP opens an item,
	 * starts a refresh or settles the panel. Returning false lets the ListView scroll on its own.
	 */
	private class Swiper implements View.OnTouchListener {
		private final GestureDetector gestureDetector;

		public Swiper(Context ctx) {
			gestureDetector = new GestureDetector(ctx, new GestureListener());
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean Handled = true;
			float CurrX;
			float CurrY;

			IgnoreList = false;
			// While a refresh runs, or the list has no rows, the event is reported unhandled so
			// the list handles it.
			if (Refreshing) {
				Handled = false;
			}

			else if (lstItems.getChildCount() == 0) {
				Handled = false;
			}

			else if (DefScroll && Shown == false) {
				if (lstItems.getFirstVisiblePosition() == 0) {
					CallBack.sendEmptyMessage(0);

					DefScroll = false;
					Dir = 3;
				}

				// Near the end of the list, one CallBack what 1 is queued 250 ms later; removing
				// the earlier copy first keeps repeated events from queueing more than one.
				if (lstItems.getLastVisiblePosition() >= Global.self
						.GetAmount() - 1) {
					CallBack.removeMessages(1);
					CallBack.sendEmptyMessageDelayed(1, 250);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Pressed = false;
				}
				return false;
			}

			else if (gestureDetector.onTouchEvent(event)) {
				return true;
			} else {

				CurrX = event.getX();
				CurrY = event.getY();
				switch (event.getAction()) {
				// The press point, first visible position and direction state are reset here, and
				// the parent is told not to intercept so it cannot take the drag before a
				// direction is chosen.
				case MotionEvent.ACTION_DOWN:

					lstItems.requestDisallowInterceptTouchEvent(true);
					Pressed = true;
					FirstVisiblePos = lstItems.getFirstVisiblePosition();

					Moving = true;
					XDown = CurrX;
					YDown = CurrY;
					DirCounter = 0;
					Dir = 0;

					CheckScrollPos.removeMessages(0);
					ScrollEnd.sendEmptyMessageDelayed(0, ScrollEndTimer);
					MessageChanged = false;

					break;
				case MotionEvent.ACTION_MOVE:

					if (ToFar == false) {
						// The check reads as: panel closed and either (vertical distance beats
						// horizontal, no direction yet, more than MoveStep px) or Dir already 3.
						// After Dir becomes 3, every later move stays vertical whatever its angle.
						if (Shown == false
								&& (CalcDist(YDown, CurrY) > CalcDist(XDown,
										CurrX)
										&& Dir == 0
										&& CalcDist(YDown, CurrY) > MoveStep || Dir == 3)) {
							// Scrolled Vertical

							CheckScrollPos.removeMessages(0);
							CheckScrollPos.sendEmptyMessageDelayed(0, 350);

							// Pull-to-refresh works only while position 0, the header row that
							// ProcessXmlData adds first, is visible.
							if (lstItems.getFirstVisiblePosition() == 0
									&& Shown == false) {

								if (CurrY == YDown) {
									break;
								}

								View item0 = lstItems.getChildAt(0);
								if (item0 == null)
									return false;

								// No pull-to-refresh in categories 13 and 1 or while a search
								// string is set; returning false lets the list scroll.
								if (Global.self.ItemsInList
										.GetCategoryToSearchBy() == 13
										|| Global.self.ItemsInList
												.GetCategoryToSearchBy() == 1
										|| Global.self.ItemsInList
												.GetSearchString() != null)
									return false;

								Log.d("Scroll_Bug", "Move YDown = " + YDown
										+ " CurrY = " + CurrY);
								AbsListView.LayoutParams params = (AbsListView.LayoutParams) item0
										.getLayoutParams();
								// YDown is moved to CurrY after each step, so the change is per
								// event. Example: height 40 and a 12 px downward move give 52.
								int NewHeight = (int) (params.height + CurrY - YDown);

								// Pushed below 5 px, the header stays at 5 px and the gesture
								// becomes plain list scrolling.
								if (NewHeight < 5) {
									params.height = 5;
									item0.requestLayout();
									DefScroll = true;
									YDown = CurrY;
									Dir = 3;
									return false;

								}

								if (NewHeight > UpdateCellMaxHeight) {
									NewHeight = UpdateCellMaxHeight;
								}

								Log.d("MessageChanged", "NewHeight = "
										+ NewHeight + " UpdateCellMaxHeight/2 = " + UpdateCellMaxHeight/ 2);

								// Release threshold is 3/5 of the maximum height; at 95 dp and
								// density 2.0 that is 190*3/5 = 114 px. MessageChanged makes the
								// text fade run once per crossing, not on every move.
								if (NewHeight > (UpdateCellMaxHeight*3 / 5)) {
									// Swipe is in engouph

									if (MessageChanged == false) {
										MessageChanged = true;
										Log.d("MessageChanged",
												"MessageChanged = "
														+ MessageChanged);
										TextView txtView = (TextView) item0
												.findViewById(R.id.txtViews);
												String newText = getString(R.string.RefreshData_Text_Wait_release);
												UpdateTextAnimation(newText,
														txtView);
									}
								} else {
									if (MessageChanged == true) {
										MessageChanged = false;
										Log.d("MessageChanged",
												"MessageChanged = "
														+ MessageChanged);
										TextView txtView = (TextView) item0
												.findViewById(R.id.txtViews);
										String newText = getString(R.string.RefreshData_Text_Wait);
										UpdateTextAnimation(newText, txtView);
									}
								}

								if (NewHeight > 0) {
									params.height = NewHeight;
									item0.requestLayout();
								}
								YDown = CurrY;
								Dir = 3;
								return true;
							} else {
								// With the list not at its top, a vertical drag is handed to the
								// list as plain scrolling.
								DefScroll = true;
							}
						}

						// Right drag of the content. It needs more than MoveStep px and must not
						// be in pull mode, and it is ignored as the first move while the panel is
						// already open.
						if (CalcDist(CurrX, XDown) > MoveStep
								&& CurrX > XDown
								&& DefScroll == false
								&& Dir != 3) { // Move the
												// Left
												// Panel
							if (Dir == 0 && Shown == true) {
								break;
							}

							// A change of direction resets the count of same-direction moves used
							// by the fling-like force open or close on release.
							if (Dir != 1) {
								DirCounter = 0;
							} else {
								DirCounter++;
							}

							Dir = 1;

							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MyView
									.getLayoutParams();
							int leftMargin = params.leftMargin;

							// Adds the distance measured from the press point, since XDown is not
							// moved here, and caps the result at MaxLeftMargin.
							leftMargin += (int) (CurrX - XDown);
							if (leftMargin > MaxLeftMargin) {
								leftMargin = MaxLeftMargin;
							}
							params.leftMargin = leftMargin;
							params.rightMargin = leftMargin * -1;

							MyView.setLayoutParams(params);
						}

						// Left drag is allowed once a horizontal drag has started or while the
						// panel is open, so a closed panel cannot be dragged left from rest.
						if (CalcDist(CurrX, XDown) > MoveStep
								&& CurrX < XDown
								&& Dir != 3
								&& (Dir != 0 || Shown == true)) { // Move the
																	// Left
																	// Panel
							if (Dir != 2) {
								DirCounter = 0;
							} else {
								DirCounter++;
							}

							Dir = 2;

							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MyView
									.getLayoutParams();
							int leftMargin = params.leftMargin;

							leftMargin -= (int) (XDown - CurrX);
							// The margin is kept at 0 or more, so the content never slides past
							// its closed place.
							if (params.leftMargin < 0) {
								leftMargin = 0;
							}
							if (leftMargin < 0) {
								leftMargin = 0;
							}
							params.leftMargin = leftMargin;
							params.rightMargin = leftMargin * -1;
							Log.d("MoveLeft", "leftMargin = " + leftMargin
									+ " XDown = " + XDown + " CurrX = " + CurrX);

							MyView.setLayoutParams(params);
						}
					}
					break;
				case MotionEvent.ACTION_UP:

					// A tap without a drag while the panel is open only closes it and consumes the
					// event.
					if (Shown && Dir == 0) {
						GoLeft();
						return true;
					}
					lstItems.requestDisallowInterceptTouchEvent(false);
					Pressed = false;

					Log.d("MessageChanged", "MessageChanged = "
							+ MessageChanged);
					// No direction means a tap: the row under CurrY is found among the visible
					// children. Example: first visible position 4 and the third child (i = 2) give
					// index 6.
					if (Dir == 0) {
						int TotalChildern = lstItems.getChildCount();
						int FirstItem = lstItems.getFirstVisiblePosition();
						for (int i = 0; i < TotalChildern; i++) {
							View child = lstItems.getChildAt(i);
							int Top = child.getTop();
							int Bottom = child.getBottom();
							if (CurrY > Top && CurrY < Bottom) {
								int ItemIndex = FirstItem + i;

								OpenBigPicture(ItemIndex);
								break;
							}
						}
					}

					// At the top, a header pulled past the threshold puts the waiting text back
					// and refreshes without the fade; otherwise the header collapses to 5 px.
					if (lstItems.getFirstVisiblePosition() == 0) {
						if (lstItems.getChildAt(0) != null) {
							if (MessageChanged == true) {
								MessageChanged = false;
								View item0 = lstItems.getChildAt(0);

								TextView txtView = (TextView) item0
										.findViewById(R.id.txtViews);
								txtView.setText(getString(R.string.RefreshData_Text_Wait));

								RefreshData(Global.self.ItemsInList
										.GetCategoryToSearchBy(), false);
							} else {
								ResetrefreshSize();
							}
						}

						lstItems.setSelection(0);
					}

					if (lstItems.getLastVisiblePosition() >= Global.self
							.GetAmount() - 1) {
						CallBack.removeMessages(1);
						CallBack.sendEmptyMessageDelayed(1, 250);
					}

					Moving = false;
					ToFar = false;
					// More than 15 same-direction move events force the panel fully open or
					// closed. Otherwise the panel settles by its position: with MaxLeftMargin 800,
					// a release at 350 px closes it. Taps and pulls end here too, so GoLeft runs
					// and posts what 1 FALSE.
					if (DirCounter > 15) {
						if (Dir == 1) { // Open the menu by force

							GoRight();
						}
						if (Dir == 2) { // Close the menu by force
							GoLeft();
						}
					} else {
						if (ToFar == false) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MyView
									.getLayoutParams();
							int LeftMargin = params.leftMargin;
							if (LeftMargin < (MaxLeftMargin / 2)) {
								GoLeft();
							} else {
								GoRight();
							}
						}
					}

					DirCounter = 0;
					Dir = 0;

					// After plain scrolling, the top is checked again ScrollEndTimer ms later, and
					// the event is left unhandled so the list can finish its fling.
					if (DefScroll) {
						CheckScrollPos.removeMessages(0);
						CheckScrollPos.sendEmptyMessageDelayed(0,
								ScrollEndTimer);
						DefScroll = false;
						Handled = false;
					}
					break;

				case MotionEvent.ACTION_SCROLL:
					return false;
				}

				if (DefScroll) {
					Handled = false;
				}
			}

			return Handled;

		}

		/**
		 * Horizontal flings longer than 100 px and faster than 100 px/s open the panel
		 * (rightwards) or close it (leftwards).
		 */
		private final class GestureListener extends
				GestureDetector.SimpleOnGestureListener {

			private static final int SWIPE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning false makes the detector report ACTION_DOWN as unhandled, so Swiper's
				// own ACTION_DOWN branch still records the press.
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				boolean result = false;
				try {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					if (Math.abs(diffX) > Math.abs(diffY)) {
						if (Math.abs(diffX) > SWIPE_THRESHOLD
								&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffX > 0) {
								result = true;
								GoRight();
							} else {
								result = true;
								GoLeft();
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
	 * Converts dp to pixels with the display metrics, e.g. 95 dp at density 2.0 gives 190 px.
	 */
	private float RealSize(int DP) {

		Resources r = Global.self.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP,
				r.getDisplayMetrics());

		return px;
	}

	private void OpenFileBrowser() {

		// The host opens the file browser for Holder what 3, as OpenCamera asks with what 2.
		Message msg = Holder.obtainMessage(3);
		msg.sendToTarget();
	}

	private void OpenCamera() {

		Message msg = Holder.obtainMessage(2);
		msg.sendToTarget();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The shared adapter gets this view's context while the fragment is resumed, and null
		// again in onPause.
		Global.self.ItemsInList.SetWindowContext(MyView.getContext());
	}

	@Override
	public void onPause() {
		super.onPause();
		Global.self.ItemsInList.SetWindowContext(null);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * At most one progress dialog at a time; each sender replaces it. NetworkReciver,
	 * ProgBarMinTime, DoAnimation's fade-in and the fallback in DoAction dismiss it and set it
	 * back to null.
	 */
	ProgressDialog prog = null;

	/**
	 * The caller has already URL-encoded the phone. The token and phone are filled in, the dialog
	 * goes up with the 1250 ms minimum, and the Change_Phone answer dismisses it.
	 */
	private void SendNewPhoneToServer(String phone) {

		String url = Global.self.g_Server + Global.self.g_UpdatePhone;
		String Token = PreferenceManager.getDefaultSharedPreferences(
				Global.self.getApplicationContext()).getString("Token", null);

		url = String.format(Locale.ENGLISH, url, Token, phone);

		prog = new ProgressDialog(MyView.getContext());
		prog.setTitle(R.string.sending_phone);
		prog.setMessage(getString(R.string.wait));
		prog.show();

		MinTimeReached = false;
		ProgBarMinTime.sendEmptyMessageDelayed(0, 1250);
		Global.self.g_NetwotkHandler.PreformConnection(url, NetworkReciver,
				ConnectionData.Change_Phone);
	}

	/**
	 * Same flow as the phone update, with a Change_Name answer.
	 */
	private void SendNewNameToServer(String name) {

		String url = Global.self.g_Server + Global.self.g_UpdateName;
		String Token = PreferenceManager.getDefaultSharedPreferences(
				Global.self.getApplicationContext()).getString("Token", null);

		url = String.format(Locale.ENGLISH, url, Token, name);

		prog = new ProgressDialog(MyView.getContext());
		prog.setTitle(R.string.sending_name);
		prog.setMessage(getString(R.string.wait));
		prog.show();

		MinTimeReached = false;
		ProgBarMinTime.sendEmptyMessageDelayed(0, 1250);
		Global.self.g_NetwotkHandler.PreformConnection(url, NetworkReciver,
				ConnectionData.Change_Name);
	}

	/**
	 * Asks for a new phone number with a phone keyboard; an empty entry sends nothing. UTF-8 is a
	 * charset every Java platform must support, so the encoding exception is not expected here.
	 */
	private void OpenPhoneChangeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				MyView.getContext());
		builder.setTitle(R.string.New_Phone_Title);
		String Wait = getString(R.string.New_Phone_Message);
		builder.setMessage(Wait);

		final EditText edtPhone = new EditText(MyView.getContext());
		edtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 20;
		params.rightMargin = 20;

		LinearLayout holder = new LinearLayout(MyView.getContext());
		edtPhone.setLayoutParams(params);
		holder.addView(edtPhone);
		builder.setView(holder);

		builder.setPositiveButton(R.string.New_Name_Upload,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String newPhone = edtPhone.getText().toString();
						if (newPhone.length() > 0) {
							try {
								newPhone = URLEncoder.encode(newPhone, "UTF-8");
								SendNewPhoneToServer(newPhone);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();

							}
						}
					}
				});
		builder.setNegativeButton(R.string.New_Name_Cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Same dialog flow as the phone change, with a plain text field for the name.
	 */
	private void OpenNameChangeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				MyView.getContext());
		builder.setTitle(R.string.New_Name_Title);
		String Wait = getString(R.string.New_Name_Message);
		builder.setMessage(Wait);
		final EditText edtName = new EditText(MyView.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 20;
		params.rightMargin = 20;
		LinearLayout holder = new LinearLayout(MyView.getContext());
		edtName.setLayoutParams(params);
		holder.addView(edtName);
		builder.setView(holder);
		builder.setPositiveButton(R.string.New_Name_Upload,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String newName = edtName.getText().toString();
						if (newName.length() > 0) {
							try {
								newName = URLEncoder.encode(newName, "UTF-8");
								SendNewNameToServer(newName);
							} catch (UnsupportedEncodingException e) {

								e.printStackTrace();

							}
						}
					}
				});
		builder.setNegativeButton(R.string.New_Name_Cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * The chosen index follows the order of the ProfileCamera_Options array; an index beyond 4
	 * only closes the dialog.
	 */
	private void ShowProfileOptions() {
		String title = getString(R.string.ProfileCamera_Options_Title);
		String Values[] = MyView.getResources().getStringArray(
				R.array.ProfileCamera_Options);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				MyView.getContext());
		builder.setTitle(title);

		builder.setItems(Values, new DialogInterface.OnClickListener() {
			// The 'which' argument contains the index position
			// of the selected item
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // Calls The Camera activity
					OpenCamera();
					break;
				case 1: // Calls the FileBrowser Activitiy
					OpenFileBrowser();
					break;
				case 2: // Changes the profile name
					OpenNameChangeDialog();
					break;
				case 3: // Changes the profile phone
					OpenPhoneChangeDialog();
					break;
				case 4: // Deletes the profile image
					DeleteProfilePic();
					break;
				}

				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Shows the dialog with the 1250 ms minimum. The Delete_Profile answer starts RefreshUserData,
	 * and the dialog closes when the GetTuserData answer arrives, or through the poll if there is
	 * no location.
	 */
	private void DeleteProfilePic() {
		String url = Global.self.g_Server + Global.self.g_DeleteProfile;
		String Token = PreferenceManager.getDefaultSharedPreferences(
				Global.self.getApplicationContext()).getString("Token", null);

		url = String.format(Locale.ENGLISH, url, Token);

		prog = new ProgressDialog(MyView.getContext());
		prog.setTitle(R.string.sending_name);
		prog.setMessage(getString(R.string.wait));
		prog.show();

		MinTimeReached = false;
		ProgBarMinTime.sendEmptyMessageDelayed(0, 1250);

		Global.self.g_NetwotkHandler.PreformConnection(url, NetworkReciver,
				ConnectionData.Delete_Profile);

	}

	/**
	 * Builds the screen. The adapter lives in Global.self, so it outlives this view, and a first
	 * fetch is sent only while it is empty. Swiper and the scroll listener are set up, the panel
	 * width is measured, and the web view state is restored.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Moving = true;
		View view = inflater.inflate(R.layout.frag2, container, false);
		AnimFiller = view.findViewById(R.id.animfiller);

		ImageView ivLoader = (ImageView) AnimFiller.findViewById(R.id.imgAnim);
		ivLoader.setKeepScreenOn(true);
		AnimationDrawable frameAnimation = (AnimationDrawable) ivLoader
				.getDrawable();
		frameAnimation.start();

		// Max pull header height in pixels for this screen, e.g. 190 px at density 2.0.
		UpdateCellMaxHeight = (int) RealSize(95);

		Filler = (LinearLayout) view.findViewById(R.id.Filler);
		imgFiller = (ImageView) view.findViewById(R.id.imgFiller);
		imgFiller_webview = (ImageView) view
				.findViewById(R.id.imgFiller_webview);
		Filler.setVisibility(View.INVISIBLE);
		MyView = view;

		ImageView imgHelp = (ImageView) view.findViewById(R.id.btnHelp);
		imgHelp.setOnClickListener(this);

		lstItems = (ListView) view.findViewById(R.id.lstItems);
		lstItems.setItemsCanFocus(true);
		if (Global.self.ItemsInList == null) {
			Global.self.ItemsInList = new CustomAdapter(Global.self, 0);
		}

		GetMoreData = false;
		if (Global.self.ItemsInList.getCount() == 0) {
			SendCategorySearchToServer(-1, true, null);
		}

		Global.self.ItemsInList.SetNotifyTo(CallBack);
		lstItems.setAdapter(Global.self.ItemsInList);
		// Start of a touch scroll posts 65280 to Holder; every scroll callback restarts ScrollEnd,
		// so it fires 550 ms after the last one.
		lstItems.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
					Holder.sendEmptyMessage(65280);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				ScrollEnd.removeMessages(0);
				ScrollEnd.sendEmptyMessageDelayed(0, ScrollEndTimer);

			}
		});

		lstItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position,
					long id) {

				OpenBigPicture(position);

			}
		});

		swiper = new Swiper(view.getContext());
		lstItems.setOnTouchListener(swiper);

		CalcMaxLeftMargin(view);

		lstHolder = view.findViewById(R.id.lstHolder);
		webHolder = view.findViewById(R.id.webHolder);
		webview = (WebView) view.findViewById(R.id.webView1);
		PreapreWebView();

		// If images from an earlier load are still in Global.self.Tasks, the list is hidden behind
		// the loading strip until readyScreen finds the queue empty.
		if (Global.self.Tasks != null && Global.self.Tasks.size() > 0) {
			lstItems.setVisibility(View.INVISIBLE);
			AnimFiller.setVisibility(View.VISIBLE);
			readyScreen.sendEmptyMessage(0);
		}

		imgBackGround = (ImageView) MyView.findViewById(R.id.imgBackground);

		// Brings back the web page that was showing before this view was rebuilt.
		if (Global.self.g_webViewShowing) {
			ShowWebView(Global.self.g_webViewNumber);
			lstHolder.setVisibility(View.GONE);
			webHolder.setVisibility(View.VISIBLE);
		}

		return view;
	}

	View lstHolder;
	View webHolder;
	Swiper swiper;

	/**
	 * Polls every 200 ms until Global.self.Tasks is empty, then shows the list if it has rows and
	 * collapses the loading strip.
	 */
	Handler readyScreen = new Handler() {
		public void dispatchMessage(Message msg) {
			if (Global.self.Tasks.size() > 0) {
				readyScreen.sendEmptyMessageDelayed(0, 200);
			} else {
				if (Global.self.ItemsInList.getCount() > 0) {
					lstItems.setVisibility(View.VISIBLE);
				}

				DoAnimFillerAnimation(AnimFiller, false);
			}
		}
	};

	WebView webview;

	/**
	 * The panel opens to 80% of the screen width, e.g. 1080 px gives 864; if any step throws, it
	 * falls back to 256 px.
	 */
	private void CalcMaxLeftMargin(View v) {
		try {
			WindowManager wm = (WindowManager) v.getContext().getSystemService(
					Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			MaxLeftMargin = (int) (width * 0.80);

		} catch (Exception e) {
			MaxLeftMargin = 8 * 32;
		}

	}

	/**
	 * Fires ScrollEndTimer ms after the last scroll or press. It always ends plain scrolling mode.
	 * At the top it waits for the finger to lift, re-arming itself until then, and then sends
	 * CallBack what 0.
	 */
	Handler ScrollEnd = new Handler() {
		public void dispatchMessage(Message msg) {
			DefScroll = false;
			if (lstItems.getFirstVisiblePosition() == 0) {
				Moving = false;
				if (Pressed == false) // Only once the finger was lifted
				{
					HandleRefreshGridLine();
					CallBack.sendEmptyMessage(0);
				} else {
					ScrollEnd.sendEmptyMessageDelayed(0, ScrollEndTimer);
				}
			}
		}
	};

	int FirstVisiblePos = -1;

	/**
	 * Collapses the header row to 5 px, the same minimum Swiper keeps while dragging.
	 */
	private void ResetrefreshSize() {

		if (lstItems.getFirstVisiblePosition() == 0) {
			View item0 = lstItems.getChildAt(0);

			if (item0 != null) {
				AbsListView.LayoutParams params = (AbsListView.LayoutParams) item0
						.getLayoutParams();
				params.height = 5;
				item0.setLayoutParams(params);
			}

		}
	}

	private void HandleRefreshGridLine() {
		if (Global.self.ItemsInList != null
				&& Global.self.ItemsInList.getCount() != 0) {
			MyData item = Global.self.ItemsInList.getItem(0);
		}
	}

	boolean DefScroll = false;
	/**
	 * Slop in pixels a finger must move before a drag counts.
	 */
	int MoveStep = 5;

	/**
	 * Ends plain scrolling mode once the list is back at its top, so the next downward drag can
	 * pull the header.
	 */
	Handler CheckScrollPos = new Handler() {
		public void dispatchMessage(Message msg) {

			if (lstItems.getFirstVisiblePosition() == 0)
				DefScroll = false;
		}
	};

	/**
	 * Delay in ms used by ScrollEnd and by the checks after release.
	 */
	int ScrollEndTimer = 550;

	ImageView imgBackGround;

	/**
	 * Sets IgnoreList and restarts the 1250 ms dialog minimum, then runs DoAction; the view and
	 * Hide arguments are not passed on.
	 */
	private void DoShowAnimation(final View viewToAnimate, final boolean Hide,
			final int msg, final int CategoryToSearchBy) {
		Log.d("DoShowAnimation", "Step 1");

		Log.d("DoShowAnimation", "Step 2");

		IgnoreList = true;

		MinTimeReached = false;
		ProgBarMinTime.sendEmptyMessageDelayed(0, 1250);

		DoAction(msg, CategoryToSearchBy);

	}

	/**
	 * Renew and Discount build a token URL and go through the Profile_Action request. Search and
	 * Refresh store the category with SetTempCat; DoAnimation applies it once the list has faded.
	 * Any other action value only dismisses the progress dialog.
	 */
	private void DoAction(int msg, int CategoryToSearchBy) {
		Log.d("SearchError", "DoAction");

		Log.d("DoShowAnimation", "Step 3 (DoAction)");
		// Blocks RequestData paging until NetworkReciver clears this after an answer.
		GettingData = true;
		GetMoreData = false;
		String Token = PreferenceManager.getDefaultSharedPreferences(
				Global.self.getApplicationContext()).getString("Token", null);
		String url = null;

		if (msg == Renew_Action) {
			url = Global.self.g_Server + Global.self.g_RenewAll;
		}

		if (msg == Discount_Action) {
			url = Global.self.g_Server + Global.self.g_DiscountAll;
		}

		if (msg == Search_Action) {
			Global.self.ItemsInList.notifyDataSetChanged();
			// The category is only stored here; DoAnimation applies it with PickSearchCategory
			// after the old list has faded.
			Global.self.ItemsInList.SetTempCat(CategoryToSearchBy);
			// SetSearchStr runs before GetSearchString is read for the request.
			Global.self.ItemsInList.SetSearchStr();
			Log.d("DoShowAnimation", "Step 4 (DoAction)");
			SendCategorySearchToServer(CategoryToSearchBy, true,
					Global.self.ItemsInList.GetSearchString());
		} else {
			if (msg == Refresh_Action) {
				Global.self.ItemsInList.SetTempCat(CategoryToSearchBy);
				SendCategorySearchToServer(CategoryToSearchBy, true, null);
			} else {
				if (url != null) {
					url = String.format(Locale.ENGLISH, url, Token);
					// Renew/Discount path: this 10-second message is queued before the request
					// goes out. The Delete_Profile, Change_Phone, Change_Name and Profile_Action
					// responses call removeMessages(Time_Out) to cancel it, so it is only delivered
					// if none of them has arrived within 10 s.
					NetworkReciver.sendEmptyMessageDelayed(
							ConnectionData.Time_Out,
							10000);
					Global.self.g_NetwotkHandler.PreformConnection(url,
							NetworkReciver, ConnectionData.Profile_Action);
				} else {
					if (prog != null) {
						prog.dismiss();
						prog = null;
					}
				}
			}
		}
	}

	/**
	 * Hide true fades the view out over 250 ms, sets it GONE, applies the stored category and
	 * processes data with CacheOnly true; a view already GONE gets this at once. Hide false fades
	 * it in and dismisses prog. With null data, as sent from SendCategorySearchToServer,
	 * ProcessXmlData returns at once, so only the fade and category pick take place.
	 */
	private void DoAnimation(final View viewToAnimate, final boolean Hide,
			final ConnectionData data) {
		AlphaAnimation fade;
		if (Hide) {
			if (viewToAnimate.getVisibility() == View.GONE) {
				// Already hidden, process the data right away
				AnimationStuck.removeMessages(0);
				AnimationStuck.removeMessages(1);
				int CategoryFilteredBy = Global.self.ItemsInList.GetTempCat();
				Global.self.ItemsInList.PickSearchCategory(CategoryFilteredBy,
						true);
				if (CategoryFilteredBy == -1) {
					Holder.sendEmptyMessage(Global.Notify_Clear_Catagory);
				}
				ProcessXmlData(data, true);
				return;
			}
			fade = new AlphaAnimation(1.0f, 0.0f);
		} else {
			fade = new AlphaAnimation(0.0f, 1.0f);
		}

		fade.setDuration(250);
		// Keeps the end alpha after the animation, so the faded-out list stays invisible until it
		// is faded back in.
		fade.setFillAfter(true);
		fade.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Log.d("Animation", "Start");
				if (!Hide) {
					viewToAnimate.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (Hide) {
					viewToAnimate.setVisibility(View.GONE);
					int CategoryFilteredBy = Global.self.ItemsInList
							.GetTempCat();
					Global.self.ItemsInList.PickSearchCategory(
							CategoryFilteredBy, true);
					if (CategoryFilteredBy == -1) {
						Holder.sendEmptyMessage(Global.Notify_Clear_Catagory);
					}
					ProcessXmlData(data, true);
				}
				Log.d("Animation", "End");
				AnimationStuck.removeMessages(0);
				AnimationStuck.removeMessages(1);
				if (!Hide && prog != null) {
					prog.dismiss();
					prog = null;
				}
			}
		});
		viewToAnimate.startAnimation(fade);
	}

	/**
	 * Changes the strip's height between 0 and 50 dp over 500 ms with deceleration.
	 */
	private void DoAnimFillerAnimation(final View viewToAnimate,
			final boolean Enlarge) {

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewToAnimate.getLayoutParams();
		if (Enlarge) {
			viewToAnimate.setVisibility(View.VISIBLE);
			params.height = 0;
			viewToAnimate.setLayoutParams(params);
		}

		final double CurrentMargin = RealSize(50);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewToAnimate
						.getLayoutParams();

				if (Enlarge) {
					params.height = (int) (CurrentMargin * interpolatedTime);
				} else {
					params.height = (int) (CurrentMargin - (CurrentMargin * interpolatedTime));
				}

				viewToAnimate.setLayoutParams(params);

				// At the end of a collapse the strip is hidden and its height set back to 50 dp,
				// so a later plain setVisibility(VISIBLE), as in SendCategorySearchToServer, shows
				// it at full size.
				if (!Enlarge && interpolatedTime == 1) {
					viewToAnimate.setVisibility(View.GONE);
					params.height = (int) (CurrentMargin);
					viewToAnimate.setLayoutParams(params);
				}

			}
		};

		int DurTime = 500;
		a.setDuration(DurTime);
		a.setInterpolator(new DecelerateInterpolator());
		viewToAnimate.startAnimation(a);

	}

	public void onClick(View v) {
		Intent takepic;
		switch (v.getId()) {
		case R.id.btnOpenCamera:
			takepic = new Intent(MyView.getContext(), CropActivity.class);
			startActivity(takepic);
			break;
		case R.id.btnHelp:

			if (Shown) {
				GoLeft();
			} else {
				GoRight();
			}

			break;
		}

	}

	/**
	 * First pass (CacheOnly true): if CacheImages found images, processing waits in NetworkReciver
	 * what 1 until they load; if it found none, processing goes on and the no-results dialog is
	 * allowed. Then a fresh load clears the list and adds the header row (UID -1), inserts rows,
	 * and maintains the search row (UID -2) at index 1 and the loading row (UID -3) at the end.
	 */
	private void ProcessXmlData(ConnectionData data, boolean CacheOnly) {
		if (data != null) {
			IgnoreList = true;

			if (data.RequestType == ConnectionData.XML) {

				boolean ShowNoSearch = false;

				if (CacheOnly) {
					int ImagesLoaded = Global.self.CacheImages(data.result);
					if (ImagesLoaded > 0) {

						Message msg = NetworkReciver.obtainMessage(1, data);
						msg.sendToTarget();
						return;
					} else { // No Images were found in the result string
						ShowNoSearch = true;
					}
				}

				if (GetMoreData == false) {
					Log.d("Bug", "Clear?");
					Log.d("SearchError", "Clear");
					Global.self.ItemsInList.clear();

					MyData Item = new MyData(R.layout.header_item, null);
					Item.SetUID("-1");
					Global.self.AddData(Item);
				}

				Log.d("SearchError", "data.result = " + data.result);
				Log.d("SearchError", "url = " + data.FileUrl);
				int AdsRead = Global.self.InsertXmlDataToList(data.result);

				// Fewer than 20 rows marks the last page: 20 rows leave paging on, 7 rows turn it
				// off.
				if (AdsRead == 0)
					Global.self.NoMoreAds = true;
				else if (AdsRead < 20) {
					Global.self.NoMoreAds = true;
				}
				Log.d("AdsRead", "AdsRead = " + AdsRead);

				boolean UpdateList = false;
				if (AdsRead > 0)
					UpdateList = true;

				MyData Item = new MyData(R.layout.search_item, null);
				Item.SetUID("-2");
				UpdateList = Global.self.AddData(Item, 1) || UpdateList;

				// While more pages exist, the loading row is kept at the end; when the last
				// visible row is that loading row, it is re-added and a layout animation is
				// scheduled. On the last page the row is removed.
				if (Global.self.NoMoreAds == false) {
					MyData Item1 = new MyData(R.layout.animate_item, null);
					Item1.SetUID("-3");
					if (Global.self.AddData(Item1) != 2)
					{
						int FirstVisible = lstItems.getFirstVisiblePosition();
						int ChildCount = lstItems.getChildCount();
						MyData myDaya = Global.self.ItemsInList
								.getItem(FirstVisible + ChildCount - 1);
						View v = lstItems.getChildAt(lstItems.getChildCount() - 1);
						Log.d("RemoveItemByID", "FirstVisible = " + FirstVisible + " ChildCount = " + ChildCount);
						Log.d("RemoveItemByID", "myDaya = " + myDaya + " v = " + v);
						Log.d("RemoveItemByID", "myDaya.UID = " + myDaya.GetUID() + " GetLayoutID = " + myDaya.GetLayoutID());
						
						
						if (myDaya.GetLayoutID() == R.layout.animate_item && v != null) {
							Log.d("RemoveItemByID", "DoListAnimation");
							Message msg = Test.obtainMessage(0, lstItems);
							msg.sendToTarget();
							
							Global.self.RemoveItemByID("-3");
							
							MyData Item2 = new MyData(R.layout.animate_item, null);
							Item2.SetUID("-3");
							Global.self.AddData(Item2);

							lstItems.scheduleLayoutAnimation();
							lstItems.requestLayout();
							lstItems.setLayoutTransition(null);

						} else {
							Global.self.RemoveItemByID("-3");
							Global.self.AddData(Item1);
						}

					}
				} else {
					Global.self.RemoveItemByID("-3");
				}

				// When rows changed, the header collapses, the adapter is redrawn, a new selection
				// jumps to the top, and a list hidden by the fade is shown again.
				if (UpdateList) {
					ResetrefreshSize();
					Global.self.refreshAdapter();

					if (UpdateSelection) {
						lstItems.setSelection(0);
					}

					if (lstItems.getVisibility() == View.GONE) {
						DoAnimation(lstItems, false, null); // Show the list
					}
				} else {
					Filler.setVisibility(View.INVISIBLE);

				}

				// Stops when the fragment is being removed or detached, or after CallBack set
				// Close, before any view or dialog work.
				if (isRemoving() || isDetached() || Close) {
					return;
				}

				DoAnimFillerAnimation(AnimFiller, false); // Hide the Animation
															// filler
				UpdateSelection = false;

				// Show the No results message
				if (ShowNoSearch) {
					// A count of 2 or less means only the header and search rows remain, so the
					// search found nothing.
					if (Global.self.ItemsInList.getCount() <= 2) {
						if (Global.self.ItemsInList.GetSearchString() != null) {
							ShowNoResultsMessage();
						}
					}
				}

			}
		}

	}

	private void ShowNoResultsMessage() {
		// Uses the host activity as the dialog context.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Search_Title);
		builder.setMessage(R.string.Search_Body);

		builder.setPositiveButton(R.string.Search_OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		builder.create().show();
	}

	/**
	 * Loads the next page with the current category and search string; the synchronized method and
	 * the GettingData check keep two page requests from running at once.
	 */
	private synchronized void RequestData() {
		if (GettingData)
			return;

		GettingData = true;
		Log.d("SearchError", "RequestData");
		GetMoreData = true;
		int CategoryFilteredBy = Global.self.ItemsInList
				.GetCategoryToSearchBy();

		String SearchString = Global.self.ItemsInList.GetSearchString();
		SendCategorySearchToServer(CategoryFilteredBy, false, SearchString);

	}

	/**
	 * Enables JavaScript and routes page loads through MyWebViewClient.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void PreapreWebView() {
		MyWebViewClient webClient = new MyWebViewClient();
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(webClient);
	}

	/**
	 * Stores the page number so onCreateView can restore it. 12 loads the help page with language,
	 * version and device id; 2 loads the info page with language; any other number loads nothing.
	 */
	private void ShowWebView(int Number) {
		Global.self.g_webViewNumber = Number;
		String Url = null;
		String Lang = getString(R.string.Lang);
		String Ver = getString(R.string.Ver);
		String HID = Global.self.GetDeviceUID();

		switch (Number) {

		case 12: // Help page
			Url = String.format(Locale.ENGLISH, Global.self.g_HelpLandPage,
					Lang, Ver, HID);
			break;
		case 2: // Info page
			Url = String.format(Locale.ENGLISH, Global.self.g_InfoLandPage,
					Lang);
			break;
		}

		Log.d("ShowWebView", "Url = " + Url);
		if (Url != null)
			webview.loadUrl(Url);
	}

	/**
	 * Background image for the list by category number, with download_bkg for any other value; the
	 * view is looked up again if it is not set yet.
	 */
	private void SetBackgroundPic(int Category) {
		int Imageresource;

		switch (Category) {
		case 1:
			Imageresource = R.drawable.favorite_bkg;
			break;
		case 3: // 1 in server catagory id
			Imageresource = R.drawable.house_bkg;
			break;
		case 4: // 5 in server catagory id
			Imageresource = R.drawable.fasion_bkg;
			break;
		case 5: // 2 in server catagory id
			Imageresource = R.drawable.books_bkg;
			break;
		case 8: // 6 in server catagory id
			Imageresource = R.drawable.electronics_bkg;
			break;
		case 9: // 7 in server catagory id
			Imageresource = R.drawable.kids_bkg;
			break;
		case 10: // Freebies
			Imageresource = R.drawable.freebies_bkg;
			break;
		case 11: // Less than 10
			Imageresource = R.drawable.less_than_10_bkg;
			break;
		case 13: // Users only
			Imageresource = R.drawable.avatar_bkg;
			break;
		case 14: // 8 in server category id
			Imageresource = R.drawable.tickets_bkg;
			break;
		default: // Any other category
			Imageresource = R.drawable.download_bkg;
			break;
		}
		if (imgBackGround == null)
			imgBackGround = (ImageView) MyView.findViewById(R.id.imgBackground);
		imgBackGround.setImageResource(Imageresource);
	}

	/**
	 * Without a location no request is sent, so NetworkReciver receives nothing for this call.
	 */
	private void SendCategorySearchToServer(int Category, boolean Clear,
			String SearchText) {
		Log.d("DoShowAnimation", "Step 5 (SendCategorySearchToServer)");
		String url = Global.self.g_Server + Global.self.g_FilteredUrl;

		Log.d("Loc_Bug", "Global.self.g_CurrLocation = "
				+ Global.self.g_CurrLocation);
		if (currentLocal == null || UpdateSelection) {
			currentLocal = Global.self.g_CurrLocation;
		}

		if (currentLocal != null) {
			SetBackgroundPic(Category);

			double Lon = currentLocal.getLongitude();
			double Lat = currentLocal.getLatitude();
			String Token = PreferenceManager.getDefaultSharedPreferences(
					Global.self.getApplicationContext()).getString("Token",
					null);

			// The base URL is filled with latitude, longitude and token in that order.
			url = String.format(Locale.ENGLISH, url, Lat, Lon, Token);

			// Category 1 replaces the whole URL with the favorites URL; the others append a
			// category id or a special filter; any number not listed, such as -1, adds no filter.
			switch (Category) {
			case 1: // Favorite
				url = Global.self.g_Server + Global.self.g_GetFavorites;
				url = String.format(Locale.ENGLISH, url, Token);
				break;
			case 3: // House
				url += "&categoryID=1";
				break;

			case 4: // Fashion
				url += "&categoryID=5";
				break;

			case 5: // Books
				url += "&categoryID=2";
				break;
			case 6:
				url += "&categoryID=3";
				break;
			case 7:
				url += "&categoryID=4";
				break;

			case 8: // Electronics
				url += "&categoryID=6";
				break;
			case 9: // Kids
				url += "&categoryID=7";
				break;

			case 10: // Freebies
				url += "&specialFilter=freebies";
				break;

			case 11: // Less than 10
				url += "&specialFilter=lessthanten";
				break;

			case 13: // Users only
				url += "&specialFilter=myown";
				break;
			case 14: // Tickets
				url += "&categoryID=8";
				break;

			}
			Log.d("DoShowAnimation", "Step 6 (SendCategorySearchToServer)");

			// A cleared search starts at the first page and allows paging again.
			if (Clear) {
				Global.self.ItemsInList.HideKeyboard();
				Global.self.NoMoreAds = false;
				Global.self.StartFrom = 0;
			}

			// For a new selection the list is emptied, faded out and given one loading row, and
			// the loading strip is shown while the request runs.
			if (UpdateSelection == true) {
				Global.self.ItemsInList.clear();
				DoAnimation(lstItems, true, null);
				MyData Item = new MyData(R.layout.animate_item, null);
				Global.self.AddData(Item);
				AnimFiller.setVisibility(View.VISIBLE);
			}

			// The page offset is appended to every URL, including the favorites one.
			url += "&startFrom=" + Global.self.StartFrom;

			// Search text is URL-encoded and added for every category except 13.
			if (SearchText != null) {
				// Don't add search text on my own ads
				if (Category != 13) {
					try {
						SearchText = URLEncoder.encode(SearchText, "UTF-8");
					} catch (UnsupportedEncodingException e) {

						e.printStackTrace();
					}
					url += "&searchString=" + SearchText;
				}
			}
			Log.d("DoShowAnimation", "Step 7 (SendCategorySearchToServer)");

			Global.self.g_NetwotkHandler.PreformConnection(url,
					NetworkReciver,
					ConnectionData.XML);

		}
	}
}
