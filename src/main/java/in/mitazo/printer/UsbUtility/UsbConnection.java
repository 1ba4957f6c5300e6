/*
 * Opens and drives a USB link to a label printer. On Windows each call is handed to a
 * UsbConnectionForWin instance; on other systems it uses libusb through usb4java. Open picks one
 * device whose vendor id matches one of two values, either the first such device or the one with
 * the requested serial number, then detaches any kernel driver from interface 0 and claims it.
 * write, read and the tag helpers then share that deviceHandle for bulk and control transfers, and
 * Close releases the device and resets the state. Open must run first, because it sets osname and
 * creates the Windows helper that most other methods test. listPrinters uses its own short-lived
 * libusb context and does not touch the open connection.
 */
package in.mitazo.printer.UsbUtility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

import org.usb4java.BufferUtils;
import org.usb4java.ConfigDescriptor;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.EndpointDescriptor;
import org.usb4java.Interface;
import org.usb4java.InterfaceDescriptor;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

/***
 * This class is for establishing USB connection with the printer.
 * *
 */
@SuppressWarnings("unused")
public class UsbConnection {
    /**
     * Created by Open on Windows. The Windows branches of the other methods dereference it, so
     * they depend on Open having run first.
     */
    UsbConnectionForWin usbConnectionForWin = null;
    /**
     * Holds the lower-cased os.name once Open has run. Until then it is empty, so methods that
     * test it take the non-Windows path.
     */
    private String osname = "";
    /**
     * Timeout in milliseconds passed to every libusb transfer unless a caller supplies its own
     * timeout.
     */
    private int TIMEOUT = 5000;
    private Context context = null;
    /**
     * Matching devices found by the last Open. On non-Windows systems getPrinterCount reports its
     * size.
     */
    private List<Device> devicelist = null;
    private Device device = null;
    private DeviceHandle deviceHandle = null;
    /**
     * Set when Open detached a kernel driver, so that Close knows to reattach it after releasing
     * the interface.
     */
    private boolean needdetach = false;
    private int interfaceNumber = 0;
    /**
     * Default bulk endpoint addresses. Bit 7 of an address gives the direction, so 0x01 is OUT
     * endpoint 1 and 0x82 is IN endpoint 2. loadPrinterEndpoints can overwrite both.
     */
    private byte OUT_ENDPOINT = 0x01;
    private byte IN_ENDPOINT = (byte) 0x82;
    private boolean isConnected = false;
    /**
     * Serial string of the last device examined during Open's serial search. It stays null when
     * Open was given no serial.
     */
    private String printerSerialno = null;
    private String printerName = null;

    /***
     * Method is for establishing USB connection with the first printer found.
     * */
    public boolean Open() {
        // An empty serial number makes Open take the first matching device.
        return Open("");
    }

