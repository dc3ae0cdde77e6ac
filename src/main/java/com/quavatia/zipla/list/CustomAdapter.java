/*
 * Adapts a list of MyData items into list rows, and each item's _layoutID picks the row layout:
 * listing rows, a search header, ad-network rows or a loading row. Listing thumbnails come from
 * the image cache in Global.self; a missing image starts a polling chain on the AskForUpdate
 * handler, which at one step launches a LoadImageFromInternet download that fills the cache. The
 * search header copies each edit into SearchString, and Enter or the search icon posts
 * Notify_Text_Search to the notifyTo handler. getView posts Notify_Request_New_Data once the user
 * scrolls near the end. SetNotifyTo and SetWindowContext must be called before the header's
 * buttons, dialogs and ad rows can work.
 */
package com.quavatia.zipla.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.appsfire.adUnitJAR.sdk.AFAdSDK;
import com.appsfire.adUnitJAR.sdk.AFAdSDKSashimiView;
import com.quavatia.zipla.R;
import com.quavatia.zipla.utils.Global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

public class CustomAdapter extends ArrayAdapter<MyData> {
	
	
	/**
	 * Holds a listing row's child views, looked up once and stored on the row under the
	 * R.id.InnerData tag, so rebinding a recycled row skips findViewById.
	 */
	private class InnerData
	{
		ImageView imgPic;
		ImageView imgtravelType;
		TextView txtTitle;
		TextView txtDesc;
		TextView txtDist;
		TextView txtTime;
		TextView txtViews;
	}
	
	
	/**
	 * When true, getView shows the item one place further on than the row position asks for,
	 * except at the last rows.
	 */
	boolean _skip = false;
	/**
	 * True while category 13 is chosen; listing rows then show a view count in place of the
	 * distance.
	 */
	boolean _myAds = false;
	/**
	 * Action code of the dialog last opened; the Yes button sends it to notifyTo as the message's
	 * what value.
	 */
	public int _action;
	
	/**
	 * -1 means no category is chosen; with _showCategory this decides whether the search header
	 * shows its category block.
	 */
	int _categoryToShow = -1;
	int _tmpcategoryToShow = -1;
	boolean _showCategory = false;
	
	boolean _searchAttached = false; 
	
	/**
	 * Search field of the header row that was bound last; getView sets it to null when that row
	 * view is re-inflated for another item.
	 */
	EditText edtSearch;
	/**
	 * SearchString follows the live text through editWatcher; strSearch holds the committed text,
	 * which is copied from SearchString by SetSearchStr and written back into the field each time
	 * the header is bound.
	 */
	String SearchString = "";
	String strSearch = "";
	
	
	public void ClearSearchString()
	{
		SearchString = "";
		strSearch = "";
	}
	
	public void SetSearchStr()
	{
		strSearch = SearchString;
	}
	
	/**
	 * Returns null instead of an empty string, so callers test for null to mean no text filter.
	 */
	public String GetSearchString()
	{
		return strSearch.length() > 0 ? strSearch : null;
	}
	
	public void SetSkip(boolean Skip)
	{
		_skip = Skip;
	}
	
	public boolean GetSkip()
	{
		return _skip;
	}
	
	
	public CustomAdapter(Context context, int resource) {
		super(context, resource);
	}
	
