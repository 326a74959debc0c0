// Stand-in for the StartApp ad SDK, which is not rebuilt: the splash settings it would show.
package com.startapp.android.publish.splash;

public class SplashConfig {

    public enum Theme { OCEAN }

    private Theme theme;

    public SplashConfig setTheme(Theme theme) {
        this.theme = theme;
        return this;
    }
}
