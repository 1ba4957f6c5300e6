/*
 * Connects to a GJB USB printer using a serial string, checks the printer status and waits on it
 * where needed, then reads a tag. If the read returns data it sends a label command that writes
 * fixed RFID data; otherwise it feeds out a blank label. main runs every step in order: printer
 * and label settings, USB open, status check, tag read, command build, write, reply read and a
 * final wait. closeUSBPrinter and printBlankLabel both work on the UsbConnection that main opened,
 * and printBlankLabel must run while that port is still open, before closeUSBPrinter.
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
 * Reads a GJB tag over USB, then writes the tag data and prints the label;
 * feeds out a blank label when no tag data is read
 */
public class USB_Demo_Read_Write_Print_GJB_Variant2 {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        //Printer setup
        MitazoPrinter thisprinter = new MitazoPrinter();
        thisprinter.printerinterface = PrinterStyle.GJB_USB;
        thisprinter.printerdpi = 300;
        thisprinter.printSpeed = 4;//Print manual speed
        thisprinter.printDarkness = 10;//Print manual darkness
        // This string is the only argument passed to Open below, so it must match the device being
        // connected.
        thisprinter.printermbsn = "1280317260";
        // Label setup
        MitazoLabel thislabel = new MitazoLabel();
        thislabel.labelwidth = 75.0f;//Label width 
        thislabel.labelheight = 48.0f;//Label height
        thislabel.labelrowgap = 2.0f;//2 mm
        //Open usb connection
        UsbConnection usbConnection = new UsbConnection();
        // Open returns false on failure, and nothing has been sent yet at this point, so the
        // program just returns.
        if (!usbConnection.Open(thisprinter.printermbsn)) {
            System.out.println("Failed to connect to the printer's USB port, please check.");
            return;
        } else {
            System.out.println("Connected to the printer's USB port.");
        }

