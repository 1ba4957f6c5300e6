/*
 * Reads an HF tag UID through a network RFID printer, appends it with the printer's address and
 * the current time to 14443a.txt, then sends a fixed command string to print one label. The while
 * loop runs exactly once: ii starts at 0 and is raised to 1 only after the print finishes, and
 * every failure path returns before that. The printer status is checked before the read, and a
 * failed read feeds a blank label instead of printing. The UID is logged but is not placed in the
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

public class NET_HF_14443A_ReadAndPrint {

    public static void main(String[] args) {
        //打印机IP
        String inputip="192.168.8.192";
        //程序执行时可指定打印机网络IP
        if(args!=null&&args.length>0) {
            // The first argument, if given, replaces the default printer IP.
            inputip=args[0];
        }
        //读取到UID,保存在14443a.txt文件中
        int ii=0;
        while(ii<1){
            //1 设定打印机
            MitazoPrinter thisprinter = new MitazoPrinter();
            thisprinter.printerinterface = PrinterStyle.RFID_NET;
            thisprinter.printerdpi = 300;
            thisprinter.printSpeed = 4; //打印速度
            thisprinter.printDarkness = 10; //打印浓度
            thisprinter.printernetip = inputip;//打印机IP地址
            
            //2 定义标签
            MitazoLabel thislabel = new MitazoLabel();
            thislabel.labelwidth = 40;  //标签纸宽40mm
            thislabel.labelheight = 25; //标签纸高25mm
            thislabel.labelrowgap = 2;   //标签中间间隙2mm

            PrintUtility printoperate = new PrintUtility();

            //3 检测标签机是否正常打印
            if(printoperate.CheckNetPrinterStatus(thisprinter)==false){
                System.out.println("The printer status is abnormal, please check it.");
                return;
            }

            //4 读取高频标签UID信息
            String tagData = printoperate.ReadFromPrinterHFbyNet(thisprinter,0,true);
            // Empty and X0000000 both mean no UID was read; the blank label is fed and the program
            // waits 3 s for it before returning.
            if(tagData.isEmpty() || tagData.equals("X0000000")) {
                 System.out.println("Failed to read the high frequency tag UID.");
                 printoperate.PrintBlankLabelbyNet(thisprinter,thislabel);
                 try {
                    Thread.sleep(3000);
                 } catch (Exception e) {
                 }
                 return;
            }
            
            //保存在txt文件中
            try{
                // Opening with append set to true adds one CRLF-ended line per run instead of
                // overwriting the file.
                BufferedWriter out = new BufferedWriter(new FileWriter("14443a.txt",true));
                //保存时间的代码
                SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");        
                out.write("14443A UID:"+tagData+","+thisprinter.printernetip+","+format.format(new Date())+"\r\n");//写文件: UID、打印机IP地址和时间
                out.close();
            }catch(Exception ex) {
                // A logging failure is reported but does not stop printing.
                System.out.println("Failed to save the 14443A UID log: "+ex.getMessage());
            }
            
            //5 打印数据
            String printcommandstring="";
            try{
                // Each command ends with CRLF, and the whole string is encoded as UTF-8 before it
                // is sent.
                printcommandstring ="I8,1,001\r\n";
                printcommandstring+="S40\r\n";
                printcommandstring+="H10\r\n";
                printcommandstring+="q360\r\n";
                printcommandstring+="Q180,24\r\n";
                printcommandstring+="N\r\n";
                //打印一张标签
                printcommandstring+="PN1,1\r\n";

                byte[] labelcommand = printcommandstring.getBytes("utf-8");
                printoperate.PrintLabelCommandbyNet(thisprinter,labelcommand);

             }catch(Exception e) {
                 // getBytes with a named charset can throw, so encoding and sending share this
                 // handler and return without waiting for the printer.
                 System.out.println("Print failed. Details:"+e.getMessage());;
                 return;
             }
             printoperate.WaitPrintProcess(thisprinter,thislabel);
             
             ii=ii+1;
        }
        return;
    }
    
}
