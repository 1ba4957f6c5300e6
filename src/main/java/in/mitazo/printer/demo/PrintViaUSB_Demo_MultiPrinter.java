/*
 * Finds every USB-attached RFID printer and prints a small label on each, so every label shows the
 * model and serial number of the printer that produced it. The discovered list of serial/model
 * pairs drives two nested loops: ten rounds, and within each round one label per printer in
 * discovery order. Each label gets its own connection opened by serial number, followed by a
 * status check, a tag read, label generation through PrintUtility, a write and a reply read. The
 * finally block always closes that connection. A failure on one printer only skips that printer
 * for the current round.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;
import in.mitazo.printer.UsbUtility.PrinterNotFoundException;
import in.mitazo.printer.UsbUtility.UsbConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample Java code for a single host connected to multiple RFID printers via USB.
 */
public class PrintViaUSB_Demo_MultiPrinter {

    public static void main(String[] args) {
        String mode = "";
        if (args != null && args.length > 0) {
            mode = args[0];
        }

        // 1. Discover and list all RFID printers connected via USB.
        UsbConnection scanner = new UsbConnection();
        // Each entry is a String array with the serial number at index 0 and the model at index 1;
        // the printing loop below reads the same two indexes.
        List<String[]> printerlist = scanner.listPrinters();
        System.out.println("Found " + printerlist.size() + " USB printer(s): ");
        for (int i = 0; i < printerlist.size(); i++) {
            System.out.println("    " + (i + 1) + ". Model=" + printerlist.get(i)[1] + "   Serial No.=" + printerlist.get(i)[0]);
        }
        // The count is printed before this check, so an empty result still reports "Found 0".
        // Returning here keeps the loops below from running with no printer to address.
        if (printerlist.isEmpty()) {
            System.out.println("No USB printer was found. Check that the printer is switched on and the USB cable is connected; ");
            System.out.println("on Linux, also check that the udev rule is installed.");
            return;
        }

        // 2. Example code: print to each printer in turn (multiple copies).
        int printcopy = 10;
        // The copy loop wraps the printer loop, so copies are spread across printers. With two
        // printers A and B the order is A, B, A, B and so on, 20 labels in all, rather than ten
        // from A followed by ten from B.
        for (int i = 0; i < printcopy; i++) {
            for (String[] printerinfo : printerlist) {
                String printermodel = printerinfo[1];
                String printersn = printerinfo[0];

                System.out.println("\n========== Printing to " + printermodel + " (serial No. " + printersn + ") ==========");

                // Open each printer over USB.
                UsbConnection usbConnection = new UsbConnection();
                try {
                    if (!usbConnection.Open(printersn)) {
                        System.out.println("    Connection failed.");
                        // continue still runs the finally block, so Close is called even for a
                        // connection that failed to open.
                        continue;
                    }

                    // Optional: query the printer status.
                    int statuscode = usbConnection.getPrinterStatus();
                    // Any non-zero status skips this printer for this round only; it is polled
                    // again on the next copy.
                    if (statuscode != 0) {
                        System.out.println("    " + printersn + "Status code error: " + statuscode);
                        continue;
                    } else {
                        System.out.println("    Printer ready");
                    }

                    // ========== Private RFID command: read a tag ==========
                    String tagData = usbConnection.readUHFTag(0, 3, printersn, 2000);
                    System.out.println("    Tag data read: " + tagData);

                    // Generate the label data (printer's own printing language).

                    MitazoPrinter thisprinter = new MitazoPrinter();
                    thisprinter.printerinterface = PrinterStyle.RFID_USB;
                    thisprinter.printerdpi = 203;
                    thisprinter.printSpeed = 4;
                    thisprinter.printDarkness = 15;

                    MitazoLabel thislabel = new MitazoLabel();
                    thislabel.labelwidth = 50;
                    thislabel.labelheight = 30;
                    thislabel.labelrowgap = 2;

                    List<MitazoLabelObject> objectlist = new ArrayList<>();

                    // The model text sits at (3, 5) and the serial text at (3, 12) on the 50 by 30
                    // label; only the model object sets fontstyle.
                    MitazoLabelObject textmodel = new MitazoLabelObject();
                    textmodel.objectName = "truetype";
                    textmodel.objectdata = printermodel;
                    textmodel.Xposition = 3;
                    textmodel.Yposition = 5;
                    textmodel.textfont = "Arial";
                    textmodel.fontsize = 12;
                    textmodel.fontstyle = 1;
                    objectlist.add(textmodel);

                    MitazoLabelObject textsn = new MitazoLabelObject();
                    textsn.objectName = "truetype";
                    textsn.objectdata = printersn;
                    textsn.Xposition = 3;
                    textsn.Yposition = 12;
                    textsn.textfont = "Arial";
                    textsn.fontsize = 12;
                    objectlist.add(textsn);

                    // CreateLabelCommand turns the printer, label and object list into one byte
                    // array in the printer's own language. A null result skips the send, but the
                    // connection is still closed.
                    byte[] labeldata = new PrintUtility().CreateLabelCommand(thisprinter, thislabel, objectlist);
                    if (labeldata == null) {
                        System.out.println("    Failed to generate the label data.");
                        continue;
                    }

                    // Send the label data.
                    usbConnection.write(labeldata);

                    // Get and report the print results.
                    if (thisprinter.printerinterface == PrinterStyle.RFID_USB) {// RFID printer.
                        String returnmsg = usbConnection.read(512);
                        if (!returnmsg.isEmpty()) {
                            System.out.println("    Data returned by the printer: " + returnmsg);
                        }
                    }
                    System.out.println("    Print data sent.");
                } catch (PrinterNotFoundException ex) {
                    // Catching here lets the loops move on to the next printer instead of ending
                    // the program, and finally still closes the connection.
                    System.out.println("    " + ex.getMessage());
                } finally {
                    usbConnection.Close();
                }
            }
        }

        System.out.println("\nAll done. The model and serial number printed on each label should match the printer it came out of.");
    }

    private static byte[] createLabelData(String printersn, String printermodel) {
        MitazoPrinter thisprinter = new MitazoPrinter();
        thisprinter.printerinterface = PrinterStyle.RFID_USB;
        thisprinter.printerdpi = 203;
        thisprinter.printSpeed = 4;
        thisprinter.printDarkness = 15;

        MitazoLabel thislabel = new MitazoLabel();
        thislabel.labelwidth = 50;
        thislabel.labelheight = 30;
        thislabel.labelrowgap = 2;

        List<MitazoLabelObject> objectlist = new ArrayList<>();

        MitazoLabelObject textmodel = new MitazoLabelObject();
        textmodel.objectName = "truetype";
        textmodel.objectdata = printermodel;
        textmodel.Xposition = 3;
        textmodel.Yposition = 5;
        textmodel.textfont = "Arial";
        textmodel.fontsize = 12;
        textmodel.fontstyle = 1;
        objectlist.add(textmodel);

        MitazoLabelObject textsn = new MitazoLabelObject();
        textsn.objectName = "truetype";
        textsn.objectdata = printersn;
        textsn.Xposition = 3;
        textsn.Yposition = 12;
        textsn.textfont = "Arial";
        textsn.fontsize = 12;
        objectlist.add(textsn);

        return new PrintUtility().CreateLabelCommand(thisprinter, thislabel, objectlist);
    }

}
