/*
 * Reads a tag through a GJB-interface network printer, then prints a label that shows the read
 * data as text and writes the same data back to the tag. The printer and label settings are filled
 * in first and the printer status is checked. Only then are up to two reads made, and each failed
 * read feeds a blank label so the next read sees the next label. The label object list is built
 * only after a good read, because both objects take the read string as their data.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;

import java.util.ArrayList;
import java.util.List;

//NET_Demo_Read_Write_Print_GJB_Variant2
//This sample shows how to read a GJB RFID tag, print its data and write it back to the tag.
public class NET_Demo_Read_Write_Print_GJB_Variant2 {

    public static void main(String[] args) {
		//Printer IP address, can be passed as the first argument (default 192.168.8.180)
        String inputip = "192.168.8.180";
        // The address comes from the first argument when one is given; with no arguments the
        // default above is kept.
        if (args != null) {
            if (args.length > 0) {
                inputip = args[0];
            }
        }

        //Define printer
        MitazoPrinter thisprinter = new MitazoPrinter();
        thisprinter.printerinterface = PrinterStyle.GJB_NET;//printerinterface (GJB interface)
        thisprinter.printerdpi = 300;
        thisprinter.printSpeed = 4;
        thisprinter.printDarkness = 18;
        thisprinter.printernetip = inputip;
		thisprinter.UHFreadpower = 0;
        
        //define label
        MitazoLabel thislabel = new MitazoLabel();
        thislabel.labelwidth = 75;//75 mm wide
        thislabel.labelheight = 47;//47 mm high
        thislabel.labelrowgap = 2;   //2mm spacing in the middle of the label

        //Whether the printer generates status errors
        PrintUtility printoperate = new PrintUtility();
        // Stops before any read or feed when the printer reports a bad status.
        if (printoperate.CheckNetPrinterStatus(thisprinter) == false) {
            System.out.println("Printer status error, please check.");
            return;
        }
        
        String tagData = "";
		//Up to two read attempts; after a failed read a blank label is printed and the next label is read
        for(int readtrytimes=1;readtrytimes<=2;readtrytimes++){
			tagData = printoperate.ReadFromPrinterGJBFbyNet(thisprinter,0,false);		
			//Get out of the loop if the tag was read.
			if(tagData.isEmpty()==false && !(tagData.equals("X0000000"))){
				break;
			}
			//Print a blank label and then read again with the next label.
			System.out.println("Tag read failed; retrying with the next label. Current retry: "+readtrytimes);
			// This also runs after the second failure, so two failed reads feed two blank labels
			// before the else branch below reports the failure.
			printoperate.PrintBlankLabelbyNet(thisprinter,thislabel);
			//Wait 3 seconds for the label to be fed
			try {
				// An interrupted sleep is ignored and the next read simply starts sooner.
				Thread.sleep(3000);
			} catch (Exception e) {
			}
		}

		//Create a label and print it if it reads the tag. If it is not possible to read it several times, exit.
        if(tagData.isEmpty()==false && !(tagData.equals("X0000000"))){
			//Start print label
			List<MitazoLabelObject> thislabelobjectlist = new ArrayList<>();
			
			//Define a text object showing the tag data
			MitazoLabelObject thislabelobject01 = new MitazoLabelObject();
			thislabelobject01.objectName = "truetype";//TrueType text object
			thislabelobject01.objectdata = tagData;//data read from the tag
			thislabelobject01.Xposition = 4;  //4 mm from the left
			thislabelobject01.Yposition = 4;  //4 mm from the top
			thislabelobject01.textfont = "Arial";
			thislabelobject01.fontstyle = 1;
			thislabelobject01.fontsize = 10;
			thislabelobjectlist.add(thislabelobject01);
			
			MitazoLabelObject rfidobject = new MitazoLabelObject();
			rfidobject.objectName = "rfiduhf";//RFID write object
			// Writes back the exact string that was read, so the tag and the printed text carry
			// the same value.
			rfidobject.objectdata = tagData;//data to write: the tag data read above
			rfidobject.RFIDDatablock = 1;
			rfidobject.RFIDDatatype = 1;
			rfidobject.RFIDerrortimes = 1;
			rfidobject.GMenable = false;
			thislabelobjectlist.add(rfidobject);

			byte[] labelcommand = printoperate.CreateLabelCommand(thisprinter,thislabel,thislabelobjectlist);
			// A null command means nothing is sent, and the label for the good read is never
			// printed.
			if(labelcommand == null){
				System.out.println("The generated label data is empty.");
				return;
			}
			printoperate.PrintLabelCommandbyNet(thisprinter,labelcommand);
			System.out.println("Print data sent to the printer.");
			// Blocks until the printer finishes this label, so the final message appears only
			// afterwards.
			printoperate.WaitPrintProcess(thisprinter,thislabel);
			System.out.println("The printer finished printing.");
        }else{
			System.out.println("Tag reads failed repeatedly; ending this demo.");
        }

        return;

    }
    
}
