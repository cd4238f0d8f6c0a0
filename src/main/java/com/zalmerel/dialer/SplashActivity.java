/*
 * Shows the splash layout and finishes itself after timeoutMs. While the splash is alive,
 * getInstance returns it.
 */
package com.zalmerel.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.animation.Animation;

public class SplashActivity extends Activity {
    /**
     * 10000 ms by default, or 1000 when the launching intent has SplashTimeout true. The value is
     * read once in onCreate, so later changes do not affect the posted finish.
     */
    public int timeoutMs = 10000;
    private boolean dismissed = false;
    private Animation fadeAnimation = null, slideAnimation = null;

    static SplashActivity instance;

    public static SplashActivity getInstance() {
        return SplashActivity.instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        SplashActivity.instance = this;

        if (getIntent().getBooleanExtra("SplashTimeout", false))
            timeoutMs = 1000;

        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                SplashActivity.this.finish();
            }
        }, timeoutMs);
    }

    @Override
    protected void onDestroy() {
        // Cleared only while the field still points at this instance, so a newer splash stays
        // reachable through getInstance.
        if (SplashActivity.instance == this) {
            SplashActivity.instance = null;
        }
        super.onDestroy();
    }
}
