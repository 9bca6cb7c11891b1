/*
 * Lists the paired Bluetooth devices of the default adapter whose major class is imaging, appends
 * each one to device[0] as name|address@, and returns how many it added.
 */
package com.fenneto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.Iterator;
import java.util.Set;

public class BluetoothEnum {
    private BluetoothAdapter mybtAdapter ;

    public BluetoothEnum(){
        mybtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 列出已配对的成像类（打印机）蓝牙设备，格式为 "名称|地址@"
     */
    public int getBondedDevices(String[] device) {
        int nNum = 0;
        BluetoothDevice blueDev = null;
        // Only imaging-class devices count. With no paired devices, the result is 0 and device[0]
        // is left unchanged; two paired printers, for example, add two name|address@ entries and
        // return 2.
        Set<BluetoothDevice> btDevice = mybtAdapter.getBondedDevices();
        if (btDevice.size() > 0) {

            for (Iterator<BluetoothDevice> iterator = btDevice.iterator(); iterator.hasNext();) {
                blueDev = iterator.next();
                BluetoothClass blueClass = blueDev.getBluetoothClass();
                int majorClass = blueClass.getMajorDeviceClass();
                if(majorClass == BluetoothClass.Device.Major.IMAGING)
                {
                    device[0] += blueDev.getName()+"|"+blueDev.getAddress()+"@";
                    nNum++;
                }
            }
        }
        return nNum;
    }
}
