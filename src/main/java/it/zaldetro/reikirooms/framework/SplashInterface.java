/*
 * Splash contract: interval constant, login check, data loading, and navigation to login or main.
 */
package it.zaldetro.reikirooms.framework;

import android.content.Intent;

public interface SplashInterface {
    int SPLASH_INTERVAL = 1000;

    void checkLogin();
    void loadData(String... messages);
    void goLogin();
    void goMain();
    void launchIntent(Intent intent);
}
