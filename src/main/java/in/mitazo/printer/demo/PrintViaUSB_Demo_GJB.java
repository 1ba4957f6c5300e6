/*
 * Prints one RFID asset label on a GJB-type USB printer. It configures an MitazoPrinter and an
 * MitazoLabel, then opens one UsbConnection that every later step reuses. Printer status is
 * polled until the printer is ready, and a fatal code ends the run. Next it reads a tag with
 * readGJBTag, sends a raw DU1 pass-through command and requires a non-empty reply. Only then does
 * PrintUtility build the label command. The command is written, any reply is echoed,
 * WaitPrintProcess is awaited, and the connection is closed last.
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

public class PrintViaUSB_Demo_GJB {
	
	public static void main( String[] args )
    {
		MitazoPrinter thisprinter = new MitazoPrinter();
		// The interface style lives on the printer object, which is later handed to
		// CreateLabelCommand and WaitPrintProcess.
		thisprinter.printerinterface = PrinterStyle.GJB_USB;
		thisprinter.printerdpi = 300;
		thisprinter.printSpeed = 4;
		thisprinter.printDarkness = 10;
		
		MitazoLabel thislabel = new MitazoLabel();
		//set the label paper properties
		thislabel.labelwidth = 75;
		thislabel.labelheight =  48;
		thislabel.labelrowgap = 2;

		UsbConnection usbConnection = new UsbConnection();
		// Every later step uses this one connection, so a failed open ends the run before any
		// status query.
		boolean connected = usbConnection.Open();
		if ( !connected )
		{
			System.out.println( "Failed to connect to the printer, please check." );
			return;
		}
		
        int trytimes = 0;
        int printerstatuscode = 0;
        // Status 0 means ready and skips the whole chain. Any other code either waits, retries or
        // ends the run.
        printerstatuscode =  usbConnection.getPrinterStatus() ;
        if( printerstatuscode != 0 )
        {
        	// Codes 0x04 and 0x01 are treated as transient, and the status is re-read once a
        	// second for up to 10 tries. If the code leaves those two values, the loop breaks with
        	// trytimes below 10. After ten unchanged reads trytimes is 10 and the run ends.
        	if( printerstatuscode == 0x04 || printerstatuscode == 0x01 )
        	{
        		for( trytimes = 0 ; trytimes < 10 ; trytimes ++ )
        		{
        			// An interrupted sleep is ignored, so polling just continues.
        			try { Thread.sleep( 1000 ); } catch ( Exception e ){}
        			printerstatuscode = usbConnection.getPrinterStatus() ;
        			if( (printerstatuscode == 0x04 || printerstatuscode == 0x01 ) == false )
        				break;
        		}
        		if ( trytimes >= 10 )
        		{
        			System.out.println( "Printer status error: " + printerstatuscode );
        			return;
        		}
        	}
        	else if( printerstatuscode == 0x60 )
        	{
        		System.out.println( "The peeler is waiting for the label to be removed." );
        		// Unlike the bounded retry above, this loop has no limit. It polls once a second
        		// for as long as the code stays 0x60.
        		do
        		{
        			try { Thread.sleep( 1000 ); } catch ( Exception e ){}
        			printerstatuscode = usbConnection.getPrinterStatus() ;
        		} while( printerstatuscode == 0x60 );
        	}
        	else if( printerstatuscode == 0x58 )
        	{
        		System.out.println( "The printer is paused. Press the printer's \"PAUSE\" key to resume printing." );
        		// This wait is also unbounded and polls once a second while the code stays 0x58.
        		do
        		{
        			try { Thread.sleep( 1000 ); } catch ( Exception e ){}
        			printerstatuscode = usbConnection.getPrinterStatus() ;
        		} while( printerstatuscode == 0x58 );
        	}
        	else if( printerstatuscode == 0x51 )
        	{
        		// Codes 0x51 to 0x5C and any unlisted code print a message and return from main,
        		// so nothing is printed.
        		System.out.println( "Mainboard hardware fault, please contact after-sales service." );
    		    return;
        	}
        	else if( printerstatuscode == 0x52 )
        	{
        		System.out.println( "Ribbon detection error, please check that the ribbon is installed correctly!" );
    		    return;
        	}
        	else if( printerstatuscode == 0x53 )
        	{
        		System.out.println( "Label detection error, please check that the labels are installed correctly. After changing to a different label size, run a media calibration manually!" );
    		    return;
        	}
        	else if( printerstatuscode == 0x56 )
        	{
        		System.out.println( "Cutter detection error, please check whether the cutter function is enabled!" );
    		    return;
        	}
        	else if( printerstatuscode == 0x59 )
        	{
        		System.out.println( "The labels have run out, please load new labels!" );
    		    return;
        	}
        	else if( printerstatuscode == 0x5A )
        	{
        		System.out.println( "RFID tag read/write error!" );
    		    return;
        	}
        	else if( printerstatuscode == 0x5B || printerstatuscode == 0x5C )
        	{
        		System.out.println( "RFID tag signal calibration error!" );
    		    return;
        	}
        	else
        	{
        		System.out.println( "Printer status error, code: " + printerstatuscode );
        		return;
        	}
        }
        // A wait above can end on a fault code, which ends the run like the fault branches.
        if( printerstatuscode != 0 )
        {
        	System.out.println( "Printer status error, code: " + printerstatuscode );
        	return;
        }
		
		String tagTID = "";
		
		// The arguments 0x00 and 3 are passed to readGJBTag as given. A null result, an empty one
		// or the literal "X" counts as no read and ends the run before any label is built.
		tagTID = usbConnection.readGJBTag( 0x00 , 3 );
		if( tagTID == null || tagTID.isEmpty() || tagTID.equals( "X" ) )
		{
			System.out.println( "No tag data was read." );
			return;
		}

		//create label object list
		List<MitazoLabelObject> thislabelobjectlist = new ArrayList<MitazoLabelObject>();
		
		// Four text objects sit at X 4 with Y values 4, 10, 16.5 and 23 on the 75 by 48 label. The
		// gaps between them are 6, 6.5 and 6.5.
		MitazoLabelObject thislabelobject01 = new MitazoLabelObject();
		thislabelobject01.objectName = "truetype";
		thislabelobject01.objectdata = "Asset No.: XXXXXXXX";
		thislabelobject01.Xposition = 4;
		thislabelobject01.Yposition = 4;
		thislabelobject01.textfont = "Arial";
		thislabelobject01.fontstyle = 1;
		thislabelobject01.fontsize = 10;
		thislabelobjectlist.add( thislabelobject01 );
		
		MitazoLabelObject thislabelobject02 = new MitazoLabelObject();
		thislabelobject02.objectName = "truetype";
		thislabelobject02.objectdata = "Asset name: Office desk";
		thislabelobject02.Xposition = 4;
		thislabelobject02.Yposition = 10;
		thislabelobject02.textfont = "Arial";
		thislabelobject02.fontstyle = 1;
		thislabelobject02.fontsize = 10;
		thislabelobjectlist.add( thislabelobject02 );
		
		MitazoLabelObject thislabelobject03 = new MitazoLabelObject();
		thislabelobject03.objectName = "truetype";
		thislabelobject03.objectdata = "Location: IT office" ;
		thislabelobject03.Xposition = 4;
		thislabelobject03.Yposition = 16.5f;
		thislabelobject03.textfont = "Arial";
		thislabelobject03.fontstyle = 1;
		thislabelobject03.fontsize = 10;
		thislabelobjectlist.add( thislabelobject03 );
		
		MitazoLabelObject thislabelobject04 = new MitazoLabelObject();
		thislabelobject04.objectName = "truetype";
		thislabelobject04.objectdata = "Department: IT" ;
		thislabelobject04.Xposition = 4;
		thislabelobject04.Yposition = 23;
		thislabelobject04.textfont = "Arial";
		thislabelobject04.fontstyle = 1;
		thislabelobject04.fontsize = 10;
		thislabelobjectlist.add( thislabelobject04 );

		// The QR code is placed at X 48, to the right of the text column that starts at X 4.
		MitazoLabelObject thislabelobject05 = new MitazoLabelObject();
		thislabelobject05.objectName = "barcode";
		thislabelobject05.objectdata =  "12345678" ;
		thislabelobject05.Xposition = 48;
		thislabelobject05.Yposition = 10;
		thislabelobject05.barcodekind = BarcodeStyle.QR_Code;
		thislabelobject05.barcodescale = 8;
		thislabelobject05.textposition = 2;
		thislabelobjectlist.add( thislabelobject05 );
		
		// An rfiduhf object carries the tag data inside the same label command as the printed
		// objects.
		MitazoLabelObject rfidobject = new MitazoLabelObject();
		rfidobject.objectName = "rfiduhf";
		rfidobject.objectdata =  "12345678" ;
		rfidobject.RFIDDatablock = 1;
		rfidobject.RFIDDatatype = 1;
		rfidobject.RFIDerrortimes = 1;
		rfidobject.GMenable = false;
		thislabelobjectlist.add( rfidobject );

		PrintUtility printoperate = new PrintUtility();

		try
		{
			// The payload is sent unchanged as text. Only its length is computed from it.
			String cmdstring = "BB600300880603F40D0A";
			// Wraps the payload as DU1, its length, then the quoted payload and CRLF. The payload
			// has 20 characters, so the length field reads 20; it is counted in characters before
			// encoding.
			cmdstring = "DU1," + cmdstring.length() + ",\"" + cmdstring + "\"\r\n";
			// The catch covers the checked UnsupportedEncodingException from getBytes as well as
			// anything write throws. Either one ends the run.
			byte[] cmdbytes = cmdstring.getBytes( "GB2312" );
			usbConnection.write(  cmdbytes );
		}
		catch( Exception ex )
		{
			System.out.println( "Error sending the pass-through command to the printer: " +  ex.getMessage() );
			return;
		}
		
		// The reply to the pass-through command is read before the label is sent. An empty result
		// or the literal "X" ends the run, so no label prints when the printer gives no answer.
		String dataFromUSB = usbConnection.readFromUSB();
        if( dataFromUSB.isEmpty() || dataFromUSB.equals( "X" ) )
        {
        	System.out.println( "The data read from the printer's USB port is empty, or the read timed out." );
        	return;
        }
        if( dataFromUSB != null && !dataFromUSB.isEmpty() )
        {
        }
		
		// Printer settings, label size and the object list are combined into one byte command. A
		// null result ends the run.
		byte[] labelcommand =  printoperate.CreateLabelCommand( thisprinter , thislabel , thislabelobjectlist );
		if ( labelcommand == null )
		{
			System.out.println("The generated label data is empty.");
			return;
		}
		
		//send to the printer
		usbConnection.write(labelcommand);  
		// Reads up to 512 bytes of reply, and only a non-empty reply is printed.
		String returnmsg = usbConnection.read( 512 );
		if( !returnmsg.isEmpty() )
		{
			System.out.println( "Data returned by the printer: " + returnmsg );
		}
		
		// WaitPrintProcess is awaited before the close, so the connection stays open until
		// printing has been waited on.
		printoperate.WaitPrintProcess( thisprinter ,thislabel );
		
		usbConnection.Close();
    }
}
