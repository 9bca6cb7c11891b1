/*
 * Lists attached USB devices whose vendor ID is one of four values for POSSDK.EnumDevice port type
 * 1, which passes its deviceInfo array straight in. Each listed device is appended to currName[0]
 * as kind|id@ and counted, and the count is returned. Devices with one product ID are opened to
 * read an id from their raw descriptor once USB permission is held, while two other product IDs
 * are listed by product name without being opened.
 */
package com.fenneto;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class USBEnum {
	private Context mContext;
	 /**
	  * Written by the enumeration loop for each device and also by the permission receiver, so it
	  * holds whichever of them wrote last.
	  */
	 private UsbDevice  device = null; 
	 private static final String ACTION_USB_PERMISSION =
	    "com.android.example.USB_PERMISSION";
	 public UsbAccessory mAccessory;
	 private boolean mPermissionRequestPending;
	    
	public USBEnum(Context context) {
		mContext = context;
	}
    
	/* 枚举已知厂商的USB设备: USB-API类接口以描述符中的ID标识, CLASS类接口使用设备返回的产品名称 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public int USBClassDevice(String[] currName) {
		UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		int nDevNum = 0; 
		byte[] descriptor;
		int nID = 0;
		boolean registered = false;
		// The list is a HashMap, so the order of entries appended to currName[0] can differ
		// between calls.
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext();) {
			device = deviceIterator.next();
			// Devices with any other vendor ID are skipped and not counted.
			if (device.getVendorId() == 0x154f 
					|| device.getVendorId() == 0x03f0 
					|| device.getVendorId() == 0x226d 
					|| device.getVendorId() == 0x076c) {
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{

					if( device.getProductId() ==  0x154f)
					{
						// The receiver is registered before the permission request so the reply
						// broadcast has a listener. Nothing waits for that reply: a device is opened
						// and listed only once permission is held.
						PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
								ACTION_USB_PERMISSION), 0);
							IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
							mContext.registerReceiver(mUsbReceiver, filter);
							registered = true;
							// 向用户请求 使用usb设备的使用权限
							mUsbManager.requestPermission(device, mPermissionIntent);
							// openDevice is tried only with permission already held; otherwise the
							// device is logged and not counted.
							UsbDeviceConnection connection = mUsbManager.hasPermission(device) ? mUsbManager.openDevice(device) : null;
							if (connection == null) {
								Log.i("Error", "no usb device found");
								
							}
							else {
								descriptor = connection.getRawDescriptors();
								nID = descriptorId(descriptor);
								
								// With currName[0] empty and id 256, this makes it "USBAPI|256@".
								currName[0] = currName[0] + "USBAPI"+ "|" + nID + "@";
								nDevNum++;
								// The connection is needed only to read the descriptor, so it is
								// closed before moving on.
								connection.close();
							}
					}
					else if(device.getProductId() ==  0x1300 || device.getProductId() == 0x0D69)
					{
						currName[0] = currName[0] + "USBCLASS" +  "|" + device.getProductName() + "@";	
						nDevNum++;
					}	
				}	
				else 
				{
					// Android 1.x-4.x: 停止枚举
					break;
				}
			}
		}
			
		// Unregistered whenever it was registered, whether or not a USBAPI entry was appended.
		if(registered)
			mContext.unregisterReceiver(mUsbReceiver);
		
		// Below Lollipop the loop stops at the first matching vendor before anything is counted,
		// so 0 is returned.
		return nDevNum; 
	}

	/** The id listed as USBAPI|id, which UsbSDK matches too: bcdDevice of the raw descriptor. */
	public static int descriptorId(byte[] descriptor) {
		// Low byte first: bytes 12 = 0x00 and 13 = 0x01 give 0 + 1*256 = 256; the & 0xff keeps a
		// byte such as 0x80 at 128 instead of -128.
		return (descriptor[12]&0xff) + (descriptor[13]&0xff)*256;
	}

	/**
	 * Handles the permission reply broadcast by recording its device, and accessory detach
	 * broadcasts by comparing against mAccessory.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (ACTION_USB_PERMISSION.equals(action)) {
	            synchronized (this) {
	            	device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

	                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                      	
	                } 
	                // Cleared whether permission was granted or refused.
	                mPermissionRequestPending = false;
	            }
	        } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
	            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
	            if (accessory != null && accessory.equals(mAccessory)) {
	            }
	        }
	    }
	};
}
