// Stand-in for UVCCamera's USBMonitor: reports the USB devices that pass the filters through Android's
// UsbManager and its attach/detach broadcasts. Callbacks run on the "USBMonitor" HandlerThread.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** The opened device. */
    public static final class UsbControlBlock {
        private final UsbDeviceConnection connection;

        private UsbControlBlock(UsbDeviceConnection connection) {
            this.connection = connection;
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager usbManager;
    private final Handler handler;
    private final Map<String, UsbControlBlock> controlBlocks = new HashMap<>();
    private List<DeviceFilter> filters = new ArrayList<>();
    private BroadcastReceiver receiver;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HandlerThread thread = new HandlerThread("USBMonitor");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void setDeviceFilter(List<DeviceFilter> filters) {
        this.filters = new ArrayList<>(filters);
    }

    public synchronized void register() {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null || !matches(device)) return;
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    listener.onAttach(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbControlBlock block = controlBlocks.remove(device.getDeviceName());
                    if (block != null) {
                        block.connection.close();
                        listener.onDisconnect(device, block);
                    }
                    listener.onDettach(device);
                } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter, null, handler);
        handler.post(() -> {
            for (UsbDevice device : getDeviceList()) listener.onAttach(device);
        });
    }

    public synchronized void unregister() {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        receiver = null;
    }

    public synchronized boolean isRegistered() {
        return receiver != null;
    }

    /** The attached devices that pass the filters. */
    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (matches(device)) devices.add(device);
        }
        return devices;
    }

    public String getDeviceInfo(UsbDevice device) {
        return device.getManufacturerName() + " " + device.getProductName();
    }

    /** onConnect at once if permission is held, else after the user answers Android's permission dialog. */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            handler.post(() -> connect(device));
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, 0));
        }
    }

    /**
     * Every grant opens a new connection and reports createNew as true, even for a device already
     * open; UVCCamera's monitor reuses the existing control block and passes false then.
     */
    private void connect(UsbDevice device) {
        UsbControlBlock block = new UsbControlBlock(usbManager.openDevice(device));
        controlBlocks.put(device.getDeviceName(), block);
        listener.onConnect(device, block, true);
    }

    private boolean matches(UsbDevice device) {
        if (filters.isEmpty()) return true;
        for (DeviceFilter filter : filters) {
            if (filter.matches(device)) return true;
        }
        return false;
    }
}
