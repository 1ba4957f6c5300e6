/*
 * Prints one 60 x 40 label through the operating system driver, made of a heading, the encoded
 * text as a readable line, and a GM code carrying that same text. Printer settings, label size and
 * the element list are built and passed to PrintUtility.CreateLabelCommand, and the resulting
 * bytes go to SendToPrinterbyDriver under the same printer name.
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
 * 通过操作系统驱动打印GM码标签示例程序
 */
public class PrintViaDriver_Demo_GM {
	public static void main(String[] args) {
		//打印机驱动名称
		String printername="Default";
		String inputdata="GM code test-0123456789Abc";//条码内容
		//程序执行时可指定打印机名称和条码内容
		if(args!=null&&args.length>1) {
			printername=args[0];
			inputdata=args[1];
		}
		//设置打印机参数
		MitazoPrinter thisprinter = new MitazoPrinter();
		thisprinter.printerinterface = PrinterStyle.DRIVER;
		thisprinter.printername = printername;
		thisprinter.printerdpi = 300;//打印机分辨率
		thisprinter.printSpeed = 4;//打印速度
		thisprinter.printDarkness = 10;//打印浓度
		thisprinter.labelhavegap = true;//标签是否有间隙
		//标签参数
		MitazoLabel thislabel = new MitazoLabel();
		thislabel.labelwidth = 60;//标签宽度，毫米mm
		thislabel.labelheight = 40;//标签高度，毫米mm
		thislabel.labelrowgap = 2;//标签间隙，毫米mm
		//标签元素，添加所有要打印的标签元素
		List<MitazoLabelObject> thislabelobjectlist = new ArrayList<MitazoLabelObject>();
		//文字
		MitazoLabelObject thislabelobject01 = new MitazoLabelObject();
		thislabelobject01.objectName = "truetype";//truetype为文字
		thislabelobject01.objectdata = "GM code print test, barcode content: ";//文本
		thislabelobject01.Xposition = 5;//左上角X坐标
		thislabelobject01.Yposition = 4;//左上角Y坐标
		thislabelobject01.textfont = "Arial";//文字字体
		thislabelobject01.fontstyle = 1;//字体风格
		thislabelobject01.fontsize = 12;//字体大小
		thislabelobjectlist.add(thislabelobject01);
		//文字
		MitazoLabelObject thislabelobject02 = new MitazoLabelObject();
		thislabelobject02.objectName = "truetype";
		// The readable line and the GM code both take inputdata, so they always show the same
		// content, whether it is the default or the second argument.
		thislabelobject02.objectdata = inputdata;//文本
		thislabelobject02.Xposition = 5;
		thislabelobject02.Yposition = 10;
		thislabelobject02.textfont = "Arial";
		thislabelobject02.fontstyle = 1;
		thislabelobject02.fontsize = 10;
		thislabelobjectlist.add(thislabelobject02);
		//GM码
		MitazoLabelObject barcode01 = new MitazoLabelObject();
		barcode01.objectName = "barcode";
		barcode01.objectdata = inputdata;
		barcode01.Xposition = 10;
		// The GM code starts at Y 15, below the data line at Y 10, and is indented to X 10 from
		// the text column at X 5.
		barcode01.Yposition = 15;
		barcode01.barcodekind = BarcodeStyle.GM_Code;
		barcode01.barcodescale = 6;//放大倍数
		thislabelobjectlist.add(barcode01);
		//创建工具类对象
		PrintUtility printoperate = new PrintUtility();
		//创建标签
		byte[] labelcommandbytes = printoperate.CreateLabelCommand(thisprinter, thislabel, thislabelobjectlist);
		//打印
		if(labelcommandbytes!=null&&labelcommandbytes.length>0) {
			// The driver send happens only for a non-null, non-empty command; otherwise the
			// program ends with no output.
			printoperate.SendToPrinterbyDriver(labelcommandbytes, thisprinter.printername);
		}
	}
}
