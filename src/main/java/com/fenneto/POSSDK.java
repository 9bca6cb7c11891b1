package com.fenneto;

import ContectBlueTooth.BlueToothSDK;

import ContectNet.NETSDK;

import ContectUSBAPI.UsbSDK;

import ContectUSBClass.UsbClassSDK;

import android.content.Context;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import log.LogSDKPro;

/**
 * ***************************************************************************** [POS 基础&通用SDK]
 *
 * 1.  该SDK提供热敏打印设备硬件控制(切纸,走纸,查询设备状态等)的java接口[JAVA-POSSDK] 
 * 2.  该SDK提供搜索蓝牙/网口/USB端口设备枚举函数[JAVA-POSSDK] 
 *
 * ****************************************************************************
 */
public class POSSDK {

	//***************************************************************
	// 内部变量定义区
	//***************************************************************	
    Pointer            pDev = Pointer.NULL;
    USBEnum usbEnum;
    NETEnum netEnum;
    Context myContext;
    BluetoothEnum bluetoothEnum;
    UsbSDK usbSDK;
    UsbClassSDK usbClassSDK;
    NETSDK netsdk;
    BlueToothSDK blueToothSDK;
    LogSDKPro logSDKpro;

    /**
     * Every transport SDK, logger and enumerator is built here from the same context, so creating
     * a POSSDK needs a valid Android context even when only one port type is used.
     */
    public POSSDK(Context context){
        this.myContext = context;
        usbSDK = new UsbSDK(this.myContext);
        blueToothSDK = new BlueToothSDK(this.myContext);
        usbClassSDK = new UsbClassSDK(this.myContext);
        netsdk = new NETSDK(this.myContext);
        logSDKpro = new LogSDKPro(this.myContext);
        usbEnum =   new USBEnum(this.myContext);
        netEnum = new NETEnum();
        bluetoothEnum =   new BluetoothEnum();
    }

	//***************************************************************
	//	函数名:		EnumDevice
	//	功能: 		枚举设备
	//	参数:		portType[I]
	//	            1 --USB端口设备
	//	            2 --只搜索网络设备
	//	            3 --搜索蓝牙设备
	//				deviceInfo[O]  将查找出来的设备信息从该数组首元素开始返回
	//				deviceInfoLen[I] deviceInfo数组的长度
	//	返回值:  	Indicate number of deivce found, 或ConstValue错误码
	//***************************************************************
	public int EnumDevice(int         portType,
	                      String[]    deviceInfo,
	                      int         deviceInfoLen)
	{
		// Together with the next check, this admits only a deviceInfoLen equal to
		// deviceInfo.length. portType must be 1 to 3 and the array must not be empty.
		if((deviceInfo.length < 1) || (portType > 3) || (portType < 1) || (deviceInfoLen > deviceInfo.length))
		{
			return ConstValue.PARA_ERR_ITEM_ILLEGAL;
		}

		if(deviceInfo.length > deviceInfoLen)
		{
			return ConstValue.PARA_ERR_ARRAY_TOO_SMALL;
		}
		
		// Each enumerator fills deviceInfo itself, and its return value, the device count, is
		// passed back unchanged.
		if(portType == 1)
		{
			return usbEnum.USBClassDevice(deviceInfo);
		}
		else if(portType == 2){
			return netEnum.NetsearchDevice(deviceInfo);
		}
		else if(portType == 3){
			return bluetoothEnum.getBondedDevices(deviceInfo);
		}
		else{
		     return 0;
		}
	}


