/*
 * Drives a label printer over USB through a native Windows library that is loaded once through JNA
 * and shared by every instance. loadDll extracts the 32- or 64-bit library from the classpath into
 * a temp folder and binds it to the NativeLib interface. open and close manage a per-instance port
 * session recorded in isConnected. The query methods (serial number, name, RFID and UHF reads)
 * close that session, call the native function with their own buffer and then reopen it. Their
 * results are decoded by counting non-zero bytes. listPrinterSnNames enumerates attached printers
 * without opening a port.
 */
package in.mitazo.printer.UsbUtility;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import in.mitazo.printer.PrintUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * This utility uses Java Native Access to wrap the printer's native library
 *
 */
public class UsbConnectionForWin {

    /**
     * Per-instance session flag, set only after a native open call returns 0. The read helpers use
     * it to decide whether to close before a query and reopen after it.
     */
    public boolean isConnected = false;
    private final static int TIMEOUT = 5000;
    /**
     * Static, so the loaded library is shared by all instances while each keeps its own
     * isConnected. It stays null until loadDll succeeds.
     */
    private static NativeLib dll = null;
    /**
     * Serial number of the most recent open call, stored as "" for the default USB port.
     */
    private String printermbsn = "";

    public UsbConnectionForWin() {
    }

    /**
     * Opens the default USB port, because the empty serial number selects OpenPort(0xFF) below.
     */
    public void open() {
        this.open("");
    }

    /**
     * Does nothing while already connected, even if a different serial number is passed. Call
     * close first to switch printers.
     */
    public void open(String printermbsn) {
        if (isConnected) {
            return;
        }

        // Normalises null to "" so the isEmpty branch below decides between the default port and a
        // serial-number lookup.
        this.printermbsn = printermbsn == null ? "" : printermbsn;

        try {
            loadDll();
            // loadDll reports its own failures and leaves dll null, so reaching here without a
            // library simply leaves the instance disconnected.
            if (dll == null) {
                isConnected = false;
                return;
            }
            if (this.printermbsn.isEmpty()) {
                int returncode = dll.OpenPort(0xFF);
                if (returncode != 0) {
                    System.out.println("Native library OpenPort error:" + returncode);
                    isConnected = false;
                    return;
                }
            } else {
                int returncode = dll.OpenPortUsbSN(this.printermbsn);
                if (returncode != 0) {
                    System.out.println("Native library OpenPortUsbSN error:" + returncode);
                    isConnected = false;
                    // Only the serial-number path throws. A failed default-port open just returns
                    // disconnected, so callers of open() see no exception for that case.
                    throw new PrinterNotFoundException(this.printermbsn);
                }
            }
            isConnected = true;
        } catch (PrinterNotFoundException ex) {
            throw ex;
        } catch (Throwable ex) {
            System.out.println("Error loading the native library: " + ex.getMessage());
            isConnected = false;
        }
    }

    public void close() {
        if (isConnected) {
            // not catching errors, as it's only closing
            dll.ClosePort();
            isConnected = false;
        }
    }

