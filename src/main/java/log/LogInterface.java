/*
 * Callback type that native code calls to get the log config and log file paths with their
 * lengths.
 */
package log;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface LogInterface extends Callback {
    int  OpenTest(Pointer strINIPath, Pointer strFilePath, IntByReference logPathIniLen, IntByReference logPathLen);
}
