/*
 * Reads an NFC tag UID through a network RFID printer, appends it with the printer's address and
 * the current time to nfc.txt, and then prints one label from a fixed command string. Each step
 * depends on the one before: a bad printer status ends main before the read, and a failed read
 * feeds a blank label and ends main before logging. The while loop body runs once, since ii
 * becomes 1 only after WaitPrintProcess returns. The UID goes only into the log file, not into the
 * printed commands.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

//NET_HF_NFC_ReadAndPrint
//This sample shows how to read an NFC 13.56MHz tag UID, log it to a file and print a label.
public class NET_HF_NFC_ReadAndPrint {
    
    public static void main(String[] args){
        //打印机IP
        String inputip="192.168.8.191";
        //程序执行时可指定打印机网络IP
        if(args!=null&&args.length>0) {
            // The first argument, if given, replaces the default printer IP.
            inputip=args[0];
        }
        int ii=0;
        while(ii<1){
            //1 设定打印机
            MitazoPrinter thisprinter = new MitazoPrinter();
            thisprinter.printerinterface = PrinterStyle.RFID_NET;
            thisprinter.printerdpi = 300;
            thisprinter.printSpeed = 4; //打印速度
            thisprinter.printDarkness = 10; //打印浓度
            thisprinter.printernetip = inputip;
            
            //2 定义标签
            MitazoLabel thislabel = new MitazoLabel();
            thislabel.labelwidth = 30;  //标签纸宽30mm
            thislabel.labelheight = 15; //标签纸高15mm
            thislabel.labelrowgap = 2;   //标签中间间隙2mm
            
            PrintUtility printoperate = new PrintUtility();

            //4 检测标签机是否正常打印
            if(printoperate.CheckNetPrinterStatus(thisprinter)==false){
                System.out.println("The printer status is abnormal, please check it.");
                return;
            }

            //5 读取高频标签UID信息
            String tagData = printoperate.ReadFromPrinterHFbyNet(thisprinter,0,true);
            // An empty string and X0000000 are both treated as a failed read.
            if(tagData.isEmpty() || tagData.equals("X0000000")) {
                System.out.println("Failed to read the high frequency tag UID.");
                printoperate.PrintBlankLabelbyNet(thisprinter,thislabel);
                try {
                    // Gives the blank label 3 s to feed before main returns; an interrupted sleep
                    // is ignored.
                    Thread.sleep(3000);
                 } catch (Exception e) {
                 }
                 return;
            }   //取消
            
            //保存在txt文件中
            try{
                // Append mode keeps earlier lines, so repeated runs build up one line per UID.
                BufferedWriter out = new BufferedWriter(new FileWriter("nfc.txt",true));
                SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");        
                out.write("NFC UID:"+tagData+","+thisprinter.printernetip+","+format.format(new Date())+"\r\n");//写文件: UID、打印机IP地址和时间
                out.close();
            }catch(Exception ex) {
                // A logging error only prints a message; the label is still printed.
                System.out.println("Failed to save the NFC UID log: "+ex.getMessage());
            }
            
            //6 打印数据
            String printcommandstring="";
            try{
                printcommandstring ="I8,1,001\r\n";
                printcommandstring+="S40\r\n";
                printcommandstring+="H10\r\n";
                printcommandstring+="q360\r\n";
                printcommandstring+="Q180,24\r\n";
                printcommandstring+="N\r\n";
                //打印一张标签
                printcommandstring+="PN1,1\r\n";
                // Encoding with a charset name can throw, which is why building and sending share
                // this try block.
                byte[] labelcommand = printcommandstring.getBytes("utf-8");
                printoperate.PrintLabelCommandbyNet(thisprinter,labelcommand);
            }catch(Exception e) {
                System.out.println("Print failed. Details:"+e.getMessage());;
                return;
            }
            // Blocks until printing ends; only then is ii raised and the loop left.
            printoperate.WaitPrintProcess(thisprinter,thislabel);
            
            ii=ii+1;
        }
        
        return;
    }
    
}
