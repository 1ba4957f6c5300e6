/*
 * Prints one label that carries fixed text and writes the fixed data 12345678 into an HF tag
 * starting at block 0, through a network RFID printer. The printer, the label and the two label
 * objects are set up once before the loop, so each pass reuses the same object list. Each pass
 * checks the printer status, turns the list into a command with CreateLabelCommand and sends it;
 * no tag is read first.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;

import java.util.ArrayList;
import java.util.List;

//NET_HF_15693_PrintAndWrite
//This sample shows how to print and write HF RFID/NFC 15693 tags.
public class NET_HF_15693_PrintAndWrite {

    public static void main(String[] args) {
        //打印机IP
        String inputip="192.168.8.180";
        //程序执行时可指定打印机网络IP
        if(args!=null&&args.length>0) {
            // The first argument, if given, replaces the default printer IP.
            inputip=args[0];
        }
        
        //定义打印机
        MitazoPrinter thisprinter = new MitazoPrinter();
        thisprinter.printerinterface = PrinterStyle.RFID_NET;
        thisprinter.printerdpi = 203; //打印机分辨率 203dpi
        thisprinter.printSpeed = 4; //打印速度
        thisprinter.printDarkness = 12; //打印浓度 如果条码颜色太浅 提高浓度
        thisprinter.printernetip = inputip;//打印机IP地址
        
        //2 定义标签
        MitazoLabel thislabel = new MitazoLabel();
        thislabel.labelwidth = 50;//标签纸宽50mm
        thislabel.labelheight = 50;//标签纸高50mm
        thislabel.labelrowgap = 2.0F;   //标签中间间隙2mm
        
        //3 定义标签上的打印和写入对象
        List<MitazoLabelObject> thislabelobjectlist = new ArrayList<>();
        
        //定义文字对象
        MitazoLabelObject thislabelobject01 = new MitazoLabelObject();
        thislabelobject01.objectName = "truetype";  //TrueType文字对象
        thislabelobject01.objectdata = "15693 Test";
        thislabelobject01.Xposition = 5; //距离左边5mm
        thislabelobject01.Yposition = 10; //距离上边10mm
        thislabelobject01.textfont ="Arial";
        thislabelobject01.fontstyle = 1;
        thislabelobject01.fontsize = 12;
        thislabelobjectlist.add(thislabelobject01);
        
        //定义一个RFID标签数据对象
        MitazoLabelObject nfclobject01 = new MitazoLabelObject();
        nfclobject01.objectName = "rfiduhf";  //RFID写入对象
        nfclobject01.RFIDEncodertype = 1;
        nfclobject01.RFIDerrortimes = 1;
        nfclobject01.RFIDDatatype = 0;
        // objectdata is a fixed literal, so every label written by this loop gets the same tag
        // data.
        nfclobject01.objectdata = "12345678"; //写入的数据
        nfclobject01.HFstartblock = 0; //写入内存区的起始block
        thislabelobjectlist.add(nfclobject01);
        
        //4 打印
        PrintUtility printoperate = new PrintUtility();

        // Runs once, for pnum=1; raising the upper bound prints that many labels, all with the
        // same text and tag data.
        for(int pnum=1;pnum<=1;pnum++){
            System.out.println("Printing label "+pnum+"");
            // Checked on every pass, so an error found before a later label stops the loop with
            // break rather than ending main by return.
            if(printoperate.CheckNetPrinterStatus(thisprinter)==false){ //确定打印机没出错
                System.out.println("Printer status error, please check.");
                break;
            }
            byte[] labelcommand = printoperate.CreateLabelCommand(thisprinter,thislabel,thislabelobjectlist);
            // A null command ends main at once without sending anything.
            if(labelcommand == null){
                System.out.println("The generated label data is empty.");
                return;
            }
            printoperate.PrintLabelCommandbyNet(thisprinter,labelcommand);
            // Printed right after the send; this demo does not call WaitPrintProcess, so the
            // message does not mean the printer has finished.
            System.out.println(pnum +" label(s) printed");
            
        }
        
        
    }
}
