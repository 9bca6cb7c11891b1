package com.fenneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Attached USB printers; Robolectric's UsbManager stands in for the bus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterTest.ShadowDescriptorConnection.class)
public class UsbPrinterTest {

    /** Robolectric has no raw descriptors: bcdDevice 0x0105, the id 261. Keeps the last claimed connection. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowDescriptorConnection extends ShadowUsbDeviceConnection {
        static ShadowDescriptorConnection claimed;

        @Implementation
        protected byte[] getRawDescriptors() {
            byte[] descriptor = new byte[18];
            descriptor[12] = 0x05;
            descriptor[13] = 0x01;
            return descriptor;
        }

        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            claimed = this;
            return super.claimInterface(intf, force);
        }
    }

    POSSDK sdk;

    static UsbDevice device(String name, int vendorId, int productId, String productName) {
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{printerInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", productName, "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Before
    public void attachDevices() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x154f, 0x154f, "API-80"), true);
        shadowOf(manager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x154f, 0x1300, "POS-80"), true);
        shadowOf(manager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x1234, 0x154f, "Keyboard"), true);
        sdk = new POSSDK(context);
    }

    @Test
    public void enumDeviceListsUsbPrinters() {
        // a printer that the user has not allowed yet is neither opened nor listed
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/005", 0x154f, 0x154f, "API-58"), false);
        String[] found = {""};
        assertEquals(2, sdk.EnumDevice(1, found, 1));
        assertTrue(found[0], found[0].contains("USBAPI|261@"));
        assertTrue(found[0], found[0].contains("USBCLASS|POS-80@"));
    }

    @Test
    public void printsOnUsbApiAndUsbClassPorts() throws Exception {
        for (String port : new String[]{"USB:261", "USBCLASS:POS-80"}) {
            int handle = sdk.OpenPrinter("T80", port);
            assertEquals(ConstValue.SUCCESS, sdk.PrintText(handle, port + "\n", ""));
            InputStream out = ShadowDescriptorConnection.claimed.getOutgoingDataStream();
            byte[] sent = new byte[out.available()];
            out.read(sent);
            assertEquals("\u001b@\u001d!\u0000\u001ba\u0000\u001bE\u0000" + port + "\n",
                    new String(sent, StandardCharsets.ISO_8859_1));
            assertEquals(ConstValue.SUCCESS, sdk.ClosePrinter(handle));
        }
    }
}
