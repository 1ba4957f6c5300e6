/*
 * Prints asset labels from a designed LSF template. The decoder returns the printer, label and
 * element list; the code then overrides the print settings, rescales the elements when the
 * resolution changes, and fills the variables by name. When the template has an RFID element that
 * only reads the tag ID, each label first opens the printer to read that ID, closes it, and copies
 * the ID into variables of type 4 or 5 before the label is generated. Printing then opens a second
 * connection and writes the bytes. Only for the RFID interface does it also read the reply and
 * wait for completion, and the finally block closes the connection.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.LSF.LSFDecoder;
import in.mitazo.printer.ObjectVariable;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;
import in.mitazo.printer.UsbUtility.UsbConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Demo: Use a LSF template file for label printing.
 * The template is loaded from an LSF file;
 * in code, use printoperate.setVarValue to assign values to the label variables.
 *
 */
public class PrintViaUSB_Demo_UHF_LSF {

    public static void main(String[] args) {
        // 1. Create the printer object
        MitazoPrinter thisprinter = new MitazoPrinter();

        // These defaults are replaced by the template's own objects a few lines down.
        MitazoLabel thislabel = new MitazoLabel();
        List<MitazoLabelObject> thislabelobjectlist = new ArrayList<>();
        PrintUtility printoperate = new PrintUtility();

        int printerDpi_old = 0;
        // 2. ==========================Import the LSF template file, check its parameters and read the RFID tag ID data (TID) ==========================
        LSFDecoder lsfDecoder = new LSFDecoder();
        // The decoder returns a map keyed by "printer", "label" and "labelobjectlist". The casts
        // below assume those keys hold these three types.
        Map<String, Object> map = lsfDecoder.getLabelObjectList(args.length > 0 ? args[0] : "C:\\labels\\label.lsf");
        thisprinter = (MitazoPrinter) map.get("printer");
        // The template's dpi is saved before it is overwritten, so the rescale step below can
        // convert from it.
        printerDpi_old = thisprinter.printerdpi;
        thislabel = (MitazoLabel) map.get("label");
        thislabelobjectlist = (List<MitazoLabelObject>) map.get("labelobjectlist");

        // Setting both page edges to zero overrides whatever margins the template carried.
        thislabel.pageleftedges = 0;
        thislabel.pagerightedges = 0;

        if (thislabelobjectlist.size() == 0) {
            System.out.println("No label objects were created, please check the LSF file.");
            return;
        }

        // Modify the printer parameters: print speed, print density, and adjust the range/position of the elements by changing dpi.
        boolean isRFIDfunction = false;
        boolean isRFIDread = false;
        boolean isRFIDwrite = false;
        for (MitazoLabelObject thisLabelObject : thislabelobjectlist) {
            // Any element whose name starts with rfiduhf counts as RFID. ReadIDOnly sorts these
            // into readers and writers, and one template may contain both.
            if (thisLabelObject.objectName.startsWith("rfiduhf")) {// Does this label include an RFID element?
                isRFIDfunction = true;
                if (thisLabelObject.ReadIDOnly) {// If the element is set to read the tag ID but writing is not enabled
                    isRFIDread = true;
                } else {
                    isRFIDwrite = true;
                }
            }
        }
        // Any RFID element chooses the RFID interface, so the reply read and the completion wait
        // further down run for a template that only writes too.
        if (isRFIDfunction) {
            thisprinter.printerinterface = PrinterStyle.RFID_USB;
        } else {
            thisprinter.printerinterface = PrinterStyle.USB;
        }
        thisprinter.printerdpi = 203;
        thisprinter.printSpeed = 4;
        thisprinter.printDarkness = 18;

        // For example, a template designed at 300 dpi is rescaled to 203 here, while a template
        // already at 203 is left as it is.
        if (printerDpi_old != thisprinter.printerdpi) // If the dpi is changed, all element positions and size parameters must also be modified to ensure the printed position matches the design.
        {
            printoperate.SetLabelObjectScale(thisprinter, printerDpi_old, thislabelobjectlist);
        }

        for (int pnum = 1; pnum <= 1; pnum++) {
            System.out.println("Printing label " + pnum + "");
            // The tag ID is reset for every label before any read.
            String tagTID = "";

            // If an RFID element is set to read the tag ID, read the tag ID data.
            if (isRFIDread) {
                // Open the printer's USB port
                UsbConnection usbConnection = new UsbConnection();
                if (!usbConnection.Open()) {
                    System.out.println("Failed to connect to the printer, please check.");
                    return;
                }

                // Read the tag ID (TID)
                if (isRFIDwrite) {// Another RFID element also writes to the tag
                    // The second argument depends on whether another element also writes the tag.
                    // The returned string is the tag ID used for the variables below.
                    tagTID = usbConnection.readUHFTag(0, 0x03);
                } else {// Read tag only
                    tagTID = usbConnection.readUHFTag(0, 0x02);
                }
                // The read connection is closed before printing, and a separate connection is
                // opened later for the label itself.
                usbConnection.Close();

                // A null, empty or "X" result skips only this label with continue; it does not end
                // the program.
                if (tagTID == null || tagTID.isEmpty() || tagTID.equals("X")) {
                    System.out.println("No tag data was read.");
                    continue;
                }
                if (tagTID != null && !tagTID.isEmpty()) {
                    // Every variable of type 4 or 5, in any element, receives the tag ID, and set
                    // writes the same object back into its list.
                    for (MitazoLabelObject thisLabelObject : thislabelobjectlist) {
                        for (int vi = 0; vi < thisLabelObject.Variables.size(); vi++) {
                            ObjectVariable thisVariable = thisLabelObject.Variables.get(vi);
                            if (thisVariable.type == 4 || thisVariable.type == 5) {
                                thisVariable.data = tagTID;
                                thisLabelObject.Variables.set(vi, thisVariable);
                            }
                        }
                    }
                }
            }

            if (tagTID != null && !tagTID.isEmpty()) {
                for (MitazoLabelObject thisLabelObject : thislabelobjectlist) {
                    for (int vi = 0; vi < thisLabelObject.Variables.size(); vi++) {
                        ObjectVariable thisVariable = thisLabelObject.Variables.get(vi);
                        if (thisVariable.type == 4 || thisVariable.type == 5) {
                            thisVariable.data = tagTID;
                            thisLabelObject.Variables.set(vi, thisVariable);
                        }
                    }
                }
            }

            // Set variables in the label, e.g.: asset name, model, location, department, purchase date, asset number
            printoperate.setVarValue(thislabelobjectlist, "name", "Dell laptop");
            // Variables are matched by name. Because the same element list is reused for every
            // label, each pass has to assign all of them again.
            printoperate.setVarValue(thislabelobjectlist, "model", "LS5408");
            printoperate.setVarValue(thislabelobjectlist, "location", "HQ Block 1, R&D building, 2nd floor, R&D meeting room");
            printoperate.setVarValue(thislabelobjectlist, "department", "Systems R&D team 13");
            printoperate.setVarValue(thislabelobjectlist, "purchasedate", "2020-10-08");
            // The asset code ends with pnum as four digits, so label 1 ends in 0001 and label 12
            // in 0012.
            printoperate.setVarValue(thislabelobjectlist, "assetcode", "2021092300090002" + String.format("%04d", pnum));

            // 5. Create the label data (printer's own printing language).
            byte[] labeldata = printoperate.CreateLabelCommand(thisprinter, thislabel, thislabelobjectlist);
            if (labeldata == null) {
                System.out.println("The generated label data is empty.");
                return;
            }

            // 6. ========== Open the printer (USB) ==========
            UsbConnection usbConnection = new UsbConnection();
            if (!usbConnection.Open()) {
                System.out.println("Failed to connect to the printer, please check.");
                return;
            }

            // 7. Send the print data
            try {
                usbConnection.write(labeldata);

                // 8. Get and report the print results.
                if (thisprinter.printerinterface == PrinterStyle.RFID_USB) {// RFID printer.
                    String returnmsg = usbConnection.read(512);
                    if (!returnmsg.isEmpty()) {
                        System.out.println("Data returned by the printer: " + returnmsg);
                    }

                    // Wait for the print to finish.
                    printoperate.WaitPrintProcess(thisprinter, thislabel);
                }
            } finally {
                // Close runs whether or not the write or the reply read throws.
                usbConnection.Close();
            }
        }

        return;
    }

}
