// Stand-in for the StartApp ad SDK, which is not rebuilt: it shows no splash and no ads.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.splash.SplashConfig;

public class StartAppAd {

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {}

    public static void showAd(Context context) {}

    public static void onBackPressed(Activity activity) {}
}
