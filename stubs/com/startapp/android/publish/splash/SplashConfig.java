// Stand-in for the StartApp ad SDK, which is not rebuilt: the splash settings, which show nothing.
package com.startapp.android.publish.splash;

public class SplashConfig {

    public enum Theme { OCEAN }

    /**
     * Unlike the SDK's setter, which keeps the theme, this ignores it.
     */
    public SplashConfig setTheme(Theme theme) {
        return this;
    }
}
