/*
 * Lets possdk_pro reach a Bluetooth printer through a BlueToothAPI, which NETSDK registers under
 * RegisterBluetoothPort. The API's connect opens an RFCOMM socket to the serial-port service of
 * the MAC it is given and stores the socket's streams in NETAPI's mOutputStream and mInputStream.
 * Its read waits for bytes before reading, and its disconnect closes the socket, so connect must
 * run first.
 */
package ContectBlueTooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.fenneto.NETAPI;

import java.io.IOException;
import java.util.UUID;

import ContectNet.NETSDK;

/**
 * Registers NETAPI's port functions, done over a Bluetooth RFCOMM socket, with possdk_pro.
 */
public class BlueToothSDK extends NETSDK {

    public BlueToothSDK(Context context) {
        super(new BlueToothAPI(), "RegisterBluetoothPort");
    }

    static class BlueToothAPI extends NETAPI {
        /**
         * This is the standard Serial Port Profile service UUID.
         */
        static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothSocket mBluetoothSocket;

        /** Connects to the device of the given MAC with the serial-port profile; port is unused. */
        @Override
        public void connect(String mac, int port) throws IOException {
            try {
                // Any failure here is wrapped as an IOException, so callers see one exception
                // type. That includes an adapter that is missing or off, a malformed MAC and a
                // refused connection.
                mBluetoothSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                        .createRfcommSocketToServiceRecord(SERIAL_PORT);
                mBluetoothSocket.connect();
                mOutputStream = mBluetoothSocket.getOutputStream();
                mInputStream = mBluetoothSocket.getInputStream();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /** The socket has no read timeout: wait up to the read timeout for bytes, then read them. */
        @Override
        public int read(byte[] data) throws IOException, InterruptedException {
            // The loop sleeps in 10 ms steps and counts the steps against mTimeRead. With
            // mTimeRead at 3000 it sleeps at most 300 times, and it stops early once bytes arrive.
            for (int waited = 0; mInputStream.available() == 0 && waited < mTimeRead; waited += 10) {
                Thread.sleep(10);
            }
            // super.read is called only when bytes are waiting; when the wait runs out with
            // nothing available, the result is 0 bytes.
            return mInputStream.available() == 0 ? 0 : super.read(data);
        }

        @Override
        public void disconnect() throws IOException {
            mBluetoothSocket.close();
        }
    }
}
