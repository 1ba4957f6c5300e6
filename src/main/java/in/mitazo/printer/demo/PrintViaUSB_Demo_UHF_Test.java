/*
 * Prints a single RFID label that writes a given EPC value, and reports the tag ID read just
 * before printing. printOne owns the whole sequence on one connection. It builds a label holding
 * only an RFID element, opens the printer, reads the tag ID and checks the status. It then puts in
 * the EPC, generates the label, writes it, reads the reply and waits for completion. It returns
 * either a string starting with "error:" or the tag ID, and main uses that prefix to decide
 * whether to stop.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;
import in.mitazo.printer.UsbUtility.UsbConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Create label data and print it via USB;
 * Contains RFID label elements.
 *
 */
public class PrintViaUSB_Demo_UHF_Test {

    public static void main(String[] args) {
        for (int pnum = 1; pnum <= 1; pnum++) {
            // The EPC is "8888" followed by pnum as four digits, so pnum 1 gives 88880001.
            String epcdata = String.format("8888%04d", pnum);

            String returnmsg = printOne(epcdata);
            // Every failure path in printOne builds its message with an "error:" prefix, including
            // the status-code messages whose text continues after a space. This test therefore
            // catches all of them and stops any further labels.
            if (returnmsg.startsWith("error:")) {
                System.out.println(epcdata + "Print error: " + returnmsg);
                break;
            }

            System.out.println(epcdata + "Printing finished." + returnmsg);
        }

        return;
    }

