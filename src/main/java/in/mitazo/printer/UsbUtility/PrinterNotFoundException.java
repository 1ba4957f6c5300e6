/*
 * Marks a USB printer that cannot be found as an unchecked exception holding the mainboard serial
 * number that was searched for. The one-argument constructor builds a default message from that
 * number, and the two-argument one uses the caller's message as given.
 */
package in.mitazo.printer.UsbUtility;

public class PrinterNotFoundException extends RuntimeException {

   private final String printermbsn;
   
   public PrinterNotFoundException(String printermbsn) {
      super("No USB printer found with mainboard serial number " + printermbsn + "; please check that the printer is connected.");
      this.printermbsn = printermbsn;
   }

   public PrinterNotFoundException(String printermbsn, String message) {
      super(message);
      this.printermbsn = printermbsn;
   }

   public String getPrintermbsn() {
      return printermbsn;
   }
    
}
