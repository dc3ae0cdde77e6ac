package com.quavatia.zipla.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * Use for building POST http request for parameters
 */
public class PostParameters {

	private StringBuilder mParamsToSend;
	private String[] mPostParams;
	private int mTotalLength = 0;
	private static final short FROM = 0;
	private static final short TO = 1;
	private static final short MSG = 2;
	private static final String RECEIVER = "to_account";
	private static final String SENDER = "from_account";
	private static final String MESSAGE = "message";

	/**
	 * Copies the array, so later changes by the caller don't reach the request. A null array
	 * throws.
	 */
	public PostParameters(String[] params)
	{
		mPostParams = new String[params.length];
		for (int i = 0; i < params.length; i++){
			mPostParams[i] = params[i];
			Log.d("POST", "Param[" + i + "] = " + params[i]);
		}
	}


	/**
	 * Tha method that build the parameters request
	 * @throws UnsupportedEncodingException
	 */
	public void buildrequest() throws UnsupportedEncodingException {

		mParamsToSend = new StringBuilder("--").append("*****").append("\r\n");
		for (int i = 0; i < mPostParams.length; i++){
			// Each entry supplies the rest of the Content-Disposition line, so it must already
			// carry its name and value text.
			mParamsToSend.append("Content-Disposition: form-data;")
			.append(mPostParams[i]+"\r\n\r\n");
			mParamsToSend.append("\r\n");
			// Each part is followed by a boundary: "--*****" before the next part, and the
			// closing "--*****--" after the last one.
			mParamsToSend.append("--");
			mParamsToSend.append("*****");
			if (i == mPostParams.length - 1)
				mParamsToSend.append("--");
			mParamsToSend.append("\r\n");
		}
		

		Log.d("POST", "mParamsToSend = " + mParamsToSend);
		// Counted in chars once, at build time. getParamsString before buildrequest throws. Empty
		// params leave just the opening boundary.
		mTotalLength = mParamsToSend.length();
	}


	/**
	 * @return The http Request parameters
	 */
	public String getParamsString()
	{
		return mParamsToSend.toString();
	}


	/**
	 * @return The parameters size
	 */
	public int getTotalLength() {

		return mTotalLength;
	}

}
