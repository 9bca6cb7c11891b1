/*
 * Reuses UsbAPI's connect, transfers and disconnect, matching the port by the device's product
 * name instead of a descriptor id, and registers them under RegisterUsbClassPort.
 */
package ContectUSBClass;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import ContectNet.NETSDK;
import ContectUSBAPI.UsbSDK;

/**
 * Registers UsbSDK's USB port functions with possdk_pro for "USBCLASS:<product name>".
 */
public class UsbClassSDK extends NETSDK {

    public UsbClassSDK(Context context) {
        super(new UsbSDK.UsbAPI(context) {
            @Override
            protected boolean isPort(UsbManager manager, UsbDevice device, String port) {
                // Any product id can match here, and a device with a null product name never
                // matches.
                return port.equals(device.getProductName());
            }
        }, "RegisterUsbClassPort");
    }
}
