/*
 * Prints serial-numbered asset labels on a networked UHF RFID printer through the GJB_NET
 * interface, writing the serial into the printed text, into the QR code and into an RFID element.
 * Each loop pass checks printer status, rewrites the three serial-bearing elements in place,
 * builds the command with CreateLabelCommand and sends it with PrintLabelCommandbyNet. It then
 * waits a fixed three seconds before counting the label. The printer address may come from the
 * first argument.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.BarcodeStyle;
import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过局域网连接GJB UHF RFID打印机打印标签示例程序
 */
public class PrintViaNet_Demo_GJB {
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
		thisprinter.printerinterface = PrinterStyle.GJB_NET;
		thisprinter.printerdpi = 300;//打印机分辨率
		thisprinter.printSpeed = 4;//打印速度
		thisprinter.printDarkness = 12;//打印浓度
		thisprinter.printernetip = inputip;//与打印机通信的IP地址
		//标签参数
		MitazoLabel thislabel = new MitazoLabel();
		thislabel.labelwidth = 73;//标签宽度，毫米mm
		thislabel.labelheight = 20;//标签高度，毫米mm
		thislabel.labelrowgap = 2;//标签间隙，毫米mm
		//标签元素，添加所有要打印的标签元素
		List<MitazoLabelObject> thislabelobjectlist = new ArrayList<MitazoLabelObject>();
		//文字
		MitazoLabelObject thislabelobject01 = new MitazoLabelObject();
		thislabelobject01.objectName = "truetype";//truetype为文字
		thislabelobject01.objectdata = "Asset No.: XXXXXXXX";//文本，循环中按序列号修改
		thislabelobject01.Xposition = 5;//左上角X坐标
		thislabelobject01.Yposition = 4;//左上角Y坐标
		thislabelobject01.textfont = "Arial";//文字字体
		thislabelobject01.fontstyle = 1;//字体风格
		thislabelobject01.fontsize = 10;//字体大小
		thislabelobjectlist.add(thislabelobject01);
		//文字
		MitazoLabelObject thislabelobject02 = new MitazoLabelObject();
		thislabelobject02.objectName = "truetype";
		thislabelobject02.objectdata = "Asset name: Office desk";//文字
		thislabelobject02.Xposition = 5;
		thislabelobject02.Yposition = 11;
		thislabelobject02.textfont = "Arial";
		thislabelobject02.fontstyle = 1;
		thislabelobject02.fontsize = 10;
		thislabelobjectlist.add(thislabelobject02);
		//文字
		MitazoLabelObject thislabelobject03 = new MitazoLabelObject();
		thislabelobject03.objectName = "truetype";
		thislabelobject03.objectdata = "Location: IT office";//文字
		thislabelobject03.Xposition = 5;
		thislabelobject03.Yposition = 18.5f;
		thislabelobject03.textfont = "Arial";
		thislabelobject03.fontstyle = 1;
		thislabelobject03.fontsize = 10;
		thislabelobjectlist.add(thislabelobject03);
		//文字
		MitazoLabelObject thislabelobject04 = new MitazoLabelObject();
		thislabelobject04.objectName = "truetype";
		thislabelobject04.objectdata = "Department: IT";//文字
		thislabelobject04.Xposition = 5;
		thislabelobject04.Yposition = 26;
		thislabelobject04.textfont = "Arial";
		thislabelobject04.fontstyle = 1;
		thislabelobject04.fontsize = 10;
		thislabelobjectlist.add(thislabelobject04);
		//二维码
		MitazoLabelObject thislabelobject05 = new MitazoLabelObject();
		thislabelobject05.objectName = "barcode";
		thislabelobject05.objectdata = "12345678";//内容，循环中按序列号修改
		thislabelobject05.Xposition = 50;
		thislabelobject05.Yposition = 10;
		thislabelobject05.barcodekind = BarcodeStyle.QR_Code;
		thislabelobject05.barcodescale = 11;//放大倍数
		thislabelobjectlist.add(thislabelobject05);
		//RFID元素
		MitazoLabelObject rfidobject = new MitazoLabelObject();
		// The rfiduhf element goes into the same list as the printed elements, so one
		// CreateLabelCommand call builds the command from both print and RFID content.
		rfidobject.objectName = "rfiduhf";
		rfidobject.objectdata = "12345678";//RFID内容，循环中按序列号修改
		rfidobject.RFIDDatablock = 1;//写入哪个数据区域
		rfidobject.RFIDDatatype = 1;//写入内容的格式
		rfidobject.RFIDerrortimes = 1;//写入失败标记数量
		rfidobject.GMenable = false;//是否启用GM
		thislabelobjectlist.add(rfidobject);
		//创建工具类对象
		long barcodesn=220600030001L;//起始序列号
		int printnumber = 1;//打印数量
		PrintUtility printoperate = new PrintUtility();
		for(int pnum=1;pnum<=printnumber;pnum++) {
			System.out.println("Printing label "+pnum+"");
			// A failed status check ends the program before any command is built for that label.
			if(!printoperate.CheckNetPrinterStatus(thisprinter)) {
				System.out.println("Printer status error, please check.");
				return;
			}
			thislabelobject01.objectdata = "Asset No.: "+Long.toString(barcodesn);//修改序列号信息，下同
			thislabelobject05.objectdata = "Asset No.: "+Long.toString(barcodesn);
			// Unlike the printed text and the QR content, the RFID data gets only Long.toString of
			// the serial, with no "Asset No.: " prefix.
			rfidobject.objectdata = Long.toString(barcodesn);
			//创建标签
			byte[] labelcommand = printoperate.CreateLabelCommand(thisprinter, thislabel, thislabelobjectlist);
			// A null command stops the whole run, not just this label.
			if(labelcommand==null) {
				System.out.println("The generated label data is empty.");
				return;
			}
			printoperate.PrintLabelCommandbyNet(thisprinter, labelcommand);
			// The three-second pause comes after each send and before the next status check, so a
			// run of n labels takes at least 3n seconds.
			Thread.sleep(3000);//延时等待
			System.out.println(pnum+" label(s) printed");
			barcodesn += 1;
		}
	}
}
