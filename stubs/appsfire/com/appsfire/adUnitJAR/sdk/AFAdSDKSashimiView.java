// Stand-in for the AppsFire ad SDK (an ad service, not rebuilt): the view an ad would show in.
package com.appsfire.adUnitJAR.sdk;

import android.content.Context;
import android.view.View;

public class AFAdSDKSashimiView extends View {
	public AFAdSDKSashimiView(Context context) {
		super(context);
	}
}
