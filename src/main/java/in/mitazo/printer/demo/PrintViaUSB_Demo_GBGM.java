/*
 * Builds a 75 by 35 asset label with four bold text lines, a QR code and a UHF RFID object, then
 * opens a USB printer through Open with no serial. It prints one label whose first text line, QR
 * data and RFID data all come from the same running serial. Status handling is the same as in the
 * serial-selected USB printing: 0 prints, busy codes poll for ten seconds, peel and pause codes
 * wait, and others break. The objects stay in the list by reference, so changing their objectdata
 * after they are added changes what CreateLabelCommand encodes.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.BarcodeStyle;
import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;
import in.mitazo.printer.UsbUtility.UsbConnection;

import java.util.ArrayList;
import java.util.List;

public class PrintViaUSB_Demo_GBGM {

	public static void main(String[] args) {
		
		// 通过USB口打印标签并写入RFID
		// 使用UsbConnection类发送指令

		// 实例化打印机对象
		MitazoPrinter thisprinter = new MitazoPrinter();
		// 1.设置打印接口为 USB口 打印方式
		thisprinter.printerinterface = PrinterStyle.GBGM_USB;
		// 2. specify Printer DPI
		thisprinter.printerdpi = 300;
		// 3.Specify printing speed, in inches/second.
		// As the maximum speed allowed by different printing ribbons varies, please choose according to the actual situation. Generally, 4.00 is sufficient.

		thisprinter.printSpeed = 4;
		// 4. Specify print darkness level
		thisprinter.printDarkness = 12;
		// == 实例化一个标签对象
		MitazoLabel thislabel = new MitazoLabel();
		// 6. specify Label paper width
		thislabel.labelwidth = 75;
		// 7. Specify Label paper length
		thislabel.labelheight = 35;
		// 8. Specify Gap between two labels
		thislabel.labelrowgap = 2;
		// 实例化标签对象列表
		List<MitazoLabelObject> thislabelobjectlist = new ArrayList<>();

		// 创建静态文本对象
		MitazoLabelObject thislabelobject01 = new MitazoLabelObject();
		// This objectdata is overwritten in the loop with "Asset No.: " plus the serial before any
		// command is built.
		thislabelobject01.objectName = "truetype";
		thislabelobject01.objectdata = "Asset No.: XXXXXXXX";
		thislabelobject01.Xposition = 5;
		thislabelobject01.Yposition = 4;
		thislabelobject01.textfont = "Arial";
		// 0:正常，1:粗体，2:意大利，3:粗体意大利
		thislabelobject01.fontstyle = 1;
		thislabelobject01.fontsize = 10;
		thislabelobjectlist.add(thislabelobject01);
		
		// The text lines step down the label at Y 4, 11, 18.5 and 26, about seven units apart, all
		// at X 5.
		MitazoLabelObject thislabelobject02 = new MitazoLabelObject();
		thislabelobject02.objectName = "truetype";
		thislabelobject02.objectdata = "Asset name: Office desk";
		thislabelobject02.Xposition = 5;
		thislabelobject02.Yposition = 11;
		thislabelobject02.textfont = "Arial";
		thislabelobject02.fontstyle = 1;
		thislabelobject02.fontsize = 10;
		thislabelobjectlist.add(thislabelobject02);
	
		MitazoLabelObject thislabelobject03 = new MitazoLabelObject();
		thislabelobject03.objectName = "truetype";
		thislabelobject03.objectdata = "Location: IT office";
		thislabelobject03.Xposition = 5;
		// The F suffix makes 18.5 a float literal.
		thislabelobject03.Yposition = 18.5F;
		thislabelobject03.textfont = "Arial";
		thislabelobject03.fontstyle = 1;
		thislabelobject03.fontsize = 10;
		thislabelobjectlist.add(thislabelobject03);
		
		MitazoLabelObject thislabelobject04 = new MitazoLabelObject();
		thislabelobject04.objectName = "truetype";
		thislabelobject04.objectdata = "Department: IT";
		thislabelobject04.Xposition = 5;
		thislabelobject04.Yposition = 26;
		thislabelobject04.textfont = "Arial";
		thislabelobject04.fontstyle = 1;
		thislabelobject04.fontsize = 10;
		
		
		thislabelobjectlist.add(thislabelobject04);
		
		// 创建二维码
		MitazoLabelObject thislabelobject05 = new MitazoLabelObject();
		// The "12345678" here is overwritten in the loop with the same string as the first text
		// line, so the QR code and the printed number match.
		thislabelobject05.objectName = "barcode";
		thislabelobject05.objectdata = "12345678";
		
		thislabelobject05.Xposition = 50;
		thislabelobject05.Yposition = 10;
		
		thislabelobject05.barcodekind=BarcodeStyle.QR_Code;
		
		// Placed at X 50, to the right of the text lines that start at X 5.
		thislabelobject05.barcodescale=11;
		thislabelobjectlist.add(thislabelobject05);
		
		//创建RFID内容,需要打印机有RFID写入功能才可以使用
		MitazoLabelObject rfidobject = new MitazoLabelObject();
		// Added to the same list as the printed objects, so the single command array from
		// CreateLabelCommand carries the tag data together with the print content.
		rfidobject.objectName = "rfiduhf";
		rfidobject.objectdata = "12345678";
		//要写入的RFID数据区
		rfidobject.RFIDDatablock = 1;
		//写入类型
		rfidobject.RFIDDatatype = 1;
		//允许错误次数
		rfidobject.RFIDerrortimes = 1;
		//不启用国密编码
		rfidobject.GMenable = false;
		thislabelobjectlist.add(rfidobject);

		/*
		 * 标签内容构建结束 =================================
		 */
	
		// === 8. 测试，如果不存在执行退出程序
		UsbConnection usbConnection = new UsbConnection();

		// A false return ends the program before the status check or the print utility is created.
		if (usbConnection.Open() == false) {
			System.out.println("Failed to connect to the printer, please check.");
			return;
		}		
		// The L suffix is needed because this serial is far beyond the int range. The first label
		// gets "Asset No.: 2203000100020001" in text and QR, and "2203000100020001" in the tag.
		long barcodesn= 2203000100020001L; 
		//实例化打印工具对象
		PrintUtility printoperate = new PrintUtility();
		// === 9. 发送指令
		for (int pnum = 1; pnum <= 1; pnum++) {
			System.out.println("Printing label " + pnum + "");

			// Counts one-second polls while the printer reports 0x04 or 0x01.
			int trytimes = 0;
			// === 10.Check and wait until the printer's status indicates that it's ready
			// to print
			int printerstatuscode = usbConnection.getPrinterStatus();
			// Only zero proceeds straight to updating the objects and building the command.
			if (printerstatuscode == 0) {
				// 正常状态可以打印

			} else if ((printerstatuscode == 0x04) || (printerstatuscode == 0x01)) {
				// 打印机忙，等待就绪
				while (trytimes < 10) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					printerstatuscode = usbConnection.getPrinterStatus();
					// Leaves the poll loop as soon as the code is neither busy value.
					if ((printerstatuscode != 0x04) && (printerstatuscode != 0x01))
						break;
					trytimes = trytimes + 1;
				}
				// Ten polls that all returned a busy code. break leaves the loop and the
				// connection is closed after it.
				if (trytimes >= 10) {
					System.out.println("Printer status error: " + printerstatuscode);
					break;
				}

			} else if (printerstatuscode == 0x60) {// ==剥离，出现等待剥离状态要继续等待
				System.out.println("The peeler is waiting for the label to be removed.");
				// Polls once a second with no upper bound while the code stays 0x60.
				do {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					printerstatuscode = usbConnection.getPrinterStatus();
				} while (printerstatuscode == 0x60);

			} else if (printerstatuscode == 0x58) {// 等待按PAUSE键继续打印
				System.out.println("The printer is paused. Press the printer's \"PAUSE\" key to resume printing.");
				// Polls once a second with no upper bound while the code stays 0x58.
				do {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					printerstatuscode = usbConnection.getPrinterStatus();
				} while (printerstatuscode == 0x58);

			} else if (printerstatuscode == 0x51) {
				System.out.println("Mainboard hardware fault, please contact after-sales service.");
				// Each error branch breaks out of the loop, so Close at the end still runs.
				break;

			} else if (printerstatuscode == 0x52) {
				System.out.println("Ribbon detection error, please check that the ribbon is installed correctly!");
				break;

			} else if (printerstatuscode == 0x53) {
				System.out.println("Label detection error, please check that the labels are installed correctly. After changing to a different label size, run a media calibration manually!");
				break;

			} else if (printerstatuscode == 0x56) {
				System.out.println("Cutter detection error, please check whether the cutter function is enabled!");
				break;

			} else if (printerstatuscode == 0x59) {
				System.out.println("The labels have run out, please load new labels!");
				break;

			} else if (printerstatuscode == 0x5A) {
				System.out.println("RFID tag read/write error!");
				break;

			} else if (printerstatuscode == 0x5B || printerstatuscode == 0x5C) {
				System.out.println("RFID tag signal calibration error!");
				break;

			} else if (printerstatuscode == 0x78) {
				System.out.println("The printer has finished upgrading, please follow the prompts of the upgrade tool.");
				break;
			} else {
				System.out.println("Printer status error: " + printerstatuscode);
				break;
			}
			// A wait above can end on a fault code, which stops printing like the fault branches.
			if (printerstatuscode != 0) {
				System.out.println("Printer status error: " + printerstatuscode);
				break;
			}

			//更新资产编码
			thislabelobject01.objectdata="Asset No.: "+Long.toString(barcodesn);
			//同时更新内容始终保持一致
	        thislabelobject05.objectdata="Asset No.: "+Long.toString(barcodesn);
			//资产编码同时要写入RFID标签
			rfidobject.objectdata=Long.toString(barcodesn);
			
			// 12.Create the label command code
			byte[] labelcommand = printoperate.CreateLabelCommand(thisprinter, thislabel, thislabelobjectlist);
			
			// break leaves the loop, so Close at the end still runs.
			if (labelcommand == null) {
				System.out.println("The generated label data is empty.");
				break; // No print data was generated, so let's terminate the printing.
			}

			// 13.Execute the print label
			usbConnection.write(labelcommand);           
			
			// With the loop bound at 1, only the first serial is used. A larger bound would give
			// label 2 the serial ending in 0002 on all three objects.
			barcodesn=barcodesn+1;
		}
		// Runs after the loop ends normally or through any break, closing the connection opened
		// before it.
		usbConnection.Close();
	}
}
