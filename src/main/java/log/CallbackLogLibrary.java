/*
 * Binds the native possdk_pro library through JNA, so Java can register the path callback and read
 * the paths back.
 */
package log;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface CallbackLogLibrary extends Library {
    /**
     * Loaded once, when the interface is first used.
     */
    CallbackLogLibrary INSTANCE = Native.loadLibrary("possdk_pro", CallbackLogLibrary.class);

    int callBackLog(CallbackLogAPI callbackLog);
    int recodeLog();
    int callBackLogPath(Pointer strINIPath, Pointer strFilePath, IntByReference logPathIniLen, IntByReference logPathLen);
}
