/*
 * Prints one or more labels over USB by calling native library functions directly, converting
 * millimetre sizes and positions to printer dots first. The label count comes from the first
 * argument. The JVM's 32- or 64-bit data model picks the text positions, the second text line and
 * the image path. Each label opens its own USB connection, sets speed, darkness and size, draws
 * two text lines and an image, prints, and closes the connection.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.UsbUtility.UsbConnectionForWin;

//NativeDllTest
//This sample shows how to print labels using DLL commands over USB
public class NativeDllTest {

    public static void main(String[] args) {
        
        String printnumstring = "1";
        if(args != null){  //需要打印的张数
            if(args.length > 0){
                printnumstring = args[0];
            }
        }
        // Integer.parseInt throws NumberFormatException for a non-numeric argument; a count of 0
        // or less prints nothing.
        int printnum = Integer.parseInt(printnumstring);

        String osmodel = System.getProperty("sun.arch.data.model");

        int printDPI = 203;
        float labelwidth = 80.0f;//label width in mm
        float labelheight = 40.0f;//label height in mm
        float gapheight = 2.0f;//gap in mm
        float dotspermm = printDPI/25.4f;
        // Adding 0.5 before the cast rounds to the nearest dot. At 203 dpi dotspermm is about
        // 7.99, so 80 mm gives 639 dots, 40 mm gives 320 and the 2 mm gap gives 16.
        int labelwidth_dots = (int)(labelwidth*dotspermm+0.5);//label width in dots
        int labelheight_dots = (int)(labelheight*dotspermm+0.5);//label hight in dots
        int gapheight_dots = (int)(gapheight*dotspermm+0.5);//gap in dots
        int printSpeed = 4;//printSpeed
        int printDarkness = 12;//darkness num

        //按JVM位数(32/64位)选择坐标(mm)、文字和图片路径
        boolean is32bit = osmodel.equals("32");
        int textx = is32bit ? 10 : 3;
        int texty1 = is32bit ? 4 : 3;
        int texty2 = is32bit ? 10 : 8;
        int bmpy = is32bit ? 15 : 14;
        String textA2 = is32bit ? "Image print test" : "Test Bmp & PCX";
        String bmpPath = is32bit ? "logo.bmp" : "d:/logo.bmp";

        for(int i=0;i<printnum;i++)
        {
            UsbConnectionForWin usbConnectionForWin = new UsbConnectionForWin();
            usbConnectionForWin.open();
            if(usbConnectionForWin.isConnected == false){
                System.out.println("Failed to connect to the printer, please check.");
                return;
            }
            UsbConnectionForWin.NativeLib dll = UsbConnectionForWin.getNativeLib();

            dll.ZM_ClearBuffer();
            dll.ZM_SetPrintSpeed(printSpeed);
            dll.ZM_SetDarkness(printDarkness);
            dll.ZM_SetLabelWidth(labelwidth_dots);
            dll.ZM_SetLabelHeight(labelheight_dots, gapheight_dots);
            dll.ZM_DrawTextTrueTypeW((int)(textx*dotspermm+0.5), (int)(texty1*dotspermm+0.5), 48, 0, "Arial", 1, 600, false, false, false, "A1", "Printer Test");
            dll.ZM_DrawTextTrueTypeW((int)(textx*dotspermm+0.5), (int)(texty2*dotspermm+0.5), 32, 0, "Arial", 1, 600, false, false, false, "A2", textA2);
            
            // Removes any graphic stored as BMP01 before the download, and again after printing,
            // so each label starts without it.
            dll.ZM_PcxGraphicsDel("BMP01");
            dll.ZM_BmpGraphicsDownload("BMP01", bmpPath, 0);
            dll.ZM_DrawPcxGraphics((int)(textx*dotspermm+0.5), (int)(bmpy*dotspermm+0.5), "BMP01");

            dll.ZM_PrintLabel(1, 1);
            dll.ZM_PcxGraphicsDel("BMP01");

            usbConnectionForWin.close();
        }
    }
}
