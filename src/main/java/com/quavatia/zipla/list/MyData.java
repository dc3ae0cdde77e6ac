/*
 * Holds one ad's fields for a list row, mostly as strings set and read through plain accessors,
 * plus the layout id fixed at construction. GetDist parses the stored latitude and longitude,
 * measures the distance to the current location held by Global.self, stores it, and turns it into
 * a travel-time string through DistToTime. GetTravelType and GetTravelTypeBlue pick an icon from
 * that stored distance, so they reflect the last GetDist call and show the walking icon until one
 * has run.
 */
package com.quavatia.zipla.list;

import com.quavatia.zipla.R;
import com.quavatia.zipla.utils.Global;

public class MyData {
	// class vars
	int _layoutID;
	String _imgUrl=null;
	String _description="";
	String _price="";
	String _uid="";
	String _publisher_Name="";
	String _publisher_Phone="";
	String _lon="";
	String _lat="";
	String _timeStamp="";
	String _viewed="0";
	String _currency="";
	String _category="";
	boolean _favoraite=false;
	
	int _distInMeter=0;
	
	boolean _skip=false;
	
	// consts
	final int WalkDist=1666;
	final int BikeDist=5000;
		
	/**
	 * Speeds in meters per second, so a distance in meters divided by one gives seconds.
	 */
	final float WalkSpeed=1.115f;
	final float BikeSpeed=4.17f;
	final float CarSpeed=8.33333f;
	
	public void SetFavoriate(boolean Favorite)
	{
		_favoraite=Favorite;
	}

	public boolean GetFavoriate()
	{
		return _favoraite;
	}
	
	public void SetCategory(String Category)
	{
		_category=Category;
	}

	public String GetCategory()
	{
		return _category;
	}

	public void SetCurrency(String Currency)
	{
		_currency=Currency;
	}

	public String GetCurrency()
	{
		return _currency;
	}
	
	public void SetSkip(boolean Skip)
	{
		_skip=Skip;
	}
	
	public String GetViews()
	{
		return _viewed;
	}
	public void SetViewed(String viewed)
	{
		// A null count is stored as "0", so GetViews never returns null.
		if (viewed!=null)
			_viewed=viewed;
		else
			_viewed="0";
	}
	
	public boolean GetSkip()
	{
		return _skip;
	}
	
	public MyData(int layoutID)
	{
		_layoutID=layoutID;
		
	}
	public MyData(int layoutID,String Url)
	{
		_layoutID=layoutID;
		_imgUrl=Url;
	}
	
	public int GetLayoutID()
	{
		return _layoutID;
	}

	public String GetImgUrl()
	{
		return _imgUrl;
	}
	public String GetTtitle()
	{
		return _description;
	}
	public String GetPrice()
	{
		return _price;
	}
	
	public void SetDesc(String Description)
	{
		_description=Description;
	}
	public void SetPrice(String Price)
	{
		_price=Price;
	}
	public void SetTimeStamp(String TimeStamp)
	{
		_timeStamp=TimeStamp;
	}
	public String GetTimeStamp()
	{
		return _timeStamp;
	}
	
	public String GetPublisher_Name()
	{
		return _publisher_Name;
	}
	public void SetPublisher_Name(String Publisher_Name)
	{
		_publisher_Name=Publisher_Name;
	}
	public String GetPublisher_Phone()
	{
		return _publisher_Phone;
	}
	public void SetPublisher_Phone(String Publisher_Phone)
	{
		_publisher_Phone=Publisher_Phone;
	}
	

	public String GetLat()
	{
		return _lat;
	}
	public String GetLon()
	{
		return _lon;
	}
	public void SetLat(String Lat)
	{
		_lat=Lat;
	}
	public void SetLon(String Lon)
	{
		_lon=Lon;
	}
	
	/**
	 * @param 	DistInMeter
	 * @return	String that represent the time for this dist 
	 */
	public String DistToTime(int DistInMeter)
	{
		// Example: 3000 m is past WalkDist but within BikeDist, so 3000 / 4.17 ≈ 719 s, shown as
		// 11 and the minute string; 100000 m by car is 12000 s, shown as 3, the hour string and an
		// "s".
		String Result="";
		float Seconeds=0;
		
		
		if (DistInMeter<=WalkDist)
			Seconeds=(DistInMeter/WalkSpeed);
		else
			if (DistInMeter<=BikeDist)
				Seconeds=(DistInMeter/BikeSpeed);
			else
				Seconeds=(DistInMeter/CarSpeed);
		
		String min=Global.self.getString(R.string.Time_min);
		String hour=Global.self.getString(R.string.Time_hour);
		
		// Under a minute shows as "< 1" minute; whole minutes and hours are cut down by the int
		// cast, not rounded.
		if (Seconeds<60)
			Result+="< 1 "+min +" ";
		else
			if (Seconeds<3600)
				Result+=(int)(Seconeds/60)+" "+min;
			else{
			Result+=(int)(Seconeds/3600)+" "+hour;
			if ((int)(Seconeds/3600) >1)
				Result+="s";
			}
		
		return Result;
		
	}
	
	/**
	 * @return	Id for drawable that represent the traveling type
	 */
	public int GetTravelType()
	{
		return _distInMeter<WalkDist?R.drawable.walk:_distInMeter<BikeDist?R.drawable.bike:R.drawable.car;	
	}
	
	/**
	 * @return	Id for drawable that represent the teaveling type
	 */
	public int GetTravelTypeBlue()
	{
		return _distInMeter<WalkDist?R.drawable.walk_blue:_distInMeter<BikeDist?R.drawable.bike_blue:R.drawable.car_blue;	
	}
	
	public String GetDist()
	{
		// Runs before the location check, so an empty or non-numeric _lat or _lon makes
		// Float.parseFloat throw NumberFormatException even when no location is known yet.
		float tmplat= Float.parseFloat(_lat);
		float tmplon= Float.parseFloat(_lon);
		
		/** 
		* The current location may not be known yet at start up. 
		*/
		String s="";
		if(Global.self.g_CurrLocation ==null)
		{
			s = "Calcing Dist, please wait...";
		}
		else
		{
			double currlat = Global.self.g_CurrLocation.getLatitude();
			double currlon = Global.self.g_CurrLocation.getLongitude();
			
			int	Dist= (int) (Global.self.getDistanceFromLatLonInMeter(tmplat, tmplon, currlat, currlon));
			// Stored for GetTravelType and GetTravelTypeBlue, in whole meters after the int cast.
			_distInMeter=Dist;
			
			s = DistToTime(Dist);}
		return s;
	}

	public void SetUID(String UID) {
		_uid=UID;
	}

	public String GetUID() {
		return _uid;
	}
	

	
}
