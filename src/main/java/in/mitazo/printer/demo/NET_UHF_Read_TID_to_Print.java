/*
 * Reads a UHF tag through a network RFID printer and prints the read string as the only content of
 * the label, without writing to the tag. The printer address may come from the first argument.
 * Within a single pass the status is checked, up to two reads are tried, a text object is built
 * from the result, and the command is created, sent and waited on. Any failure returns from main,
 * so at most one label is printed.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;

import java.util.ArrayList;
import java.util.List;

//NET_UHF_Read_TID_to_Print
//This sample shows how to read UHF tags TID, and print TID only.(Sorry,single printing only)
public class NET_UHF_Read_TID_to_Print {

    public static void main(String[] args) {
        //打印机的IP地址,可由第一个参数传入(默认192.168.8.180)
        String inputip = "192.168.8.180";
        // With no arguments the default address is kept; extra arguments are ignored.
        if(args != null){
            if(args.length > 0){
                inputip = args[0];
            }
        }

        //1 设定打印机
        MitazoPrinter thisprinter = new MitazoPrinter();
        thisprinter.printerinterface = PrinterStyle.RFID_NET;
        thisprinter.printerdpi = 300;
        thisprinter.printSpeed = 4; //打印速度
        thisprinter.printDarkness = 12; //打印浓度
        thisprinter.printernetip = inputip;
        
        //2 定义标签
        MitazoLabel thislabel = new MitazoLabel();
        thislabel.labelwidth = 70;  //标签纸宽70mm
        thislabel.labelheight = 30; //标签纸高30mm
        thislabel.labelrowgap = 2;   //标签中间间隙2mm  

        //3 检测标签机是否正常打印
        PrintUtility printoperate = new PrintUtility();
        // The loop body runs once, for ii=0.
        for(int ii=0;ii<1;ii++){
            if(printoperate.CheckNetPrinterStatus(thisprinter)==false){ //确定打印机没出错
                System.out.println("The printer status is abnormal, please check it.");
                return;
            }
            
            //读取UHF标签TID,最多尝试2次
            String tagData = "";
            // Tries read 0 and read 1. Example: read 0 returns X0000000, a blank label is fed and
            // 3 s pass; read 1 returns data and the loop breaks. A blank label is also fed after a
            // failed last read.
            for(int readtrytimes=0;readtrytimes<2;readtrytimes++){
                tagData = printoperate.ReadFromPrinterUHFbyNet(thisprinter,0,false);//UHF读取标签TID
                if(!tagData.isEmpty() && !tagData.equals("X0000000")){
                    break;//读取成功
                }
                System.out.println("Failed to read the UHF tag TID. readtrytimes="+readtrytimes);
                printoperate.PrintBlankLabelbyNet(thisprinter,thislabel);
                //等待空白标签走纸
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                }
            }
            // The result is tested again because the retry loop ends the same way whether the last
            // read succeeded or not.
            if(tagData.isEmpty()||tagData.equals("X0000000")){
                System.out.println("Failed to read the UHF tag TID after retries, exit.");
                return;//取消
            }
            
            //开始打印标签
            List<MitazoLabelObject> thislabelobjectlist = new ArrayList<>();

            //定义文字对象
            MitazoLabelObject thislabelobject01 = new MitazoLabelObject();
            thislabelobject01.objectName = "truetype";  //TrueType文字对象
            // The read string is printed as it is, with no prefix.
            thislabelobject01.objectdata = tagData;   //读取到的TID
            thislabelobject01.Xposition = 5; //距离左边5mm
            thislabelobject01.Yposition = 8; //距离上边8mm
            thislabelobject01.textfont ="Arial";
            thislabelobject01.fontstyle = 0;
            thislabelobject01.fontsize = 10;
            thislabelobjectlist.add(thislabelobject01);
        
            try{
                //编写打印指令
                byte[] labelcommand = printoperate.CreateLabelCommand(thisprinter,thislabel,thislabelobjectlist);
                if(labelcommand == null){
                    System.out.println("The generated label data is empty.");
                    return;
                }

                //发送打印命令
                printoperate.PrintLabelCommandbyNet(thisprinter,labelcommand);
                
            }catch(Exception e){
                // An exception from building or sending ends main before WaitPrintProcess.
                System.out.println("Print failed. Details:"+e.getMessage());;
                return;
            }
            //等待打印完成
            printoperate.WaitPrintProcess(thisprinter,thislabel);
        }
    }
    
}
