/*
 * Shows the user's profile (name, number of published ads, picture) above a column of category
 * labels, and colors one label to mark the active category. Other components drive both through
 * the CallBack handler. Code 0x100E rereads the profile from default SharedPreferences, a
 * category-search message highlights the label whose number arrives as a String, and the clear
 * message resets every label. The view fields are set in onCreateView, so messages that touch them
 * must arrive after it has run.
 */
package com.quavatia.zipla;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatia.zipla.utils.Global;

import java.util.Locale;

public class FragOne extends Fragment {
	/**
	 * Category numbers as they arrive, once parsed, in search messages; 13 has no case in
	 * PutColorByCategory, so passing it leaves every label dark blue.
	 */
	final int Category_Me = 13;
	final int Category_Clear = -1;
	final int Category_FAV = 1;
	final int Category_Info = 2;
	final int Category_House = 3;
	final int Category_Fashion = 4;
	final int Category_Books = 5;
	final int Category_Elec = 8;
	final int Category_Kids = 9;
	final int Category_Free = 10;
	final int Category_Below_10 = 11;
	final int Category_Help = 12;
	final int Category_Ticket = 14;

	ImageView imgPhoto = null;
	TextView ProfileName = null;
	TextView AdsPublished = null;

	TextView txtFaV = null;
	TextView txtInfo = null;
	TextView txtHouse = null;
	TextView txtFashion = null;
	TextView txtElec = null;
	TextView txtKids = null;
	TextView txtFree = null;
	TextView txtLessThen10 = null;
	TextView txtHelp = null;
	TextView txtBooks = null;
	TextView txtTickets = null;

	View mView = null;