    /***
     * Method is for establishing USB connection with the printer.
     * *
     */
    public boolean Open(String printermbsn) {

        // A null serial is treated the same as an empty one, so the search below is skipped.
        if (printermbsn == null) {
            printermbsn = "";
        }
        // Cached here and read by the other methods to choose between the Windows helper and
        // libusb.
        osname = System.getProperty("os.name").toLowerCase();
        if (osname.contains("windows")) {
            if (usbConnectionForWin == null) {
                usbConnectionForWin = new UsbConnectionForWin();
            }
            // On Windows the result depends entirely on the helper's connection flag, and none of
            // the libusb state below is set.
            usbConnectionForWin.open(printermbsn);
            return usbConnectionForWin.isConnected;
        }
        if (context == null) {
            context = new Context();
        }
        // Initialises the context on every Open. Close calls exit and clears the context, so the
        // next Open starts with a new one.
        int returncode = LibUsb.init(context);
        if (returncode < 0) {
            System.out.println("Unable to initialize libusb:" + returncode);
            return false;
        }
        devicelist = findUSBPrinters(context);
        if (devicelist == null || devicelist.size() == 0) {
            System.out.println("Unable to find USB printer.");
            return failOpen(false);
        }
        // Each candidate device is opened into a fresh handle and its serial string is compared,
        // and the handle of a device that does not match is closed again. A failure to open or
        // describe any one device ends the whole Open with false, rather than moving on to the
        // next device.
        if (printermbsn != null && !printermbsn.isEmpty()) {
            //find the device by the serial number.
            for (Device thisdevice : devicelist) {
                deviceHandle = new DeviceHandle();
                returncode = LibUsb.open(thisdevice, deviceHandle);
                if (returncode != LibUsb.SUCCESS) {
                    System.out.println("Unable to open device:" + returncode);
                    if (returncode == LibUsb.ERROR_ACCESS) {
                        System.out.println("Insufficient permissions.");
                    } else {
                        if (returncode == LibUsb.ERROR_TIMEOUT) {
                            System.out.println("Timed out.");
                        }
                    }
                    return failOpen(false);
                }

                DeviceDescriptor descriptor = new DeviceDescriptor();
                returncode = LibUsb.getDeviceDescriptor(thisdevice, descriptor);
                if (returncode != LibUsb.SUCCESS) {
                    System.out.println("Unable to read device descriptor:" + returncode);
                    return failOpen(true);
                }
                // A string index of 0 means the device has no such string. The product name is
                // read before the serial is checked, so printerName ends up holding the name of
                // the last device examined.
                byte stringindex = descriptor.iProduct();
                if (stringindex > 0) {
                    printerName = LibUsb.getStringDescriptor(deviceHandle, stringindex);
                }
                stringindex = descriptor.iSerialNumber();
                // Devices without a serial string cannot match and are skipped.
                if (stringindex <= 0) {
                    LibUsb.close(deviceHandle);
                    continue;
                }
                printerSerialno = LibUsb.getStringDescriptor(deviceHandle, stringindex);
                // The comparison is called on the caller's serial, which is non-null here, so a
                // null printerSerialno simply fails to match.
                if (printermbsn.equals(printerSerialno)) {//the expected printer.
                    device = thisdevice;
                    break;
                }
                LibUsb.close(deviceHandle);
            }
            if (device == null) {
                failOpen(false);
                throw new PrinterNotFoundException(printermbsn);
            }
        } else {//no serial number specified.
            // Takes the first matching device in the order libusb listed it.
            device = devicelist.get(0);
            deviceHandle = new DeviceHandle();
            returncode = LibUsb.open(device, deviceHandle);
            if (returncode != LibUsb.SUCCESS) {
                System.out.println("Unable to open device:" + returncode);
                return failOpen(false);
            }
        }
        loadPrinterEndpoints(device);
        // kernelDriverActive returns 1 only when a driver is bound. Any other result, including an
        // error code, is treated as needing no detach.
        needdetach = LibUsb.kernelDriverActive(deviceHandle, interfaceNumber) == 1;
        if (needdetach) {
            returncode = LibUsb.detachKernelDriver(deviceHandle, interfaceNumber);
            if (returncode != LibUsb.SUCCESS) {
                System.out.println("detachKernelDriver error:" + returncode);
                return failOpen(true);
            }
        }
        returncode = LibUsb.claimInterface(deviceHandle, interfaceNumber);
        if (returncode != LibUsb.SUCCESS) {
            System.out.println("Unable to claim interface:" + returncode);
            return failOpen(true);
        }
        isConnected = true;
        return true;
    }

    /**
     * Ends an Open that failed after libusb was initialised: closes the handle if it was opened
     * and exits the context, so that the next Open starts afresh.
     */
    private boolean failOpen(boolean handleOpened) {
        if (handleOpened) {
            LibUsb.close(deviceHandle);
        }
        LibUsb.exit(context);
        context = null;
        device = null;
        deviceHandle = null;
        return false;
    }

    /***
     * Method is for closing USB connection.
     * *
     */
    public void Close() {
        if (osname.contains("windows")) {
            if (usbConnectionForWin.isConnected) {
                usbConnectionForWin.close();
            }
            return;
        }
        if (!isConnected) {
            return;
        }

        // The interface is released before the kernel driver is reattached, and the handle is
        // closed before the context exits.
        LibUsb.releaseInterface(deviceHandle, interfaceNumber);
        if (needdetach) {
            int result = LibUsb.attachKernelDriver(deviceHandle,
                    interfaceNumber);
            if (result != LibUsb.SUCCESS) {
                // The cleanup below still runs.
                System.out.println("Unable to re-attach kernel driver:" + result);
            }
        }

        // Clean up
        LibUsb.close(deviceHandle);
        LibUsb.exit(context);
        // Clearing the context makes the next Open create a new one rather than reuse the context
        // that has just exited.
        context = null;
        device = null;
        deviceHandle = null;
        needdetach = false;

        isConnected = false;
        printerSerialno = null;
        printerName = null;
    }

