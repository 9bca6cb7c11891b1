/*
 * An app's use of the library, with Robolectric as the app host (the Context) and the printer
 * stand-in of stubs/printer as the network printer. Not part of the test suite: the README's
 * example command runs it, and it prints what each call returned.
 */
import com.fenneto.POSSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void printReceipt() throws Exception {
        try (PrinterStandIn printer = new PrinterStandIn(false, false, "Front-Desk")) {
            POSSDK sdk = new POSSDK(RuntimeEnvironment.getApplication());
            // The one-element array is an out parameter: EnumDevice writes its list of printers
            // into found[0].
            String[] found = {""};
            // In the tests, type 2 lists network printers, while 1 lists USB printers and 3 lists
            // Bluetooth printers.
            System.out.println("EnumDevice(2) = " + sdk.EnumDevice(2, found, 1) + ", found " + found[0]);
            String ip = found[0].substring(found[0].indexOf('|') + 1, found[0].indexOf('@'));
            int handle = sdk.OpenPrinter("T80", ip);
            System.out.println("OpenPrinter(" + ip + ") = " + handle);
            System.out.println("PrintText = " + sdk.PrintText(handle, "Coffee    2.50\n", "BOLD:1;"));
            System.out.println("PrintText = " + sdk.PrintText(handle, "Thank you\n", "HORIZONTAL:1;"));
            // A status buffer shorter than 70 bytes is rejected with PARA_ERR_ITEM_ILLEGAL, as
            // NetworkPrinterTest shows for 69.
            byte[] status = new byte[70];
            int[] statusLength = new int[1];
            int result = sdk.QueryStatus(handle, status, statusLength);
            // Byte 1 is the high byte of the word, so a paper-out status, which has bit 0x02 set
            // in status[1], shows as 0x02xx.
            System.out.printf("QueryStatus = %d, length %d, status word 0x%04x%n", result, statusLength[0],
                    (status[1] & 0xff) << 8 | (status[0] & 0xff));
            System.out.println("PaperCut = " + sdk.PaperCut(handle, 0, 10));
            System.out.println("ClosePrinter = " + sdk.ClosePrinter(handle));
            printer.receivedWhenClosed();
        }
    }
}
