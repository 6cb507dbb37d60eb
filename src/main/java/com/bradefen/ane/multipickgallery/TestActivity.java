/*
 * Test screen that inflates the main layout and wires three buttons, each of which starts another
 * activity: the gallery picker with a "test" extra, the gallery picker with no extras, and the
 * permission screen asked for READ_EXTERNAL_STORAGE.
 */
package com.bradefen.ane.multipickgallery;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.Date;

public class TestActivity extends Activity {
	
	protected static final String TAG = "TEST";
	
	private Date mStartTimeframe = null;
	private Date mEndTimeframe = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		// Buttons are wired only after setContentView, because findViewById needs the inflated
		// layout.
		initButtons();
		
		Log.v(TAG, "create");
	}

	private void initButtons() {
		Button button = findViewById(R.id.btn_test);
		// The first button's label is set in code, so it replaces whatever text the layout gives
		// it.
		button.setText("Open Activity");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				final Intent intent = new Intent(TestActivity.this, MultiPickGalleryActivity.class);
				intent.putExtra("test","testextra");
				TestActivity.this.startActivity(intent);
		    }
		});
		button = findViewById(R.id.btn_launch);
		button.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        final Intent intent = new Intent(getApplicationContext(), MultiPickGalleryActivity.class);
		        TestActivity.this.startActivity(intent);
		    }
		});
        button = findViewById(R.id.btn_permissions);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getApplicationContext(), PermissionActivity.class);
                // The permission name travels under PermissionActivity's own PERMISSION key.
                intent.putExtra(PermissionActivity.PERMISSION, Manifest.permission.READ_EXTERNAL_STORAGE);
                TestActivity.this.startActivity(intent);
            }
        });
	}
}
