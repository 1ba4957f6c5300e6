/*
 * Opens a USB printer and builds a label object list with two text lines and one tag object, then
 * turns the list into a printer command and sends it. The string in writedata is printed in the
 * second text line and is also given to the tag object, so the printed text matches the encoded
 * data. The connection is closed right after the write, with no reply read and no WaitPrintProcess
 * call.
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
 * Writes an NDEF URL to an NFC tag over USB and prints the label
 *
 */
public class USB_Write_NFC_and_Print {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        //Printer setup
        MitazoPrinter thisprinter = new MitazoPrinter();
        thisprinter.printerinterface = PrinterStyle.USB;
        thisprinter.printerdpi = 300;
        thisprinter.printSpeed = 4;//Print manual speed
        thisprinter.printDarkness = 12;//Print manual darkness
        // Label setup
        MitazoLabel thislabel = new MitazoLabel();
        thislabel.labelwidth = 30.0f;//Label width 
        thislabel.labelheight = 15.0f;//Label height
        thislabel.labelrowgap = 2.0f;//2 mm

        //Open usb connection
        UsbConnection usbConnection = new UsbConnection();
        if (!usbConnection.Open()) {
            System.out.println("Failed to connect to the printer, please check.");
            return;
        }
        // Changing this value changes both the printed text and the tag data.
        String writedata = "https://www.example.com";

        List<MitazoLabelObject> thislabelobjectlist = new ArrayList<MitazoLabelObject>();
        //Input tags
        MitazoLabelObject thislabelobject01 = new MitazoLabelObject();
        thislabelobject01.objectName = "truetype";
        thislabelobject01.objectdata = "NFC write and print";
        thislabelobject01.Xposition = 3;
        // Both text objects use X 3 and differ only in their Y values (3 and 10) and their data.
        thislabelobject01.Yposition = 3;
        thislabelobject01.textfont = "Arial";
        thislabelobject01.fontstyle = 1;//Bold
        thislabelobject01.fontsize = 7.0f;
        thislabelobjectlist.add(thislabelobject01);
        MitazoLabelObject thislabelobject02 = new MitazoLabelObject();
        thislabelobject02.objectName = "truetype";
        thislabelobject02.objectdata = "Write NDEF URL:" + writedata;
        thislabelobject02.Xposition = 3;
        thislabelobject02.Yposition = 10;
        thislabelobject02.textfont = "Arial";
        thislabelobject02.fontstyle = 1;//Bold
        thislabelobject02.fontsize = 7.0f;
        thislabelobjectlist.add(thislabelobject02);
        // NFC tag
        MitazoLabelObject nfclobject01 = new MitazoLabelObject();
        // This object uses the same rfiduhf name as the GJB demo, but sets RFIDEncodertype 2,
        // RFIDDatatype 2 and HFstartblock 1 in place of RFIDDatablock.
        nfclobject01.objectName = "rfiduhf";
        nfclobject01.RFIDEncodertype = 2;
        nfclobject01.RFIDerrortimes = 1;
        nfclobject01.RFIDDatatype = 2;
        nfclobject01.objectdata = writedata;
        nfclobject01.HFstartblock = 1;
        thislabelobjectlist.add(nfclobject01);
        // Generation command   
        PrintUtility printoperate = new PrintUtility();
        // A null result means no command was built, and the program then closes the port and
        // returns without sending anything.
        byte[] labelcommand = printoperate.CreateLabelCommand(thisprinter, thislabel, thislabelobjectlist);
        if (labelcommand == null) {
            System.out.println("The generated label data is empty.");
            usbConnection.Close();
            return;
        }
        //Print
        usbConnection.write(labelcommand);
        //Close the USB port
        usbConnection.Close();
    }

}