        // trytimes is declared outside the loop so that its final value can show, after the loop,
        // whether the status ever changed.
        int trytimes = 0;
        int printerstatuscode = usbConnection.getPrinterStatus();
        if (printerstatuscode != 0x00) {//Not the normal state
            // Example: if the status stays 0x04 on all ten polls, trytimes reaches 10 and the
            // program exits. If it changes on the third poll, break leaves trytimes at 2, and
            // execution moves past the status checks to the tag read.
            if (printerstatuscode == 0x04 || printerstatuscode == 0x01) {//Poll the status again for up to 10 seconds
                for (trytimes = 0; trytimes < 10; trytimes++) {
                    try {
                        // The interrupt is swallowed, so an interrupted sleep only shortens that
                        // one wait.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    printerstatuscode = usbConnection.getPrinterStatus();
                    if (printerstatuscode != 0x04 && printerstatuscode != 0x01) {
                        break;//The status has changed and the loop can be exited
                    }
                }
                if (trytimes >= 10) {
                    System.out.println("Printer status error: " + printerstatuscode);
                    closeUSBPrinter(usbConnection);
                    return;//The status is unchanged after the loop completes, exit the program
                }
            } else if (printerstatuscode == 0x60) {//The peeler is waiting for the label to be removed
                System.out.println("The peeler is waiting for the label to be removed.");
                // Unlike the 0x04/0x01 case, this loop has no limit. It polls once a second for as
                // long as the status is 0x60, then goes on to the tag read whatever the new status
                // is.
                do {//Wait for the label to be removed
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    printerstatuscode = usbConnection.getPrinterStatus();
                } while (printerstatuscode == 0x60);
            } else if (printerstatuscode == 0x58) {//PAUSE has been pressed
                System.out.println("The printer is paused. Press the printer's \"PAUSE\" key to resume printing.");
                // This uses the same unbounded once-a-second polling as the peeler case, and it
                // ends as soon as the status is anything other than 0x58.
                do {//Wait for the "PAUSE" to be pressed
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    printerstatuscode = usbConnection.getPrinterStatus();
                } while (printerstatuscode == 0x58);
            } else if (printerstatuscode == 0x51) {//Mainboard hardware fault
                System.out.println("Mainboard hardware fault, please contact after-sales service.");
                // Each fault branch closes the port before returning, because the connection was
                // opened above.
                closeUSBPrinter(usbConnection);
                return;
            } else if (printerstatuscode == 0x52) {
                System.out.println("Ribbon detection error, please check that the ribbon is installed correctly!");
                closeUSBPrinter(usbConnection);
                return;
            } else if (printerstatuscode == 0x53) {
                System.out.println("Label detection error, please check that the labels are installed correctly. After changing to a different label size, run a media calibration manually!");
                closeUSBPrinter(usbConnection);
                return;
            } else if (printerstatuscode == 0x56) {
                System.out.println("Cutter detection error, please check whether the cutter function is enabled!");
                closeUSBPrinter(usbConnection);
                return;
            } else if (printerstatuscode == 0x59) {
                System.out.println("The labels have run out, please load new labels!");
                closeUSBPrinter(usbConnection);
                return;
            } else if (printerstatuscode == 0x5A) {
                System.out.println("RFID tag read/write error!");
                closeUSBPrinter(usbConnection);
                return;
            } else if (printerstatuscode == 0x5B || printerstatuscode == 0x5C) {
                System.out.println("RFID tag signal calibration error!");
                closeUSBPrinter(usbConnection);
                return;
            } else {//Exception => exit program
                System.out.println("Printer status error, code: " + printerstatuscode);
                closeUSBPrinter(usbConnection);
                return;
            }
        } else {
            System.out.println("Printer status normal.");
        }
        // A wait above can end on a fault code, which ends the program like the fault branches.
        if (printerstatuscode != 0x00) {
            System.out.println("Printer status error, code: " + printerstatuscode);
            closeUSBPrinter(usbConnection);
            return;
        }

        // Error checked => continue
        //Read the TID
        String readedstring = "";
        // A null, empty or "X" result is treated as no data, so all three lead to the blank-label
        // path.
        readedstring = usbConnection.readGJBTag(0, 3);
        if (readedstring == null || readedstring.isEmpty() || readedstring.equals("X")) {
            System.out.println("No tag data was read; feeding out a blank label.");
            // printBlankLabel writes to the port, so it must run before closeUSBPrinter.
            printBlankLabel(usbConnection, thisprinter, thislabel);
            closeUSBPrinter(usbConnection);
            return;
        } else {
            System.out.println("Tag data read: " + readedstring);
            List<MitazoLabelObject> thislabelobjectlist = new ArrayList<MitazoLabelObject>();
            //Generate tag
            MitazoLabelObject rfidobject = new MitazoLabelObject();
            rfidobject.objectName = "rfiduhf";
            // The encoded data is always this fixed string. The value read above only chooses
            // which path runs and is logged; it is never written to the tag.
            rfidobject.objectdata = "2023021000020001";
            rfidobject.RFIDDatablock = 1;
            rfidobject.RFIDDatatype = 1;
            rfidobject.RFIDerrortimes = 1;
            rfidobject.GMenable = false;
            thislabelobjectlist.add(rfidobject);
            // Generation command   
            PrintUtility printoperate = new PrintUtility();
            // CreateLabelCommand combines the printer settings, the label size and the object list
            // into one byte command. A null result closes the port and stops the program before
            // anything is written.
            byte[] labelcommand = printoperate.CreateLabelCommand(thisprinter, thislabel, thislabelobjectlist);
            if (labelcommand == null) {
                System.out.println("The generated label data is empty.");
                closeUSBPrinter(usbConnection);
                return;
            }
            //Print
            usbConnection.write(labelcommand);
            System.out.println("Print data sent to the printer.");
            //Port reading
            String returnmsg = usbConnection.read(512);

            // The printer's reply is echoed only on non-Windows systems; on Windows it is read but
            // not shown.
            String osname = System.getProperty("os.name").toLowerCase();
            if (osname.contains("windows")) {

            } else {
                System.out.println("Confirmation data returned by the printer: " + returnmsg);
            }

            // WaitPrintProcess gets the same printer and label settings used to build the command,
            // and the port is closed only after it returns.
            printoperate.WaitPrintProcess(thisprinter, thislabel);
            System.out.println("The printer finished printing.");

            closeUSBPrinter(usbConnection);
        }
    }

    /**
     * Closes the port and logs that it did; every exit path after the status check uses this.
     */
    private static void closeUSBPrinter(UsbConnection thisusbConnection) {
        //Close the USB port
        thisusbConnection.Close();

        System.out.println("Printer USB port closed.");
    }

    private static void printBlankLabel(UsbConnection thisusbConnection, MitazoPrinter thisprinter, MitazoLabel thislabel) {

        // This fixed command is encoded and sent raw, without going through CreateLabelCommand.
        String errorpagecommands = "W1\r\n";

        byte[] errorpagebytes = null;
        try {
            // getBytes with a charset name throws UnsupportedEncodingException if the JVM does not
            // support GB2312; the catch only prints the message.
            errorpagebytes = (errorpagecommands.getBytes("GB2312"));
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        thisusbConnection.write(errorpagebytes);

        PrintUtility printoperate = new PrintUtility();
        // Called after the write, so the caller's closeUSBPrinter runs only after WaitPrintProcess
        // returns.
        printoperate.WaitPrintProcess(thisprinter, thislabel);
    }

}
