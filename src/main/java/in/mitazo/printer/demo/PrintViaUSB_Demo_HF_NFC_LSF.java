/*
 * Prints one label defined in an LSF file, filling its RFID-linked variables from a UHF tag read
 * when the layout asks for one. LSFDecoder returns a map whose printer, label and labelobjectlist
 * entries replace the objects created first. The rfiduhf objects decide the interface: any object
 * with ReadIDOnly switches to RFID_USB, and only then is a short-lived connection opened to read
 * the tag. The label command is built after the variables are set. It is written on a second
 * connection that the finally block always closes.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.LSF.LSFDecoder;
import in.mitazo.printer.ObjectVariable;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;
import in.mitazo.printer.UsbUtility.UsbConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrintViaUSB_Demo_HF_NFC_LSF {
	
	public static void main( String[] args )
    {
		MitazoPrinter thisprinter = new MitazoPrinter();
		MitazoLabel thislabel = new MitazoLabel();
		List<MitazoLabelObject> thislabelobjectlist = new ArrayList<MitazoLabelObject>();
		PrintUtility printoperate = new PrintUtility();
		
		int printerDpi_old = 0;
		
		LSFDecoder lsfDecoder = new LSFDecoder();
		
		Map<String, Object> map = lsfDecoder.getLabelObjectList( args.length > 0 ? args[0] : "d:/40x40.lsf" );

	    //create printer, label and object data
		thisprinter = (MitazoPrinter) map.get("printer");
		// The DPI stored in the file is kept so object geometry can be rescaled once the printer
		// is forced to 300 below.
		printerDpi_old = thisprinter.printerdpi;
		thislabel = (MitazoLabel) map.get("label");
		thislabelobjectlist = (List<MitazoLabelObject>) map.get("labelobjectlist");
		
		if( thislabelobjectlist.size() == 0 )
		{
			System.out.println( "No label objects were created, please check the LSF file." );
			return;
		}
		
		boolean isRFIDfunction = false;
		
		boolean isRFIDread = false;
		boolean isRFIDwrite = false;
		
		for ( MitazoLabelObject thisLabelObject : thislabelobjectlist )
		{
			// startsWith also matches longer names that begin with rfiduhf. A read-only object
			// sets isRFIDread and any other sets isRFIDwrite, and both flags can be true.
			if ( thisLabelObject.objectName.startsWith( "rfiduhf" ) )
			{
				isRFIDfunction = true;
				if ( thisLabelObject.ReadIDOnly )
					isRFIDread = true;
				else
					isRFIDwrite = true;
			}
		}
		
		// Any RFID object selects RFID_USB, so the printer's reply and the print wait are taken;
		// a layout that only writes never reads a tag.
		if ( isRFIDfunction )
			thisprinter.printerinterface = PrinterStyle.RFID_USB;
		else
		    thisprinter.printerinterface = PrinterStyle.USB;
        
		//Set printer resolution and print parameters.
		thisprinter.printerdpi = 300;
		thisprinter.printSpeed = 4;
		thisprinter.printDarkness = 10;
		thisprinter.labelhavegap = true;

		// Rescaling runs only when the file's DPI differs from 300. For example, a layout saved at
		// 203 is passed to SetLabelObjectScale with 203 as the old value.
		if ( printerDpi_old != thisprinter.printerdpi )
		{
			printoperate.SetLabelObjectScale( thisprinter , printerDpi_old , thislabelobjectlist );
		}

		//loop print
		for( int pnum = 1 ; pnum <= 1 ; pnum ++ )
		{                                                                          
			System.out.println( "Printing label " + pnum + "" );
			
			String tagTID = "";
			if ( isRFIDread )
			{
				UsbConnection usbConnection = new UsbConnection();
				boolean connected = usbConnection.Open();
				if ( !connected )
				{
					System.out.println( "Failed to connect to the printer, please check." );
					return;
				}
				
				// When the layout also writes, the second argument is 0x03 instead of 0x02. Both
				// values are passed to readUHFTag as given.
				if ( isRFIDwrite )
					tagTID = usbConnection.readUHFTag( 0x00 , 0x03 );
				else
				    tagTID = usbConnection.readUHFTag( 0x00 , 0x02 );
				
				// This read connection is closed before the label is built. Printing opens its own
				// connection below.
				usbConnection.Close();

				// A failed read skips this label with continue instead of printing it with empty
				// tag variables.
				if ( tagTID.isEmpty() || tagTID.equals( "X" ) )
				{
					System.out.println( "No tag data was read." );
					continue;
				}
				
				if ( tagTID != null && !tagTID.isEmpty() )
				{
					for( MitazoLabelObject thisLabelObject : thislabelobjectlist )
					{
						for ( int vi = 0 ; vi < thisLabelObject.Variables.size() ; vi ++ )
						{
							ObjectVariable thisVariable = thisLabelObject.Variables.get( vi );
							// Only variables of type 4 or 5 receive the tag data; other types keep
							// their values.
							if( thisVariable.type == 4 || thisVariable.type == 5 )
							{
								thisVariable.data = tagTID;
								thisLabelObject.Variables.set( vi , thisVariable );
							}
						}
					}
				}
			}
			
			if ( tagTID != null && !tagTID.isEmpty() )
			{
				for( MitazoLabelObject thisLabelObject : thislabelobjectlist )
				{
					for ( int vi = 0 ; vi < thisLabelObject.Variables.size() ; vi ++ )
					{
						ObjectVariable thisVariable = thisLabelObject.Variables.get( vi );
						if( thisVariable.type == 4 || thisVariable.type == 5 )
						{
							thisVariable.data = tagTID;
							thisLabelObject.Variables.set( vi , thisVariable );
						}
					}
				}
			}
			
			// Named variables are set after the tag data, just before the command is built.
			printoperate.setVarValue( thislabelobjectlist , "web" , "https://www.example.com/detail?id=0001" );
		    printoperate.setVarValue( thislabelobjectlist , "code" , "66.777.888/demo00000000000" );
		    
			byte[] labelcommand =  printoperate.CreateLabelCommand( thisprinter , thislabel , thislabelobjectlist );
			if ( labelcommand == null )
			{
				System.out.println("The generated label data is empty.");
				return;
			}
			
			UsbConnection usbConnection = new UsbConnection();
			boolean connected = usbConnection.Open();
			if ( !connected )
			{
				System.out.println( "Failed to connect to the printer, please check." );
				return;
			}
			
			try {
				
				//send to the printer
				usbConnection.write(labelcommand);  
				
				// The reply is read and printing awaited only on RFID_USB. On plain USB the
				// connection closes right after the write.
				if( thisprinter.printerinterface == PrinterStyle.RFID_USB )
				{
					String returnmsg = usbConnection.read( 512 );
					if( !returnmsg.isEmpty() )
					{
						System.out.println( "Data returned by the printer: " + returnmsg );
					}
					printoperate.WaitPrintProcess( thisprinter ,thislabel );
				}
			}
			finally
			{
				usbConnection.Close();
			}
		}
    }
}
