package com.fenneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bonded Bluetooth printers; Robolectric's shadows stand in for the devices and the socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    static final String MAC = "00:11:22:33:44:55";
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    BluetoothDevice bonded(String mac, String name, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    @Test
    public void enumDeviceListsBondedPrinters() {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                bonded(MAC, "Counter", 0x0680), bonded("00:11:22:33:44:66", "Kitchen", 0x0680),
                bonded("00:11:22:33:44:77", "Headset", 0x0404))));
        String[] found = {""};
        assertEquals(2, new POSSDK(RuntimeEnvironment.getApplication()).EnumDevice(3, found, 1));
        assertTrue(found[0], found[0].contains("Counter|" + MAC + "@"));
        assertTrue(found[0], found[0].contains("Kitchen|00:11:22:33:44:66@"));
    }

    @Test
    public void printsCutsAndQueriesOverSocket() throws Exception {
        POSSDK sdk = new POSSDK(RuntimeEnvironment.getApplication());
        BluetoothSocket socket = bonded(MAC, "Counter", 0x0680)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{0x12, 0x12, 0x12, 0x72});
        int handle = sdk.OpenPrinter("T80", "BT:" + MAC);
        assertEquals(ConstValue.SUCCESS, sdk.PrintText(handle, "first\nsecond\n", ""));
        assertEquals(ConstValue.SUCCESS, sdk.PaperCut(handle, 0, 10));
        byte[] status = new byte[70];
        int[] statusLength = new int[1];
        assertEquals(ConstValue.SUCCESS, sdk.QueryStatus(handle, status, statusLength));
        assertEquals(0x02, status[1] & 0x02);
        assertEquals(ConstValue.SUCCESS, sdk.ClosePrinter(handle));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertEquals("\u001b@\u001d!\u0000\u001ba\u0000\u001bE\u0000first\nsecond\n\u001dVA\n"
                + "\u0010\u0004\u0001\u0010\u0004\u0002\u0010\u0004\u0003\u0010\u0004\u0004",
                new String(sent, StandardCharsets.ISO_8859_1));
    }
}
