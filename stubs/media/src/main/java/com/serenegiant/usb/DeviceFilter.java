// Stand-in for UVCCamera's DeviceFilter: <usb-device vendor-id product-id class subclass/> entries of
// an xml resource (decimal or 0x hex; a missing attribute matches anything).
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DeviceFilter {
    private final int vendorId;
    private final int productId;
    private final int deviceClass;
    private final int deviceSubclass;

    private DeviceFilter(int vendorId, int productId, int deviceClass, int deviceSubclass) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceClass = deviceClass;
        this.deviceSubclass = deviceSubclass;
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(attribute(parser, "vendor-id"), attribute(parser, "product-id"),
                            attribute(parser, "class"), attribute(parser, "subclass")));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException(e);
        } finally {
            parser.close();
        }
        return filters;
    }

    /**
     * Only vendor-id, product-id, class and subclass are read; a protocol attribute, which
     * Android's usb-device filter format also defines, is ignored and never narrows a match.
     */
    private static int attribute(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null) return -1;
        return value.startsWith("0x") || value.startsWith("0X") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
    }

    /** Vendor and product must match; the class and subclass, those of the device or of one of its interfaces. */
    public boolean matches(UsbDevice device) {
        if (vendorId >= 0 && vendorId != device.getVendorId() || productId >= 0 && productId != device.getProductId()) {
            return false;
        }
        if (classMatches(device.getDeviceClass(), device.getDeviceSubclass())) return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (classMatches(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass())) return true;
        }
        return false;
    }

    private boolean classMatches(int usbClass, int usbSubclass) {
        return (deviceClass < 0 || deviceClass == usbClass) && (deviceSubclass < 0 || deviceSubclass == usbSubclass);
    }
}
