/*
 * Prints one UHF RFID label over the network, with six text lines in two columns plus an RFID
 * element whose data is part of the same print job. Before printing, it queries the printer's
 * resolution and name by IP; a positive resolution replaces the preset 300 in thisprinter, which
 * CreateLabelCommand then receives. Each loop pass checks status, builds the command, sends it
 * with PrintLabelCommandbyNet and calls WaitPrintProcess before reporting the label as printed.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过局域网连接RFID打印机打印UHF标签示例程序
 */
public class PrintViaNet_Demo_UHF {
	public static void main(String[] args) throws InterruptedException {
		//打印机IP
		String inputip="192.168.8.180";
		//程序执行时可指定打印机网络IP
		if(args!=null&&args.length>0) {
			// The first argument, if given, replaces the default printer IP.
			inputip=args[0];
		}
		//设置打印机参数
		MitazoPrinter thisprinter = new MitazoPrinter();
		thisprinter.printerinterface = PrinterStyle.RFID_NET;
		thisprinter.printerdpi = 300;//打印机分辨率
		thisprinter.printSpeed = 4;//打印速度
		thisprinter.printDarkness = 12;//打印浓度
		thisprinter.printernetip = inputip;//与打印机通信的IP地址
		thisprinter.labelhavegap = true;//标签是否有间隙
		//标签参数
		MitazoLabel thislabel = new MitazoLabel();
		thislabel.labelwidth = 90;//标签宽度，毫米mm
		thislabel.labelheight = 50;//标签高度，毫米mm
		thislabel.labelrowgap = 2;//标签间隙，毫米mm
		thislabel.topoffset = 0;//标签顶部偏移，毫米mm
		//标签元素，添加所有要打印的标签元素
		List<MitazoLabelObject> thislabelobjectlist = new ArrayList<MitazoLabelObject>();
		//文字
		MitazoLabelObject thislabelobject01 = new MitazoLabelObject();
		thislabelobject01.objectName = "truetype";//truetype为文字
		thislabelobject01.objectdata = "Name: Sample item";//文本
		thislabelobject01.Xposition = 5;//左上角X坐标
		thislabelobject01.Yposition = 4;//左上角Y坐标
		thislabelobject01.textfont = "Arial";//文字字体
		thislabelobject01.fontstyle = 0;//字体风格
		thislabelobject01.fontsize = 12;//字体大小
		thislabelobjectlist.add(thislabelobject01);
		//文字
		MitazoLabelObject thislabelobject02 = new MitazoLabelObject();
		thislabelobject02.objectName = "truetype";
		thislabelobject02.objectdata = "Grade: Premium, 20 pcs";//文本
		thislabelobject02.Xposition = 5;
		thislabelobject02.Yposition = 11;
		thislabelobject02.textfont = "Arial";
		thislabelobject02.fontstyle = 0;
		thislabelobject02.fontsize = 12;
		thislabelobjectlist.add(thislabelobject02);
		//文字
		MitazoLabelObject thislabelobject03 = new MitazoLabelObject();
		thislabelobject03.objectName = "truetype";
		thislabelobject03.objectdata = "Quantity: 10 kg/bag";//文本
		thislabelobject03.Xposition = 5;
		thislabelobject03.Yposition = 18.5f;
		thislabelobject03.textfont = "Arial";
		thislabelobject03.fontstyle = 0;
		thislabelobject03.fontsize = 12;
		thislabelobjectlist.add(thislabelobject03);
		//文字
		MitazoLabelObject thislabelobject04 = new MitazoLabelObject();
		thislabelobject04.objectName = "truetype";
		thislabelobject04.objectdata = "Receipt No.: TH2209270001";//文本
		// The right column starts at X 45 and reuses the left column's Y rows 4, 11 and 18.5, so
		// text in the left column must end before X 45 or it runs into this one.
		thislabelobject04.Xposition = 45;
		thislabelobject04.Yposition = 4;
		thislabelobject04.textfont = "Arial";
		thislabelobject04.fontstyle = 0;
		thislabelobject04.fontsize = 12;
		thislabelobjectlist.add(thislabelobject04);
		//文字
		MitazoLabelObject thislabelobject05 = new MitazoLabelObject();
		thislabelobject05.objectName = "truetype";
		thislabelobject05.objectdata = "Label ID: BQ2207270002";//文本
		// texttextalign and texttextvalign are set only on this element, and the other elements
		// keep whatever MitazoLabelObject gives them by default.
		thislabelobject05.texttextalign = 0;//文字左右对齐方式
		thislabelobject05.texttextvalign = 0;//文字上下对齐方式
		thislabelobject05.Xposition = 45;
		thislabelobject05.Yposition = 11;
		thislabelobject05.textfont = "Arial";
		thislabelobject05.fontstyle = 0;
		thislabelobject05.fontsize = 12;
		thislabelobjectlist.add(thislabelobject05);
		//文字
		MitazoLabelObject thislabelobject06 = new MitazoLabelObject();
		thislabelobject06.objectName = "truetype";
		thislabelobject06.objectdata = "Origin: India";//文本
		thislabelobject06.Xposition = 45;
		thislabelobject06.Yposition = 18.5f;
		thislabelobject06.textfont = "Arial";
		thislabelobject06.fontstyle = 0;
		thislabelobject06.fontsize = 12;
		thislabelobjectlist.add(thislabelobject06);
		//RFID元素
		MitazoLabelObject thislabelobject07 = new MitazoLabelObject();
		thislabelobject07.objectName = "rfiduhf";
		thislabelobject07.objectdata = "77778888";//RFID内容
		// Nothing in the loop changes this element, so a larger printnumber writes the same RFID
		// data on every pass.
		thislabelobject07.RFIDDatablock = 0;//写入哪个数据区域
		thislabelobject07.RFIDDatatype = 1;//写入内容的格式
		thislabelobject07.RFIDerrortimes = 1;//写入失败标记数量
		thislabelobjectlist.add(thislabelobject07);
		//创建工具类对象
		PrintUtility printoperate = new PrintUtility();
		//读取打印机分辨率，读取成功时使用该值
		int printerdpi=printoperate.GetPrinterDPIbyNet(thisprinter.printernetip);
		if(printerdpi>0) {
			thisprinter.printerdpi = printerdpi;
			System.out.println("Printer resolution: "+printerdpi);
		}
		//获取打印机名称
		String printername=printoperate.GetPrinterNamebyNet(thisprinter.printernetip);
		System.out.println("Printer name: "+printername);
		int printnumber = 1;//打印数量
		for(int pnum=1;pnum<=printnumber;pnum++) {
			System.out.println("Printing label "+pnum+"");
			// Status is checked before every label, and on failure the program returns without
			// building a command.
			if(!printoperate.CheckNetPrinterStatus(thisprinter)) {
				System.out.println("Printer status error, please check.");
				return;
			}
			//创建标签
			byte[] labelcommand = printoperate.CreateLabelCommand(thisprinter, thislabel, thislabelobjectlist);
			if(labelcommand==null) {
				System.out.println("The generated label data is empty.");
				return;
			}
			printoperate.PrintLabelCommandbyNet(thisprinter, labelcommand);
			// WaitPrintProcess is called after every send, so the printed count and the next
			// status check happen only once it returns.
			printoperate.WaitPrintProcess(thisprinter, thislabel);//等待打印完成
			System.out.println(pnum+" label(s) printed");
		}
	}
}