	/**
	 * Every row reports enabled, including the search header, ad rows and the loading row.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	/**
	 * Scans for the first item whose _uid equals ID and removes it through ArrayAdapter.remove.
	 * The Found flag ends the loop at once, so the index shift caused by the removal never
	 * matters. A null ID or "-1" returns false without scanning, and duplicate ids lose only their
	 * first match.
	 */
	public boolean RemoveItemByID(String ID)
	{
		boolean Found = false;
		boolean bRet = false;
		
		if( ID == null)
		{
			return bRet;
		}
		
		
		if(!ID.equals("-1"))
		{
			for (int i=0; (i<getCount()) && !Found; ++i)
			{
				if (getItem(i)._uid.equals(ID))
				{
					bRet = true;
					Found = true;
					MyData data = getItem(i);
					remove(data);
				}
			}
		}
	
		
		return bRet;
	}
	
	
	/**
	 * Copies description, currency, distance, favourite, price and publisher fields into the
	 * listed item that has the same _uid, changing that object in place. The id, image URL and
	 * layout are kept. NewItem._uid must not be null. No change notification is sent here, so
	 * visible rows show the new values only when they are next bound.
	 */
	public boolean UpdateList(MyData NewItem)
	{
		boolean bRet = false;
		boolean Found = false;
		if(NewItem != null)
		{
			String UidToSearch = NewItem._uid;
			if(!UidToSearch.equals("-1"))
			{
				for (int i=0; (i<getCount()) && !Found; ++i)
				{
					if (getItem(i)._uid.equals(UidToSearch))
					{
						bRet = true;
						Found = true;
						MyData data = getItem(i);
						
						data._description = NewItem._description;
						data._currency = NewItem._currency;
						data._distInMeter = NewItem._distInMeter;
						data._favoraite = NewItem._favoraite;
						data._price = NewItem._price;
						data._publisher_Name = NewItem._publisher_Name;
						data._publisher_Phone = NewItem._publisher_Phone;
					}
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Returns true at the first item with this _uid. The argument must not be null, and "-1"
	 * always gives false.
	 */
	public boolean UIDInList(String UidToSearch)
	{	
		if(!UidToSearch.equals("-1"))
		{
			for (int i=0; (i<getCount()); ++i)
			{
				if (getItem(i)._uid.equals(UidToSearch))
				{
					return true;
				}
			}
		}
	
		return false;
	}
	
	/**
	 * Receives the Notify_* messages from the search header, the profile image and the end-of-list
	 * check, as well as the dialog action codes.
	 */
	Handler notifyTo = null;
	public void SetNotifyTo(Handler reciver)
	{
		notifyTo = reciver;
	}
	
	/**
	 * Holds the download task started most recently by AskForUpdate; a task starts running as soon
	 * as it is constructed.
	 */
	LoadImageFromInternet Loader ;
	
	// Polls the image cache for a thumbnail; starts a download on the 10th try and gives up after 300.
	Handler AskForUpdate = new Handler()
    {
        // msg.obj is the target ImageView, arg1 counts the tries and arg2 holds the list position,
        // which is only logged. Removing pending messages for the same view first leaves one
        // polling chain per view. Worked timing: ReadyCell posts try 0 at 200 ms, and each miss
        // reposts after 50 ms, so the download starts while try 9 is handled, about 650 ms in. The
        // chain stops after try 299 is handled, about 15 s in, or sooner once the cache holds the
        // image.
        @Override
        public void dispatchMessage(Message msg) {
        	removeMessages(0, msg.obj);
        	ImageView thumbnale = (ImageView)msg.obj;
        	Bundle data = msg.getData();
        	String picUri = data.getString("URI");
        	Log.d("AskForUpdate", "picUri=" + picUri);
        	
        	if(picUri != null)
        	{
        		if(Global.self.GetImage(picUri) != null)
        		{
        			Log.d("AskForUpdate", "picUri=" + picUri + " Found postion " + msg.arg2);
        			thumbnale.setVisibility(View.VISIBLE);
        			thumbnale.setImageBitmap(Global.self.GetImage(picUri));
        		}
        		else
        		{
        			Log.d("AskForUpdate_Missing", "picUri=" + picUri + " Missing try:" + msg.arg1);
        			// The new message keeps the same view as obj, so removeMessages(0, view) in
        			// ReadyCell or in the next dispatch still matches it.
        			Message delayedmsg = AskForUpdate.obtainMessage(0, thumbnale);
        			delayedmsg.setData(data);
        			delayedmsg.arg1 = msg.arg1 + 1;
        			delayedmsg.arg2 = msg.arg2;
        			
        			// The download is created at one exact try count, so each polling chain starts
        			// at most one download; the earlier tries give an image loaded elsewhere a
        			// chance to turn up in the cache first.
        			if(delayedmsg.arg1 == 10)
        			{
        				Loader = new LoadImageFromInternet(picUri, thumbnale);
        			}
        			if(delayedmsg.arg1 < 300)
        			{
        				AskForUpdate.sendMessageDelayed(delayedmsg, 50);
        			}
        		}
        	}
        }
    };
	
    
    /**
     * Updates only SearchString; the committed strSearch changes only when SetSearchStr is called.
     */
    TextWatcher editWatcher = new TextWatcher()
    {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			SearchString = s.toString();
		}
    };
	
    
	/**
	 * Downloads a path relative to Global.self.g_BaseServerUrl and decodes it at a reduced size.
	 * Only spaces are percent-encoded. The whole body is read into memory, then decoded for bounds
	 * only, and inSampleSize is doubled until width times height is at most 70*1024 = 71680
	 * pixels. Example: 640x480 = 307200 is too big, sample 2 gives 320x240 = 76800, still too big,
	 * and sample 4 gives 160x120 = 19200, so the final decode uses 4. Returns null on an
	 * IOException or when the bytes cannot be decoded.
	 */
	public Bitmap loadBitmap(String url) 
    {
        Bitmap bitmap = null;
        InputStream in = null;
        
        try {
            String UrlToSend = url.replace(" ", "%20");
            URL fullUrl = new URL( Global.self.g_BaseServerUrl +  UrlToSend);
            
            in = fullUrl.openStream();
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            
            // Reads in chunks of the adapter's 1024-byte Buffer field until read reports end of
            // stream.
            while ((byteRead = in.read(Buffer)) > 0) {
                dataStream.write(Buffer, 0, byteRead);
            }
                        
            byte[] data = dataStream.toByteArray();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            int ReduceQuelity = 1;
            options.inSampleSize = ReduceQuelity;
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
            
            // is too big?
            int Sum = options.outWidth * options.outHeight;
            int MaxSize = 70*1024;
            
            if(Sum > MaxSize)
            {   
            	while( Sum > MaxSize)
            	{
            		ReduceQuelity *= 2;
            		options.inSampleSize = ReduceQuelity;
            		options.inJustDecodeBounds = true;
                	bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
                	Sum = options.outWidth * options.outHeight;
            	}
            }
            
            // Only this last decode, with inJustDecodeBounds false, allocates pixels; the earlier
            // ones only filled outWidth and outHeight.
            options.inSampleSize = ReduceQuelity;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
            
        } catch (IOException e) {
            Log.e("loadBitmap","Could not load Bitmap from: " + url);
        }
        finally 
        {
            // Closing in finally releases the connection stream on the success path and on the
            // failure path alike.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
	
	/**
	 * Unlike HideKeyboard this does not check edtSearch, so call it only while a search header is
	 * bound.
	 */
	public void HideMarker()
	{
		edtSearch.setCursorVisible(false);
	}
	
	/**
	 * AskDialog does nothing while this is null, and CreateAppsFireAd passes it to the ad SDK;
	 * building an AlertDialog needs a context that can host a window.
	 */
	public void SetWindowContext(Context context)
	{
		_context = context;
	}
	
	/**
	 * Sends the stored _action to notifyTo, so SetNotifyTo must have been called before the user
	 * can press Yes.
	 */
	DialogInterface.OnClickListener Yes = new DialogInterface.OnClickListener() {	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Message msg = notifyTo.obtainMessage(_action);
			msg.sendToTarget();
			dialog.dismiss();
		}
	};
	
	DialogInterface.OnClickListener No = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	
	
	/**
	 * Stores the action for the Yes button, then picks the title and message by code; an
	 * unrecognised code shows a dialog with an empty title and message. ReadyCell sends only 65527
	 * (discount strings) and 65526 (renew strings).
	 */
	private void AskDialog(int action)
	{
		if(_context != null)
		{
			_action = action;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			AlertDialog ad;
			
			String Title = "";
			String Message = "";
			Resources res = _context.getResources();
			switch(action)
			{
				case 65527:
				{
					Title = res.getString(R.string.Discount_Title);
					Message = res.getString(R.string.Discount_content);
				}
				break;
				case 65526:
				{
					Title = res.getString(R.string.Renew_Title);
					Message = res.getString(R.string.Renew_content);
				}
				break;
			}
			builder.setTitle(Title);
			builder.setMessage(Message);
			builder.setPositiveButton(R.string.Yes, Yes);
			builder.setNegativeButton(R.string.No, No);
			
			ad = builder.create();
			ad.show();
		}
	}
	
	
	public boolean IsUserCategories()
	{
		return _myAds;
	}
	
	/**
	 * Category 13 turns _myAds on and any other value turns it off. Hiding the category while none
	 * is set (false, -1) also clears both search strings. Rows are not refreshed here; the new
	 * state appears when getView next binds them.
	 */
	public void PickSearchCategory(int categoryToShow,boolean ShowCategory)
	{
		_categoryToShow = categoryToShow;
		_showCategory = ShowCategory;
		
		if(_categoryToShow == 13)
		{
			_myAds = true;
		}
		else
		{
			_myAds = false;
		}
		
		if(_showCategory == false && _categoryToShow == -1)
		{
			ClearSearchString();
		}
		
		Log.d("_myAds", "PickSearchCategory _myAds = " + _myAds);
	}
	
	/**
	 * The temporary category is only stored and returned here; nothing in this adapter reads it.
	 */
	public void SetTempCat(int cat )
	{
		_tmpcategoryToShow = cat;
	}
	
	public int GetTempCat()
	{
		return _tmpcategoryToShow;
	}
	
	public int GetCategoryToSearchBy()
	{
		return  _categoryToShow; 
	}
	
	
	/**
	 * Fills the header's category image and label for _categoryToShow. It first resets _myAds, the
	 * grey background and the click listener, so only case 13 leaves _myAds set and a listener
	 * attached. A category without a case keeps whatever image and text the view already had.
	 */
	private void ChooceCtegoryToshow(ImageView categoryImg, TextView categoryLabel)
	{
		_myAds = false;
		categoryImg.setBackgroundResource(R.color.light_gery);
		categoryImg.setOnClickListener(null);
		
		switch(_categoryToShow)
		{
			case 14:
			{
				categoryImg.setImageResource(R.drawable.category_tickets);
				categoryLabel.setText(R.string.tickets_catagory);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.favorites_textcolor));
			}
			break;
			case 1:
			{
				categoryImg.setImageResource(R.drawable.category_favorites);
				categoryLabel.setText(R.string.favorites_catagory);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.favorites_textcolor));
			}
			break;
			case 2:
			{
				categoryImg.setImageResource(R.drawable.category_info);
				categoryLabel.setText(R.string.info_catagory);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.info_textcolor));
			}
			break;
			case 3:
			{
				categoryImg.setImageResource(R.drawable.category_house);
				categoryLabel.setText(R.string.house_catagory);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.house_textcolor));
			}
			break;
			case 4:
			{
				categoryImg.setImageResource(R.drawable.category_fashion);
				categoryLabel.setText(R.string.fashion_catagory);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.fashion_textcolor));
			}
			break;
			case 5:
			{
				categoryImg.setImageResource(R.drawable.category_books);
				categoryLabel.setText(R.string.books_catagory);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.books_textcolor));
			}
			break;
			case 6:
			{
				categoryImg.setImageResource(R.drawable.category_books);
				categoryLabel.setText(R.string.acad_catagory);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.books_textcolor));
			}
			break;
			
			case 7:
			{
				categoryImg.setImageResource(R.drawable.category_books);
				categoryLabel.setText(R.string.scholl_catagory);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.books_textcolor));
			}
			break;
			case 8:
			{
				categoryImg.setImageResource(R.drawable.category_electronics);
				categoryLabel.setText(R.string.electronics_catagory);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.electronics_textcolor));
			}
			break;
			case 9:
			{
				categoryImg.setImageResource(R.drawable.category_kids);
				categoryLabel.setText(R.string.kids_catagory);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.kids_textcolor));
			}
			break;
			case 10:
			{
				categoryImg.setImageResource(R.drawable.category_free);
				categoryLabel.setText(R.string.free_catagory);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.freebies_textcolor));
			}
			break;
			case 11:
			{
				categoryImg.setImageResource(R.drawable.category_10);
				categoryLabel.setText(R.string.below_10_catagory);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.lessthan_10_textcolor));
			}
			break;
			case 13:
			{
				// The profile name and picture come from the default SharedPreferences; the Global
				// filler values mean that nothing was stored.
				SharedPreferences ProfileData = PreferenceManager
						.getDefaultSharedPreferences(getContext().getApplicationContext());

				String name = ProfileData.getString(	"USERNAME",
														Global.Name_Filler);

				String ProfilePic = ProfileData.getString("USERPPIC",
															Global.Picture_Filler);
				
				Bitmap profileImg = null;
				// The profile picture is taken only from the image cache; this code starts no
				// download for it.
				if(!ProfilePic.equals(Global.Picture_Filler))
				{
					profileImg = Global.self.GetImage(ProfilePic);
				}

				if(profileImg != null)
				{
					categoryImg.setImageBitmap(profileImg);
					// Converts 10 dp to pixels for the current screen, e.g. 20 px at density 2.0;
					// the fallback drawable below uses 4 dp.
					int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources()
							.getDisplayMetrics());
					categoryImg.setPadding(paddingPx,
							paddingPx, paddingPx,
							paddingPx);
				}
				else
				{

					categoryImg.setImageResource(R.drawable.profile_picture);
					int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources()
							.getDisplayMetrics());
					categoryImg.setPadding(paddingPx,
							paddingPx, paddingPx,
							paddingPx);
				}
				
				categoryImg.setBackgroundResource(R.drawable.logo_frame);
	
				if(name.equals(Global.Name_Filler))
				{
					name = getContext().getResources().getString(R.string.me);
				}
	
				categoryLabel.setText(name);
				categoryLabel.setTextColor(Global.self.getResources().getColor(R.color.dark_blue));
	
	
				_myAds = true;
				categoryImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dropping any pending Notify_Profile_Photo before posting a new one after
						// 100 ms merges quick repeated taps into a single message.
						notifyTo.removeMessages(Global.Notify_Profile_Photo);
						notifyTo.sendEmptyMessageDelayed(Global.Notify_Profile_Photo, 100);
					}
				});
			}
			break;
		}
		
		Log.d("_myAds", "ChooceCtegoryToshow _myAds = " + _myAds);
	}
	
	
	/**
	 * Does nothing while no search header is bound; otherwise it closes the soft keyboard through
	 * the field's window token and hides the caret.
	 */
	public void HideKeyboard()
	{
        if( edtSearch != null)
        {
            InputMethodManager imm =
            (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
            edtSearch.setCursorVisible(false);
        }

	}
	
	
	byte[] Buffer = new byte[1024];
	int byteRead = 0;
	
	/**
	 * Size provider handed to the ad SDK, and the width it last reported; CreateAppsFireAd builds
	 * a new provider when the requested width differs.
	 */
	AFAdSDK.AFAdSizeProvider aFAdSizeProvider = null;
	int StoredApsFireWidth = -1;
		
	
	Context _context = null;
	
	/**
	 * Binds an item's data into its row. Only the item_ad and search_item layouts are handled, so
	 * other rows are left as inflated.
	 */
	private void ReadyCell(MyData currItem, View returnItem, int position)
	{
		if( currItem._layoutID ==  R.layout.item_ad)
		{
			InnerData innerData = (InnerData) returnItem.getTag(R.id.InnerData);
			if( innerData == null)
			{
				innerData =  new InnerData();
				innerData.imgPic = (ImageView) returnItem.findViewById(R.id.imgItem);
				innerData.txtDesc = (TextView) returnItem.findViewById(R.id.txtDescr);
				innerData.txtTime  = (TextView) returnItem.findViewById(R.id.txtDescr1);
				innerData.txtTitle  = (TextView) returnItem.findViewById(R.id.txtTitle);
				innerData.txtDist  = (TextView) returnItem.findViewById(R.id.txtDist);
				innerData.imgtravelType = (ImageView) returnItem.findViewById(R.id.imgDriveType);
				innerData.txtViews = (TextView) returnItem.findViewById(R.id.txtViews);
			}
			
			// The holder is stored again on every bind; this is a no-op when it was already
			// present.
			returnItem.setTag(R.id.InnerData, innerData);
			
			Log.d("AskForUpdate", "picUri=" + currItem._imgUrl + " postion = " + position);
			
			if(currItem._imgUrl != null)
			{
				Bitmap image = Global.self.GetImage(currItem._imgUrl);
				if(image != null)
				{
					// Cancels any polling chain still running for this ImageView, which may have
					// been started for the item that used this recycled row before; otherwise that
					// chain could later paint the wrong picture here.
					AskForUpdate.removeMessages(0, innerData.imgPic);
					innerData.imgPic.setVisibility(View.VISIBLE);
					innerData.imgPic.setImageBitmap(image);
				}
				else
				{
					AskForUpdate.removeMessages(0, innerData.imgPic);
					Message DelayedMessage = AskForUpdate.obtainMessage(0, innerData.imgPic);
					Bundle data = new Bundle();
					data.putString("URI", currItem._imgUrl);
					
					// INVISIBLE, not GONE, keeps the thumbnail's space in the row while the
					// picture loads.
					innerData.imgPic.setVisibility(View.INVISIBLE);
					
					DelayedMessage.setData(data);
					DelayedMessage.arg2 = position;
					DelayedMessage.arg1 = 0;
					AskForUpdate.sendMessageDelayed(DelayedMessage, 200);
				}
			}
	
			if(currItem._price != null)
			{
				// A price of exactly "0" shows the free label; any other price is shown after its
				// currency.
				if(currItem._price.equals("0"))
				{
					innerData.txtDesc.setText(getContext().getString(R.string.Upload_Free));
				}
				else
				{
					innerData.txtDesc.setText(currItem._currency + " " + currItem._price);
				}
			}			
				
			if(currItem._description != null)
			{
				innerData.txtTitle.setText(currItem._description);
			}
			
			Log.d("_myAds", "ReadyCell _myAds = " + _myAds);
			
			Log.d("Ad_Bug", "Dist = " + currItem.GetDist() + " postion = " + position);
			
			innerData.imgtravelType.setVisibility(View.VISIBLE);
			innerData.imgtravelType.setImageResource(currItem.GetTravelType());
			
			// The views field is hidden on every bind; in the user's own list the view count goes
			// into the distance field instead.
			innerData.txtViews.setVisibility(View.INVISIBLE);
			
			if(!_myAds)
			{
				innerData.txtDist.setText(currItem.GetDist());
			}
			else
			{
				String ViewedText = getContext().getString(R.string.Viewed_Text);
				// Formats with Locale.ENGLISH so the number keeps ASCII digits whatever the device
				// locale.
				ViewedText = String.format(Locale.ENGLISH, ViewedText,  currItem.GetViews());
				innerData.txtDist.setText(ViewedText);
				innerData.imgtravelType.setVisibility(View.GONE);
			}
			
			innerData.txtTime.setVisibility(View.VISIBLE);
			innerData.txtTime.setText(Global.self.GetTimeToShow(currItem.GetTimeStamp()) );
			
		}
		
		if( currItem._layoutID ==  R.layout.search_item)
		{
			// The field is rebound unless the held field reports isInEditMode, which a View
			// returns true only inside a layout editing tool.
			boolean Skip = false;
			
			if( edtSearch != null)
			{
				
				if(edtSearch.isInEditMode())
				{
					Skip = true;
				}
			}
			
			if(!Skip)
			{
				EditText searchtext = (EditText) returnItem.findViewById(R.id.edtSearch);
				edtSearch = searchtext;
				
				// Removing the watcher before adding it again below keeps one watcher on the
				// field, however often the header row is rebound.
				searchtext.removeTextChangedListener(editWatcher);
				
				// Writes the committed strSearch back into the field and into SearchString, so
				// uncommitted typing is replaced on rebind.
				if(!(SearchString == null) || !( strSearch == null) )
				{
					SearchString = strSearch;	
					searchtext.setText(SearchString);
				}
				
				
				// Returns false so the Enter key still reaches the EditText after the search
				// message is posted. The message carries SearchString and is sent 100 ms after the
				// keyboard is hidden.
				searchtext.setOnKeyListener(new View.OnKeyListener()
				{
				    public boolean onKey(View v, int keyCode, KeyEvent event)
				    {
				        // Enter sends one key down and one key up; the search goes on the down.
				        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
				        {
				        	if(notifyTo != null)
							{
								HideKeyboard();
								Message msg = notifyTo.obtainMessage(Global.Notify_Text_Search, SearchString);
								notifyTo.sendMessageDelayed(msg, 100);
							}
				        }
				        return false;
				    }
				});
				
				
				// Shows the caret and the keyboard, then returns false so the EditText still gets
				// the touch for focus and caret placement.
				searchtext.setOnTouchListener(new View.OnTouchListener() {
				    @Override
				    public boolean onTouch(View v, MotionEvent event) {
				        if(edtSearch != null)
				        {
				        	edtSearch.setCursorVisible(true);
				        	InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				        	imm.showSoftInput(edtSearch, 0);
				        }
				        
				        return false;
				    }
				});
				
				
				searchtext.addTextChangedListener(editWatcher);
			}
			
			ImageView imgSearch = (ImageView) returnItem.findViewById(R.id.imgSearch);
			// Tapping the search icon posts the same message as pressing Enter.
			imgSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(notifyTo != null)
					{
						HideKeyboard();
						Message msg = notifyTo.obtainMessage(Global.Notify_Text_Search, SearchString);
						notifyTo.sendMessageDelayed(msg, 100);
					}
				}
			});
			
			
			
			
			RelativeLayout discountHldr = (RelativeLayout) returnItem.findViewById(R.id.hlddiscount);
			discountHldr.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Log.d("discountImg", "discountImg");
					AskDialog(65527);
				}
			});
			
			
			RelativeLayout renewHldr = (RelativeLayout) returnItem.findViewById(R.id.hldrrefresh);
			renewHldr.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Log.d("discountImg", "renewImg");
					Log.d("Animation", "renewImg");
					AskDialog(65526);
				}
			});
			
			
			
			// The category block appears only when it is switched on and a category is set.
			// Category 13 swaps the search row for the buttons row, and category 1 hides the
			// search row. Every case sizes the image to 70 dp, e.g. 210 px at density 3.0.
			if(_showCategory && _categoryToShow != -1 )
			{
				ImageView categoryImg = (ImageView) returnItem.findViewById(R.id.imgcatagory);
				TextView categoryLabel = (TextView) returnItem.findViewById(R.id.txtCatSearch);
				TableRow searchHolder = (TableRow) returnItem.findViewById(R.id.tblSearch);
				TableRow buttonsHolder =(TableRow) returnItem.findViewById(R.id.tblButtons);
				
				View catSearchHldr = returnItem.findViewById(R.id.CatSearchHolder);
				catSearchHldr.setVisibility(View.VISIBLE);
				
				
				ChooceCtegoryToshow(categoryImg, categoryLabel);
				float densityDpi = getContext().getResources().getDisplayMetrics().density;
				
			
				
				if(_categoryToShow == 13)
				{
					searchHolder.setVisibility(View.GONE);
					buttonsHolder.setVisibility(View.VISIBLE);
					
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) categoryImg.getLayoutParams();
					params.height = (int) (70 * densityDpi);
					params.width = (int) (70 * densityDpi);
					categoryImg.setLayoutParams(params);
				}
				else
				{
					if(_categoryToShow == 1)
					{
						searchHolder.setVisibility(View.GONE);
						
					}else
					{
						searchHolder.setVisibility(View.VISIBLE);
					}
					
					buttonsHolder.setVisibility(View.GONE);
					
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) categoryImg.getLayoutParams();
					params.height = (int) (70 * densityDpi);
					params.width = (int) (70 * densityDpi);
					categoryImg.setLayoutParams(params);
				}			
			}
			else
			{
				View catSearchHldr = returnItem.findViewById(R.id.CatSearchHolder);
				catSearchHldr.setVisibility(View.GONE);
			}
		}	
	}
	
	/**
	 * Right margin and height of ad rows, both converted through Global.self.RealSize before use.
	 */
	int AppsFireRightMargin = 10;
	int AppsFireHeight = 120; 
	/**
	 * Maps each ad view attached by AddAppsFireToView to its adapter position, so clear and
	 * ClearAppsFireAds can release every ad view still shown.
	 */
	HashMap<AFAdSDKSashimiView, Integer> AppsFireList = null;
	
	/**
	 * Returns an ad view sized by the current provider, or null when the SDK has no minimal-format
	 * ad or has not started. In that last case it calls StartAppsFire, so a later call can
	 * succeed. StoredApsFireWidth changes only when the SDK calls provideSize, so until then each
	 * call builds a new provider.
	 */
	private AFAdSDKSashimiView CreateAppsFireAd(int Width)
	{
		AFAdSDKSashimiView appsFireView = null;
		Log.d("CreateAppsFireAd", "Start");
		
		if( (aFAdSizeProvider == null) || (StoredApsFireWidth != Width) )
		{
			aFAdSizeProvider = new AFAdSDK.AFAdSizeProvider(){
				@Override
				public AFAdSDK.AFAdSize provideSize() {
					AFAdSDK.AFAdSize size = new AFAdSDK.AFAdSize();
					StoredApsFireWidth = Width;
					size.width = Width;
					size.height =  (int) Global.self.RealSize(AppsFireHeight);
					return size;
				}	};
		}
		
		if(Global.self.m_adSdk != null )
		{
			if( Global.self.m_adSdk.numberOfSashimiAdsAvailableForFormat(AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal) != 0 )
			{
				appsFireView = Global.self.m_adSdk.sashimiViewForFormat(AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal, aFAdSizeProvider, _context);
			}
			
			if(appsFireView != null)
			{
				Log.d("AppsFireDebug", "Create Apps Fire AD " + appsFireView.toString());
        		appsFireView.requestLayout();
			}
		}
		else
		{
			Global.self.StartAppsFire();
		}
		
		Log.d("CreateAppsFireAd", "End");
		
		return appsFireView;
	}
	
	/**
	 * Adds a new ad view into the row's R.id.holder with negative side margins. With density 2.0
	 * the 7 dp margin is 14 px, giving a left margin of -25 and a right margin of -28, plus 14 px
	 * padding. The ad is tagged on the row so getView can release it when the row is reused, and
	 * it is tracked in AppsFireList. With no ad the row is returned unchanged.
	 */
	private View AddAppsFireToView(View cellView, int Width, Integer position)
	{
		AFAdSDKSashimiView AppsfireView = CreateAppsFireAd(Width);
		
        if(AppsfireView != null)
        {
        	RelativeLayout holder =  (RelativeLayout) cellView.findViewById(R.id.holder);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			float densityDpi = dm.density;
			int Margin = (int) (7*densityDpi);
            
            params.setMargins(-(int)(1.8 * Margin), 0, -1 * 2 * Margin, 0);
            holder.setPadding(Margin, Margin, Margin, Margin);
            
            AppsfireView.setBackgroundColor(0xFF88FF00);
            AppsfireView.setLeft(0);
            
            holder.addView(AppsfireView,  params);
      
            cellView.setTag(R.id.AppsFireView, AppsfireView);
            
            if(AppsFireList == null)
            {
            	AppsFireList = new HashMap<AFAdSDKSashimiView, Integer>();
            }
            
            AppsFireList.put(AppsfireView, position);
        }
        
        return cellView;
	}
	
	/**
	 * Releases every tracked ad view through the SDK and empties the map, but leaves the adapter's
	 * items in place; Global.self.m_adSdk must exist whenever the map is not empty.
	 */
	public void ClearAppsFireAds()
	{
		if(AppsFireList != null)
        {
			for(AFAdSDKSashimiView item :  AppsFireList.keySet())
            {
	            Log.d("AppsFireDebug", "Clear Apps Fire AD " + item.toString());
	            Global.self.m_adSdk.releaseSashimiView(item);
            }
			AppsFireList.clear();
        }
	}
	
	/**
	 * Besides removing all items, this resets Global.self.TotalAdds to zero and releases tracked
	 * ad views in the same way as ClearAppsFireAds.
	 */
	@Override
	public void clear() {
		super.clear();
		
		Global.self.TotalAdds = 0;
		
		if(AppsFireList != null)
        {
			for(AFAdSDKSashimiView item :  AppsFireList.keySet())
            {
	            Log.d("AppsFireDebug", "Clear Apps Fire AD " + item.toString());
	            Global.self.m_adSdk.releaseSashimiView(item);
            }
			AppsFireList.clear();
        }
	}

	/**
	 * getItemViewType is not overridden, so the BaseAdapter default puts every row in type 0 and a
	 * recycled view may hold any layout; getView therefore compares the item tagged on the view
	 * and inflates again when it differs.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Binds the row for position, inflating a new view when there is none or when the recycled
	 * view was built for another item. Then it fills the row through ReadyCell, checks whether
	 * more data is needed and flattens row 0.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View returnItem = convertView;
		int pos = position;
		
		
		// Shift rule with 10 items: positions 0 to 7 show items 1 to 8, and positions 8 and 9 show
		// themselves, because for position 8 the test 9 < 9 fails.
		if(_skip)
		{
			if((position+1) < getCount()-1)
			{
				pos=position+1;
			}
		}
		
		MyData currItem = getItem(pos);
		Log.d("Bug", "_skip = " + _skip + " position = " + position + " pos = " + pos);
		
		Log.d("AskForUpdate", "picUri=" + currItem._imgUrl + " postion = " + position);
		
		// Each view is tagged with the item it was built for; the reuse branch below compares tags
		// by identity, not by uid.
		if( returnItem == null)
		{
			returnItem = LayoutInflater.from(getContext()).inflate(currItem._layoutID, parent, false);
			if( currItem._layoutID ==  R.layout.item_appsfire)
			{
		        int Width = returnItem.getWidth();
		        
		        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		        // Ad width is the screen width minus the right margin converted by RealSize; the
		        // view's own width is not yet measured at this point.
		        Width = (int) (dm.widthPixels - Global.self.RealSize(AppsFireRightMargin));
		        		
		        returnItem = AddAppsFireToView(returnItem, Width, pos);
		        returnItem.requestLayout();
			}

			returnItem.setTag(currItem);
		}
		else
		{
			// When the recycled view belongs to another item, its ad is released and a search
			// field held from it is dropped before a fresh view is inflated, even when both items
			// use the same layout.
			MyData storedItem = (MyData) returnItem.getTag();
			if(storedItem != currItem)
			{
				Log.d("addOnAttachStateChangeListener", "differnt");
				
				if( storedItem._layoutID ==  R.layout.item_appsfire)
				{
					Log.d("Clear_appsFireView", "differnt item_appsfire");
					
					AFAdSDKSashimiView appsFireView = (AFAdSDKSashimiView) returnItem.getTag(R.id.AppsFireView);
					
					if(appsFireView != null)
		            {
		            	if(appsFireView != null)
			            {
				            Log.d("AppsFireDebug", "Clear Apps Fire AD " + appsFireView.toString());
			            }
		            	
		            	Log.d("Clear_appsFireView", "Clear appsFireView");
		            	Global.self.m_adSdk.releaseSashimiView(appsFireView);
		            	
		            	if(AppsFireList != null)
		                {
		            		AppsFireList.remove(appsFireView);
		                }
		            	
		            	returnItem.setTag(R.id.AppsFireView, null);
		            }
				}
				
				if( storedItem._layoutID ==  R.layout.search_item)
				{
					Log.d("addOnAttachStateChangeListener", "detach search");
					edtSearch = null;
				}
				
				if( currItem._layoutID ==  R.layout.search_item)
				{
					Log.d("addOnAttachStateChangeListener", "attach search");
				}
			
				int Width = returnItem.getWidth();
				
				returnItem = LayoutInflater.from(getContext()).inflate(currItem._layoutID, parent, false);
				
				if( currItem._layoutID ==  R.layout.item_appsfire)
				{

			        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			        Width = (int) (dm.widthPixels - Global.self.RealSize(AppsFireRightMargin));
			        
			        returnItem = AddAppsFireToView(returnItem, Width, pos);
			        returnItem.requestLayout();
				}
				
				returnItem.setTag(currItem);
				
	            // Loading rows, the row whose uid is "-3" and listing rows start their imgAnim
	            // frame animation once attached to a window, because an AnimationDrawable started
	            // before attachment does not run. The image's drawable must be an
	            // AnimationDrawable for the cast to succeed.
	            if(currItem._layoutID == R.layout.animate_item || currItem._uid.equals("-3") ||
	            	currItem._layoutID ==  R.layout.item_ad)
	            {
		            ImageView ivLoader = (ImageView)returnItem.findViewById(R.id.imgAnim);
		            ivLoader.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
						
						@Override
						public void onViewDetachedFromWindow(View v) {
						}
						
						@Override
						public void onViewAttachedToWindow(View v) {
							if (v instanceof ImageView){
								final ImageView ivLoader = (ImageView)v;
								AnimationDrawable frameAnimation = (AnimationDrawable) ivLoader.getDrawable();
								frameAnimation.setVisible(true, true);
								frameAnimation.start();
							}
						}
					});
	            }
         
			}
		}

		// The on-screen position, not the shifted pos, is passed on; ReadyCell uses it only for
		// logging and as the poll message's arg2.
		ReadyCell(currItem, returnItem, position);
		
		// Near the end of the list: ask for more data, or drop the loading row when no more ads will come
		if( currItem != null)
		{
			// The threshold is 80% of the count, e.g. with 20 items any position from 16 on.
			// Removing the pending request before posting a new one 250 ms later merges the many
			// calls made during a fast scroll into one request.
			if( position >= ( getCount()  * 0.8))
			{
				if(Global.self.NoMoreAds && Global.self.TotalAdds >= Global.self.g_PAGELESSTOTALADS)
				{
					Global.self.RemoveItemByID("-3");
				}
				else
				{
					if( notifyTo != null)
					{
						Log.d("addOnAttachStateChangeListener1", "NoMoreAds");
						notifyTo.removeMessages(Global.Notify_Request_New_Data);
						notifyTo.sendEmptyMessageDelayed(Global.Notify_Request_New_Data, 250);
					}
				}
			}
		}

		// Whatever item sits at position 0 is squeezed to 5 px high. The cast works because
		// inflating with the ListView as parent gives the row AbsListView layout params.
		if(returnItem != null && position == 0)
		{
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) returnItem.getLayoutParams();
			params.height = 5;
			returnItem.setLayoutParams(params);
		}
		
		return returnItem;
	}
	
	/**
	 * Downloads one image on a background thread, stores it in the Global.self cache and sets it
	 * on the given view on the UI thread. Its result is the URL, which onPostExecute uses to read
	 * the cache again.
	 */
	class LoadImageFromInternet extends AsyncTask<String, Void, String>
	{
		ImageView _view;
		
		public LoadImageFromInternet(String Url, ImageView view)
		{
			_view = view;
			// Execution starts inside the constructor, and an AsyncTask can run only once, so each
			// download needs a new instance.
			execute(new String[]{Url});
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			String Url = params[0];
			if(Url == null)
			{
				Url = null;
			}
			else if(Global.self.GetImage(Url) == null)
			{
				Bitmap image = loadBitmap(Url);
				if(image != null)
				{
					Global.self.InsertImageToMemory(Url, image, true);
				}
			}
			return Url;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The view is left as it is when the download failed; the AskForUpdate chain for the
			// view keeps checking the cache until its try limit.
			if(_view != null && result != null)
			{
				Bitmap image = Global.self.GetImage(result);
				if(image != null)
				{
					_view.setImageBitmap(image);
				}
			}
		}
	}
}
