/*
 * Drives a printer over one TCP socket, with Pointer-based entry points that return 0 or -1 around
 * plain stream methods. connect must succeed first, because it creates the socket and both streams
 * that read, write and disconnect use. Writes go out in flushed chunks of at most WRITEBYTEMAX
 * bytes, reads take what arrives within a 50 ms timeout, and readDataToString polls until a stop
 * string appears or READTIMEOUT passes.
 */
package com.fenneto;

import android.os.SystemClock;
import android.util.Log;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class NETAPI {

    public Socket mSocket = null;
    protected int mPort = 9100;
    protected String mIP = null;
    protected OutputStream mOutputStream = null;
    protected InputStream mInputStream = null;

    /**
     * Timeouts in milliseconds, as stored by setPortTimeout; connect applies its own fixed 50 ms
     * read timeout rather than these values.
     */
    protected int mTimeRead = 5000;
    protected int mTimeWrite = 3000;

    public final static int WRITEBYTEMAX = 4096;
    private boolean ThreadFlg = false;
    private String mDecode_type = null;

    public final static int READTIMEOUT = 90000;
    public final static int SEARCHTIOMEOUT = 8000;
    public final static int printer_num_max = 20;

    /**
     * Reads the address from native memory as a NUL-terminated string and turns any connect
     * failure into -1.
     */
    public int openPrinter(Pointer  szIp,int nPort)
    {
        try {
            connect(szIp.getString(0),nPort);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int closePort()
    {
        try {
            disconnect();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Copies nDataLength bytes out of native memory and sends them; nRealLength is all or nothing,
     * either the full length or 0 on failure.
     */
    public int sendPortData(Pointer szData, int nDataLength, IntByReference nRealLength)
    {
        try {
            write(szData.getByteArray(0,nDataLength));
        } catch (IOException e) {
            e.printStackTrace();
            nRealLength.setValue(0);
            return -1;
        } catch (InterruptedException e) {
            e.printStackTrace();
            nRealLength.setValue(0);
            return -1;
        }
        nRealLength.setValue(nDataLength);
        return 0;
    }

    /**
     * Returns -1 both when read fails and when it yields no bytes; after a failure nRealLength is
     * left untouched. When no data arrives within the 50 ms socket timeout, SocketTimeoutException
     * lands in the IOException branch.
     */
    public int readPortData(Pointer szData, int nDataLength, IntByReference nRealLength)
    {
        // The extra byte matters because read() accepts a chunk only if it is strictly shorter
        // than the buffer. With nDataLength 64, up to 64 bytes fit, and only the bytes read are
        // written to szData.
        byte[] szTempData = new byte[nDataLength+1];

        int nRealLen = 0;
        try {
            nRealLen = read(szTempData);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return -1;
        }
        szData.write(0, szTempData, 0, nRealLen);
        nRealLength.setValue(nRealLen);
        if(nRealLen == 0)
            return -1;
        else
            return 0;
    }

    public int setPortTimeout(int nWriteTimeout,int nReadTimeout)
    {
        mTimeWrite = nWriteTimeout;
        mTimeRead = nReadTimeout;
        return 0;
    }

    /**
     * Any failure, such as an unknown host or a refused connection, is logged and rethrown as a
     * new IOException without the original cause.
     */
    public void connect(String ip, int port) throws IOException {
        try {
            mSocket = new Socket(ip, port);
            // The short read timeout keeps each read from blocking long, which lets
            // readDataToString poll against its own deadline.
            mSocket.setSoTimeout(50);
            mOutputStream = mSocket.getOutputStream();
            mInputStream = mSocket.getInputStream();
        } catch (Exception e) {
            Log.i("Error", String.valueOf(e));
            Log.i("Error", "net connect Io Error!");
            throw new IOException();
        }
    }

    /**
     * Sets the charset name used by write(String); until it is set, that write fails with
     * IOException because getBytes receives a null name.
     */
    public void DecodeType(String detype){
        mDecode_type = detype;
    }

    /**
     * Makes one read of at most 2048 bytes and copies it only if it is strictly shorter than data;
     * otherwise the bytes are dropped and 0 is returned. Example: with data of length 65, a
     * 64-byte read returns 64 and a 65-byte read returns 0.
     */
    public int read(byte[] data) throws IOException, SocketTimeoutException, InterruptedException {
        if (data == null) {
            return 0;
        }
        byte[] mTempData = new byte[2048];
        int data_len = data.length;
        try {
            int readBytes = mInputStream.read(mTempData);
            if (readBytes < data_len) {
                System.arraycopy(mTempData, 0, data, 0, readBytes);
            } else {
                Log.i("read", "read fail");
                return 0;
            }
            return readBytes;
        } catch (SocketTimeoutException e) {
            throw new SocketTimeoutException();
        } catch (Exception e) {
            throw new IOException();
        }
    }

    /**
     * Copies the accumulated text up to and including stopStr into data and returns its length.
     * Example: stopStr END with received text abEND gives a match at 2, so 5 bytes are copied if
     * data is longer than 5. It returns 0 if stopStr is never found, starts at index 0, or would
     * not fit strictly inside data.
     */
    public int readDataToString(byte[] data, String stopStr)
            throws IOException, SocketTimeoutException, InterruptedException {
        int readBytes = 0;
        int read_idx = 0;
        int i = 0;
        int stop_num = 0;
        String des_str = "";
        byte[] receiveBuf = new byte[10 * 1024];
        int data_len = data.length;
        StringBuffer receivedText = new StringBuffer();
        long tick = System.currentTimeMillis();
        long totalTick = tick + READTIMEOUT;
        // A read that times out (after 50 ms) counts as an empty read, so the wait goes on.
        while (System.currentTimeMillis() < totalTick) {
            // The buffer is cleared before each read because the text is decoded from the whole
            // buffer and then cut to readBytes.
            Arrays.fill(receiveBuf, (byte) 0);
            try {
                readBytes = read(receiveBuf);
            } catch (SocketTimeoutException e) {
                readBytes = 0;
            }
            if (readBytes > 0) {
                receivedText.append(new String(receiveBuf).substring(0, readBytes));
                des_str = receivedText.toString();
                read_idx = des_str.indexOf(stopStr);
                if (read_idx < 0) {
                    SystemClock.sleep(200);
                } else {
                    break;
                }

            }

        }
        stop_num = stopStr.length();
        read_idx = des_str.indexOf(stopStr);
        // The copied bytes come from re-encoding the accumulated string with the platform charset,
        // not from the raw bytes received.
        receiveBuf = des_str.getBytes();
        if (read_idx > 0 && stop_num + read_idx < data_len) {
            read_idx = stop_num + read_idx;
            for (i = 0; i < read_idx; i++) {

                data[i] = receiveBuf[i];
            }
            return read_idx;
        } else {
            return 0;
        }
    }

    /**
     * Sends data in flushed WRITEBYTEMAX-byte chunks followed by any remainder. Example: 10000
     * bytes go out as two 4096-byte chunks and then 1808 bytes, while 4096 bytes or fewer go in
     * one write.
     */
    public void write(byte[] data) throws IOException, SocketTimeoutException, InterruptedException {
        if (data == null) {
            return;
        }
        try {
            int i = 0;
            int res_len = 0;
            int mode_len = 0;
            int count = 0;
            byte[] temp_buf = null;
            byte[] res_buf = null;
            byte[] des_buf = new byte[data.length];
            System.arraycopy(data, 0, des_buf, 0, data.length);

            if (des_buf.length > WRITEBYTEMAX) {
                temp_buf = new byte[WRITEBYTEMAX];
                mode_len = des_buf.length / WRITEBYTEMAX;
                res_len = des_buf.length % WRITEBYTEMAX;
                for (count = 0; count < mode_len; count++) {
                    System.arraycopy(des_buf, count * WRITEBYTEMAX + i, temp_buf, 0, WRITEBYTEMAX);
                    mOutputStream.write(temp_buf);
                    mOutputStream.flush();
                }
                if (res_len != 0) {
                    res_buf = new byte[res_len];
                    for (i = 0; i < res_len; i++) {
                        res_buf[i] = des_buf[mode_len * WRITEBYTEMAX + i];
                    }
                    mOutputStream.write(res_buf);
                    mOutputStream.flush();
                }
            } else {
                mOutputStream.write(des_buf);
                mOutputStream.flush();
            }

        } catch (SocketTimeoutException e) {
            throw new SocketTimeoutException();
        } catch (Exception e) {
            throw new IOException();
        }
    }

    public void write(String data) throws IOException, SocketTimeoutException, InterruptedException {
        if (data == null) {
            return;
        }
        try {
            mOutputStream.write(data.getBytes(mDecode_type));
            mOutputStream.flush();
        } catch (SocketTimeoutException e) {
            throw new SocketTimeoutException();
        } catch (Exception e) {
            throw new IOException();
        }
    }

    /**
     * Closes the output stream, the input stream and the socket in that order; an exception from
     * one close skips those after it and is rethrown as IOException.
     */
    public void disconnect() throws IOException {
        try {
            mOutputStream.close();
            mInputStream.close();
            mSocket.close();
        } catch (Exception e) {
            Log.i("Error", "wifi disconnect Io Error!");
            throw new IOException();
        }
    }

    /**
     * Performs one blocking read of up to 1024 bytes, keeping ThreadFlg true while it runs; a
     * caller polls isread before it uses getlen and gettemp. If the read throws, len stays 0.
     */
    private class ReadInput extends Thread {
        private byte[] temp = new byte[1024];
        private int len;
        private boolean isread = false;

        @Override
        public void run() {
            super.run();
            ThreadFlg = true;
            try {
                len = mInputStream.read(temp);
            } catch (IOException e) {
                e.printStackTrace();
            }
            isread = true;
            ThreadFlg = false;
        }

        public boolean isread() // 判断是否结束读入
        {
            return isread;
        }

        public int getlen() // 获取读入数组的长度
        {
            return len;
        }

        public byte[] gettemp() // 获取数组
        {
            return temp;
        }
    }

}
