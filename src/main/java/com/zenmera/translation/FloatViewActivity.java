package com.zenmera.translation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Hosts the floating translation panel. Where drawing over other apps is not yet allowed, the
 * user is sent to grant it first. A "text" extra prefills the panel.
 */
public class FloatViewActivity extends Activity {

    private static final int OVERLAY_PERMISSION_REQUEST = 1;
    private FloatViewManager floatViewManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), OVERLAY_PERMISSION_REQUEST);
        } else {
            showFloatView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OVERLAY_PERMISSION_REQUEST && Settings.canDrawOverlays(this)) {
            showFloatView();
        }
    }

    @Override
    protected void onDestroy() {
        if (floatViewManager != null) {
            floatViewManager.dismissFloatView();
        }
        super.onDestroy();
    }

    private void showFloatView() {
        floatViewManager = new FloatViewManager(this);
        floatViewManager.showFloatView();
    }
}
