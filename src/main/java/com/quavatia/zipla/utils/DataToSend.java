package com.quavatia.zipla.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/***
 * Use for building POST http request for data of the file
 */
public class DataToSend {

	private StringBuilder mHttpHeaderForData;
	private int mTotalSize;
	private FileInputStream mFileInputStream;
	private String mFile;
	private StringBuilder mHttpHeaderForDataEnd;

	/**
	 * Throws IOException if the file cannot be opened. The size starts as the stream's available()
	 * byte count.
	 */
	public DataToSend(String file) throws IOException
	{
		mFile = file;
		mFileInputStream = new FileInputStream(new File(mFile));
		mTotalSize = mFileInputStream.available();
	}

	/**
	 * @return Data length
	 */
	public int getDataLength()
	{
		return mTotalSize;
	}

	/**
	 * @return Data Header that send at the beggining of the file in the POST request
	 */
	public String getHttpHeaderForData() {
		// Returns nothing usable until buildDataPostRequest has run; the builder is null before
		// that.
		return mHttpHeaderForData.toString();
	}

	/**
	 * @return Data Header that send at the end of the file in the POST request
	 */
	public String getHttpEndHeaderForData() {

		return mHttpHeaderForDataEnd.toString();
	}


	/**
	 * Perparing the request of data beggining
	 */
	public void buildDataPostRequest()
	{
		// The boundary "*****" must match the one in buildDataEndPostRequest.
		mHttpHeaderForData = new StringBuilder("--")
		.append("*****").append("\r\n");

		mHttpHeaderForData.append("Content-Disposition: form-data;")
		.append("name=\"picture\"; filename=\"")
		.append(mFile + "\"").append("\r\n")
		.append("\r\n");

		// Each build adds its header length, so call each once. The length counts chars, which
		// equals bytes only for an ASCII path.
		mTotalSize += mHttpHeaderForData.length();
	}


	/**
	 * Perparing the request of data ending
	 */
	public void buildDataEndPostRequest()
	{
		mHttpHeaderForDataEnd = new StringBuilder("\r\n")
		.append("--")
		.append("*****")
		.append("--")
		.append("\r\n");

		mTotalSize += mHttpHeaderForDataEnd.length();
	}

	/**
	 * @return FileInputStream that contain data to send
	 */
	public FileInputStream getFileInputSTream() {

		// The stream is handed out open. Closing it is left to the caller.
		return mFileInputStream;
	}



}