	//***************************************************************
	//	函数名:		OpenPrinter
	//	功能: 		初始化设备
	//	参数:		modelName[I] 设备型号
	//				portInfo[I] 设备路径。如，串口对应为文件的路径， 如/dev/ttyUSB0。USB对应接口号对应为 USB:0, USB:1...，
	//			    NET对应IP地址。 如192.168.2.177 
	//	返回值:  	ConstValue
	//***************************************************************	
	public int OpenPrinter(String modelName, String portInfo)
	{
		int nReturn = ConstValue.SUCCESS;
		if((modelName == null) || (portInfo == null))
		{
			return ConstValue.PARA_ERR_FORMAT;
		}
		//调用打开接口;
		Pointer pTempDevName = new Memory(modelName.length() + 1);
        // The buffer above is sized at one byte per character plus the terminating zero, so
        // "USB:0" takes 6 bytes.
        pTempDevName.setString(0, modelName);
        Pointer pTempPortName = new Memory(portInfo.length() + 1);
        pTempPortName.setString(0, portInfo);
        nReturn = JNAForLibrary.INSTANCE.OpenPrinter(pTempDevName, pTempPortName);
        
        // Both native buffers are freed right after the call, so the library must not keep these
        // pointers past OpenPrinter. Zeroing the peer leaves the Memory object holding no freed
        // address when it is later disposed.
        long nNativeValue= Pointer.nativeValue(pTempDevName);  
        Native.free(nNativeValue);     
        Pointer.nativeValue(pTempDevName, 0);
        nNativeValue= Pointer.nativeValue(pTempPortName);  
        Native.free(nNativeValue);     
        Pointer.nativeValue(pTempPortName, 0);
		return nReturn;
	}

	//***************************************************************
	//	函数名:		ClosePrinter
	//	功能: 		打印关闭所有IO资源
	//	参数:		handle[I] 设备句柄
	//	返回值:  	ConstValue
	//***************************************************************	
	public int ClosePrinter(int handle)
    {      
		return  JNAForLibrary.INSTANCE.ClosePrinter(handle);
		
    }

	//***************************************************************
	//	函数名:		PrintContent
	//	功能: 		打印文本内容
	//	参数:		handle[I]: 设备句柄
	//			    Type[I]: 数据类型
	//			    content[I]: 打印数据 
	//	返回值:  	ConstValue
	//***************************************************************	   
	public int PrintContent(int   handle, int Type, String  content)
    {      
		int nReturn;
        nReturn = ConstValue.SUCCESS;
		
        if(content == null)
		{
			return ConstValue.PARA_ERR_ITEM_ILLEGAL;
		}

		// This sets the encoding JNA's setString uses for every later string write in the process.
		// Each print method sets it again before writing its own buffers.
		System.setProperty("jna.encoding","GBK");		
		
        // Two bytes per character covers GBK's widest character, plus one byte for the terminator,
        // so 10 characters give 21 bytes.
        Pointer pTempPrintData = new Memory(content.length() * 2 + 1);
        pTempPrintData.setString(0, content);
		nReturn = JNAForLibrary.INSTANCE.PrintContent(handle, Type, pTempPrintData);
		
		long nNativeValue= Pointer.nativeValue(pTempPrintData);  
        Native.free(nNativeValue);
        Pointer.nativeValue(pTempPrintData, 0);

		return nReturn;
	    
    }

