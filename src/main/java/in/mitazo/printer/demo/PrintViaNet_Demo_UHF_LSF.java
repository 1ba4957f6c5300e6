/*
 * Loads a printer, a label and its object list from a saved LSF layout through LSFDecoder. It then
 * overrides the printer's DPI, speed, darkness and network connection settings and prints ten RFID
 * labels over the network. Each round polls the printer status and stops on any error code,
 * re-polling a busy 0x04 for up to ten seconds. It then writes a fresh value into the "epc"
 * variable, builds the command bytes with PrintUtility and sends them. The loop ends early when
 * command generation yields null or when the send reply lacks a success phrase.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.LSF.LSFDecoder;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrintViaNet_Demo_UHF_LSF {

	public static void main(String[] args) throws InterruptedException {
		
		// These three instances are replaced below by the objects the decoder returns in its map,
		// so none of their own settings reach the printer.
		MitazoPrinter thisprinter = new MitazoPrinter();
		MitazoLabel thislabel = new MitazoLabel();
		List<MitazoLabelObject> thislabelobjectlist = new ArrayList<>();
		
		PrintUtility printoperate = new PrintUtility();
		
		String inputip="192.168.8.180";
		if(args!=null&&args.length>0) inputip=args[0];
		
		// Holds the DPI stored in the LSF file; it stays zero until the printer object is read
		// from the map.
		int printerDpi_old = 0;
		
		LSFDecoder lsfDecoder=new LSFDecoder();
		
		//Initialize from LSF file
		Map<String, Object> map = lsfDecoder.getLabelObjectList(args!=null&&args.length>1 ? args[1] : "D:/label.lsf");
		
		//1.Get printer object
		thisprinter = (MitazoPrinter) map.get("printer");
		// Captured before step 5 overwrites printerdpi, because the rescale further down compares
		// the file's value with the new one.
		printerDpi_old = thisprinter.printerdpi;
		
		//2.Get label object
		thislabel = (MitazoLabel) map.get("label");
		
		//3.Get label's object list 
		thislabelobjectlist= (List<MitazoLabelObject>) map.get("labelobjectlist");
		
		//4. if LOI is empty that fail to import LSF file
		if(thislabelobjectlist.size()==0) {
			// An empty list means the decoder produced no objects, so the program ends before it
			// contacts the printer.
			System.out.println("No label objects were created, please check the LSF file.");
			return;
		}
		
		//5. Specify printer DPI if known user to specify
		thisprinter.printerdpi=300;
		
		 //6.Specify printing speed, in inches/second.
		//As the maximum speed allowed by different printing ribbons varies, please choose according to the actual situation. Generally, 4.00 is sufficient.
		thisprinter.printSpeed = 4;
		// 7. Specify print darkness level
		thisprinter.printDarkness = 10;
		// 8. Specified print method
		thisprinter.printerinterface = PrinterStyle.RFID_NET;
		// 9. Specify the network IP
		thisprinter.printernetip = inputip;
		
		
		// Rescale the label objects when the DPI differs from the one stored in the LSF file
		if(printerDpi_old!=thisprinter.printerdpi){
			// Runs only after the new DPI is set on thisprinter, because the method receives both
			// the printer and the old value. A file saved at 600 differs from 300 and is rescaled;
			// a file saved at 300 skips this call.
			printoperate.SetLabelObjectScale(thisprinter,printerDpi_old,thislabelobjectlist);		
		}		
		
		

		//====================================The following is the actual printing logic====================================
		
		
		// 10. Loop printing
		for(int pnum=1;pnum<=10;pnum++){
			System.out.println("Start printing label " + pnum + "");
			// Counts one-second polls while the status stays at 0x04; it is reset for every label.
			int trytimes=0;
			
			 //Check the printer status. If the printer does not respond, it is a fatal error; if it responds normally and the status code is not 0, 
			//it usually indicates an error like no ribbon, no label, or no PAUSE, and the error should be handled.
			
			//11. Obtain the current status of the printer to ensure the printer is ready
			int printerreturncode = printoperate.CheckNetPrinterStatusCode(thisprinter);
			
			// Only 0x30 skips every check. 0x04 is polled again, and every other code prints its
			// message and ends the program.
			if(printerreturncode!= 0x30) {
				if(printerreturncode!=0x04) {
				    //0x01 the printer received an incorrect command
					if(printerreturncode==0x51) {
						System.out.println("Mainboard hardware fault, please contact after-sales service.");
						return;
					} else if (printerreturncode==0x52) {
						System.out.println("Ribbon detection error, please check that the ribbon is installed correctly.");
						return;
					} else if (printerreturncode==0x53) {
						System.out.println("Label detection error, please check the label installation.");
						return;
					} else if (printerreturncode==0x58) {
						System.out.println("The printer is paused. Press the PAUSE key on the printer to resume.");
						return;
					} else if (printerreturncode==0x59) {
						System.out.println("The labels have run out, please load new labels.");
						return;
					} else if (printerreturncode==0x5A) {
						System.out.println("RFID tag read/write error, please check the power settings.");
						return;
					} else if (printerreturncode==0x5B || printerreturncode==0x5C) {
						System.out.println("RFID tag signal calibration error.");
						return;
					} else if (printerreturncode==1) {
						System.out.println("The printer received an incorrect command.");
						return;
					} else {
                        //It is usually not possible to print normally in this state.
						System.out.println("Printer status code error: " + printerreturncode);
						return;
					}
					
				}  else {
					
					// Polls once a second and leaves as soon as the code changes, so the printer
					// gets at most ten seconds.
					while (trytimes < 10) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
					    printerreturncode = printoperate.CheckNetPrinterStatusCode(thisprinter);
						if (printerreturncode != 0x04) break;
						trytimes = trytimes + 1;
					}
					// The count reaches ten only if every poll still returned 0x04; a new code other
					// than the ready 0x30 ends the program too.
					if (trytimes >= 10 || printerreturncode != 0x30) {
						System.out.println("Printer status error: " + printerreturncode);
						return;
					}		
				}				
			}
			
			//12. Set the value of the "epc" variable
			printoperate.setVarValue(thislabelobjectlist, "epc", "8888" + String.format("%04d",pnum));
			
			
			//===14.Create the label command code
			byte[] labelcommand = printoperate.CreateLabelCommand(thisprinter, thislabel, thislabelobjectlist);
			
			// The list was just given an epc value of "8888" plus the label number padded to four
			// digits, for example "88880003" for label 3. A null command ends the loop instead of
			// the program.
			if(labelcommand==null) {
				System.out.println("The generated print data is empty; leaving the print loop.");
				break; // No print data was generated, so let's terminate the printing.
			}			
					
			//15.Execute print labels via network 			    
		    String returnmsg=printoperate.PrintLabelCommandbyNet(thisprinter,labelcommand);

		    //打印成功会返回 "Print success"(或 "Printing finished" )
		    if((returnmsg.indexOf("Print success")!=-1) || (returnmsg.indexOf("Printing finished")!=-1)) {
				// If the print is successful, proceed to the result check.
		    	printoperate.WaitPrintProcess(thisprinter,thislabel,1000);// 等待此标签打印结束
					
				// Reached only when the reply contains "Print success" or "Printing finished" and
				// WaitPrintProcess has returned.
				System.out.println(pnum+" label(s) printed");
			} else {
				// Any other reply stops the remaining labels.
				break;
			}
		    
		
		}


	}


}
