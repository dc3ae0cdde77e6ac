package com.quavatia.zipla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quavatia.zipla.list.CustomAdapter;
import com.quavatia.zipla.list.MyData;
import com.quavatia.zipla.utils.ConnectionData;
import com.quavatia.zipla.utils.Global;

import java.util.Locale;

/**
 * Splash screen that drives startup as a state machine in ConnStage: 0 waits for a location, 1
 * waits for a token or user data, 2 waits for the first page of the list, 3 waits for running
 * tasks, and 4 means the main window was opened.
 */
public class SplashWindow extends Activity {
	
	int ConnStage=0;
    
	int WaitTime=0; 
	boolean Started=false; // onStart runs the loading once, a later onStart leaves it running
	/**
	 * For example, a TimerSec of 10 gives 10000 ms before the timeout countdown starts.
	 */
	final int Timer = Global.TimerSec*(1000); // Seconds * Milliseconds
    
    Handler CloseWindowWhenFinished = new Handler()
    {
    	@Override
    	public void dispatchMessage(Message msg) 
    	{ 
    		// Message 2 is the 3 second fallback sent with the list request, and it pushes the
    		// machine into state 3 even if the list hasn't arrived.
    		if (msg.what==2) // If error creating the list - Move foward
    		{
    			Log.d("SearchError", "CloseWindowWhenFinished msg.what==2");
    			// Once state 4 is reached a late message 2 changes nothing, so the main window
    			// can't open twice.
    			if (ConnStage<=3) // Dont allow other fire from state 3 automatic machine
    				ConnStage=3;
    		}
    		if (ConnStage==3) // Adding
    		{
    			Log.d("CloseWindowWhenFinished", "Step 1");
    			Log.d("SearchError", "CloseWindowWhenFinished ConnStage==3 + msg.what = "+msg.what);
    			// Waiting for running tasks to finish before opening the main window
    			// msg.what==2 => Jump back to this state
    			if (msg.what==2 || Global.self.Tasks.size()==0) // Last Msg arrived
    			{
    				Log.d("CloseWindowWhenFinished", "Step 2");
    				ConnStage++;
    				
    				Global.self.NoMoreAds=false;
    				Log.d("CloseWindowWhenFinished", "Step 3");
    				Intent OpenMainWindow = new Intent(SplashWindow.this,MainActivity.class);
    				startActivity(OpenMainWindow );
    				finish();
    				Log.d("CloseWindowWhenFinished", "Step 4");
    			}
    			else // Tasks still running - check again later
    			{
    				// The message id is kept so a forced jump (2) still passes at once on the next
    				// check.
    				CloseWindowWhenFinished.sendEmptyMessageDelayed(msg.what,100);
    			}
    		}
    		else // Still waiting for lists to finish downloading
    		{
    			// After the initial Timer delay this allows 50 more checks of 100 ms each, about 5
    			// seconds, before the error dialog.
    			if (msg.what!=2 && ConnStage<=3) // Dont allow jamming due to delayed message while working on state 3 automatic machine
    			{		
    				if (WaitTime < 50) // 5 Sec - each 100 millisec
    				{
    					WaitTime++; 
    					CloseWindowWhenFinished.sendEmptyMessageDelayed(0,100);
    				}
    				else 
    				{
    					ShowNoConnMessage(); // if didn't get reply from server
    				}
    			}
    		}
    	}
    }; // End of CloseWindowWhenFinished
    
