package com.quavatia.zipla.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * A class that handle connectivity to the server by sending the right request
 *
 */
public class NetwotkHandler {

	// Buffers for reciving data
	byte[] Buffer =new byte[1024];
	/**
	 * Buffer and ByteRead are shared across tasks. ReadDataFromServer is synchronized so
	 * concurrent reads don't mix.
	 */
	int ByteRead=0;

	/**
	 * This method Read The data from buffer bytes to some string
	 * @param urlconn The url connection
	 * @return The result as string
	 * @throws IOException
	 */
	private synchronized String ReadDataFromServer(URLConnection urlconn) throws IOException{
		// The bytes are gathered first and decoded once, so a character split between two reads
		// stays whole.
		ByteArrayOutputStream result=new ByteArrayOutputStream();

		InputStream in = urlconn.getInputStream();


		// Stops when read returns -1 at end of stream.
		try {
			while ((ByteRead= in.read(Buffer)) > 0) {
				result.write(Buffer, 0, ByteRead);
			}
		} finally {
			in.close();
		}

		return result.toString("UTF-8");
	}


	/**
	 * This method do a multipart POST request to the server, with the image if a file path is given
	 * @param Url The request's Url
	 * @param postValues The list of Parameters to send
	 * @param FilePath The image file to send, or null
	 * @return false if there are no parameters or the request failed, otherwise true
	 */
	private synchronized boolean UploadMultiPart(String Url, Object[] postValues,String FilePath)
	{
		
		// Null parameters send nothing and report false.
		if (postValues==null)
			return false;
		
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		// Turns off Expect: 100-continue, so the body goes out without waiting for an interim
		// reply.
		params.setBooleanParameter("http.protocol.expect-continue", false);

		HttpClient httpclient =
				new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost(Url);

		try {    
			MultipartEntity entity = new MultipartEntity();

			for (Object obj_postValue : postValues) {
				// Elements that are not PostValues are skipped silently.
				if (obj_postValue instanceof PostValues)
				{
					PostValues postValue = (PostValues) obj_postValue;
					entity.addPart(postValue.Name, postValue.Value);
				}
			}
			
			File file = null;
			if (FilePath!=null)
			{
				 file = new File(FilePath);
				// Sent as field "pic_file" with type image/jpeg, whatever the file holds.
				entity.addPart("pic_file", new FileBody(file, "image/jpeg"));

			}
			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder s = new StringBuilder();
			String sResponse;
			// The reply is read fully and then discarded. The boolean only tells whether an
			// exception occurred.
			while ((sResponse = reader.readLine()) != null) {
				s = s.append(sResponse);
			}
			reader.close();



		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return true;

	}

	
	/**
	 * Create task that read the data from the internet
	 * @param Url The request's Url
	 * @param reciver handler to put the message in 
	 * @param RequestType The request type
	 */
	public  synchronized void PreformConnection(String Url,Handler reciver, int RequestType)
	{
		// Returns at once. The reply arrives later on reciver as what=0 with this ConnectionData
		// as obj.
		ConnectionData Data = new ConnectionData(); 
		Data.url = Url;
		Data.reciver = reciver;
		Data.RequestType = RequestType;
		ConnectionTask Task = new ConnectionTask();
		
		TaskWaiter waiter= new TaskWaiter(Task, Data);
		waiter.DoTask();


	}

	/**
	 * Create task that upload data to the server
	 * @param Url The request's Url
	 * @param reciver handler to put the message in
	 * @param PostParams The parameters to send
	 * @param FilePath The image file to send, or null
	 */
	public synchronized void PreformMultiPartConnection(String Url,Handler reciver,Object[] PostParams, String FilePath)
	{
		ConnectionData Data = new ConnectionData(); 
		Data.url = Url;
		Data.reciver = reciver;
		// The POST type routes the task to UploadMultiPart instead of a plain read.
		Data.RequestType = ConnectionData.POST;
		Data.Params = PostParams;
		Data.FileUrl = FilePath;
		ConnectionTask Task = new ConnectionTask();

		TaskWaiter waiter = new TaskWaiter(Task, Data);
		waiter.DoTask();
		
		
	}

	/**
	 * This are is the Reader that create thread for the Server sync operation 
	 */
	private class ConnectionTask extends AsyncTask<ConnectionData, Void, ConnectionData> {

		protected ConnectionData doInBackground(ConnectionData... params) {
		
			ConnectionData conn_data = params[0];

			try {

				// For POST, the upload's reply is not kept: result is empty when the upload went
				// through and stays null when it failed.
				if ( conn_data.RequestType == ConnectionData.POST)
				{
				
					if (UploadMultiPart(conn_data.url,conn_data.Params,conn_data.FileUrl))
						conn_data.result = "";

				}
				else
				{
					URL url = new URL(conn_data.url);

					// A task cancelled before connecting returns null. AsyncTask calls
					// onCancelled, not onPostExecute, for cancelled tasks, so the null is never
					// posted.
					if(isCancelled()){
						conn_data = null;
					}
					else{
						URLConnection urlconn = url.openConnection();
						conn_data.result = ReadDataFromServer(urlconn);
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return conn_data;
		}

		/**
		 * Post the results to the handler
		 */
		protected void onPostExecute(ConnectionData result) {
			super.onPostExecute(result);

			Message msg = result.reciver.obtainMessage(0, result);
			msg.sendToTarget();
			
		}

	}
	
	/**
	 * Runs the task and waits on it with a timeout on a separate thread, so the caller is never
	 * blocked.
	 */
	private class TaskWaiter implements Runnable
	{
		ConnectionTask _task;
		ConnectionData _data;
		public TaskWaiter(ConnectionTask Task,ConnectionData Data)
		{
			 _task=Task;
			 _data=Data;
		}
		public void DoTask() {
		
	     Thread InnerThread=new Thread(this);
		 InnerThread.start();
		
	  }
		@Override
		public void run()
		{
			
		_task.execute(_data);
		
		try {
			
		// Waits up to Global.TimerSec seconds. cancel(true) interrupts the work and suppresses
		// onPostExecute; on a timeout the receiver is told here instead, with no result.
		_task.get(Global.TimerSec, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
		
			_task.cancel(true);// if you want to give up
			e.printStackTrace();
		} catch (ExecutionException e) {
			_task.cancel(true);// stupid task
			e.printStackTrace();
		} catch (TimeoutException e) {
			_task.cancel(true);// way too slow
			e.printStackTrace();
			_data.reciver.obtainMessage(0, _data).sendToTarget();
		}
		}
	}

}
