// Stand-in for the AppsFire ad SDK (an ad service, not rebuilt). It has no ads to give: the list's
// ad-network rows stay empty.
package com.appsfire.adUnitJAR.sdk;

import android.app.Activity;
import android.content.Context;

public class AFAdSDK {
	public interface AFAdSizeProvider {
		AFAdSize provideSize();
	}

	public static class AFAdSize {
		public int width;
		public int height;
	}

	public enum AFAdSDKSashimiFormat {
		AFAdSDKSashimiFormatMinimal
	}

	public void prepare(Activity activity) {
	}

	public void onStart(Activity activity) {
	}

	public int numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat format) {
		return 0;
	}

	public AFAdSDKSashimiView sashimiViewForFormat(AFAdSDKSashimiFormat format, AFAdSizeProvider sizeProvider,
			Context context) {
		return null;
	}

	public void releaseSashimiView(AFAdSDKSashimiView view) {
	}
}
