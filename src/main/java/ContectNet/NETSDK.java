/*
 * Hands possdk_pro five Java callbacks, bound to one NETAPI, that open, close, write to, read from
 * and set time-outs on a port. It does this by calling the native register function whose name the
 * constructor is given. The public constructor registers a plain NETAPI under RegisterNetPort,
 * while subclasses pass their own NETAPI and function name.
 */
package ContectNet;

import android.content.Context;

import com.fenneto.NETAPI;
import com.sun.jna.Callback;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * Registers a NETAPI's port functions with possdk_pro, which opens network printers through them.
 * The other port SDKs register their own NETAPI in the same way.
 */
public class NETSDK {

    public interface OpenPort extends Callback {
        int invoke(Pointer szPort, int nPort);
    }

    public interface ClosePort extends Callback {
        int invoke();
    }

    public interface PortData extends Callback {
        int invoke(Pointer szData, int nDataLength, IntByReference nRealLength);
    }

    public interface PortTimeout extends Callback {
        int invoke(int nWriteTimeout, int nReadTimeout);
    }

    /**
     * Kept in fields so the registered callbacks stay reachable, because a JNA callback collected
     * by GC leaves native code a dangling pointer.
     */
    NETAPI netapi;
    OpenPort openPort;
    ClosePort closePort;
    PortData sendPortData;
    PortData readPortData;
    PortTimeout setPortTimeout;

    public NETSDK(Context context) {
        this(new NETAPI(), "RegisterNetPort");
    }

    protected NETSDK(NETAPI api, String registerFunction) {
        netapi = api;
        // Each method reference creates a new callback object, and the object stored in these
        // fields is the one that native code will call.
        openPort = api::openPrinter;
        closePort = api::closePort;
        sendPortData = api::sendPortData;
        readPortData = api::readPortData;
        setPortTimeout = api::setPortTimeout;
        // NativeLibrary.getInstance loads possdk_pro, or reuses it if it is already loaded. JNA
        // passes each Callback as a native function pointer, in the order open, close, send, read,
        // timeout.
        NativeLibrary.getInstance("possdk_pro").getFunction(registerFunction).invokeInt(
                new Object[]{openPort, closePort, sendPortData, readPortData, setPortTimeout});
    }
}
