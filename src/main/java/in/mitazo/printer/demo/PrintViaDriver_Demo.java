/*
 * Builds one 100 x 50 label from four text lines, a QR code, a Code 128 barcode with its own
 * caption and a border rectangle, turns it into printer command bytes, and hands them to the
 * operating system printer driver. An MitazoPrinter holds the driver settings, an MitazoLabel
 * holds the page size, and a list of MitazoLabelObject elements holds the content. All three go
 * to PrintUtility.CreateLabelCommand, and the byte array it returns is passed to
 * SendToPrinterbyDriver together with the same printer name.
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
 * 通过操作系统驱动打印标签示例程序
 */
public class PrintViaDriver_Demo {
	public static void main(String[] args) {
		//打印机驱动名称
		String printername="Default";
		//程序执行时可指定打印机名称
		if(args!=null&&args.length>0) {
			// The first command-line argument, if given, replaces the default driver name, and any
			// further arguments are ignored.
			printername=args[0];
		}
		//设置打印机参数
		MitazoPrinter thisprinter = new MitazoPrinter();
		// With the DRIVER interface, the name set on the next line is the one later handed to
		// SendToPrinterbyDriver.
		thisprinter.printerinterface = PrinterStyle.DRIVER;
		thisprinter.printername = printername;
		thisprinter.printerdpi = 300;//打印机分辨率
		thisprinter.printSpeed = 4;//打印速度
		thisprinter.printDarkness = 10;//打印浓度
		thisprinter.labelhavegap = true;//标签是否有间隙
		thisprinter.pageDirection = 1;//页面方向
		//标签参数
		MitazoLabel thislabel = new MitazoLabel();
		thislabel.labelwidth = 100;//标签宽度，毫米mm
		thislabel.labelheight = 50;//标签高度，毫米mm
		thislabel.labelrowgap = 2;//标签间隙，毫米mm
		//标签元素，添加所有要打印的标签元素
		List<MitazoLabelObject> thislabelobjectlist = new ArrayList<MitazoLabelObject>();
		//文字
		MitazoLabelObject thislabelobject01 = new MitazoLabelObject();
		thislabelobject01.objectName = "truetype";//truetype为文字
		thislabelobject01.objectdata = "Asset No.: XXXXXXXX";//文本
		thislabelobject01.Xposition = 5;//左上角X坐标
		// The four text rows share X 5 and step down in Y from 4 to 11, 18.5 and 26, so any added
		// row must keep clear of these bands.
		thislabelobject01.Yposition = 4;//左上角Y坐标
		thislabelobject01.textfont = "Arial";//文字字体
		thislabelobject01.fontstyle = 1;//字体风格
		thislabelobject01.fontsize = 10;//字体大小
		thislabelobjectlist.add(thislabelobject01);
		//文字
		MitazoLabelObject thislabelobject02 = new MitazoLabelObject();
		thislabelobject02.objectName = "truetype";
		thislabelobject02.objectdata = "Asset name: Office desk";//文本
		thislabelobject02.Xposition = 5;
		thislabelobject02.Yposition = 11;
		thislabelobject02.textfont = "Arial";
		thislabelobject02.fontstyle = 1;
		thislabelobject02.fontsize = 10;
		thislabelobjectlist.add(thislabelobject02);
		//文字
		MitazoLabelObject thislabelobject03 = new MitazoLabelObject();
		thislabelobject03.objectName = "truetype";
		thislabelobject03.objectdata = "Location: IT office";//文本
		thislabelobject03.Xposition = 5;
		thislabelobject03.Yposition = 18.5f;
		thislabelobject03.textfont = "Arial";
		thislabelobject03.fontstyle = 1;
		thislabelobject03.fontsize = 10;
		thislabelobjectlist.add(thislabelobject03);
		//文字
		MitazoLabelObject thislabelobject04 = new MitazoLabelObject();
		thislabelobject04.objectName = "truetype";
		thislabelobject04.objectdata = "Department: IT";//文本
		thislabelobject04.Xposition = 5;
		thislabelobject04.Yposition = 26;
		thislabelobject04.textfont = "Arial";
		thislabelobject04.fontstyle = 1;
		thislabelobject04.fontsize = 10;
		thislabelobjectlist.add(thislabelobject04);
		//二维码
		MitazoLabelObject barcode02 = new MitazoLabelObject();
		barcode02.objectName = "barcode";
		barcode02.objectdata = "12345678";
		barcode02.Xposition = 55;
		barcode02.Yposition = 18;
		barcode02.barcodekind = BarcodeStyle.QR_Code;
		barcode02.barcodescale = 6;//放大倍数
		thislabelobjectlist.add(barcode02);
		//矩形，标签边框
		MitazoLabelObject rectangle01 = new MitazoLabelObject();
		rectangle01.objectName = "rectangle";
		rectangle01.startXposition = 1;//起点X坐标
		rectangle01.startYposition = 1;//起点Y坐标
		// The border runs from (1,1) to (labelwidth-2, labelheight-2), which is (98, 48) here, so
		// it follows the label size if that is changed above.
		rectangle01.endXposition = thislabel.labelwidth-2;//终点X坐标
		rectangle01.endYposition = thislabel.labelheight-2;//终点Y坐标
		rectangle01.lineWidth = 0.5f;//线宽
		thislabelobjectlist.add(rectangle01);
		//一维码
		MitazoLabelObject barcode01 = new MitazoLabelObject();
		barcode01.objectName = "barcode";
		barcode01.objectdata = "12345678";
		barcode01.Xposition = 50;
		barcode01.Yposition = 10;
		barcode01.barcodekind = BarcodeStyle.Code_128_Auto;
		barcode01.barcodescale = 3;//放大倍数
		barcode01.barcodeheight = 4;//条码高度
		barcode01.textposition = 2;//条码文本的位置
		thislabelobjectlist.add(barcode01);
		//文字，条码文本
		MitazoLabelObject barcodetext01 = new MitazoLabelObject();
		barcodetext01.objectName = "truetype";
		barcodetext01.objectdata = "12345678";
		barcodetext01.Xposition = 55;
		// Y 14 is the 1D barcode's Yposition 10 plus its barcodeheight 4, and X 55 matches the QR
		// code's X, so this caption sits directly under the bars and must move with barcode01.
		barcodetext01.Yposition = 14;
		barcodetext01.textfont = "Arial";
		barcodetext01.fontstyle = 0;
		barcodetext01.fontsize = 7;
		thislabelobjectlist.add(barcodetext01);
		//创建工具类对象
		PrintUtility printoperate = new PrintUtility();
		//创建标签
		byte[] labelcommandbytes = printoperate.CreateLabelCommand(thisprinter, thislabel, thislabelobjectlist);
		//打印
		if(labelcommandbytes!=null&&labelcommandbytes.length>0) {
			printoperate.SendToPrinterbyDriver(labelcommandbytes, thisprinter.printername);
		}

	}
}
