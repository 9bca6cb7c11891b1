/*
 * Builds the log config path and the log file path under the app's external files directory, for
 * native code to read through a JNA callback. Each path string and its length go into memory the
 * caller supplies.
 */
package log;

import android.content.Context;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public class CallbackLogAPI implements LogInterface{
    Context mContext;

    public CallbackLogAPI(Context context){
        mContext = context;
    }

    @Override
    public int OpenTest(Pointer strINIPath, Pointer strFilePath, IntByReference logPathIniLen, IntByReference logPathLen){
        String strEnvPath = mContext.getExternalFilesDir("")+"";
        String strIniPath = strEnvPath + "/logs/possdk/POSSDKLogConfig.ini";
        String strFilePath1 = strEnvPath + "/logs/possdk_pro/Log_ProModule.log";

        // Lengths count Java characters and leave out the terminating NUL that setString writes
        // after each string.
        int nIniPathLen = strIniPath.length();
        int nFilePathLen = strFilePath1.length();

        logPathIniLen.setValue(nIniPathLen);
        logPathLen.setValue(nFilePathLen);
        strINIPath.setString(0, strIniPath);
        strFilePath.setString(0, strFilePath1);

        return 0;
    }

}
