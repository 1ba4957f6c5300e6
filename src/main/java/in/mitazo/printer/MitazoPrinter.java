/*
 * A plain settings holder for one printer with no behaviour of its own. It records the connection
 * kind from PrinterStyle, the name, port, device path and network endpoint, print speed, darkness
 * and direction, RFID read and write power, and print and copy counts.
 */
package in.mitazo.printer;

public class MitazoPrinter {
    public PrinterStyle printerinterface = PrinterStyle.USB;
    public  String printername = "Default";
    public  String printerport = "USB001";
    public  String printerstatus = "Online";
    public   int printerdpi = 203;
    public  int printSpeed = 4;
    public  int printDarkness = 10;
    public  boolean labelhavegap = true;
    public  int pageDirection = 1;
    public  String printerdevpath = "devpath";
    public  String printermbsn = "";
    public  String printernetip = "192.168.8.180";
    public  int printernetport = 9100;
    public  int UHFreadpower = 0;
    public  int UHFwritepower = 20;
    public  int UHFrwposition = 12;
    public  int printnum = 1;
    public  int copynum = 1;
    public  boolean reverse = false;

}