    public static String printOne(String epcdata) {
        // The message starts as an error so that, if no branch below replaces it, the caller still
        // sees a failure.
        String returnmsg = String.format("error:%s", "Unknown error");

        // 1. Create the printer object
        MitazoPrinter thisprinter = new MitazoPrinter();
        thisprinter.printerinterface = PrinterStyle.RFID_USB;
        thisprinter.printerdpi = 300;
        thisprinter.printSpeed = 4;
        thisprinter.printDarkness = 12;

        // 2. Create the label object
        MitazoLabel thislabel = new MitazoLabel();
        // A 100 by 15 label with no printed elements; the RFID element is the only one added.
        thislabel.labelwidth = 100;
        thislabel.labelheight = 15;
        thislabel.labelrowgap = 7;
        // Add label elements in order
        List<MitazoLabelObject> thislabelobjectlist = new ArrayList<>();

        MitazoLabelObject rfidLabelInfo = new MitazoLabelObject();// RFID label
        rfidLabelInfo.objectName = "rfiduhf"; // RFID label
        // This placeholder is replaced by epcdata just before the label is generated.
        rfidLabelInfo.objectdata = "12345678"; // The EPC data to be written to the label.
        rfidLabelInfo.RFIDDatablock = 0; // Data block to write to.
        rfidLabelInfo.RFIDDatatype = 1; // Format of the data to write.
        rfidLabelInfo.RFIDerrortimes = 1;
        thislabelobjectlist.add(rfidLabelInfo);

        // 3. Open the printer and read the tag ID
        UsbConnection usbConnection = new UsbConnection();
        // Each call opens its own connection. The tag is read before the status check, so a
        // missing tag is reported even when the printer is also busy.
        if (!usbConnection.Open()) {
            System.out.println("Failed to connect to the printer, please check.");
            return String.format("error:%s", "Failed to connect to the printer, please check.");
        }
        // The connection is closed on every way out, errors and exceptions included.
        try {
            // There are three outcomes: null is reported as a read failure, empty or "X" as no tag,
            // and anything else is kept as the tag ID to return on success.
            String tagTID = usbConnection.readUHFTag(0, 0x03);
            if (tagTID == null) {
                return String.format("error:%s", "Read operation error.");
            }
            if (tagTID.isEmpty() || tagTID.equals("X")) {
                return String.format("error:%s", "No tag data was read.");
            }

            PrintUtility printoperate = new PrintUtility();

            // ========== Printer status check ==========
            int trytimes = 0;
            // The status handling matches a print loop, but each fault returns an error string instead
            // of printing a message. Busy codes get ten one-second polls, while 0x60 and 0x58 wait
            // with no limit.
            int printerstatuscode = usbConnection.getPrinterStatus();
            if (printerstatuscode != 0) {// Status Code Error
                if (printerstatuscode == 0x04 || printerstatuscode == 0x01) {    // Processing data
                    for (trytimes = 0; trytimes < 10; trytimes++) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                        printerstatuscode = usbConnection.getPrinterStatus();
                        if (!(printerstatuscode == 0x04 || printerstatuscode == 0x01)) {
                            break;
                        }
                    }
                    if (trytimes >= 10) {//printer status error
                        // After ten busy polls trytimes is 10, and the last code read is put into the
                        // returned message.
                        return String.format("error: printer status error %d", printerstatuscode);
                    }
                } else if (printerstatuscode == 0x60) {    // Status 0x60: waiting to take away the label
                    do {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                        printerstatuscode = usbConnection.getPrinterStatus();
                    } while (printerstatuscode == 0x60);
                } else if (printerstatuscode == 0x58) {    // Status 0x58: pause
                    do {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }

                        printerstatuscode = usbConnection.getPrinterStatus();

                    } while (printerstatuscode == 0x58);
                } else if (printerstatuscode == 0x51) {// 0x51(81) Mainboard hardware fault, please contact after-sales service.
                    return String.format("error:%s", "Mainboard hardware fault, please contact after-sales service.");
                } else if (printerstatuscode == 0x52) {// 0x52(82) Ribbon detection error, please check that the ribbon is installed correctly!
                    return String.format("error:%s", "Ribbon detection error, please check that the ribbon is installed correctly!");
                } else if (printerstatuscode == 0x53) {// 0x53(83) Label detection error, please check that the labels are installed correctly. After changing to a different label size, run a media calibration manually!
                    return String.format("error:%s", "Label detection error, please check that the labels are installed correctly. After changing to a different label size, run a media calibration manually!");
                } else if (printerstatuscode == 0x56) {// 0x56(86) Cutter detection error, please check whether the cutter function is enabled!
                    return String.format("error:%s", "Cutter detection error, please check whether the cutter function is enabled!");
                } else if (printerstatuscode == 0x59) {// 0x59(89) The labels have run out, please load new labels!
                    return String.format("error:%s", "The labels have run out, please load new labels!");
                } else if (printerstatuscode == 0x5A) {// 0x5A(90) RFID tag read/write error
                    return String.format("error:%s", "RFID tag read/write error");
                } else if (printerstatuscode == 0x5B || printerstatuscode == 0x5C) {// 0x5B(91) RFID tag signal calibration error; 0x5C(92) RFID tag signal calibration error
                    return String.format("error:%s", "RFID tag signal calibration error");
                } else if (printerstatuscode == 0x78) {// 0x78(120) The printer has finished upgrading, please follow the prompts of the upgrade tool.
                    return String.format("error:%s", "The printer has finished upgrading, please follow the prompts of the upgrade tool.");
                } else {
                    return String.format("error: printer status error: %s", String.valueOf(printerstatuscode));
                }
            }
            // A wait above can end on a fault code, which is an error like the fault branches.
            if (printerstatuscode != 0) {
                return String.format("error: printer status error: %s", String.valueOf(printerstatuscode));
            }

            // 4. ==========Create the label data (printer's own printing language)
            rfidLabelInfo.objectdata = epcdata;
            // The element's data was set to epcdata on the line above, so the generated bytes carry
            // the caller's EPC rather than the placeholder.
            byte[] labeldata = printoperate.CreateLabelCommand(thisprinter, thislabel, thislabelobjectlist);
            if (labeldata == null) {
                return String.format("error:%s", "The generated label data is empty");
            }

            // 5. Send the print data
            usbConnection.write(labeldata);

            // 6. Get and report the print results.
            if (thisprinter.printerinterface == PrinterStyle.RFID_USB) {// RFID printer.
                // The reply is read but then replaced by tagTID, so a successful call returns the tag
                // ID read before printing, not the printer's reply.
                returnmsg = usbConnection.read(512);
                printoperate.WaitPrintProcess(thisprinter, thislabel);// Wait for the print to finish.
                returnmsg = tagTID;// Get the tag ID.
            }

            return returnmsg;
        } finally {
            usbConnection.Close();
        }

    }

}
