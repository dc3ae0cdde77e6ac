package com.quavatia.zipla.utils;

import android.os.Handler;

/**
 * Carries one request's input and output from NetwotkHandler to the receiving Handler. RequestType
 * holds one of the codes below.
 */
public class ConnectionData {

	public int RequestType;
	/**
	 * Codes are distinct values starting at 4097. Keep new ones unique, since requests and replies
	 * are matched on them.
	 */
	public static final int XML=4097;
	public static final int Text=4099;
	public static final int Bitmap=4098;
	public static final int CreateToken=4100;
	public static final int GetTuserData=4101;
	public static final int NotifyOpen=4102;
	public static final int UpdateAd=4103;
	public static final int MARK_FAVORIATE=4104;
	public static final int Refresh_List=4105;
	public static final int Report_AD=4106;
	public static final int POST=4107;
	public static final int Profile_Action=4108;
	public static final int Time_Out=4109;
	public static final int Change_Name=4110;
	public static final int Notify_Clear_Catagory=4111;
	public static final int Delete_Profile=4112;
	public static final int Change_Phone=4126;
	public static final int DeleteAd=4127;
	
	/**
	 * The reply of a non-POST request, or empty for a POST that went through; left null when the
	 * read or the upload fails or times out.
	 */
	public String result;
	String url;
	Handler reciver;
	
	public Object[] Params=null;
	public String[] Values=null;
	public String FileUrl=null;
}
