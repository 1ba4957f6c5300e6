/*
 * Opens a USB printer with the no-argument Open and reads a high-frequency tag. If a value comes
 * back, it builds a raw printer command string by hand from fixed field values plus the read
 * value, sends it, echoes any reply, waits and then closes. Everything runs in main in that order.
 * PrintUtility is used only for WaitPrintProcess, not to build the command.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;
import in.mitazo.printer.UsbUtility.UsbConnection;

/**
 * Reads a high frequency tag UID over USB and prints it with user-defined commands
 */
public class USB_Read_NFC_UID_to_Print {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        //Printer setup
        MitazoPrinter thisprinter = new MitazoPrinter();
        thisprinter.printerinterface = PrinterStyle.RFID_USB;
        thisprinter.printerdpi = 203;
        thisprinter.printSpeed = 4;//Print manual speed
        thisprinter.printDarkness = 10;//Print manual darkness
        // Label setup
        MitazoLabel thislabel = new MitazoLabel();
        thislabel.labelwidth = 50.0f;//Label width 
        thislabel.labelheight = 50.0f;//Label height
        // Only WaitPrintProcess uses these label settings; the printed layout comes entirely from
        // the command string below.
        thislabel.labelrowgap = 2.0f;//2 mm

        //Open usb connection
        UsbConnection usbConnection = new UsbConnection();
        if (!usbConnection.Open()) {
            System.out.println("Failed to connect to the printer, please check.");
            return;
        }
        // Read tag 
        String readedstring = usbConnection.readHFTag(3, 1, 1);
        byte[] labelcommand = null;
        // An empty string or "X" counts as a failed read, and the only result is a log message.
        if (!readedstring.isEmpty() && !readedstring.equals("X")) {
            try {
                //Assign values to variables in use
                String SAP = "99999999";
                String CODI = "000000";
                String Z000 = "00AA00";
                String desc1 = "Descripcionlinea1";
                String desc2 = "Descripcionlinea2";
                String desc3 = "Descripcionlinea3";
                String FINGERPRINT = "09/03/2022 12:16";
                // The read value goes into two command lines, the b208,264 line and the T104,368
                // line.
                String RFIDNUM_2D = readedstring;
                //Business print command assembly
                String printcommandstring = "I8,1,001\r\n"
                        + "S40\r\n"
                        + "H10\r\n"
                        + "q440\r\n"
                        + "Q440,48\r\n"
                        + "N\r\n"
                        + "HS2,3,1,0\r\n"
                        + "T104,16,0,3,1,1,N,\"CODI\"\r\n"
                        + "T178,16,0,3,1,1,N,\"" + CODI + "\"\r\n"
                        + "T104,56,0,3,1,1,N,\"SAP\"\r\n"
                        + "T178,56,0,3,1,1,N,\"" + SAP + "\"\r\n"
                        + "T104,104,0,4,1,1,N,\"" + Z000 + "\"\r\n"
                        + "T104,176,0,2,1,1,N,\"" + desc1 + "\"\r\n"
                        + "T104,200,0,2,1,1,N,\"" + desc2 + "\"\r\n"
                        + "T104,224,0,2,1,1,N,\"" + desc3 + "\"\r\n"
                        + "T104,308,0,4,1,1,N,\"Z000\"\r\n"
                        + "b208,264,DX,0,0,o0,m5,\"" + RFIDNUM_2D + "\"\r\n"
                        + "T104,368,0,2,1,1,N,\"" + RFIDNUM_2D + "\"\r\n"
                        + "T104,392,0,2,1,1,N,\"" + FINGERPRINT + "\"\r\n";

                String osname = System.getProperty("os.name").toLowerCase();
                if (osname.contains("windows")) {

                } else {
                    // On non-Windows systems an extra PR1,1 line is appended after the layout; on
                    // Windows the string is sent without it.
                    printcommandstring = printcommandstring + "PR1,1\r\n";
                }
                // getBytes("utf-8") declares UnsupportedEncodingException, so the encoding and the
                // write sit in this try. On any exception the program prints the message, closes
                // the port and returns.
                labelcommand = printcommandstring.getBytes("utf-8");
                //Print data transmission
                usbConnection.write(labelcommand);
            } catch (Exception e) {
                System.out.println("Print failed. Details:" + e.getMessage());
                usbConnection.Close();
                return;
            }

            //Port reading
            String returnmsg = usbConnection.read(512);

            // The reply is printed only when read returned non-empty text.
            if (!returnmsg.isEmpty()) {
                System.out.println("Data returned by the printer:" + returnmsg);
            }
            PrintUtility printoperate = new PrintUtility();
            // This runs before Close, so the port stays open until WaitPrintProcess returns.
            printoperate.WaitPrintProcess(thisprinter, thislabel);

            //Close the USB port
            usbConnection.Close();
        } else {
            System.out.println("Failed to read the high frequency tag UID.");
            usbConnection.Close();
        }
    }

}
