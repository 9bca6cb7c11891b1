package com.fenneto;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A serial device path, which possdk_pro opens itself; a plain file stands in for the device. */
@RunWith(RobolectricTestRunner.class)
public class SerialPrinterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void printsTwoLinesToDevicePathThatGivesNoStatus() throws Exception {
        File device = folder.newFile("ttyUSB0");
        POSSDK sdk = new POSSDK(RuntimeEnvironment.getApplication());
        int handle = sdk.OpenPrinter("T80", device.getPath());
        assertEquals(ConstValue.SUCCESS, sdk.PrintText(handle, "first line\n", ""));
        assertEquals(ConstValue.SUCCESS, sdk.PrintText(handle, "second line\n", "BOLD:1;"));
        // a plain file never answers: the library reports "0," and the time-out
        int[] statusLength = {-1};
        assertEquals(ConstValue.COMMU_ERR_TIME_OUT, sdk.QueryStatus(handle, new byte[70], statusLength));
        assertEquals(0, statusLength[0]);
        assertEquals(ConstValue.SUCCESS, sdk.ClosePrinter(handle));
        assertEquals("\u001b@\u001d!\u0000\u001ba\u0000\u001bE\u0000first line\n"
                        + "\u001d!\u0000\u001ba\u0000\u001bE\u0001second line\n"
                        + "\u0010\u0004\u0001\u0010\u0004\u0002\u0010\u0004\u0003\u0010\u0004\u0004",
                new String(Files.readAllBytes(device.toPath()), StandardCharsets.ISO_8859_1));
    }
}
