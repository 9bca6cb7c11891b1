package log;

import android.content.Context;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public class LogSDKPro {

    /**
     * Kept in a field so the registered callback stays reachable, because a JNA callback collected
     * by GC leaves native code a dangling pointer.
     */
    CallbackLogAPI callbackLogAPI;
    //todo 初始化方法  SDK准备就绪
    public LogSDKPro(Context context) {
        callbackLogAPI = new CallbackLogAPI(context);
        CallbackLogLibrary.INSTANCE.callBackLog(callbackLogAPI);
    }
    // Reads the log config and log file paths from the native library into the given buffers
    public int getPath(byte[] strINIPath, byte[] strFilePath){



        // Native code writes into these buffers, sized for the longest path (PATH_MAX, 4096 bytes).
        // A reported length over the target array makes arraycopy throw.
        Pointer szINIPath1 = new Memory(4096);
        Pointer szFilePath1 = new Memory(4096);
        IntByReference intByReferenceINI = new IntByReference();
        IntByReference intByReferenceFile = new IntByReference();
        CallbackLogLibrary.INSTANCE.callBackLogPath(szINIPath1,szFilePath1,intByReferenceINI,intByReferenceFile);
        int logPathIniLen = intByReferenceINI.getValue();
        int logPathLen = intByReferenceFile.getValue();
        System.arraycopy(szINIPath1.getByteArray(0,4096),0,strINIPath,0,logPathIniLen);
        System.arraycopy(szFilePath1.getByteArray(0,4096),0,strFilePath,0,logPathLen);
        return 0;
    }

    public int recodeLog(){
        CallbackLogLibrary.INSTANCE.recodeLog();
        return 0;
    }

}