    /**
     * Sends raw bytes to the open port with their length. A non-zero native code or any exception
     * is printed and gives false.
     */
    public boolean write(byte[] data) {
        try {
            int returncode = dll.WritePortLen(data.length, data);
            if (returncode != 0) {
                System.out.println("WritePortLen error:" + returncode);
            }
            return returncode == 0;
        } catch (Exception e) {
            System.out.println("write error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Returns "" when ZM_PrintLabel_R yields 0, otherwise the code as text. For example, a return
     * of -3 gives "-3".
     */
    public String read() {
        int returncode = dll.ZM_PrintLabel_R(1, 1);
        if (returncode == 0) {
            return "";
        } else {
            return String.valueOf(returncode);
        }
    }

    /**
     * Lets readByteResultDirect fill a buffer through any native function that takes a byte array
     * and returns a status code, with the other arguments captured by the lambda.
     */
    @FunctionalInterface
    private interface ByteReader {

        int call(byte[] buffer);
    }

    /**
     * Safely reads a data from the printer by using a native library function,
     * ensuring the connection state ( isConnected ) is maintained in between
     *
     * @param dataLength the maximum length
     * @param fnDescription a description of the function for use in error
     * handling
     * @param readFn the native library function to be used for the read
     * @return the read data, or an empty string on error
     */
    private String readByteResult(int dataLength, String fnDescription, ByteReader readFn) {
        // The native query runs with the port closed. After it, the port is reopened on the
        // serial number of the last open call, so the session comes back on the same printer.
        if (isConnected) {
            close();
        }
        String result = readByteResultDirect(dataLength, fnDescription, readFn);
        if (!isConnected) {
            open(printermbsn);
        }
        return result;
    }

    /**
     * Directly reads data from the printer by using a native library function.
     * This should only be called if the close() and open() functions are called
     * separately - use readByteResult for a simpler call
     *
     * @param dataLength the maximum length
     * @param fnDescription a description of the function for use in error
     * handling
     * @param readFn the native library function to be used for the read
     * @return the read data, or an empty string on error
     */
    private String readByteResultDirect(int dataLength, String fnDescription, ByteReader readFn) {
        // Any non-zero return code yields "" and the buffer is not decoded.
        String result = "";
        byte[] databy = new byte[dataLength];
        int returncode = readFn.call(databy);
        if (returncode != 0) {
            System.out.println("Native library " + fnDescription + " error:" + returncode);
        } else {
            int datasize = 0;
            // Counts every non-zero byte and then keeps that many bytes from the start. For "SN01"
            // followed by zero padding in a 64-byte buffer, datasize is 4 and the result is
            // "SN01". The bytes are decoded with the platform default charset.
            for (int i = 0; i < databy.length; i++) {
                if (databy[i] != 0) {
                    datasize++;
                }
            }
            result = new String(databy, 0, datasize);
        }
        return result;
    }

    /**
     * Read the RFID tag directly from the printer
     *
     * @return the read contents of the RFID tag, or an empty string on error
     */
    public String readDirect() {
        // Uses a 2048-byte buffer, printer selector 0xff and the shared TIMEOUT. The port is
        // closed and reopened around the call by readByteResult.
        return this.readByteResult(2048, "ZM_GetUHFRfidTID_Usb", (buffer) -> {
            return dll.ZM_GetUHFRfidTID_Usb(0xff, buffer, TIMEOUT);
        });
    }

    /**
     * Returns the serial number used by the printer
     *
     * @return the serial number, or an empty string on error.
     */
    public String getPrinterSN() {
        // A 64-byte buffer bounds the serial number text this can return.
        return readByteResult(64, "ZM_GetPrinterSerialNum", (buffer) -> {
            return dll.ZM_GetPrinterSerialNum(buffer);
        });
    }

    /**
     * Returns the name of the printer
     *
     * @return the name of the printer, or an empty string on error.
     */
    public String getPrinterName() {
        // A 64-byte buffer bounds the printer name text this can return.
        return readByteResult(64, "ZM_GetPrinterName", (buffer) -> {
            return dll.ZM_GetPrinterName(buffer);
        });
    }

    /**
     * Read the UHF data directly from the printer
     *
     * @param AFI the tag area to read
     * @param nFlag the feed setting passed to the native read
     * @param nTime the read timeout
     * @param serialnumber serial number of the printer to read from, or empty
     * for the default USB printer
     * @return returns the contents of the RFID tag, or an empty string on
     * failure
     */
    public String readUHFTag(int AFI, int nFlag, int nTime, String serialnumber) {
        // Manages the session inline instead of through readByteResult, so that the reopen
        // afterwards targets the same serialnumber that was queried.
        if (isConnected) {
            close();
        }
        String uhftid = "";
        int maxsize = 1024;
        byte[] buffer = new byte[maxsize];
        int returncode = -1;
        // A non-empty serial number selects the _SN variant, with first argument 1. Otherwise the
        // default USB printer is addressed with 255. Both pass start block 0 and nFlag as the
        // count argument.
        if (serialnumber != null && !serialnumber.isEmpty()) {
            returncode = dll.ZM_ReadRFTagDataUSB_SN(1, AFI, 0, nFlag, buffer, nTime, serialnumber);
        } else {
            returncode = dll.ZM_ReadRFTagDataUSB(255, AFI, 0, nFlag, buffer, nTime);
        }
        if (returncode == 0) {
            // Same non-zero byte count as readByteResultDirect, over the fixed 1024-byte buffer.
            int datasize = 0;
            for (int i = 0; i < maxsize; i++) {
                if (buffer[i] != 0) {
                    datasize++;
                }
            }
            uhftid = new String(buffer, 0, datasize);
        }
        if (!isConnected) {
            // A null or empty serialnumber is turned into "" by open, which then opens the default
            // port.
            this.open(serialnumber);
        }
        return uhftid;
    }

    /**
     * Reads the HF tag data directly from the printer
     *
     * @param protocoltype the protocol type passed to the HF format call
     * @param errorretries the number of error retries
     * @param pos the tag position
     * @param nTime the read timeout
     * @param serialnumber serial number of the printer to read from, or empty
     * for the default USB printer
     * @return returns the contents of the RFID tag, or an empty string on
     * failure
     */
    public String readHFTag(int protocoltype, int errorretries, int pos, int nTime, String serialnumber) {
        // Closes the session for the duration of the native calls and reopens it on serialnumber
        // at the end, as readUHFTag does.
        if (isConnected) {
            close();
        }
        String hfdata = "";
        int maxsize = 1024;
        byte[] buffer = new byte[maxsize];
        int returncode = -1;
        int nReserverData = 0;
        // Configures the HF read format before the tag query. Its return code is ignored, so only
        // the query below decides success.
        dll.ZM_HF_RfidFormat(2, protocoltype, errorretries, nReserverData);
        if (serialnumber != null && !serialnumber.isEmpty()) {
            // Apart from the position argument pos, the buffer, the timeout and the optional
            // serial number, every argument is the fixed literal shown.
            returncode = dll.ZM_HF_GetTagInfoEx_SN(0, 1, 0, 3, 0, 1, pos, buffer, nTime, serialnumber);
        } else {
            returncode = dll.ZM_HF_GetTagInfoEx(0, 1, 0, 3, 0, 1, pos, buffer, nTime);
        }
        if (returncode == 0) {
            int datasize = 0;
            for (int i = 0; i < maxsize; i++) {
                if (buffer[i] != 0) {
                    datasize++;
                }
            }
            hfdata = new String(buffer, 0, datasize);
        }
        if (!isConnected) {
            this.open(serialnumber);
        }
        return hfdata;
    }

    /**
     * Makes a call to the native library's ZM_ErrorReportEx command
     *
     * @return the error based on the ZM_ErrorReportEx command, or -1003 if
     * the native library is not loaded
     */
    public int getPrinterStatus() {
        // -1003 is returned only when the library never loaded, so this method never touches a
        // null dll.
        if (dll == null) {
            return -1003;
        }
        // Passes updata as true with every other argument 0, and returns the native result
        // unchanged.
        return dll.ZM_ErrorReportEx(0, 0, 0, true, 0);
    }

    /**
     * The buffer is exactly nCount bytes. Zero gives an empty buffer and so an empty result, and a
     * negative value makes the array allocation throw NegativeArraySizeException.
     */
    public String ZM_GetUHFRfidState(int standnumber, int State, int nCount, String serialnumber) {
        if (isConnected) {
            close();
        }
        String state = "";
        int maxsize = nCount;
        byte[] buffer = new byte[maxsize];
        int returncode = -1;

        if (serialnumber != null && !serialnumber.isEmpty()) {
            // In the multi-printer variant the serial number is the second argument. In the other
            // _SN calls in this class it comes last, matching each NativeLib declaration.
            returncode = dll.ZM_GetUHFRfidStateMul(standnumber, serialnumber, State, buffer, TIMEOUT);
        } else {
            returncode = dll.ZM_GetUHFRfidState(standnumber, State, buffer, TIMEOUT);
        }

        if (returncode == 0) {
            int datasize = 0;
            for (int i = 0; i < maxsize; i++) {
                if (buffer[i] != 0) {
                    datasize++;
                }
            }
            state = new String(buffer, 0, datasize);
        }
        if (!isConnected) {
            this.open(serialnumber);
        }
        return state;

    }

    /**
     * Same close, query, decode and reopen sequence as ZM_GetUHFRfidState, with a buffer of nCount
     * bytes and the shared TIMEOUT.
     */
    public String ZM_Get_DectAD(int standnumber, int State, int nCount, String serialnumber) {
        if (isConnected) {
            close();
        }
        String state = "";
        int maxsize = nCount;
        byte[] buffer = new byte[maxsize];
        int returncode = -1;

        if (serialnumber != null && !serialnumber.isEmpty()) {
            returncode = dll.ZM_Get_DectAD_SN(standnumber, State, buffer, TIMEOUT, serialnumber);
        } else {
            returncode = dll.ZM_Get_DectAD(standnumber, State, buffer, TIMEOUT);
        }

        if (returncode == 0) {
            int datasize = 0;
            for (int i = 0; i < maxsize; i++) {
                if (buffer[i] != 0) {
                    datasize++;
                }
            }
            state = new String(buffer, 0, datasize);
        }
        if (!isConnected) {
            this.open(serialnumber);
        }
        return state;

    }

    /**
     * Same close, query, decode and reopen sequence as ZM_GetUHFRfidState, calling the RSSI
     * functions instead.
     */
    public String ZM_Get_UHF_RSSI(int standnumber, int State, int nCount, String serialnumber) {
        if (isConnected) {
            close();
        }
        String state = "";
        int maxsize = nCount;
        byte[] buffer = new byte[maxsize];
        int returncode = -1;

        if (serialnumber != null && !serialnumber.isEmpty()) {
            returncode = dll.ZM_Get_UHF_RSSI_SN(standnumber, State, buffer, TIMEOUT, serialnumber);
        } else {
            returncode = dll.ZM_Get_UHF_RSSI(standnumber, State, buffer, TIMEOUT);
        }

        if (returncode == 0) {
            int datasize = 0;
            for (int i = 0; i < maxsize; i++) {
                if (buffer[i] != 0) {
                    datasize++;
                }
            }
            state = new String(buffer, 0, datasize);
        }
        if (!isConnected) {
            this.open(serialnumber);
        }
        return state;

    }

    /**
     * Unlike the other state queries, this one neither closes nor reopens the session, so the
     * native call runs with the port in whatever state it already has.
     */
    public String ZM_Get_DectInlay(int standnumber, int State, int nCount, String serialnumber) {
        String state = "";
        int maxsize = nCount;
        byte[] buffer = new byte[maxsize];
        int returncode = -1;

        if (serialnumber != null && !serialnumber.isEmpty()) {
            returncode = dll.ZM_Get_DectInlay_SN(standnumber, State, buffer, TIMEOUT, serialnumber);
        } else {
            returncode = dll.ZM_Get_DectInlay(standnumber, State, buffer, TIMEOUT);
        }

        if (returncode == 0) {
            int datasize = 0;
            for (int i = 0; i < maxsize; i++) {
                if (buffer[i] != 0) {
                    datasize++;
                }
            }
            state = new String(buffer, 0, datasize);
        }

        return state;

    }
    /**
     * Sends the read/write format with its data and then calls ZM_WinDrv_R(1). Neither return code
     * is checked.
     */
    public void SetRFIDDataFromDriver(int RwMode, int Format, int StartBlock, int DataNum, int Area, String Data){
    
         dll.ZM_DRV_RW_RfidFormat( RwMode, Format, StartBlock, DataNum, Area, Data);
         dll.ZM_WinDrv_R(1);
    }
    
    public void  SetRFIDDataFromDriverFinish(){
        // Uses 255 and the TIMEOUT field. The return code is discarded.
        dll.ZM_WinDrv_finish(255, TIMEOUT);
    }

    /**
     * Return an interface to the loaded DLL for use
     *
     * @return the Native library, or null if it is not loaded
     */
    public static NativeLib getNativeLib() {
        return dll;
    }

    /**
     * JNA binds each method to the exported native function with the same name, so names and
     * parameter order must match the library exactly. Java Strings are passed as native strings,
     * and byte arrays are buffers that the native code fills in.
     */
    public interface NativeLib extends Library {

        int FindUsbSnNameMul(byte[] snNames);

        int OpenPort(int port);

        int OpenPortUsbSN(String snname);

        int ZM_ErrorReport_USB_SN(String snname);

        int ZM_SetPrintSpeed(int speed);

        int ZM_SetDarkness(int darkness);

        int ClosePort();

        int ZM_SetLabelHeight(int zmmm, int luxi);

        int ZM_SetLabelWidth(int zmmm);

        int ZM_ClearBuffer();

        int ZM_PrintLabel(int printnumber, int Number);

        int ZM_PrintLabel_R(int printnumber, int Number);

        int ZM_DrawTextTrueTypeW(int Xpos, int Ypos, int Fheight, int FWidth, String FType,
                int Fspin, int Fweight, boolean Fitalic, boolean Funline,
                boolean FBold, String Fdata, String codepage);

        int ZM_PcxGraphicsDel(String filename);

        int ZM_PcxGraphicsDownload(String filename, String grfname);

        int ZM_BmpGraphicsDownload(String filename, String grfname, int ncolor);

        int ZM_DrawPcxGraphics(int Xpos, int Ypos, String grfname);

        int ZM_GetUHFRfidTID_Usb(int standnumber, byte[] buffer, int timeout);
        
        int ZM_ReadRFTagDataUSB(int nchip, int AFI, int sblock, int ncount, byte[] buffer,  int timeout);

        int ZM_ReadRFTagDataUSB_SN(int nchip, int AFI, int sblock, int ncount, byte[] buffer,  int timeout, String serialNumber);

        int ZM_HF_RfidFormat(int FormatEn, int Format, int JumJobCmdEt, int ReserverData);

        int ZM_HF_GetTagInfoEx(int inventory, int operation, int statusinfo, int type, int single, int once, int microInventory, byte[] buffer, int timeout);

        int ZM_HF_GetTagInfoEx_SN(int inventory, int operation, int statusinfo, int type, int single, int once, int microInventory, byte[] buffer, int timeout, String serialNumber);

        int ZM_GetPrinterSerialNum(byte[] buffer);

        int ZM_GetPrinterName(byte[] buffer);

        int ZM_ErrorReportEx(int standnumber, int timeout, int nwaitupdata, boolean updata, int ncount);

        int WritePortLen(int datalen, byte[] buffer);

        int ZM_GetUHFRfidState(int standnumber, int State, byte[] buffer, int timeout);
          int ZM_GetUHFRfidStateMul(int standnumber, String SerialNumber, int State, byte[] buffer, int timeout);
          
        int ZM_Get_DectAD(int standnumber, int State, byte[] buffer, int timeout);
        
         int ZM_Get_DectAD_SN(int standnumber, int State, byte[] buffer, int timeout, String SerialNumber);
         
         int ZM_Get_UHF_RSSI(int standnumber, int State, byte[] buffer, int timeout);
         
         int ZM_Get_UHF_RSSI_SN(int standnumber, int State, byte[] buffer, int timeout, String SerialNumber);
         
         int ZM_Get_DectInlay(int standnumber, int State, byte[] buffer, int timeout);
         
         int ZM_Get_DectInlay_SN(int standnumber, int State, byte[] buffer, int timeout, String SerialNumber);
         
        int ZM_DRV_RW_RfidFormat(int RwMode, int Format, int StartBlock, int DataNum, int Area, String Data);

        int ZM_WinDrv_R(int standnumber);
        
        int ZM_WinDrv_finish(int standnumber, int timeout);
        


     
    }

    /**
     * Never returns null. A library that fails to load or any thrown error yields an empty or
     * partial list.
     */
    public static List<String> listPrinterSnNames() {
        List<String> snlist = new ArrayList<String>();
        try {
            loadDll();
            if (dll == null) {
                return snlist;
            }
            byte[] databy = new byte[2048];
            // The return code is not checked, so success is judged only by whether any non-zero
            // bytes were written into the 2048-byte buffer.
            dll.FindUsbSnNameMul(databy);
            int datasize = 0;
            for (int i = 0; i < databy.length; i++) {
                if (databy[i] != 0) {
                    datasize++;
                }
            }
            if (datasize == 0) {
                return snlist;
            }
            String snstring = new String(databy, 0, datasize);
            // Serial numbers come back joined by '#', and empty segments are dropped. For example,
            // "A1#B2#" gives [A1, B2].
            for (String thissn : snstring.split("#")) {
                if (!thissn.isEmpty()) {
                    snlist.add(thissn);
                }
            }
        } catch (Throwable ex) {
            System.out.println("listPrinterSNs error: " + ex.getMessage());
        }

        return snlist;
    }

    /**
     * This method extracts the native library to the temp folder and then loads
     * the library from the extracted file
     *
     * The library file is either MitazoPrinterNative32.dll or
     * MitazoPrinterNative64.dll depending on which architecture we find
     * ourselves.
     */
    private synchronized static void loadDll() {

        // Synchronized and checked first, so concurrent first callers extract and bind the library
        // once, and later calls return immediately.
        if (dll != null) {
            return;
        }

        try {
            // Chooses the file by the running JVM's bitness through Platform.is64Bit, since a
            // native library must match the process architecture.
            String fileName = Platform.is64Bit() ? "MitazoPrinterNative64.dll" : "MitazoPrinterNative32.dll";
            // A relative name, so getResourceAsStream resolves it under PrintUtility's package
            // rather than the classpath root.
            String resourcePath = "nativedll/" + fileName;
            
            // A new temp directory is created on every call that gets this far, including retries
            // after an earlier failure.
            File folder = Files.createTempDirectory("mitazo-printer").toFile();

            File dllFile = new File(folder, fileName);

            InputStream in = null;
            BufferedInputStream reader = null;
            FileOutputStream writer = null;
            boolean extracted = false;
            try {
                in = PrintUtility.class.getResourceAsStream(resourcePath);
                // A missing resource gives a null stream, which leaves extracted false and ends
                // the method with dll still null.
                if (in != null) {
                    reader = new BufferedInputStream(in);
                    writer = new FileOutputStream(dllFile);

                    byte[] buffer = new byte[1024];
                    int readlen;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((readlen = reader.read(buffer)) > 0) {
                        writer.write(buffer, 0, readlen);
                    }
                    extracted = true;
                }
            } catch (Exception ex) {
                System.out.println("Could not extract the native library to the temp folder: " + ex.getMessage());
            } finally {
                // Closing the underlying stream also ends the buffered reader that wraps it, and
                // the writer is closed before the file is loaded.
                if (in != null) {
                    in.close();
                }
                if (writer != null) {
                    writer.close();
                }
            }
            // Returning here leaves dll null, so the next open or listPrinterSnNames call tries
            // the whole extraction again.
            if (!extracted) {
                System.out.println("loadDll error: native library could not be extracted from " + resourcePath);
                return;
            }
            String dllPath = dllFile.getAbsolutePath();
            // Decodes percent escapes only when the path contains '%', and passes the absolute
            // path to JNA.
            if (dllPath.indexOf("%") != -1) {
                dllPath = URLDecoder.decode(dllPath, "UTF-8");
            }
            // A linking failure here is an Error, not an Exception, so it is not caught in this
            // method and propagates to the Throwable handlers in open and listPrinterSnNames.
            dll = Native.load(dllPath, NativeLib.class);
        } catch (Exception ex) {
            System.out.println("loadDll error: " + ex.getMessage());
        }
    }

}
