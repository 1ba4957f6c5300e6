/*
 * Job tests of printing and tag reading over USB through UsbConnection (jobs 5, 6 and 7, and a
 * template printed by PrintViaUSB_Demo_HF_NFC_LSF). They need
 * the USB stand-in with two printers, serials 1280317260 and 1280317261, and this JVM joined to it,
 * as .ci/run does (stubs/printer/usb_printer.py --two; UMOCKDEV_DIR and FAKE_PRELOAD exported).
 */
package in.mitazo.printer;

import static org.junit.jupiter.api.Assertions.*;

import in.mitazo.printer.UsbUtility.PrinterNotFoundException;
import in.mitazo.printer.UsbUtility.UsbConnection;
import in.mitazo.printer.demo.PrintViaUSB_Demo_HF_NFC_LSF;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;


import org.junit.jupiter.api.Test;

class UsbPrintTest {
    private static final String SERIAL = "1280317260";

    /**
     * Open reporting false stops the test with a setup hint; an unknown serial throws instead, as
     * printersAreChosenBySerial shows.
     */
    private static UsbConnection open(String serial) {
        UsbConnection usb = new UsbConnection();
        assertTrue(usb.Open(serial), "no USB printer: start stubs/printer/usb_printer.py --two and join it (README, The USB printer)");
        return usb;
    }

    @Test
    void printedLabelLandsAsPicture() throws Exception {
        UsbConnection usb = open(SERIAL);
        try {
            assertEquals(0, usb.getPrinterStatus());
            MitazoPrinter printer = new MitazoPrinter();
            printer.printerinterface = PrinterStyle.RFID_USB;
            long started = System.currentTimeMillis() - 1000;
            usb.write(new PrintUtility().CreateLabelCommand(printer, PrintUtilityTest.label(30, 20), List.of(PrintUtilityTest.filledBox(10, 20))));
            // On this connection the printer's reply to a print is read back as "Print success".
            assertEquals("Print success", usb.read(512, 2000));
            BufferedImage picture = PrintUtilityTest.printedPicture("target/usb-printer-out/" + SERIAL, started);
            assertEquals(240, picture.getWidth());
            assertEquals(160, picture.getHeight());
            // The 30 x 20 mm label is 240 x 160 dots, and the 10 x 20 mm box covers x < 80, so
            // 40,150 is black and 120,150 is white.
            assertEquals(0xFF000000, picture.getRGB(40, 150));
            assertEquals(0xFFFFFFFF, picture.getRGB(120, 150));
        } finally {
            usb.Close();
        }
    }

    @Test
    void tagReadsAnswer() {
        UsbConnection usb = open(SERIAL);
        try {
            String data = "USB" + System.nanoTime();
            // The data is new on every run and is written with RW, then read back from bank 1.
            usb.write(("RW0,1,1,1,\"" + data + "\"\r\n").getBytes(StandardCharsets.UTF_8));
            assertEquals(data, usb.readUHFTag(1, 0, "", 2000));
            String tid = usb.readUHFTag(0, 0, "", 2000);
            assertTrue(tid.startsWith("E2801170"), tid);
            // readGJBTag(0, 0) must give the same TID as the UHF read.
            assertEquals(tid, usb.readGJBTag(0, 0));
            String uid = usb.readHFTag(1, 1, 0, "", 2000);
            assertTrue(uid.startsWith("E0040000"), uid);
            // Once the reads are done no reply is left pending, so a short 200 ms read gives an
            // empty string.
            assertEquals("", usb.read(512, 200));
        } finally {
            usb.Close();
        }
    }

    @Test
    void printersAreChosenBySerial() {
        List<String[]> printers = new UsbConnection().listPrinters();
        assertEquals(Set.of(SERIAL, "1280317261"), printers.stream().map(p -> p[0]).collect(Collectors.toSet()));
        assertEquals(2, printers.stream().map(p -> p[1]).distinct().count());
        for (String[] listed : printers) {
            // Each listed serial must open, and the opened printer must report the same serial and
            // name.
            UsbConnection usb = open(listed[0]);
            try {
                assertEquals(listed[0], usb.getPrinterSN());
                assertEquals(listed[1], usb.getPrinterName());
            } finally {
                usb.Close();
            }
        }
        UsbConnection retried = new UsbConnection();
        PrinterNotFoundException e = assertThrows(PrinterNotFoundException.class, () -> retried.Open("0000000000"));
        assertEquals("0000000000", e.getPrintermbsn());
        // A failed Open leaves nothing behind, so the same connection opens another serial.
        assertTrue(retried.Open(SERIAL));
        retried.Close();
    }

    /** A template whose RFID object only writes is printed as an RFID label: the reply is read. */
    @Test
    void writeOnlyRfidTemplateTakesThePrintersReply() throws Exception {
        // System.out is swapped for a buffer so the demo's console lines can be checked; the
        // finally block restores it even if the demo throws.
        PrintStream console = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // Autoflush is on so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(shown, true, StandardCharsets.UTF_8));
        try {
            PrintViaUSB_Demo_HF_NFC_LSF.main(new String[] {"samples/epc_label.lsf"});
        } finally {
            System.setOut(console);
        }
        assertTrue(shown.toString(StandardCharsets.UTF_8).contains("Data returned by the printer: Print success"), shown.toString(StandardCharsets.UTF_8));
    }
}