	public Handler CallBack = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == 0x100E)
				UpdateData();

			if (msg.what == Global.Notify_Catagory_Search) {
				// msg.obj must be a String holding an integer, or the cast or Integer.parseInt
				// throws; for example "4" becomes 4 and highlights the fashion label.
				int CategoryToSearchBy = Integer.parseInt((String) msg.obj);
				PutColorByCategory(CategoryToSearchBy);
			}

			if (msg.what == Global.Notify_Clear_Catagory) {
				// Clearing reuses Category_Me because it has no case in the switch, which leaves
				// all labels unhighlighted.
				PutColorByCategory(Category_Me);
			}
		}
	};

	/**
	 * Resets all eleven labels to dark blue first, so at most one label is highlighted at a time,
	 * then colors the label matching Category; unmatched values, Category_Clear included, leave
	 * all of them dark blue.
	 */
	private void PutColorByCategory(int Category) {
		txtFaV.setTextColor(getResources().getColor(R.color.dark_blue));
		txtInfo.setTextColor(getResources().getColor(R.color.dark_blue));
		txtHouse.setTextColor(getResources().getColor(R.color.dark_blue));
		txtFashion.setTextColor(getResources().getColor(R.color.dark_blue));
		txtElec.setTextColor(getResources().getColor(R.color.dark_blue));
		txtKids.setTextColor(getResources().getColor(R.color.dark_blue));
		txtFree.setTextColor(getResources().getColor(R.color.dark_blue));
		txtLessThen10.setTextColor(getResources().getColor(R.color.dark_blue));
		txtHelp.setTextColor(getResources().getColor(R.color.dark_blue));
		txtTickets.setTextColor(getResources().getColor(R.color.dark_blue));
		txtBooks.setTextColor(getResources().getColor(R.color.dark_blue));

		switch (Category) {
		case Category_Clear:
			break;
		case Category_FAV:
			txtFaV.setTextColor(getResources().getColor(
					R.color.favorites_textcolor));
			break;
		case Category_Info:
			txtInfo.setTextColor(getResources().getColor(
					R.color.info_textcolor));
			break;
		case Category_House:
			txtHouse.setTextColor(getResources().getColor(
					R.color.house_textcolor));
			break;
		case Category_Fashion:
			txtFashion.setTextColor(getResources().getColor(
					R.color.fashion_textcolor));
			break;
		case Category_Elec:
			txtElec.setTextColor(getResources().getColor(
					R.color.electronics_textcolor));
			break;
		case Category_Kids:
			txtKids.setTextColor(getResources().getColor(
					R.color.kids_textcolor));
			break;
		case Category_Free:
			txtFree.setTextColor(getResources().getColor(
					R.color.freebies_textcolor));
			break;
		case Category_Below_10:
			txtLessThen10.setTextColor(getResources().getColor(
					R.color.lessthan_10_textcolor));
			break;
		case Category_Help:
			txtHelp.setTextColor(getResources().getColor(
					R.color.help_textcolor));
			break;
		case Category_Books:
			txtBooks.setTextColor(getResources().getColor(
					R.color.books_textcolor));
			break;
		case Category_Ticket:
			// Tickets use the favorites text color.
			txtTickets.setTextColor(getResources().getColor(
					R.color.favorites_textcolor));
			break;

		}

	}

	public FragOne() {
		super();
	}

	boolean books_sub_shown = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.frag1, container, false);

		imgPhoto = (ImageView) mView.findViewById(R.id.imgProfileImg);
		ProfileName = (TextView) mView.findViewById(R.id.txtProfileName);
		AdsPublished = (TextView) mView.findViewById(R.id.txtAdsPublished);
		// UpdateData runs before the category labels are looked up; it touches only mView and the
		// three profile views bound just above.
		UpdateData();

		txtFaV = (TextView) mView.findViewById(R.id.txtFav);
		txtInfo = (TextView) mView.findViewById(R.id.txtInfo);
		txtHouse = (TextView) mView.findViewById(R.id.txtHouse);
		txtFashion = (TextView) mView.findViewById(R.id.txtFashion);
		txtElec = (TextView) mView.findViewById(R.id.txtElec);
		txtKids = (TextView) mView.findViewById(R.id.txtKids);
		txtFree = (TextView) mView.findViewById(R.id.txtFree);
		txtLessThen10 = (TextView) mView.findViewById(R.id.txtLessThen10);
		txtHelp = (TextView) mView.findViewById(R.id.txtHelp);
		txtBooks = (TextView) mView.findViewById(R.id.txtBooks);
		txtTickets = (TextView) mView.findViewById(R.id.txtTickets);

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rerunning on resume picks up a name, picture or ad count saved while another screen was
		// showing.
		UpdateData();
	}

	/**
	 * A stored name equal to Global.Name_Filler is shown as the localized "me" string, and the ad
	 * count, "0" when absent, goes into the Published format string under the English locale. It
	 * takes its context from mView, so onCreateView must have run first.
	 */
	private void UpdateData() {
		String AdsPublisehd = getString(R.string.Published);

		SharedPreferences ProfileData = PreferenceManager
				.getDefaultSharedPreferences(mView.getContext()
						.getApplicationContext());
		String name = ProfileData.getString("USERNAME", Global.Name_Filler);
		String ProfilePic = ProfileData.getString("USERPPIC",
				Global.Picture_Filler);

		if (name.equals(Global.Name_Filler))
			name = mView.getContext().getResources().getString(R.string.me);

		ProfileName.setText(name);
		AdsPublished.setText(String.format(Locale.ENGLISH, AdsPublisehd,
				ProfileData.getString("NUMBEROFADS", "0")));

		Bitmap profileImg = null;
		// A path equal to the filler is not loaded, and a null from GetImage falls back to the
		// bundled profile_picture drawable in the same way.
		if (!ProfilePic.equals(Global.Picture_Filler)) {
			profileImg = Global.self.GetImage(ProfilePic);
		}

		if (profileImg != null)
			imgPhoto.setImageBitmap(profileImg);
		else
			imgPhoto.setImageResource(R.drawable.profile_picture);

	}

}
