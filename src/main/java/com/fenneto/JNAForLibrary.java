/*
 * Declares functions of the native possdk_pro library as Java methods, which JNA binds by name, so
 * each call forwards its int and Pointer arguments straight to the library.
 */
package com.fenneto;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/*
* 映射调用动态库 possdk_pro 函数
*
*/
public interface JNAForLibrary extends Library {
    /**
     * The library is loaded once, when the interface is first initialized; if it cannot be found,
     * loading throws and none of these methods can be called.
     */
    JNAForLibrary INSTANCE = Native.loadLibrary("possdk_pro", JNAForLibrary.class);

    int OpenPrinter(Pointer szModelName, Pointer szPortInfo);
    int ClosePrinter(int nPrinterNo);
    int PrintContent(int  nPrinterNo, int nFormatType, Pointer szFileName);
    int PrintText(int  nPrinterNo, Pointer szPrintData, Pointer szFormatProperties);
    int QueryStatus(int nPrinterNo, Pointer szStatus);
    int PaperCut(int nPrinterNo, int nCutType, int nFeedLines);
    int FeedLines(int nPrinterNo, int nFeedLines);
    int BarCodePrint(int nPrinterNo, int nBarType, Pointer szFormatText, int nTextLen,
                     Pointer szFormatProperties);
    int PrintImageFile(int nPrinterNo, Pointer szImageFile, Pointer szFormatProperties);
    int PrintDownloadedImage(int nPrinterNo, int nImageType, int nImageNo,
                             Pointer szFormatProperties);
    int DownloadImage(int  nPrinterNo, int nImageType, Pointer szDownloadImage,
                      Pointer  szFormatProperties);
}
