/*
 * Hosts the USB camera screen; on creation it only inflates the activity_camera layout and does no
 * further setup of its own.
 */
package logical.thinking.junyucamera.module.camera.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import logical.thinking.junyucamera.R;

public class USBCameraActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
    }
}
