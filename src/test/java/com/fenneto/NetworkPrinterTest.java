package com.fenneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import printer.PrinterStandIn;

/** Jobs on a network printer, against the printer stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPrinterTest {
    static final String RESET = "\u001b@";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    POSSDK sdk;
    PrinterStandIn printer;
    int handle = -1;

    @Before
    public void setUp() {
        sdk = new POSSDK(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws IOException {
        sdk.ClosePrinter(handle);
        if (printer != null) {
            printer.close();
        }
    }

    int open(boolean paperOut) throws IOException {
        printer = new PrinterStandIn(paperOut, false, "Kitchen", "Bar");
        handle = sdk.OpenPrinter("T80", "127.0.0.1");
        assertTrue("handle " + handle, handle >= 0);
        return handle;
    }

    /** Closes the printer and gives what it received, one char a byte. */
    String closeAndReceive() throws Exception {
        assertEquals(ConstValue.SUCCESS, sdk.ClosePrinter(handle));
        return new String(printer.receivedWhenClosed(), StandardCharsets.ISO_8859_1);
    }

    /** A 24-bit BMP, rows given top first, '#' for a black dot. */
    String bmp(String... rows) throws IOException {
        int width = rows[0].length(), stride = (width * 3 + 3) / 4 * 4, size = 54 + stride * rows.length;
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(54).putInt(40).putInt(width)
                .putInt(rows.length).putShort((short) 1).putShort((short) 24).putInt(0).putInt(stride * rows.length)
                .putInt(0).putInt(0).putInt(0).putInt(0);
        for (int y = rows.length - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                byte shade = rows[y].charAt(x) == '#' ? 0 : (byte) 255;
                b.put(shade).put(shade).put(shade);
            }
            b.position(b.position() + stride - width * 3);
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file.getPath();
    }

    @Test
    public void enumDeviceListsNetworkPrinters() throws IOException {
        printer = new PrinterStandIn(false, false, "Kitchen", "Bar");
        String[] found = {""};
        assertEquals(2, sdk.EnumDevice(2, found, 1));
        assertEquals("Kitchen|127.0.0.1@Bar|127.0.0.1@", found[0]);
        printer.close();
        // one printer answering each probe twice is listed once
        printer = new PrinterStandIn(false, false, "Kitchen", "Kitchen");
        found[0] = "";
        assertEquals(1, sdk.EnumDevice(2, found, 1));
        assertEquals("Kitchen|127.0.0.1@", found[0]);
    }

    @Test
    public void netapiConnectsToGivenPortAndWaitsForSlowReply() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            NETAPI api = new NETAPI();
            api.connect("127.0.0.1", server.getLocalPort());
            Socket client = server.accept();
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                    client.getOutputStream().write("ID:T80;OK\r\n".getBytes());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            byte[] data = new byte[64];
            assertEquals(11, api.readDataToString(data, "OK\r\n"));
            assertEquals("ID:T80;OK\r\n", new String(data, 0, 11));
            api.disconnect();
            client.close();
        }
    }

    @Test
    public void printsFormattedTextAndContent() throws Exception {
        open(false);
        assertEquals(ConstValue.SUCCESS, sdk.PrintText(handle, "Total 12.50\n", "SIZE:1; HORIZONTAL:1; BOLD:1; VERTICAL_SP:30;"));
        assertEquals(ConstValue.SUCCESS, sdk.PrintContent(handle, 0, "Thanks\n"));
        assertEquals(RESET + "\u001d!\u0011\u001ba\u0001\u001bE\u0001\u001b3\u001eTotal 12.50\nThanks\n", closeAndReceive());
    }

    @Test
    public void queryStatusTellsPaperOut() throws Exception {
        byte[] status = new byte[70];
        int[] statusLength = new int[1];
        for (boolean paperOut : new boolean[]{false, true}) {
            open(paperOut);
            assertEquals(ConstValue.SUCCESS, sdk.QueryStatus(handle, status, statusLength));
            assertEquals(2, statusLength[0]);
            assertEquals(paperOut, (status[1] & 0x02) != 0);
            closeAndReceive();
            printer.close();
        }
    }

    @Test
    public void cutsAndFeedsPaper() throws Exception {
        open(false);
        assertEquals(ConstValue.SUCCESS, sdk.PaperCut(handle, 1, 20));
        assertEquals(ConstValue.SUCCESS, sdk.FeedLines(handle, 3));
        assertEquals(RESET + "\u001dVB\u0014\u001bd\u0003", closeAndReceive());
    }

    @Test
    public void printsBarcode() throws Exception {
        open(false);
        assertEquals(ConstValue.SUCCESS, sdk.BarCodePrint(handle, 8, "AB123", 5, "BARCODEWIDTH:2; BARCODEHEIGHT:80; BARcodedraw:0;"));
        assertEquals(RESET + "\u001dw\u0002\u001dhP\u001dH\u0002\u001df\u0000\u001ba\u0000\u001dkI\u0005AB123", closeAndReceive());
    }

    @Test
    public void printsImageFile() throws Exception {
        open(false);
        assertEquals(ConstValue.SUCCESS, sdk.PrintImageFile(handle, bmp("########", "#.#.#.#."), ""));
        assertEquals(RESET + "\u001ba\u0000\u001dv0\u0000\u0001\u0000\u0002\u0000\u00ff\u00aa", closeAndReceive());
    }

    @Test
    public void downloadsImagesThenPrintsOne() throws Exception {
        open(false);
        String images = bmp("########") + "#" + bmp("#.......");
        assertEquals(ConstValue.SUCCESS, sdk.DownloadImage(handle, ConstValue.IMAGE_TYPE_FLASH, images, "COMPRESS:0;"));
        assertEquals(ConstValue.SUCCESS, sdk.PrintDownloadedImage(handle, ConstValue.IMAGE_TYPE_FLASH, 2, ""));
        assertEquals(RESET + "\u001cq\u0002"
                + "\u0001\u0000\u0001\u0000\u0080\u0080\u0080\u0080\u0080\u0080\u0080\u0080"
                + "\u0001\u0000\u0001\u0000\u0080\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
                + "\u001ba\u0000\u001cp\u0002\u0000", closeAndReceive());
    }

    @Test
    public void possdkRejectsBadArgumentsAndClosedHandles() throws Exception {
        assertEquals(ConstValue.PARA_ERR_ITEM_ILLEGAL, sdk.EnumDevice(4, new String[]{""}, 1));
        assertEquals(ConstValue.PARA_ERR_ARRAY_TOO_SMALL, sdk.EnumDevice(2, new String[]{"", ""}, 1));
        assertEquals(ConstValue.PARA_ERR_FORMAT, sdk.OpenPrinter(null, "127.0.0.1"));
        open(false);
        assertEquals(ConstValue.PARA_ERR_ITEM_ILLEGAL, sdk.PrintContent(handle, 0, null));
        assertEquals(ConstValue.PARA_ERR_ITEM_ILLEGAL, sdk.PrintText(handle, null, ""));
        assertEquals(ConstValue.PARA_ERR_ITEM_ILLEGAL, sdk.QueryStatus(handle, new byte[69], new int[1]));
        assertEquals(ConstValue.PARA_ERR_ITEM_ILLEGAL, sdk.BarCodePrint(handle, 8, "A", 0, ""));
        assertEquals(RESET, closeAndReceive());
        assertEquals(ConstValue.ERR_INVALID_HANDLE, sdk.PrintText(handle, "late\n", ""));
    }
}