	//***************************************************************
	//	函数名:		PrintText
	//	功能: 		打印内容(指定字体大小)
	//	参数:		content[I]
	//                          * 打印字符串 (可以含有\n表示换行符)
	//		    font[I]:
	//                          *	字体格式 "COLS:xxx; ROWS:xxx; SIZE:xxx; HORIZONTAL:xxx; VERTICAL:xxx; BOLD:xxx; VERTICAL_SP:xxx; CHARSET=xxx; BARCODEWIDTH:unITEMs; BARCODEHEIGHT:points; BARCODEFONT=xxx; BARCODEFONTSIZE=points; BARcodedraw:0-draw, 1-notdraw; BARCODEROTATE:xxx;" COLS，字符列宽，即从打印其实位置起以字符宽度表示的一行字符数，未指定时为0，表示跳过该设置
	//                                    ROWS，字符行高，以点数为单位，未指定时为0，表示跳过该设置
	//                                    SIZE，字体放大倍数， 0-1倍大小， 1-2倍，2-3倍...，最大为7，表示8倍，未指定时默认为0，
	//                                        是否可以指定为n的条件: 1. n<= COLS; 2. n<= ROWS/24;
	//                                    HORIZONTAL, 水平居左或者居右或者居中 0--居左 1--居中 2--居右
	//                                    VERTICAL,  垂直居顶或者居底或者居中 0--居顶 1--居中 2--居底
	//                                    BOLD,      字体加重,1--加重 0--默认,不加重  
	//                                    VERTICAL_SP,  垂直方向字符间行间距(<=255)，未指定时默认为不变   
	//                          
	//                                    CHARSET=xxx;	字符集 0--中文 1--ASCII 2--拉丁1 3--拉丁2
	//                                       JDF3为(缺省:中文; 0x0f-日文; 0x10-韩文; 0x11-双字节BIG5; 0x12-拉丁语系ANSI936)
	//                          
	//                                    BARCODEWIDTH:unITEMs; 设置条码宽度，单位为Points  ,若不设置此项则保持默认，
	//                                       JDF3不支持
	//                          
	//                                    BARCODEHEIGHT:points; 设置条码高度单位为Points，
	//                                       JDF3不支持
	//                          
	//                                    BARCODEFONT=xxx; 设置条码可读字符的字体，若不设置此项则保持默认
	//                                    BARCODEFONTSIZE=xxx; 设置条码可读字符的字号，不设置默认
	//                                      
	//                                    BARcodedraw:0-draw, 1-notdraw; 设置是否打印条码可读字符 0- 打印 1- 不打印 不设置默认
	//                                    BARCODEROTATE:xxx; 设置条码旋转方式  0: 0度旋转 1: 90度旋转
	//	
	//
	//	返回值:  	ConstValue
	//***************************************************************	  
	public int PrintText(int     handle,String    content,String font)
    {
		int nReturn;
        nReturn = ConstValue.SUCCESS;
		
        if((content == null) || (font == null))
		{
			return ConstValue.PARA_ERR_ITEM_ILLEGAL;
		}

		System.setProperty("jna.encoding","GBK");		
		
        // Same sizing as PrintContent: two bytes per character plus the terminator, for both
        // content and font.
        Pointer pTempPrintData = new Memory(content.length() * 2 + 1);
        pTempPrintData.setString(0, content);
        
        Pointer pTempFormat = new Memory(font.length() * 2 + 1);
        pTempFormat.setString(0, font);
        
		nReturn = JNAForLibrary.INSTANCE.PrintText(handle,pTempPrintData, pTempFormat); 
		
		long nNativeValue= Pointer.nativeValue(pTempPrintData);  
        Native.free(nNativeValue);
        Pointer.nativeValue(pTempPrintData, 0);
        
        nNativeValue= Pointer.nativeValue(pTempFormat);  
        Native.free(nNativeValue);
        Pointer.nativeValue(pTempFormat, 0);

        return nReturn;
    }

	//***************************************************************
	//	函数名:		QueryStatus
	//	功能: 		查询打印机状态
	//	参数:		handle[I] 设备句柄
	//			    status[O] 设备状态 (至少70字节)
	//	                        bit	13/12定义	11		10		9	8	2	1	0
	//	                        S6xx	   PW] 	      COVER		FF			
	//	                        
	//	                        bit	6		5		3	
	//	                        S6xx	CUTERR  HeadThermal
	//                                  
	//	                        bit13/12: 电源控制 0--内置供电
	//	                                        1--适配器供电，适配器电压正常
	//	                                        2--适配器供电，但适配器电压有故障
	//	                        bit11: 1--盖子打开
	//	                               0--盖子关闭
	//	                        bit10: 1--欠压
	//	                               0--电压正常
	//	                        bit9: 1--纸没了
	//                                 0--检测到纸信号
	//                          bit8: 1--按下喂纸键 
	//		                            0--没有按下喂纸键
	//	                        bit6: 1--切纸故障 
	//	                              0--切纸正常
	//	                        bit5: 1--温度故障 
	//	                              0--温度正常
	//	                        bit3: 1--按下蓝牙配对键 
	//		                            0--没有按下蓝牙配对键 
	//                                   
	//			    statusLength[O] status的实际长度
	//	返回值:  	ConstValue
	//***************************************************************	   
	public int QueryStatus(int     handle , byte[] status, int[] statusLength) 
	{
		int nReturn = ConstValue.SUCCESS;
		
		// Callers must pass at least 70 bytes. The native side writes into a buffer one byte
		// larger than status.
		if( (status == null) || (status.length < 70) || (statusLength.length < 0) )
		{
			return ConstValue.PARA_ERR_ITEM_ILLEGAL;
		}  
	    Pointer pTempPara = new Memory(status.length + 1);
		nReturn = JNAForLibrary.INSTANCE.QueryStatus(handle, pTempPara);
		byte szTempData[] = pTempPara.getByteArray(0, status.length);
		// 返回数据格式为 "长度,状态数据"，在前4个字节中查找逗号位置
		int Nsign = 0;
		// The reply starts with an ASCII length followed by a comma. The first comma within the
		// first four bytes wins, so "12,..." gives Nsign 2 even when a status byte is a comma.
		for(int i = 0; i<4; i++){
		   if(szTempData[i] == 0x2c){
			   Nsign = i;
			   break;
		   }
		}
		// With no comma in the first four bytes, Nsign stays 0 and the string is empty. Text that
		// is no number gives statusLength[0] 0, so nothing is copied and nReturn is returned.
		String lengthText = new String(szTempData, 0 , Nsign);
		try {
			statusLength[0] = Integer.parseInt(lengthText);
		} catch (NumberFormatException e) {
			statusLength[0] = 0;
		}
		// Copying starts just after the comma. A length that fits in the bytes after it copies that
		// many bytes, so "12,..." copies 12 bytes starting at index 3.
		if((statusLength[0] > 0) && (statusLength[0] <= status.length-Nsign-1) && (Nsign > 0) && (Nsign < 4)){
			System.arraycopy(szTempData, Nsign+1, status, 0, statusLength[0]);
		}
		// A larger reported length is clipped to the status.length-Nsign-1 bytes after the comma,
		// while statusLength[0] still holds the larger reported value.
		if((statusLength[0] > 0) && (statusLength[0] > status.length-Nsign-1) && (Nsign > 0) && (Nsign < 4)){
			System.arraycopy(szTempData, Nsign+1, status, 0, status.length-Nsign-1);
		}
		long nNativeValue= Pointer.nativeValue(pTempPara);  
        Native.free(nNativeValue);
        Pointer.nativeValue(pTempPara, 0);
		return nReturn;
   }