    /***
     * Method is for getting the current status of the printer.
     * *
     */
    public int getPrinterStatus() {
        // Reads os.name directly instead of osname, so this branch does not depend on Open having
        // set it.
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            return usbConnectionForWin.getPrinterStatus();
        }
        if (deviceHandle != null) {
            // usb4java control transfers take a direct buffer. One byte holds the status value.
            ByteBuffer data = ByteBuffer.allocateDirect(1);
            // 0xa1 sets bit 7 for device-to-host, bits 6..5 to 01 for a class request, and bits
            // 4..0 to 00001 for an interface recipient.
            byte bmRequestType = (byte) 0xa1;
            byte brequest = 0x01;
            short wvalue = 0;
            short windex = 0;
            // The result is the number of bytes transferred, or a negative libusb error code.
            int result = LibUsb.controlTransfer(deviceHandle, bmRequestType,
                    brequest, wvalue, windex, data, TIMEOUT);
            if (result >= LibUsb.SUCCESS) {
                try {
                    Charset charset = Charset.forName("UTF-8");
                    CharsetDecoder decoder = charset.newDecoder();
                    // Decodes the single byte as UTF-8 and returns the resulting char as an int.
                    // For example, a byte of 0x18 returns 24. A byte of 0x80 or above is malformed
                    // on its own, so decoding throws and the method returns -1001.
                    CharBuffer charBuffer = decoder.decode(data);
                    data.flip();
                    return charBuffer.get(0);
                } catch (Exception ex) {
                }
            } else {
                // Offsets libusb errors so that they cannot be confused with status values. For
                // example, LIBUSB_ERROR_TIMEOUT (-7) returns -1107. The value -1001 means decoding
                // failed and -1000 means there is no open handle.
                return -1100 + result;
            }
            return -1001;
        }
        return -1000;
    }

    /***
     * Method is for sending command data to the printer; false when it was not all sent.
     * *
     */
    public boolean write(byte[] data) {
        if (osname.contains("windows")) {
            if (usbConnectionForWin.isConnected) {
                return usbConnectionForWin.write(data);
            }
        } else if (deviceHandle != null) {
            IntBuffer transferred;
            try {
                int result;
                // Data is sent in chunks of at most 512 bytes.
                int maxsize = 512;
                int vposition = 0;
                while (vposition < data.length) {
                    // Shrinks the final chunk to what remains. For example, 1200 bytes are sent as
                    // 512, 512 and then 176.
                    if (data.length - vposition < maxsize) {
                        maxsize = data.length - vposition;
                    }
                    ByteBuffer buffer = BufferUtils
                            .allocateByteBuffer(maxsize);
                    buffer.put(data, vposition, maxsize);
                    transferred = BufferUtils.allocateIntBuffer();
                    result = LibUsb.bulkTransfer(
                            deviceHandle, OUT_ENDPOINT, buffer,
                            transferred, TIMEOUT);
                    if (result == LibUsb.SUCCESS) {
                        // Advances by the count libusb reports rather than by the chunk size, so
                        // any unsent bytes from a short transfer are sent again on the next pass.
                        vposition = vposition + transferred.get();
                        continue;
                    }
                    // This exception is caught just below, printed, and write returns false.
                    throw new LibUsbException("Unable to send data", result);
                }
                return true;
            } catch (LibUsbException e) {
                System.out.println("write error:" + e.getMessage());
            }
        }
        return false;
    }

    /***
     * This is for getting returned data from the printer since the printer
     * return mostly ASCII String, return String type data directly.
     * *
     */
    public String read(int maxsize) {
        // Uses the default TIMEOUT for the read.
        return read(maxsize, TIMEOUT);
    }

    /**
     * On Windows, maxsize and timeout are not passed on to the helper.
     */
    public String read(int maxsize, int timeout) {
        if (osname.contains("windows")) {
            if (usbConnectionForWin.isConnected) {
                return usbConnectionForWin.read();
            }
            return "";
        }
        if (deviceHandle != null) {
            try {
                ByteBuffer buffer = BufferUtils.allocateByteBuffer(maxsize)
                        .order(ByteOrder.LITTLE_ENDIAN);
                IntBuffer transferred = BufferUtils.allocateIntBuffer();
                int result = LibUsb.bulkTransfer(deviceHandle, IN_ENDPOINT,
                        buffer, transferred, timeout);
                if (result != LibUsb.SUCCESS) {
                    System.out.println("read error: result = " + result + " it's not " +
                            "LibUsb.SUCCESS(0)");
                    return "";
                } else {
                    try {
                        Charset charset = Charset.forName("UTF-8");
                        CharsetDecoder decoder = charset.newDecoder();

                        // Rewinds the buffer and sets its limit to the received count, so that
                        // only the bytes actually read are decoded and not the unfilled rest of
                        // the buffer.
                        buffer.position(0);
                        buffer.limit(transferred.get());// need to set limit
                        CharBuffer charBuffer = decoder.decode(buffer);
                        String returnstring = "";
                        // Drops NUL characters from the text. For example, "OK\0\0" becomes "OK".
                        for (int i = 0; i < charBuffer.length(); i++) {
                            if (charBuffer.charAt(i) != '\0') {
                                returnstring = returnstring + charBuffer.get(i);
                            }
                        }
                        return returnstring;
                    } catch (Exception ex) {
                        System.out.println("read error:" + ex.getMessage());
                        return "";
                    }
                }
            } catch (Exception exception) {
                System.out.println("read error:" + exception.getMessage());
                return "";
            }
        }
        return "";
    }

    /***
     * It is for reading data from the UHF RFID tags.
     * *
     */
    public String readUHFTag(int area, int feed) {
        // Uses an empty serial and the default TIMEOUT.
        return readUHFTag(area, feed, "", TIMEOUT);

    }

    /**
     * printermbsn is passed on only to the Windows helper. The libusb path talks to whichever
     * device Open claimed.
     */
    public String readUHFTag(int area, int feed, String printermbsn, int timeout) {
        if (osname.contains("windows")) {
            return usbConnectionForWin.readUHFTag(area, feed, timeout, printermbsn);
        }
        try {
            // Builds one CRLF-terminated command line. For example, area 2 and feed 0 give
            // "RD2,1,0,0\r\n".
            String commandstring = "RD" + area + ",1,0,"
                    + feed
                    + "\r\n";

            byte[] commandbytes = commandstring.getBytes("Utf-8");
            this.write(commandbytes);
            // The reply is read in a single bulk transfer of up to 512 bytes. Any failure gives an
            // empty string.
            return this.read(512, timeout);
        } catch (Exception e) {
            return "";
        }

    }

    /***
     * It is for reading data from the HF tags(High frequency tags).
     * *
     */
    public String readHFTag(int protocoltype, int errorretries, int pos) {
        return readHFTag(protocoltype, errorretries, pos, "", TIMEOUT);
    }

    public String readHFTag(int protocoltype, int errorretries, int pos, String printermbsn, int timeout) {
        // Raises protocoltype to at least 1, so a value of 0 or below is sent as 1.
        if (protocoltype < 1) {
            protocoltype = 1;
        }
        if (osname.contains("windows")) {
            if (usbConnectionForWin.isConnected) {
                return usbConnectionForWin.readHFTag(protocoltype, errorretries, pos,
                        timeout, printermbsn);
            }
            return "";
        }
        try {
            // Two CRLF-terminated commands are sent in one write. For example, protocoltype 1 with
            // 3 retries gives "HS2,1,3,0\r\nHR0,1,0,3,0,1,1\r\n".
            String commandstring = "HS2,"
                    + protocoltype
                    + ","
                    + errorretries
                    + ",0\r\n";

            commandstring = commandstring + "HR0,1,0,3,0,1,1\r\n";
            byte[] commandbytes = commandstring.getBytes("Utf-8");
            this.write(commandbytes);
            return this.read(512, timeout);
        } catch (Exception e) {
            return "";
        }

    }

    /***
     * Method for reading data from the printer.
     * *
     */
    public String readFromUSB() {
        if (osname.contains("windows")) {
            if (usbConnectionForWin.isConnected) {
                return usbConnectionForWin.readDirect();
            }
            return "";
        }
        if (deviceHandle != null) {
            // Reads up to 2048 bytes with the default TIMEOUT. A failed transfer returns an empty
            // string without printing anything.
            int maxsize = 2048;
            ByteBuffer buffer = BufferUtils.allocateByteBuffer(maxsize)
                    .order(ByteOrder.LITTLE_ENDIAN);
            IntBuffer transferred = BufferUtils.allocateIntBuffer();

            int result = LibUsb.bulkTransfer(deviceHandle, IN_ENDPOINT,
                    buffer, transferred, TIMEOUT);

            if (result == LibUsb.SUCCESS) {
                try {
                    Charset charset = Charset.forName("UTF-8");
                    CharsetDecoder decoder = charset.newDecoder();

                    // Limits decoding to the received bytes, the same way read does.
                    buffer.position(0);
                    buffer.limit(transferred.get());//need to set limit
                    CharBuffer charBuffer = decoder.decode(buffer);
                    String returnstring = "";
                    for (int i = 0; i < charBuffer.length(); i++) {
                        if (charBuffer.charAt(i) != '\0') {
                            returnstring = returnstring + charBuffer.get(i);
                        }
                    }
                    return returnstring;
                } catch (Exception ex) {
                        System.out.println("readFromUSB error:" + ex.getMessage());
                }
            }

        }
        return "";
    }

    /***
     * Method for reading data from the GJB tags;
     * *
     */
    public String readGJBTag(int area, int feed) {
        // On Windows the command is written through the helper, and the reply comes back through
        // readDirect rather than the helper's read.
        if (osname.contains("windows")) {
            if (usbConnectionForWin.isConnected) {
                try {
                    String commandstring = "RD" + area + ",1,0,"
                            + feed
                            + ",\"00000000\",0,0,0"
                            + "\r\n";
                    byte[] commandbytes = commandstring.getBytes("Utf-8");
                    usbConnectionForWin.write(commandbytes);
                    String thistagdata = usbConnectionForWin.readDirect();
                    // Treats these two fixed replies as having no tag data and returns an empty
                    // string for them. The libusb path below applies no such filter.
                    if (thistagdata.equals("303030303030303030303030") || thistagdata.equals("000000000000000000000000")) {
                        thistagdata = "";
                    }
                    return thistagdata;
                } catch (Exception ex) {
                    return "";
                }
            }
            return "";
        }
        try {
            String commandstring = "RD" + area + ",1,0,"
                    + feed
                    + ",\"00000000\",0,0,0"
                    + "\r\n";
            byte[] commandbytes = commandstring.getBytes("Utf-8");
            this.write(commandbytes);
            // Uses read with its default 512-byte size and TIMEOUT.
            return this.read(512);
        } catch (Exception e) {
            return "";
        }

    }

    /***
     * Method for getting Printer serial number.
     * 
     */
    public String getPrinterSN() {
        if (osname.contains("windows")) {
            if (usbConnectionForWin.isConnected) {
                return usbConnectionForWin.getPrinterSN();
            }
            return null;
        }
        // Holds the serial found by Open's serial search. After an Open without a serial number,
        // this is null.
        return printerSerialno;
    }

    /***
     * Method for getting Printer name.
     * 
     */
    public String getPrinterName() {
        if (osname.contains("windows")) {
            if (usbConnectionForWin.isConnected) {
                return usbConnectionForWin.getPrinterName();
            }
            return null;
        }
        // Prefers the name from the device id reply, and falls back to the product string that
        // Open read.
        if (deviceHandle == null) {
            return "";
        }
        String thisPrintername = readDeviceIdName(deviceHandle);
        if (thisPrintername.isEmpty()) {
            return printerName;
        }
        return thisPrintername;
    }

    private String readDeviceIdName(DeviceHandle thisdevicehandle) {
        if (thisdevicehandle == null) {
            return "";
        }
        String thisPrintername = "";
        ByteBuffer data = ByteBuffer.allocateDirect(128);
        // Sends class-interface IN request 0 with a 128-byte buffer. A result of 0 or an error
        // code leaves the name empty.
        int result = LibUsb.controlTransfer(thisdevicehandle,
                (byte) 0xa1, (byte) 0, (short) 0, (short) 0, data, TIMEOUT);
        if (result > 0) {
            try {
                Charset charset = Charset.forName("UTF-8");
                CharsetDecoder decoder = charset.newDecoder();
                data.position(0);
                // Limits decoding to the bytes the device returned.
                data.limit(result);// need to set limit
                CharBuffer charBuffer = decoder.decode(data);
                thisPrintername = charBuffer.toString();
                if (thisPrintername.indexOf("MFG:") != -1) {
                    // Strips the markers in this order. For example, "MFG:ABC;MDL:X1;CMD:ZMIPL1;"
                    // becomes "ABCX1". "0MFG:" is removed before "MFG:" so that the leading 0 goes
                    // with it, and ";CMD:ZMIPL1;" is removed before ";CMD:ZMIPL" so that its
                    // trailing semicolon is removed too.
                    thisPrintername = thisPrintername.replace("\0", "").replace("\u001e", "")
                            .replace("0MFG:", "")
                            .replace("MFG:", "")
                            .replace(";MDL:", "")
                            .replace(";CMD:ZMIPL1;", "")
                            .replace(";CMD:ZMIPL", "");
                }

            } catch (Exception ex) {
                System.out.println("readDeviceIdName error:" + ex.getMessage());
            }
        }
        return thisPrintername.trim();
    }

    /***
     * Method for getting the count of printers.
     * 
     */
    public int getPrinterCount() {
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            // On Windows the count comes from the helper's static list. Elsewhere it is the number
            // of devices found by the last Open.
            return UsbConnectionForWin.listPrinterSnNames().size();
        }
        return devicelist == null ? 0 : devicelist.size();
    }

    /***
     * Method for getting the list of printers.
     * 
     */
    public List<String[]> listPrinters() {
        List<String[]> printerlist = new ArrayList<String[]>();
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            for (String thisitem : UsbConnectionForWin.listPrinterSnNames()) {
                // Splits an item of the form "Name (SN)" into {SN, Name}. For example, "Label
                // Printer (A123)" gives {"A123", "Label Printer"}. Items that do not match get an
                // empty serial and the whole text as the name.
                java.util.regex.Matcher m = PRINTERITEM.matcher(thisitem);
                if (m.matches()) {
                    printerlist.add(new String[]{m.group(2), m.group(1).trim()});
                } else {
                    printerlist.add(new String[]{"", thisitem});
                }
            }
            return printerlist;
        }
        // A separate context keeps this listing independent of any open connection. It is exited
        // in the outer finally block.
        Context thiscontext = new Context();
        int thisresult = LibUsb.init(thiscontext);
        if (thisresult < 0) {
            System.out.println("listPrinters: Unable to initialize libusb.");
            return printerlist;
        }
        try {
            DeviceList list = new DeviceList();
            thisresult = LibUsb.getDeviceList(thiscontext, list);
            if (thisresult < 0) {
                System.out.println("listPrinters: Unable to get device list.");
                return printerlist;
            }
            try {
                for (Device thisdevice : list) {
                    DeviceDescriptor descriptor = new DeviceDescriptor();
                    thisresult = LibUsb.getDeviceDescriptor(thisdevice, descriptor);
                    if (thisresult != LibUsb.SUCCESS) {
                        continue;
                    }
                    short thisidVendor = descriptor.idVendor();
                    // Applies the same two-value vendor filter as findUSBPrinters.
                    if (thisidVendor != 0x03eb && thisidVendor != 0x2207) {
                        continue;
                    }
                    String thissn = "";
                    String thisname = "";
                    DeviceHandle thisdevicehandle = new DeviceHandle();
                    thisresult = LibUsb.open(thisdevice, thisdevicehandle);
                    // A device that cannot be opened is still listed, with an empty serial and
                    // name, and a hint is printed.
                    if (thisresult == 0) {
                        try {
                            if (descriptor.iSerialNumber() > 0) {
                                thissn = LibUsb.getStringDescriptor(thisdevicehandle, descriptor.iSerialNumber());
                            }
                            if (descriptor.iProduct() > 0) {
                                thisname = LibUsb.getStringDescriptor(thisdevicehandle, descriptor.iProduct());
                            }
                            // A non-empty name from the device id reply replaces the product
                            // string.
                            String thisdeviceidname = readDeviceIdName(thisdevicehandle);
                            if (!thisdeviceidname.isEmpty()) {
                                thisname = thisdeviceidname;
                            }
                        } finally {
                            LibUsb.close(thisdevicehandle);
                        }
                    } else {
                        System.out.println("listPrinters: Unable to open device:" + thisresult + " " + openErrorText(thisresult));
                    }
                    printerlist.add(new String[]{thissn == null ? "" : thissn, thisname == null ? "" : thisname});
                }
            } finally {
                // Passing true drops the device references, because no Device from this list is
                // kept after the loop.
                LibUsb.freeDeviceList(list, true);
            }
        } finally {
            LibUsb.exit(thiscontext);
        }
        return printerlist;
    }

    /***
     * Gets the UHF RFID state from the printer's sensor; only supported on Windows.
     */
    public String ZM_GetUHFRfidState(int port, int type, int maxsize) {
       // Uses an empty serial number, which is then passed on to the helper.
       return ZM_GetUHFRfidState(port,type,maxsize,"");
    }
    /***
     * Gets the UHF RFID state from the printer's sensor; only supported on Windows.
     * 
     * @param printermbsn Printer serial number
     */
    public String ZM_GetUHFRfidState(int port, int type, int maxsize,String printermbsn) {
        if (osname.contains("windows")) {
            if (usbConnectionForWin.isConnected) {
                return usbConnectionForWin.ZM_GetUHFRfidState(port, type, maxsize, printermbsn);
            }
            return null;
        }
        // On non-Windows systems this always returns null.
        return null;
    }

    /***
     * Gets the DECT voltage data from the printer's sensor; only supported on Windows.
     */
    public String ZM_Get_DectAD(int port, int type, int maxsize) {
        // Uses an empty serial number.
        return ZM_Get_DectAD(port,type,maxsize,"");
        
    }
    /***
     * Gets the DECT voltage data from the printer's sensor; only supported on Windows.
     * 
     * @param printermbsn Printer serial number
     */
    public String ZM_Get_DectAD(int port, int type, int maxsize,String printermbsn) {
        if (osname.contains("windows")) {
            if (usbConnectionForWin.isConnected) {
                return usbConnectionForWin.ZM_Get_DectAD(port, type, maxsize, printermbsn);
            }
            return null;
        }
        return null;
    }

    /***
     * Gets the UHF RSSI from the printer's sensor; only supported on Windows.
     */
    public String ZM_Get_UHF_RSSI(int port, int type, int maxsize) {
        // Uses an empty serial number.
        return ZM_Get_UHF_RSSI(port,type,maxsize,"");
    }

    /***
     * Gets the UHF RSSI from the printer's sensor; only supported on Windows.
     * 
     * @param printermbsn Printer serial number
     */
    public String ZM_Get_UHF_RSSI(int port, int type, int maxsize,String printermbsn) {
        if (osname.contains("windows")) {
            if (usbConnectionForWin.isConnected) {
                return usbConnectionForWin.ZM_Get_UHF_RSSI(port, type, maxsize, printermbsn);
            }
            return null;
        }
        return null;
    }

    /***
     * Gets the DECT inlay data from the printer's sensor; only supported on Windows.
     */
    public String ZM_Get_DectInlay(int port, int type, int maxsize) {
        // Uses an empty serial number.
        return ZM_Get_DectInlay(port,type,maxsize,"");
    }
    
    /**
     * Gets the DECT inlay data from the printer's sensor; only supported on Windows.
     * 
     * @param printermbsn Printer serial number
     */
    public String ZM_Get_DectInlay(int port, int type, int maxsize,String printermbsn) {
        if (osname.contains("windows")) {
            if (usbConnectionForWin.isConnected) {
                return usbConnectionForWin.ZM_Get_DectInlay(port, type, maxsize, printermbsn);
            }
            return null;
        }
        return null;
    }

    /**
     * Maps an open error code to a hint for the log. Any other code gives an empty string.
     */
    private String openErrorText(int returncode) {
        if (returncode == LibUsb.ERROR_ACCESS) {
            return "Insufficient permissions. Make sure the printer's udev rule is installed, or run as root.";
        } else if (returncode == LibUsb.ERROR_BUSY) {
            return "The device is busy; another connection or process may be using it.";
        } else if (returncode == LibUsb.ERROR_NO_DEVICE) {
            return "The device was disconnected.";
        } else if (returncode == LibUsb.ERROR_NOT_SUPPORTED) {
            return "Not supported on this system; usually no libusb-compatible driver is installed.";
        } else if (returncode == LibUsb.ERROR_TIMEOUT) {
            return "Timed out.";
        }
        return "";
    }

    /**
     * Filters the bus by vendor id. It returns null when listing fails and an empty list when
     * nothing matches, and Open treats both cases as no printer.
     */
    private List<Device> findUSBPrinters(Context context) {
        List<Device> printerdevlist = new ArrayList<Device>();
        DeviceList list = new DeviceList();
        int result = LibUsb.getDeviceList(context, list);
        if (result < 0) {
            System.out.println("Unable to get device list.");
            return null;
        }
        try {

            for (Device device : list) {
                DeviceDescriptor descriptor = new DeviceDescriptor();
                result = LibUsb.getDeviceDescriptor(device, descriptor);
                if (result == LibUsb.SUCCESS) {
                    short thisidVendor = descriptor.idVendor();
                    if (thisidVendor == 0x03eb || thisidVendor == 0x2207) {
                        printerdevlist.add(device);
                    }
                }
            }
        } finally {
            // Passing false keeps the references of the listed devices, so the devices returned in
            // printerdevlist can still be opened later.
            LibUsb.freeDeviceList(list, false);
        }
        return printerdevlist;
    }

    /**
     * Walks every configuration, interface, alternate setting and endpoint of the device. Each
     * endpoint overwrites OUT_ENDPOINT or IN_ENDPOINT, so the last one found in each direction is
     * kept.
     */
    private void loadPrinterEndpoints(Device device) {
        DeviceDescriptor devicedescript = new DeviceDescriptor();
        int result = LibUsb.getDeviceDescriptor(device, devicedescript);
        if (result < 0) {
            throw new LibUsbException("Unable to read device descriptor", result);
        }
        ConfigDescriptor configDescriptor = new ConfigDescriptor();
        byte bnum = devicedescript.bNumConfigurations();
        for (byte ii = 0; ii < bnum; ii++) {
            result = LibUsb.getConfigDescriptor(device, ii, configDescriptor);
            if (result < 0) {
                throw new LibUsbException(
                        "Unable to read config descriptor", result);
            }
            Interface[] thisiface = configDescriptor.iface();
            for (Interface theiface : thisiface) {
                InterfaceDescriptor[] theifacedescript = theiface.altsetting();
                for (InterfaceDescriptor oneifacedescript : theifacedescript) {
                    EndpointDescriptor[] thisendpoint = oneifacedescript.endpoint();
                    for (EndpointDescriptor oneep : thisendpoint) {
                        //the highest bit of the endpoint address is 0 for an
                        //output endpoint and 1 for an input endpoint.
                        byte epadd = oneep.bEndpointAddress();
                        // Masks bit 7 of the address. For example, 0x82 & 0x80 is non-zero, so it
                        // is IN; 0x01 & 0x80 is 0, so it is OUT.
                        byte epcheck = (byte) (epadd & ((byte) (1 << 7)));
                        if (epcheck == 0) {
                            OUT_ENDPOINT = epadd;
                            System.out.println("OUT_ENDPOINT:" + OUT_ENDPOINT);
                        } else {
                            IN_ENDPOINT = epadd;
                            System.out.println("IN_ENDPOINT:" + IN_ENDPOINT);
                        }
                    }
                }
            }
            // Each configuration descriptor is freed before the next one is read into the same
            // object.
            LibUsb.freeConfigDescriptor(configDescriptor);
        }
    }

    /**
     * Group 1 lazily captures the name and group 2 the last parenthesised text, which may not
     * contain parentheses. Surrounding whitespace is excluded from both groups.
     */
    private static final java.util.regex.Pattern PRINTERITEM = java.util.regex.Pattern.compile("^(.+?)\\s*\\(\\s*([^()]+?)\\s*\\)\\s*$");

}
