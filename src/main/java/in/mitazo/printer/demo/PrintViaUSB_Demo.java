/*
 * Builds a 104 by 75 label in code with one TrueType text line and two barcodes, a GM code and a
 * Hanxin code. It opens a USB printer selected by its mainboard serial, checks the status and
 * writes the generated command bytes. Status 0 prints at once, and 0x04 or 0x01 is polled for up
 * to ten seconds. 0x60 and 0x58 are waited out after a message; every other code prints a message
 * and breaks out of the loop, so the connection is still closed. The loop runs a single pass.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.BarcodeStyle;
import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;
import in.mitazo.printer.UsbUtility.PrinterNotFoundException;
import in.mitazo.printer.UsbUtility.UsbConnection;

import java.util.ArrayList;
import java.util.List;

public class PrintViaUSB_Demo {

	public static void main(String[] args) {
		
		//通过USB口打印标签
		//使用UsbConnection类发送指令
		
		//实例化打印机对象
		MitazoPrinter thisprinter = new MitazoPrinter();		
		//1.设置打印接口为 USB口 打印方式
		thisprinter.printerinterface = PrinterStyle.USB;
		// 2. specify Printer DPI
		thisprinter.printerdpi = 300;	
		 // 3.Specify printing speed, in inches/second.
		//As the maximum speed allowed by different printing ribbons varies, please choose according to the actual situation. Generally, 4.00 is sufficient.
		
		thisprinter.printSpeed = 4;
		// 4. Specify print darkness level
		thisprinter.printDarkness = 12;
		//== 5. Specify printer mainboard number
		thisprinter.printermbsn = "1280317260";
		//==实例化一个标签对象
		MitazoLabel thislabel = new MitazoLabel();
		// 6. specify Label paper width
		thislabel.labelwidth = 104;
		// 7. Specify Label paper length
		thislabel.labelheight = 75;
		// 8. Specify Gap between two labels
		thislabel.labelrowgap = 2;		
		//实例化标签对象列表
		List<MitazoLabelObject> thislabelobjectlist = new ArrayList<>();
	
		//文本对象
		MitazoLabelObject thislabelobject08 = new MitazoLabelObject();
		// objectName selects how the object is drawn. This one uses the text and font fields,
		// while the barcode objects below use barcodekind and barcodescale instead.
		thislabelobject08.objectName = "truetype";
		thislabelobject08.objectdata = "12345678";
		thislabelobject08.Xposition = 5;		
		thislabelobject08.Yposition=5;
		thislabelobject08.textfont = "Arial";
		//0:正常，1:粗体，2:意大利，3:粗体意大利
		thislabelobject08.fontstyle = 0;
		thislabelobject08.fontsize = 10;
		thislabelobjectlist.add(thislabelobject08);
		
		//GM码
		MitazoLabelObject thislabelobject04 = new MitazoLabelObject();
		// Its data mixes letters, spaces and digits, and it sets charencoding to 1. The
		// digits-only Hanxin object below uses 0, which its comment gives as numeric mode.
		thislabelobject04.objectName = "barcode";
		thislabelobject04.objectdata = "GM code test-20260522";
		thislabelobject04.Xposition = 50;		
		thislabelobject04.Yposition=15;
		thislabelobject04.barcodekind=BarcodeStyle.GM_Code;
		thislabelobject04.charencoding=1;
		thislabelobject04.barcodescale=6;
		thislabelobjectlist.add(thislabelobject04);
		
		
		//测试汉信码
		MitazoLabelObject thislabelobject05 = new MitazoLabelObject();
		thislabelobject05.objectName = "barcode";
		thislabelobject05.objectdata = "0123456789";
		thislabelobject05.Xposition = 25;		
		thislabelobject05.Yposition=15;
		thislabelobject05.barcodekind=BarcodeStyle.Hanxin;
		//1：字节模式，0：数字模式
		thislabelobject05.charencoding=0;
		//如果是汉信码，有四种纠错等级选择，0：7%（默认）；1；15%；2：25%；3：30%
		thislabelobject05.errorcorrection=0;
		thislabelobject05.qrversion=0;
		
		thislabelobject05.barcodescale=6;
		thislabelobjectlist.add(thislabelobject05);
		
		/* 标签内容构建结束 =================================*/

		
		//==7.实例化标签更新下位机对象
		PrintUtility printoperate = new PrintUtility();
		
		//=== 8. 测试，如果不存在执行退出程序		
		UsbConnection usbConnection = new UsbConnection();

		// A false return and a PrinterNotFoundException both end the program before any status
		// query; the exception's own message is printed.
		try {
			//打开指定主板序列号的打印机
			if(usbConnection.Open(thisprinter.printermbsn)==false) {
				System.out.println("Failed to connect to the printer, please check.");
				return;
			}
		} catch (PrinterNotFoundException ex) {
			System.out.println(ex.getMessage());
			return;
		}
		
		// Incremented after each write, so 210900030001 becomes 210900030002 after the first
		// label.
		long barcodesn= 210900030001L;
		//=== 9. 发送指令
		for(int pnum=1;pnum<=1;pnum++) {
			System.out.println("Printing label " + pnum + "");
			
			// Counts one-second polls while the printer reports one of the busy codes.
			int trytimes=0;
			//=== 10.Check and wait until the printer's status indicates that it's ready
			// to print
			int printerstatuscode = usbConnection.getPrinterStatus();
			// Zero is the only code that goes straight on to building the label.
			if (printerstatuscode == 0) {
				//正常状态可以打印

			} else if ((printerstatuscode == 0x04) || (printerstatuscode == 0x01)) {
				// 打印机忙，等待就绪
				while (trytimes < 10) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					printerstatuscode = usbConnection.getPrinterStatus();
					// Stops polling as soon as the code is neither 0x04 nor 0x01.
					if ((printerstatuscode != 0x04) && (printerstatuscode != 0x01))
						break;
					trytimes = trytimes + 1;
				}
				// Ten polls that all returned a busy code. break leaves the for loop, so the Close
				// call after it still runs.
				if (trytimes >= 10) {
					System.out.println("Printer status error: " + printerstatuscode);
					break;
				}

			} else if (printerstatuscode == 0x60) {// 出现等待剥离状态要继续等待
				System.out.println("The peeler is waiting for the label to be removed.");
				// Polls once a second with no upper bound for as long as the code stays 0x60.
				do {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					printerstatuscode = usbConnection.getPrinterStatus();
				} while (printerstatuscode == 0x60);

			} else if (printerstatuscode == 0x58) {// 等待按PAUSE键继续打印
				System.out.println("The printer is paused. Press the printer's \"PAUSE\" key to resume printing.");
				// Like the peel wait, this keeps polling once a second with no limit until the
				// code is no longer 0x58.
				do {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					printerstatuscode = usbConnection.getPrinterStatus();
				} while (printerstatuscode == 0x58);

			} else if (printerstatuscode == 0x51) {
				System.out.println("Mainboard hardware fault, please contact after-sales service.");
				// Every error branch uses break rather than return, so control drops to
				// usbConnection.Close() below.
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

			//12.Create the label command code
			byte[] labelcommand = printoperate.CreateLabelCommand(thisprinter, thislabel, thislabelobjectlist);
			
			// break leaves the loop, so the Close call after it still runs.
			if(labelcommand==null) {
				System.out.println("The generated label data is empty.");
				break; // No print data was generated, so let's terminate the printing.
			}

			//13.Execute the print label
			usbConnection.write(labelcommand);

			barcodesn=barcodesn+1;
			
		}
		// Reached after the loop finishes or after any break, and closes the connection opened
		// before the loop.
		usbConnection.Close();				
	}
}