	//***************************************************************
	//	函数名:		PaperCut
	//	功能: 		切纸
	//	参数:			cutMode[I][0-55]   0--全切 ,1--半切
	//	                        
	//			    distance[I][0-200]  切纸距离
	//
	//	返回值:  	ConstValue
	//***************************************************************	   
	public int PaperCut(int       handle, int    cutMode,  int distance)
    {      
		// No range check is done here; cutMode and distance reach the library as given.
		return  JNAForLibrary.INSTANCE.PaperCut(handle , cutMode, distance);
    }

	//***************************************************************
	//	函数名:		FeedLines
	//	功能: 		走纸
	//	参数:		line[I] 走纸行数
	//
	//	返回值:  	ConstValue
	//***************************************************************	   
	public int FeedLines(int  handle , int  line)
    {      
		// line is passed through as given; any limit on it comes from the library.
		return  JNAForLibrary.INSTANCE.FeedLines(handle , line);
    }

	//***************************************************************
	//	函数名:		BarCodePrint
	//	功能: 		打印条形码
	//	参数:	 type[i] -barcode symbology
	//	         data[i] -barcode data
	//           dataLen[i] -barcode lenth, at least 1
	//			 format[i] -barcode format setting
	//
	//	返回值:  	ConstValue
	//***************************************************************   
	public int BarCodePrint(int handle, int type,String data,int  dataLen,String format)
    {      
		int nReturn;
        nReturn = ConstValue.SUCCESS;
		// dataLen is passed separately from data and must be at least 1. It is never compared with
		// data.length().
		if((data == null) || (format == null) ||(dataLen < 1))
		{
			return ConstValue.PARA_ERR_ITEM_ILLEGAL;
		}

		System.setProperty("jna.encoding","GBK");		
		
        Pointer pTempbarcode = new Memory(data.length() * 2 + 1);
        pTempbarcode.setString(0, data);
        
        Pointer pTempBarCodes_format = new Memory(format.length() * 2 + 1);
        pTempBarCodes_format.setString(0, format);
        
		nReturn = JNAForLibrary.INSTANCE.BarCodePrint(handle,type,pTempbarcode, dataLen,pTempBarCodes_format); 
		
		long nNativeValue= Pointer.nativeValue(pTempbarcode);  
        Native.free(nNativeValue);
        Pointer.nativeValue(pTempbarcode, 0);
        
        nNativeValue= Pointer.nativeValue(pTempBarCodes_format);  
        Native.free(nNativeValue);
        Pointer.nativeValue(pTempBarCodes_format, 0);

        return nReturn;


    } 

