/*
 * Reads an HF tag UID through a network RFID printer, then prints a label showing that UID and
 * writes fixed data into the tag from block 0. The single loop pass checks the printer status,
 * reads, builds the text and RFID objects, checks the status again, builds the command, sends it
 * and waits for the printer to finish. A failed read feeds a blank label and leaves the loop
 * without printing. Only the text uses the read UID; the written data is the same literal on every
 * label.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;

import java.util.ArrayList;
import java.util.List;

//NET_HF_15693_ReadAndWriteAndPrint
//This sample shows how to read, write, and print an HF RFID/NFC 15693 tag.
public class NET_HF_15693_ReadAndWriteAndPrint {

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
        
        //4 打印
        PrintUtility printoperate = new PrintUtility();

        for(int pnum=1;pnum<=1;pnum++){
            
            // This first check guards the read; break ends the loop and main returns normally.
            if(printoperate.CheckNetPrinterStatus(thisprinter)==false){ //确定打印机没出错
                System.out.println("Printer status error, please check.");
                break;
            }
            
            String tagData = printoperate.ReadFromPrinterHFbyNet(thisprinter,0,false);  //读取标签UID, 返回X0000000表示读取失败
            // Empty or X0000000 means no UID was read, so the pass is abandoned after the blank
            // label has had 3 s to feed.
            if(tagData.isEmpty() || tagData.equals("X0000000")) {
                System.out.println("No tag data was read.");
                printoperate.PrintBlankLabelbyNet(thisprinter,thislabel);
                try {
                   Thread.sleep(3000);    //等待空白标签走纸
                } catch (Exception e) {
                }
                break;//取消这次打印
            }
            
            //定义需要的打印和写入对象
            List<MitazoLabelObject> thislabelobjectlist = new ArrayList<>();
            
            //定义文字对象
            MitazoLabelObject thislabelobject01 = new MitazoLabelObject();
            thislabelobject01.objectName = "truetype";  //TrueType文字对象
            // A read returning ABC123 prints as 15693 UID:ABC123.
            thislabelobject01.objectdata = "15693 UID:" + tagData;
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
            // This literal is written whatever UID was read above.
            nfclobject01.objectdata = "12345678"; //写入的数据
            nfclobject01.HFstartblock = 0; //写入内存区的起始block
            thislabelobjectlist.add(nfclobject01);
            
            System.out.println("Printing label "+pnum+"");
            //检测打印机状态
            if(printoperate.CheckNetPrinterStatus(thisprinter)==false){
                System.out.println("Printer status error, please check.");
                break;
            }
            //编写打印指令
            byte[] labelcommand = printoperate.CreateLabelCommand(thisprinter,thislabel,thislabelobjectlist);
            if(labelcommand == null){
                System.out.println("The generated label data is empty.");
                return;
            }
            //发送打印命令
            printoperate.PrintLabelCommandbyNet(thisprinter,labelcommand);
            
            // Waits for the printer to finish, so the count message follows the actual print.
            printoperate.WaitPrintProcess(thisprinter,thislabel);
            
            System.out.println(pnum +" label(s) printed");
        }
    }
}
