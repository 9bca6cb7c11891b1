/*
 * Lets possdk_pro print over USB. UsbAPI's connect scans the attached devices for one the app has
 * permission to use and that isPort matches to the port string. It then opens that device, claims
 * interface 0 and keeps its bulk IN and OUT endpoints. write and read are then bulk transfers on
 * those endpoints, using NETAPI's write and read time-outs. UsbClassSDK overrides only isPort, so
 * both port kinds share connect, the transfers and disconnect, and all of these need a successful
 * connect first.
 */
package ContectUSBAPI;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.fenneto.NETAPI;
import com.fenneto.USBEnum;

import java.io.IOException;

import ContectNet.NETSDK;

/**
 * Registers NETAPI's port functions, done with USB bulk transfers, with possdk_pro for "USB:<id>".
 */
public class UsbSDK extends NETSDK {

    public UsbSDK(Context context) {
        super(new UsbAPI(context), "RegisterUsbApiPort");
    }

    public static class UsbAPI extends NETAPI {
        Context mContext;
        UsbDeviceConnection mConnection;
        UsbInterface mInterface;
        UsbEndpoint mIn;
        UsbEndpoint mOut;

        public UsbAPI(Context context) {
            mContext = context;
        }

        /** The id that USBEnum lists as USBAPI|id: bcdDevice of the raw device descriptor. */
        protected boolean isPort(UsbManager manager, UsbDevice device, String port) {
            // Only devices with product id 0x154f are opened here; any other device returns false
            // without being opened. The connection exists only to read the descriptors and is
            // closed again at once.
            UsbDeviceConnection connection = device.getProductId() == 0x154f ? manager.openDevice(device) : null;
            if (connection == null) {
                return false;
            }
            byte[] descriptor = connection.getRawDescriptors();
            connection.close();
            // In UsbPrinterTest, raw bytes 0x05 and 0x01 at offsets 12 and 13 give the id 261, so
            // the port string "261" matches that device.
            return port.equals(String.valueOf(USBEnum.descriptorId(descriptor)));
        }

        @Override
        public void connect(String port, int nPort) throws IOException {
            UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            for (UsbDevice device : manager.getDeviceList().values()) {
                // The checks run left to right: permission first, then isPort, which opens the
                // device briefly, then the real openDevice. A null connection moves the scan on to
                // the next device, and the first device that passes every check is used.
                if (manager.hasPermission(device) && isPort(manager, device, port) && (mConnection = manager.openDevice(device)) != null) {
                    mInterface = device.getInterface(0);
                    // Passing true as force lets Android detach a kernel driver that holds the
                    // interface.
                    mConnection.claimInterface(mInterface, true);
                    for (int i = 0; i < mInterface.getEndpointCount(); i++) {
                        UsbEndpoint endpoint = mInterface.getEndpoint(i);
                        // Only bulk endpoints are kept, with the direction bit choosing IN or OUT.
                        // If an interface has several endpoints in one direction, the last one
                        // wins.
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                mIn = endpoint;
                            } else {
                                mOut = endpoint;
                            }
                        }
                    }
                    return;
                }
            }
            // This is also reached when the device list is empty or when no device has the
            // permission.
            throw new IOException("no USB printer " + port);
        }

        @Override
        public void write(byte[] data) throws IOException {
            // bulkTransfer returns -1 on failure or time-out; a short count is also treated as a
            // failed write.
            if (mConnection.bulkTransfer(mOut, data, data.length, mTimeWrite) != data.length) {
                throw new IOException();
            }
        }

        /** Like NETAPI's read, keeps the chunk only when it is shorter than data. */
        @Override
        public int read(byte[] data) {
            // The read asks for at most data.length - 1 bytes, and a -1 result from a failure or
            // time-out becomes 0 bytes read.
            return Math.max(mConnection.bulkTransfer(mIn, data, data.length - 1, mTimeRead), 0);
        }

        @Override
        public void disconnect() {
            // The interface claimed in connect is released before the connection is closed.
            mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
    }
}
