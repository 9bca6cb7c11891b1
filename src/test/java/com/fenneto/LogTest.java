/*
 * Checks possdk_pro's log through POSSDK's logSDKpro field. getPath must fill two byte buffers
 * with the config path and the log file path, both under the app's external files folder.
 * recodeLog must write the calls made through POSSDK into that log file. Each test gets a fresh
 * POSSDK, and the log test opens a temporary file as a serial device, so it needs no printer.
 */
package com.fenneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log that possdk_pro keeps at the paths that LogSDKPro's callback gives. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * TemporaryFolder creates a new folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Context context = RuntimeEnvironment.getApplication();
    POSSDK sdk;

    @Before
    public void setUp() {
        sdk = new POSSDK(context);
    }

    /**
     * trim removes the trailing zero bytes left in the 256-byte buffer after the path, because
     * String.trim strips every char up to ' '.
     */
    String trimmed(byte[] path) {
        return new String(path, StandardCharsets.UTF_8).trim();
    }

    @Test
    public void getPathGivesConfigAndLogFileUnderExternalFiles() {
        // Robolectric's external files folder makes paths of more than 100 bytes
        byte[] ini = new byte[256];
        byte[] file = new byte[256];
        // getPath returns 0 on success.
        assertEquals(0, sdk.logSDKpro.getPath(ini, file));
        String files = context.getExternalFilesDir("").getPath();
        assertEquals(files + "/logs/possdk/POSSDKLogConfig.ini", trimmed(ini));
        assertEquals(files + "/logs/possdk_pro/Log_ProModule.log", trimmed(file));
    }

    @Test
    public void recodeLogWritesCallsToLogFile() throws Exception {
        File device = folder.newFile("ttyS0");
        int handle = sdk.OpenPrinter("T80", device.getPath());
        sdk.PrintContent(handle, 0, "logged line\n");
        sdk.ClosePrinter(handle);
        // The calls are made and the printer closed before recodeLog runs; the log file is read
        // only after recodeLog returns 0.
        assertEquals(0, sdk.logSDKpro.recodeLog());
        String log = new String(Files.readAllBytes(
                new File(context.getExternalFilesDir(""), "logs/possdk_pro/Log_ProModule.log").toPath()));
        assertTrue(log, log.contains("OpenPrinter(T80, " + device.getPath() + ") = 0\n"));
        // The expected line shows the content's trailing newline written as a space.
        assertTrue(log, log.contains("PrintContent(0, 0, logged line ) = 0\n"));
    }
}