    Handler NetworkReciver = new Handler()
    {
    	@Override
    	public void dispatchMessage(Message msg) 
    	{ 
    		if (msg.what==0 && msg.obj instanceof ConnectionData) // Got message from server
    		{
    			// Any server reply restarts the timeout window.
    			CloseWindowWhenFinished.removeMessages(0);
    			WaitTime=0;// Resets time window cause someone on the line
    			ConnectionData data = (ConnectionData) msg.obj;
    			if (data.RequestType==ConnectionData.CreateToken) // Get token
    			{
    				if (Global.self.ReadProfileData(data.result)==true) // Token and Age
    				{    					
    					
    					CloseWindowWhenFinished.sendEmptyMessageDelayed(0,Timer);
    					ConnStage++;
    				}
    				else // No token, and the timeout above is gone
    					ShowNoConnMessage();
    			}
    			if (data.RequestType==ConnectionData.GetTuserData) // Get user data
    			{
    				
    				if (data.result==null) // No Connection
    				{
    					ShowNoConnMessage();
    					return; // No Connection
    				}
    				
    				if (Global.self.ReadProfileData(data.result)==true) // Token and Age
    				{    					
    					CloseWindowWhenFinished.sendEmptyMessageDelayed(0,Timer);
    					ConnStage++;
    				}
    				else // No Token - Needs A Token
    				{
    					String Url = Global.self.g_Server+Global.self.g_GetToken;
    					Url = String.format(Locale.ENGLISH, Url, Global.self.GetDeviceUID(), Global.self.g_CurrLocation.getLongitude(), Global.self.g_CurrLocation.getLatitude());
    					Global.self.g_NetwotkHandler.PreformConnection(Url, NetworkReciver, ConnectionData.CreateToken); // Network Request
    				}
    			}
    			// The list is wrapped in a "-2" item before it and a "-3" item after it.
    			if (data.RequestType==ConnectionData.XML) // Filtered list
    			{    				
   				
    				CloseWindowWhenFinished.removeMessages(0);
    				MyData Item = new MyData(R.layout.search_item,null);
    				Item.SetUID("-2");
    				Global.self.AddData(Item);
    				int AdsRead = Global.self.InsertXmlDataToList(data.result);
    				if (AdsRead!=-1) // Error Reading Xml
    				{
    					if (ConnStage < 3)
    					{
    						// Starts the state 3 task polling. If a message 2 already forced state
    						// 3, that polling is already running.
    						CloseWindowWhenFinished.sendEmptyMessageDelayed(0,1000);
    						if (AdsRead==0 || AdsRead<20) // Didn't get enough ads - Reached the End
    						{
    							Global.self.NoMoreAds=true;
    						}
    					}
    					// If reading fails with -1 while in state 2, the block below sends the
    					// list request again, along with another 3 second fallback.
    					ConnStage++;
    				}
    				MyData Item1 = new MyData(R.layout.animate_item,null);
    				Item1.SetUID("-3");
    				Global.self.AddData(Item1);
    			}
    			// This runs in the same message that moved the stage from 1 to 2, so the list
    			// request follows the token or user data reply at once.
    			if (ConnStage==2)
    			{
    				String url = Global.self.g_Server+Global.self.g_FilteredUrl;
					double lon = Global.self.g_CurrLocation.getLongitude();
					double lat = Global.self.g_CurrLocation.getLatitude();
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Global.self.getApplicationContext());
					String userToken = sharedPref.getString("Token", null);				
					// The format receives latitude, then longitude, then the token. This order
					// differs from the token request.
					url =String.format(Locale.ENGLISH, url, lat, lon, userToken);
					// Asks for the first page of the list.
					url+="&startFrom=0";
    						Global.self.ConnecetToService();
						Log.d("SearchError", "url = "+url);
						Global.self.g_NetwotkHandler.PreformConnection(url, NetworkReciver, ConnectionData.XML);
						CloseWindowWhenFinished.sendEmptyMessageDelayed(2,3000);
    			}
    		}
    		
    	} // End Of handler
    }; // End if handler
    
    Handler LocationReady = new Handler()
    {
    	@Override
    	public void dispatchMessage(Message msg) 
    	{ 
    		// Polls every 100 ms until a location exists. A timeout in this state shows the GPS
    		// error.
    		if (Global.self.g_CurrLocation==null) // Wait until we get location
    		{		
    			LocationReady.sendEmptyMessageDelayed(0,100);
    		}
    		else 
    		{
    			ConnStage++;
    			
    			CloseWindowWhenFinished.removeMessages(0);
    			CloseWindowWhenFinished.sendEmptyMessageDelayed(0,Timer);
    			
    			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    			String Token = sharedPref.getString("Token", null);				
    			// A stored token skips the token request and goes straight to the user data
    			// request.
    			if (Token==null) 
    			{    				
    				String Url = Global.self.g_Server+Global.self.g_GetToken;
    				Url = String.format(Locale.ENGLISH, Url, Global.self.GetDeviceUID(), Global.self.g_CurrLocation.getLongitude(), Global.self.g_CurrLocation.getLatitude());
    				Global.self.g_NetwotkHandler.PreformConnection(Url, NetworkReciver, ConnectionData.CreateToken); // Request a token
    			}
    			else // Token Exists
    			{
    				String Url = Global.self.g_Server+Global.self.g_GetUserData;			
    				Url = String.format(Locale.ENGLISH, Url, Token, Global.self.g_CurrLocation.getLongitude(), Global.self.g_CurrLocation.getLatitude());
    				Log.d("url", "Url = "+Url);
    				Global.self.g_NetwotkHandler.PreformConnection(Url, NetworkReciver, ConnectionData.GetTuserData); // Request user data
    			}    					
    		}
    	} // End Of LocationReady Handler
    }; // End if LocationReady
    
    @Override  
    public void onConfigurationChanged(Configuration newConfig) 
    {  
        super.onConfigurationChanged(newConfig);  
    }
    
    
    /**
     * The dialog text follows the stage that timed out. Either button closes the splash.
     */
    private void ShowNoConnMessage() // if didn't get reply from server
	{
		AlertDialog.Builder Msg = new AlertDialog.Builder(SplashWindow.this); 
		Msg.setTitle(R.string.Error_Title);
		String ErrorMessage;
		switch (ConnStage)
		{
			case 0: ErrorMessage = getString(R.string.Error_GPS);break;	// GPS Error
			case 1: ErrorMessage = getString(R.string.Error_Token);break;	// Token Error
			case 2: ErrorMessage = getString(R.string.Error_Data);break;	// Data Error
			default: ErrorMessage = getString(R.string.Error_General);break; // General Error
		}
		Msg.setMessage(ErrorMessage);
		
		if (ConnStage==0) // In case GPS is Off - forward GPS Settings
		{
			Msg.setPositiveButton("Open gps settings", new  
		      DialogInterface.OnClickListener() {  
			      public void onClick(DialogInterface dialog, int which) {  
			    	  startActivity(new Intent(android.provider.Settings. ACTION_LOCATION_SOURCE_SETTINGS));
			    	  dialog.dismiss();
			    	  SplashWindow.this.finish();
			    	  
		      			}  
		    		});  
		}
		else 
		{
			Msg.setPositiveButton("Close", new  
		      DialogInterface.OnClickListener() {  
			      public void onClick(DialogInterface dialog, int which) {  
			    	  dialog.dismiss();
			    	  SplashWindow.this.finish();		    	  
		      			}  
		    		});  
		}
		Msg.create().show(); 
	    Global.self.ClearOldData(SplashWindow.this);
	}
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Global.self.g_ShowOldPopUp=false;
		Global.self.ResetBufferInUse();
		
		// Locks the screen to its current orientation while loading.
		if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)		
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.splash);
		
    	Global.self.StartAppsFire();
    	Global.self.ThreadCount=0;
    }
	
	@Override
	protected void onStart() 
	{
		super.onStart();	
		if (Started)
			return;
		Started=true;
    	Global.self.StartFrom=0;
		// Starts the overall timeout before any request is sent.
		CloseWindowWhenFinished.sendEmptyMessageDelayed(0,Timer);
		
		Global.self.ItemsInList = new CustomAdapter(Global.self, 0);				
		// The header item must be the first entry in the new adapter.
		MyData Item = new MyData(R.layout.header_item,null); // Add Header Item	
    	Global.self.AddData(Item);		
    	
    	Global.self.ConnecetToService();        
       
        LocationReady.sendEmptyMessageDelayed(0,100);        
	}
	
	@Override
	protected void onDestroy() 
	{
		// A finished splash polls no more and sends no further requests.
		LocationReady.removeCallbacksAndMessages(null);
		CloseWindowWhenFinished.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
