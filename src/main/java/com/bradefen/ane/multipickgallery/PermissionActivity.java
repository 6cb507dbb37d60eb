/*
 * Activity that asks for one runtime permission as soon as it is created and reports the answer
 * through MultiPickGalleryContext's static dispatch methods. The permission comes from the
 * "permission" intent extra and falls back to WRITE_EXTERNAL_STORAGE. onCreate starts the request,
 * and onRequestPermissionsResult dispatches the outcome and then finishes the activity.
 */
package com.bradefen.ane.multipickgallery;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class PermissionActivity extends Activity {
    protected static final String TAG = "PermissionActivity";
    public static final String PERMISSION = "permission";

    private int mCurrentPermissionId;
    private String mCurrentPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mCurrentPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (intent != null) {
            String permission = intent.getStringExtra(PERMISSION);
            if (permission != null)
                mCurrentPermission = permission;
        }

        // Fixed request code. onRequestPermissionsResult dispatches an event only when the
        // returned code equals it.
        mCurrentPermissionId = 123321;

        MultiPickGalleryContext.askForPermission(PermissionActivity.this, mCurrentPermission, mCurrentPermissionId);
    }

    private void initButtons() {
        final Button btn = findViewById(R.id.btn_test);

        btn.setText("Permission");
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MultiPickGalleryContext.askForPermission(PermissionActivity.this, mCurrentPermission, mCurrentPermissionId);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result with any other request code dispatches nothing, but the activity still finishes
        // below.
        if(requestCode == mCurrentPermissionId) {
            // An empty grantResults, which Android returns when the request is interrupted, counts
            // as denied. Only the first entry is checked because one permission is requested.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                MultiPickGalleryContext.dispatchEventPermissionGranted();
            } else {
                MultiPickGalleryContext.dispatchEventPermissionDenied();
                Log.v(TAG, "Sorry, we can't do this without your permissions.");
            }
        }
        // Runs for every result, so the activity lives for a single request.
        finish();
    }
}