	//***************************************************************
	//	函数名:		PrintImageFile
	//	功能: 		打印图片
	//	参数:		image[I] the path of the image file in local file system
	//	            format[I] 图片格式设置
	//
	//	返回值:  	ConstValue
	//*************************************************************** 
	public int PrintImageFile(int handle, String image, String format)
    {
		int nReturn;
        nReturn = ConstValue.SUCCESS;
		
        if((image == null) || (format == null))
		{
			return ConstValue.PARA_ERR_ITEM_ILLEGAL;
		}

		System.setProperty("jna.encoding","GBK");		
		
        // Image path and format are each written as GBK, two bytes per character plus the
        // terminator.
        Pointer pTempimage_name = new Memory(image.length() * 2 + 1);
        pTempimage_name.setString(0, image);
        
        Pointer pTempBitMapFormat = new Memory(format.length() * 2 + 1);
        pTempBitMapFormat.setString(0, format);
        
		nReturn = JNAForLibrary.INSTANCE.PrintImageFile(handle, pTempimage_name, pTempBitMapFormat);
		
		long nNativeValue= Pointer.nativeValue(pTempimage_name);  
        Native.free(nNativeValue);
        Pointer.nativeValue(pTempimage_name, 0);
        
        nNativeValue= Pointer.nativeValue(pTempBitMapFormat);  
        Native.free(nNativeValue);
        Pointer.nativeValue(pTempBitMapFormat, 0);

        return nReturn;
    }
    
	//***************************************************************
	//	函数名:		PrintDownloadedImage
	//	功能: 		打印下载到设备上的图片
	//	参数:		type[I] 图片类型
    //                  * imageID[I] 下载的图片编号
    //                  * format[I] 图片格式设置
	//
	//	返回值:  	ConstValue
	//***************************************************************	
	public int PrintDownloadedImage(int handle, int type, int imageID, String format)
    {
		int nReturn;
        nReturn = ConstValue.SUCCESS;
		
        if(format == null)
		{
			return ConstValue.PARA_ERR_ITEM_ILLEGAL;
		}

		System.setProperty("jna.encoding","GBK");		
		
        // Only the format string goes through native memory; type and imageID are passed as plain
        // ints.
        Pointer pTempBitMapFormat = new Memory(format.length() * 2 + 1);
        pTempBitMapFormat.setString(0, format);
        
		nReturn = JNAForLibrary.INSTANCE.PrintDownloadedImage(handle, type, imageID, pTempBitMapFormat);
		
		long nNativeValue= Pointer.nativeValue(pTempBitMapFormat);  
        Native.free(nNativeValue);
        Pointer.nativeValue(pTempBitMapFormat, 0);

        return nReturn;
    }

	//***************************************************************
	//	函数名:		DownloadImage
	//	功能: 		下载图片
	//	参数:		type[I] 图片类型
    //                  * imageList[I] xxx.bmp#xxx.bmp - 组成图片列表的bmp文件名
    //                  * format[I] - COMPRESS: 0-uncompress, 1-compress
    //                                ESC_POS: 0- 非ESC/POS命令, 1- ESC/POS命令;
	//
	//	返回值:  	ConstValue
	//***************************************************************	
	public int DownloadImage(int    handle, int    type, String imageList, String format)
	{
		int nReturn = ConstValue.SUCCESS;
		if ((imageList == null)||(format == null))
        {
            return ConstValue.PARA_ERR_ITEM_ILLEGAL;
        }
        System.setProperty("jna.encoding","GBK");
        // imageList is one string of file names joined by '#', written as a single GBK buffer.
        Pointer pTempstring = new Memory(imageList.length() * 2 + 1);
        pTempstring.setString(0, imageList);
        Pointer pformat = new Memory(format.length() * 2 + 1);
        pformat.setString(0, format);
        nReturn = JNAForLibrary.INSTANCE.DownloadImage(handle , type, pTempstring, pformat);

		long nNativeValue= Pointer.nativeValue(pTempstring);
        Native.free(nNativeValue);
        Pointer.nativeValue(pTempstring, 0);
        nNativeValue= Pointer.nativeValue(pformat);
        Native.free(nNativeValue);
        Pointer.nativeValue(pformat, 0);

		return nReturn;
	}
}
