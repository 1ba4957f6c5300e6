/*
 * Job tests of printing and tag reading over the network (jobs 9 and 10). They need the stand-in
 * printer on 127.0.0.1:9100 with its default output folder target/printer-out, as .ci/run starts
 * it (stubs/printer/net_printer.py).
 */
package in.mitazo.printer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;


import org.junit.jupiter.api.Test;

class NetPrintTest {
    /**
     * One PrintUtility is shared by every test in the class.
     */
    private final PrintUtility utility = new PrintUtility();

    private static MitazoPrinter netPrinter() {
        MitazoPrinter printer = new MitazoPrinter();
        // The port is left at its default; only the interface and the loopback address are set.
        printer.printerinterface = PrinterStyle.RFID_NET;
        printer.printernetip = "127.0.0.1";
        return printer;
    }

    @Test
    void printedLabelLandsAsPicture() throws Exception {
        MitazoPrinter printer = netPrinter();
        long started = System.currentTimeMillis() - 1000;
        // A 40 x 20 mm label at 8 dots per mm is 320 x 160 dots. The 20 x 10 mm box covers x < 160
        // and y < 80, so 40,40 is black and 200,120 is white.
        byte[] command = utility.CreateLabelCommand(printer, PrintUtilityTest.label(40, 20), List.of(PrintUtilityTest.filledBox(20, 10)));
        assertEquals("Print success", utility.PrintLabelCommandbyNet(printer, command));
        BufferedImage picture = PrintUtilityTest.printedPicture("target/printer-out", started);
        assertEquals(320, picture.getWidth());
        assertEquals(160, picture.getHeight());
        assertEquals(0xFF000000, picture.getRGB(40, 40));
        assertEquals(0xFFFFFFFF, picture.getRGB(200, 120));
    }

    @Test
    void readyPrinterReportsReady() {
        // A status code of 0x30 is the value that makes CheckNetPrinterStatus report true.
        assertEquals(0x30, utility.CheckNetPrinterStatusCode(netPrinter()));
        assertTrue(utility.CheckNetPrinterStatus(netPrinter()));
    }

    @Test
    void uhfWriteThenReadReturnsTheData() {
        String data = "NET" + System.nanoTime();
        // The RW write goes out through the print path, and bank 1 is then read back.
        utility.PrintLabelCommandbyNet(netPrinter(), ("RW0,1,1,1,\"" + data + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(data, utility.ReadFromPrinterUHFbyNet(netPrinter(), 1, false));
    }

    @Test
    void hfReadGivesUid() {
        String uid = utility.ReadFromPrinterHFbyNet(netPrinter(), 0, false);
        // The UID must be neither empty nor the string X0000000.
        assertFalse(uid.isEmpty() || uid.equals("X0000000"));
    }

    @Test
    void noPrinterListeningFailsQuickly() throws Exception {
        MitazoPrinter printer = netPrinter();
        // The port was free a moment ago and is closed again, so nothing listens on it.
        try (ServerSocket free = new ServerSocket(0)) {
            printer.printernetport = free.getLocalPort();
        }
        // All four calls must fail within 5 seconds in total; each reports failure as -1, an empty
        // string or false.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            assertEquals(-1, utility.CheckNetPrinterStatusCode(printer));
            assertEquals("", utility.PrintLabelCommandbyNet(printer, "W1\r\n".getBytes(StandardCharsets.UTF_8)));
            assertFalse(utility.PrintBlankLabelbyNet(printer, new MitazoLabel()));
            assertEquals("", utility.ReadFromPrinterUHFbyNet(printer, 0, false));
        });
    }
}
