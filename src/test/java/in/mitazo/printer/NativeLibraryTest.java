/*
 * Job tests of UsbConnectionForWin on the native-library stand-in (jobs 12 and 14): NativeDllTest's
 * drawn label, command bytes, tag reads, printers by serial, status and RFID readings, and the tag
 * write. They need the stand-in built (stubs/nativedll/build.sh) and the USB stand-in with two
 * printers, serials 1280317260 and 1280317261, with this JVM joined to it, as .ci/run does.
 */
package in.mitazo.printer;

import static org.junit.jupiter.api.Assertions.*;

import in.mitazo.printer.UsbUtility.PrinterNotFoundException;
import in.mitazo.printer.UsbUtility.UsbConnection;
import in.mitazo.printer.UsbUtility.UsbConnectionForWin;
import in.mitazo.printer.demo.NativeDllTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class NativeLibraryTest {
    private static final String SERIAL = "1280317260";
    private static final String SERIAL2 = "1280317261";

    /**
     * Failure shows up as isConnected staying false, and the test stops there with a setup hint.
     * An empty serial is used where any attached printer will do.
     */
    private static UsbConnectionForWin open(String serial) {
        UsbConnectionForWin usb = new UsbConnectionForWin();
        usb.open(serial);
        assertTrue(usb.isConnected, "no printer: build stubs/nativedll/build.sh and start stubs/printer/usb_printer.py --two (README)");
        return usb;
    }

    @Test
    void nativeDrawingCallsPrintLabel() throws Exception {
        // The serial that an empty serial opens names the folder where the demo's print lands; the
        // connection is closed before the demo runs.
        UsbConnectionForWin usb = open("");
        String first = usb.getPrinterSN();
        usb.close();
        // The start is moved one second back so that a file stamped slightly earlier, for example
        // with second-resolution times, still passes printedFile's lastModified >= since filter.
        long started = System.currentTimeMillis() - 1000;
        NativeDllTest.main(new String[]{"1"});
        String folder = "target/usb-printer-out/" + first;
        BufferedImage picture = PrintUtilityTest.printedPicture(folder, started);
        assertEquals(639, picture.getWidth());
        assertEquals(320, picture.getHeight());
        File text = PrintUtilityTest.printedFile(folder, started, ".txt");
        // The text file holds the demo's two text commands, one per line.
        assertEquals(List.of("T24,24,0,3,1,1,N,\"Printer Test\"", "T24,64,0,3,1,1,N,\"Test Bmp & PCX\""),
                Files.readAllLines(text.toPath()));
    }

    @Test
    void commandBytesPrint() throws Exception {
        UsbConnectionForWin usb = open(SERIAL2);
        try {
            MitazoPrinter printer = new MitazoPrinter();
            printer.printerinterface = PrinterStyle.RFID_USB;
            long started = System.currentTimeMillis() - 1000;
            // On a 30 x 20 mm label at 8 dots per mm, the box covers x below 80 dots, so x=40 is
            // inside it and x=120 is outside.
            usb.write(new PrintUtility().CreateLabelCommand(printer, PrintUtilityTest.label(30, 20), List.of(PrintUtilityTest.filledBox(10, 20))));
            // On this connection read gives an empty string after a print.
            assertEquals("", usb.read());
            BufferedImage picture = PrintUtilityTest.printedPicture("target/usb-printer-out/" + SERIAL2, started);
            assertEquals(240, picture.getWidth());
            assertTrue(PrintUtilityTest.black(picture, 40, 150));
            assertFalse(PrintUtilityTest.black(picture, 120, 150));
        } finally {
            usb.close();
        }
    }

    @Test
    void tagsAreRead() {
        UsbConnectionForWin usb = open("");
        try {
            // The TID from readDirect must match what readUHFTag gives with an empty serial; the
            // next read names whichever printer is not the open one.
            String tid = usb.readDirect();
            assertTrue(tid.startsWith("E2801170"), tid);
            assertEquals(tid, usb.readUHFTag(0, 0, 2000, ""));
            String other = usb.readUHFTag(0, 0, 2000, SERIAL.equals(usb.getPrinterSN()) ? SERIAL2 : SERIAL);
            assertTrue(other.startsWith("E2801170"), other);
            String uid = usb.readHFTag(1, 1, 1, 2000, "");
            assertTrue(uid.startsWith("E0040000"), uid);
        } finally {
            usb.close();
        }
    }

    @Test
    void printersAreChosenBySerial() {
        List<String> listed = UsbConnectionForWin.listPrinterSnNames();
        // listPrinterSnNames entries are "name (serial)", built from UsbConnection's [serial,
        // name] pairs; both lists are sorted because their order is not compared.
        assertEquals(new UsbConnection().listPrinters().stream().map(p -> p[1] + " (" + p[0] + ")").sorted().collect(Collectors.toList()),
                listed.stream().sorted().collect(Collectors.toList()));
        for (String serial : List.of(SERIAL, SERIAL2)) {
            UsbConnectionForWin usb = open(serial);
            try {
                assertEquals(serial, usb.getPrinterSN());
                assertTrue(listed.contains(usb.getPrinterName() + " (" + serial + ")"), usb.getPrinterName());
            } finally {
                usb.close();
            }
        }
        // An unknown serial throws, and the exception carries that serial.
        PrinterNotFoundException e = assertThrows(PrinterNotFoundException.class, () -> new UsbConnectionForWin().open("999"));
        assertEquals("999", e.getPrintermbsn());
    }

    @Test
    void statusAndReadingsAnswer() {
        UsbConnectionForWin usb = open(SERIAL);
        try {
            assertEquals(0, usb.getPrinterStatus());
            // Each reading is asked for once with the open printer's serial and once with an empty
            // serial, and must give the same answer.
            for (String serial : new String[]{SERIAL, ""}) {
                assertEquals("0", usb.ZM_GetUHFRfidState(0, 0, 16, serial));
                assertEquals("512", usb.ZM_Get_DectAD(0, 0, 16, serial));
                assertEquals("-45", usb.ZM_Get_UHF_RSSI(0, 0, 16, serial));
                // The inlay reading is only checked to be a positive integer without a leading
                // zero.
                assertTrue(usb.ZM_Get_DectInlay(0, 0, 16, serial).matches("[1-9][0-9]*"));
            }
        } finally {
            usb.close();
        }
    }

    @Test
    void tagWriteReadsBack() {
        UsbConnectionForWin usb = open(SERIAL2);
        try {
            // nanoTime makes the data new on every run, so a value left on the tag by an earlier
            // run cannot pass.
            String data = "WIN" + System.nanoTime();
            // The write is staged first, and SetRFIDDataFromDriverFinish completes it before the
            // read-back of bank 1.
            usb.SetRFIDDataFromDriver(0, 1, 0, data.length(), 1, data);
            usb.SetRFIDDataFromDriverFinish();
            assertEquals(data, usb.readUHFTag(1, 0, 2000, SERIAL2));
        } finally {
            usb.close();
        }
    }
}
