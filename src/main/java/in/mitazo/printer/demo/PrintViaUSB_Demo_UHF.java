/*
 * Prints one asset label carrying four lines of text, a QR code and a UHF RFID element to the USB
 * printer that Open connects to. The printer settings, label size and element list are built once.
 * A single pass of the print loop then polls the printer status, waits out transient states and
 * stops on fault codes; only after that does it generate the label bytes, write them, read the
 * reply and wait for the print to finish. The fault branches leave the loop with break, which
 * falls through to Close, so the one connection opened before the loop serves every step and is
 * closed once at the end.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.BarcodeStyle;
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
public class PrintViaUSB_Demo_UHF {

    public static void main(String[] args) {
        // 1. Create the printer object
        MitazoPrinter thisprinter = new MitazoPrinter();
        thisprinter.printerinterface = PrinterStyle.RFID_USB;
        thisprinter.printerdpi = 300;
        thisprinter.printSpeed = 4;
        thisprinter.printDarkness = 12;

        // 2. Create the label object
        MitazoLabel thislabel = new MitazoLabel();
        // The elements below must fit inside this 75 by 80 area: the text column starts at X 5 and
        // the QR code at X 50.
        thislabel.labelwidth = 75;
        thislabel.labelheight = 80;
        thislabel.labelrowgap = 2;
        // Add label elements in order
        List<MitazoLabelObject> thislabelobjectlist = new ArrayList<>();

        MitazoLabelObject thislabelobject01 = new MitazoLabelObject();// Barcodes and text
        thislabelobject01.objectName = "truetype"; // Text label
        thislabelobject01.objectdata = "Asset No.: XXXXXXXX"; // Add the asset code
        thislabelobject01.Xposition = 5;
        // The four text lines share X 5 and step down by 7 to 7.5 each (4, 11, 18.5, 26).
        // Yposition accepts fractional values, as 18.5f shows.
        thislabelobject01.Yposition = 4;
        thislabelobject01.textfont = "Arial";
        thislabelobject01.fontstyle = 1;
        thislabelobject01.fontsize = 10;
        thislabelobjectlist.add(thislabelobject01);
        MitazoLabelObject thislabelobject02 = new MitazoLabelObject();// Barcodes and text
        thislabelobject02.objectName = "truetype"; // Text label
        thislabelobject02.objectdata = "Asset name: Office desk";
        thislabelobject02.Xposition = 5;
        thislabelobject02.Yposition = 11;
        thislabelobject02.textfont = "Arial";
        thislabelobject02.fontstyle = 1;
        thislabelobject02.fontsize = 10;
        thislabelobjectlist.add(thislabelobject02);
        MitazoLabelObject thislabelobject03 = new MitazoLabelObject();// Barcodes and text
        thislabelobject03.objectName = "truetype"; // Text label
        thislabelobject03.objectdata = "Location: IT office";
        thislabelobject03.Xposition = 5;
        thislabelobject03.Yposition = 18.5f;
        thislabelobject03.textfont = "Arial";
        thislabelobject03.fontstyle = 1;
        thislabelobject03.fontsize = 10;
        thislabelobjectlist.add(thislabelobject03);
        MitazoLabelObject thislabelobject04 = new MitazoLabelObject();// Barcodes and text
        thislabelobject04.objectName = "truetype"; // Text label
        thislabelobject04.objectdata = "Department: IT";
        thislabelobject04.Xposition = 5;
        thislabelobject04.Yposition = 26;
        thislabelobject04.textfont = "Arial";
        thislabelobject04.fontstyle = 1;
        thislabelobject04.fontsize = 10;
        thislabelobjectlist.add(thislabelobject04);

        MitazoLabelObject thislabelobject05 = new MitazoLabelObject();// Barcodes and text
        thislabelobject05.objectName = "barcode"; // Barcode
        thislabelobject05.objectdata = "12345678"; // Add the asset code
        // The QR code is placed to the right of the text column, so it does not overlap the text
        // lines that start at X 5.
        thislabelobject05.Xposition = 50;
        thislabelobject05.Yposition = 10;
        thislabelobject05.barcodekind = BarcodeStyle.QR_Code;
        thislabelobject05.barcodescale = 11;
        thislabelobjectlist.add(thislabelobject05);

        MitazoLabelObject thislabelobject06 = new MitazoLabelObject();// RFID label
        // The rfiduhf name is what marks this object as the RFID element. Its data, block, type
        // and error settings go into the same CreateLabelCommand call as the printed elements.
        thislabelobject06.objectName = "rfiduhf"; // RFID label
        thislabelobject06.objectdata = "12345678"; // The EPC data to be written to the label.
        thislabelobject06.RFIDDatablock = 0; // Data block to write to.
        thislabelobject06.RFIDDatatype = 1; // Format of the data to write.
        thislabelobject06.RFIDerrortimes = 1;
        thislabelobjectlist.add(thislabelobject06);

        // 3. Open the USB connection
        UsbConnection usbConnection = new UsbConnection();
        // Open is called here without a serial number. If it fails, the program ends before any
        // label data is built.
        if (!usbConnection.Open()) {
            System.out.println("Failed to open the USB connection, please check the printer connection.");
            return;
        }
        PrintUtility printoperate = new PrintUtility();
        // The loop runs once (pnum from 1 to 1). Raising the upper bound prints more copies, each
        // with its own status check. A break inside this loop ends printing but still reaches
        // Close below.
        for (int pnum = 1; pnum <= 1; pnum++) {
            System.out.println("Printing label " + pnum + "");

            // ========== Printer status check ==========
            int trytimes = 0;
            // Status 0 goes straight on to printing. Any other code is handled first, so no label
            // bytes are written while a fault code is being reported.
            int printerstatuscode = usbConnection.getPrinterStatus();
            if (printerstatuscode != 0) {// Status Code Error
                if (printerstatuscode == 0x04 || printerstatuscode == 0x01) {    // Processing data
                    // Busy codes 0x04 and 0x01 get up to ten one-second polls. For example, if the
                    // fourth poll returns 0, break leaves trytimes at 3 and printing goes on. If
                    // all ten polls stay busy, trytimes ends at 10 and the check below stops
                    // printing.
                    for (trytimes = 0; trytimes < 10; trytimes++) {
                        try {
                            // An interrupted sleep is ignored, so the next poll can come sooner
                            // than one second.
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                        printerstatuscode = usbConnection.getPrinterStatus();
                        if (!(printerstatuscode == 0x04 || printerstatuscode == 0x01)) {
                            break;
                        }
                    }
                    if (trytimes >= 10) {//printer status error
                        System.out.println("Printer status error: " + printerstatuscode);
                        // This break leaves the pnum loop, not the retry loop, which has already
                        // finished.
                        break;
                    }
                } else if (printerstatuscode == 0x60) {    // Status 0x60: waiting to take away the label
                    System.out.println("The peeler is waiting for the label to be removed.");
                    // Unlike the busy case, this wait has no retry limit: it polls every second
                    // for as long as the printer reports 0x60.
                    do {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                        printerstatuscode = usbConnection.getPrinterStatus();
                    } while (printerstatuscode == 0x60);
                } else if (printerstatuscode == 0x58) {    // Status 0x58: pause
                    System.out.println("The printer is paused. Press the printer's \"PAUSE\" key to resume printing.");
                    // The pause wait polls in the same way as the 0x60 wait, with no limit, and
                    // ends only when the status changes from 0x58.
                    do {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }

                        printerstatuscode = usbConnection.getPrinterStatus();

                    } while (printerstatuscode == 0x58);
                } else if (printerstatuscode == 0x51) {// 0x51(81) Mainboard hardware fault, please contact after-sales service.
                    // This branch and the fault branches after it print a message and break
                    // without retrying, so the label is never sent.
                    System.out.println("Mainboard hardware fault, please contact after-sales service.");
                    break;
                } else if (printerstatuscode == 0x52) {// 0x52(82) Ribbon detection error, please check that the ribbon is installed correctly!
                    System.out.println("Ribbon detection error, please check that the ribbon is installed correctly!");
                    break;
                } else if (printerstatuscode == 0x53) {// 0x53(83) Label detection error, please check that the labels are installed correctly. After changing to a different label size, run a media calibration manually!
                    System.out.println("Label detection error, please check that the labels are installed correctly. After changing to a different label size, run a media calibration manually!");
                    break;
                } else if (printerstatuscode == 0x56) {// 0x56(86) Cutter detection error, please check whether the cutter function is enabled!
                    System.out.println("Cutter detection error, please check whether the cutter function is enabled!");
                    break;
                } else if (printerstatuscode == 0x59) {// 0x59(89) The labels have run out, please load new labels!
                    System.out.println("The labels have run out, please load new labels!");
                    break;
                } else if (printerstatuscode == 0x5A) {// 0x5A(90) RFID tag read/write error
                    System.out.println("RFID tag read/write error!");
                    break;
                } else if (printerstatuscode == 0x5B || printerstatuscode == 0x5C) {// 0x5B(91) RFID tag signal calibration error; 0x5C(92) RFID tag signal calibration error
                    System.out.println("RFID tag signal calibration error!");
                    break;
                } else if (printerstatuscode == 0x78) {// 0x78(120) The printer has finished upgrading, please follow the prompts of the upgrade tool.
                    System.out.println("The printer has finished upgrading, please follow the prompts of the upgrade tool.");
                    break;
                } else {
                    // Any code not listed above is also treated as a fault and stops printing.
                    System.out.println("Printer status error: " + printerstatuscode);
                    break;
                }
            }
            // A wait above can end on a fault code, which stops printing like the fault branches.
            if (printerstatuscode != 0) {
                System.out.println("Printer status error: " + printerstatuscode);
                break;
            }

            // 4. Create the label data (printer's own printing language).
            byte[] labeldata = printoperate.CreateLabelCommand(thisprinter, thislabel, thislabelobjectlist);
            if (labeldata == null) {
                System.out.println("The generated label data is empty.");
                break;
            }

            // 5. Send the label data.
            usbConnection.write(labeldata);

            // 6. Get the print results.
            if (thisprinter.printerinterface == PrinterStyle.RFID_USB) {// RFID printer.
                // The printerinterface check always passes here because RFID_USB was set at the
                // top. The reply is printed only when it is non-empty, and WaitPrintProcess is
                // then given the same printer and label objects that built the command.
                String returnmsg = usbConnection.read(512);
                if (!returnmsg.isEmpty()) {
                    System.out.println("Data returned by the printer: " + returnmsg);
                }

                // 7. Wait for the print to finish.
                printoperate.WaitPrintProcess(thisprinter, thislabel);
            }
        }

        // 8. Close the USB connection
        usbConnection.Close();

        return;
    }

}
