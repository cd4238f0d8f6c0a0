/*
 * Shows the animated splash screen, checks runtime permissions on API 23 and above, and then
 * either starts Main or requests the missing permissions. The outcome reaches onPermissionsGranted
 * or onPermissionsDenied, which end this screen. Per-permission counters kept statically in
 * PermissionHelper record whether a rationale was offered, and a permission seen both ways marks
 * the helper permanently denied. The destroyed flag stops finish from running after the activity
 * has been torn down.
 */
package com.zalmerel.dialer;

import com.crashlytics.android.Crashlytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import io.fabric.sdk.android.Fabric;

public class InitialSplashActivity extends Activity implements ConnectionListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
     * newer splash is not cleared by an older one being destroyed.
     */
    static InitialSplashActivity instance;
    /**
     * Set by onDestroy or when isFinishing first sees the platform finishing; once true, finish
     * does nothing.
     */
    private boolean destroyed = false;
    private Animation fadeAnimation = null, slideAnimation = null;

    private PermissionHelper permissionManager;

    @Override
    public final void onPermissionsGranted() {

        // Main is started at once, and this screen finishes 500 ms later; if it has been destroyed
        // by then, the override of finish skips the call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                InitialSplashActivity.this.finish();
            }
        }, 500);

        Intent intent = new Intent(this, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);
    }

    @Override
    public final void onPermissionsDenied() {
        finish();
    }

    @Override
    public void finish() {
        if (destroyed) {
            return;
        }

        super.finish();
    }

    @Override
    public boolean isFinishing() {
        // The result latches: once the platform reports finishing, or onDestroy has run, this
        // keeps returning true.
        if (super.isFinishing()) {
            this.destroyed = true;
        }
        return this.destroyed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must precede setContentView, which is why it runs even before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.splash_layout);
        InitialSplashActivity.instance = this;

        // Load failures are swallowed. The views animate only when both animations loaded.
        try {
            fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);
            slideAnimation = AnimationUtils.loadAnimation(this, R.anim.translate);
        } catch (Exception e) {
        }
        if (fadeAnimation != null && slideAnimation != null) {
            LinearLayout linearView = (LinearLayout) findViewById(R.id.splashLayout);
            linearView.clearAnimation();
            linearView.startAnimation(fadeAnimation);
            linearView = (LinearLayout) findViewById(R.id.splashObj);
            linearView.clearAnimation();
            linearView.startAnimation(slideAnimation);
        }

        this.permissionManager = new PermissionHelper(this);
        PermissionHelper helper = this.permissionManager;
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = PermissionHelper.permissions;
            int grantedCount = 0;
            int index = 0;
            for (String permission : permissions) {
                // 0 is PERMISSION_GRANTED. For each missing permission, the branch records whether
                // the platform would show a rationale, indexed in the same order as
                // PermissionHelper.permissions.
                if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        PermissionHelper.rationaleCounts[index]++;
                    } else {
                        PermissionHelper.noRationaleCounts[index]++;
                    }
                } else {
                    grantedCount++;
                }
                index++;
            }
            // The counters are static, so they add up over runs in one process; a permission with
            // rationaleCounts 1 and noRationaleCounts 1 sets permanentlyDenied.
            for (int i = 0; i < permissions.length; i++) {
                if (PermissionHelper.rationaleCounts[i] > 0 && PermissionHelper.noRationaleCounts[i] > 0) {
                    helper.permanentlyDenied = true;
                }
            }
            if (grantedCount < permissions.length) {
                try {
                    // Request code 10 is the only one onRequestPermissionsResult accepts. The
                    // return leaves the granted path to that callback.
                    ActivityCompat.requestPermissions(this, permissions, 10);
                } catch (Exception e) {
                    Log.e("Request Permission", e.getMessage());
                }
                return;
            }
        }
        // Reached when every permission is already granted or the device is below API 23.
        helper.listener.onPermissionsGranted();
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        if (InitialSplashActivity.instance == this) {
            InitialSplashActivity.instance = null;
        }

        if (fadeAnimation != null && slideAnimation != null) {
            LinearLayout linearView = (LinearLayout) findViewById(R.id.splashLayout);
            if (linearView != null)
                linearView.clearAnimation();
            linearView = (LinearLayout) findViewById(R.id.splashObj);
            if (linearView != null)
                linearView.clearAnimation();
            fadeAnimation = slideAnimation = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final PermissionHelper helper = this.permissionManager;
        if (requestCode != 10) {
            return;
        }
        int grantedCount = 0;
        // An empty grantResults leaves grantedCount 0, which is not below a length of 0, so the
        // granted path runs. A single denial shows the warning, whose button is handled by
        // PermissionDeniedListener.
        for (int result : grantResults) {
            if (result == 0) {
                grantedCount++;
            }
        }
        if (grantedCount < grantResults.length) {
            new AlertDialog.Builder(this).setTitle("Warning")
                    .setMessage("Needed all permission to proceed\nPlease, Restart the application and allow all permissions")
                    .setPositiveButton("", new PermissionDeniedListener(helper)).create().show();
            return;
        }
        helper.listener.onPermissionsGranted();
    }
}
