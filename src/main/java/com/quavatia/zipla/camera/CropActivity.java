/*
 * Gets a picture from the camera, written to Pic.jpg, or from the "URI" extra, and decodes it at
 * reduced size for the custom image view. Crop cuts the centred square, scales it to at most 512
 * pixels a side, keeps it in Global.self.BitmapToSave and writes it as a JPEG. A profile picture
 * is then posted as a multipart upload, and NetworkReciver chains its reply into a user-data
 * request. Otherwise RequestDetails is started with the file's path and this screen ends.
 */
package com.quavatia.zipla.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.quavatia.zipla.R;
import com.quavatia.zipla.utils.ConnectionData;
import com.quavatia.zipla.utils.Global;
import com.quavatia.zipla.utils.PostValues;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.http.entity.mime.content.StringBody;

/**
 * Shows a picture with the square that will be kept, and on Crop saves that square, scaled down, as
 * SacledPic.jpg. Without extras the picture is a new photo, and RequestDetails gets it for a new ad.
 * With "URI" (a path, or a file: Uri) and "PROFILE" it becomes the user's profile picture.
 */
public class CropActivity extends Activity {
	/**
	 * Request code that ties the camera's reply in onActivityResult to the capture started in
	 * onCreate.
	 */
	final int TAKE_PICTURE = 0x1004;
	/**
	 * Largest side, in pixels, of the saved square; ShowPicture also uses twice this as the
	 * smallest side it decodes down to.
	 */
	final int MaxSize = 512;

	CustomImageView customImageView1;
	Bitmap Picture;
	/**
	 * Where the camera app is told to write the photo; its path is read back once the capture
	 * succeeds.
	 */
	File Photo = new File(Environment.getExternalStorageDirectory(), "Pic.jpg");

	/**
	 * The profile picture's upload reply asks for the user data again, so that the menu shows the
	 * new picture; that reply ends the screen. A failed upload is told and the screen stays.
	 */
	Handler NetworkReciver = new Handler() {
		// Overriding dispatchMessage sends every message here, and anything whose obj isn't a
		// ConnectionData is ignored.
		public void dispatchMessage(Message msg) {
			if (!(msg.obj instanceof ConnectionData))
				return;
			ConnectionData data = (ConnectionData) msg.obj;
			if (data.RequestType == ConnectionData.POST) {
				if (data.result == null) {
					Toast.makeText(CropActivity.this, R.string.Upload_Failed, Toast.LENGTH_LONG).show();
					return;
				}
				// The upload worked: the user-data URL is filled with the stored token, longitude
				// and latitude, and its reply comes back to this same handler as GetTuserData.
				String Url = Global.self.g_Server + Global.self.g_GetUserData;
				Url = String.format(Locale.ENGLISH, Url, Token(), Global.self.g_CurrLocation.getLongitude(),
						Global.self.g_CurrLocation.getLatitude());
				Global.self.g_NetwotkHandler.PreformConnection(Url, NetworkReciver, ConnectionData.GetTuserData);
			}
			// The reply is stored through ReadProfileData whatever that returns, and only then
			// does the screen report RESULT_OK and end.
			if (data.RequestType == ConnectionData.GetTuserData) {
				Global.self.ReadProfileData(data.result);
				setResult(RESULT_OK);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camerawindow);
		customImageView1 = (CustomImageView) findViewById(R.id.customImageView1);

		// A "file:" Uri is turned into its plain path, since BitmapFactory.decodeFile takes a file
		// path.
		String Uri = getIntent().getStringExtra("URI");
		if (Uri != null) {
			ShowPicture(Uri.startsWith("file:") ? android.net.Uri.parse(Uri).getPath() : Uri);
		} else {
			// Removes any photo left from an earlier capture, so the file read after RESULT_OK is
			// the one just taken.
			if (Photo.exists())
				Photo.delete();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(Photo));
			startActivityForResult(intent, TAKE_PICTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed capture ends the screen with no result set, so the caller gets
		// RESULT_CANCELED; other request codes are ignored.
		if (requestCode == TAKE_PICTURE) {
			if (resultCode == RESULT_OK)
				ShowPicture(Photo.getPath());
			else
				finish();
		}
	}

	/** Decodes the picture no larger than twice the kept square needs; an unreadable one ends the screen. */
	private void ShowPicture(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The first pass read only the size; the loop doubles the sample while one more halving
		// still leaves the shorter side at least 1024. For a 3000x4000 photo, 3000/2 = 1500
		// passes, so the sample becomes 2; 3000/4 = 750 fails, so it decodes at 1500x2000.
		options.inSampleSize = 1;
		while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MaxSize * 2)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		Picture = BitmapFactory.decodeFile(path, options);
		if (Picture == null)
			finish();
		else
			customImageView1.setImageBitmap(Picture);
	}

	private String Token() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Token", null);
	}

	/** Keeps the centred square that the view's dark bands leave open. */
	public void Crop(View v) {
		// For that 1500x2000 picture, Side is 1500 and the square starts at (0, 250), then is
		// scaled to 512x512. A 300x400 picture keeps its 300x300 square unscaled, since Scaled
		// never exceeds Side.
		int Side = Math.min(Picture.getWidth(), Picture.getHeight());
		Bitmap Square = Bitmap.createBitmap(Picture, (Picture.getWidth() - Side) / 2,
				(Picture.getHeight() - Side) / 2, Side, Side);
		int Scaled = Math.min(Side, MaxSize);
		Global.self.BitmapToSave = Bitmap.createScaledBitmap(Square, Scaled, Scaled, true);

		// The JPEG goes into a folder named after the package on external storage, created if
		// missing, replacing any earlier SacledPic.jpg.
		File Folder = new File(Environment.getExternalStorageDirectory(), getPackageName());
		Folder.mkdirs();
		File Saved = new File(Folder, "SacledPic.jpg");
		try {
			FileOutputStream out = new FileOutputStream(Saved);
			Global.self.BitmapToSave.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();

			// A profile upload returns here and leaves the screen open until NetworkReciver ends
			// it; the JPEG's path is sent as the file part beside the token and action fields.
			if (getIntent().getBooleanExtra("PROFILE", false)) {
				Object[] Values = { new PostValues("token", new StringBody(Token())),
						new PostValues("action", new StringBody("uploadProfilePic")) };
				Global.self.g_NetwotkHandler.PreformMultiPartConnection(Global.self.g_Server, NetworkReciver,
						Values, Saved.getPath());
				return;
			}
		} catch (IOException e) {
			// A failed write shows the upload message and leaves the screen open, so Crop can be
			// tried again.
			Toast.makeText(this, R.string.Upload_Failed, Toast.LENGTH_LONG).show();
			return;
		}

		// RequestDetails answers whoever awaits this screen's result.
		Intent Details = new Intent(this, RequestDetails.class);
		Details.putExtra("FilePath", Saved.getPath());
		Details.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(Details);
		finish();
	}
}
