// Stand-in for UVCCamera's CameraDialog (the camera chooser): the app looks it up but never shows it.
package com.serenegiant.usb;

import androidx.fragment.app.DialogFragment;

public class CameraDialog extends DialogFragment {
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }

    /** Nothing is listed while the dialog is not shown. */
    public void updateDevices() {
    }
}
