/*
 * Prints a batch of small labels, writing to each label's HF/NFC tag a URL built from that tag's
 * own read data. The label count comes from the first argument, with a default of 1. One
 * UsbConnection is opened once and shared by every pass. Each pass checks printer status and reads
 * the tag with readHFTag. On a failed read it sends a W1 command, sleeps for the estimated feed
 * time and moves on. On success it builds a text object and an rfiduhf object holding the URL,
 * sends them, echoes any reply and waits for printing. The connection is closed after the loop.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;
import in.mitazo.printer.UsbUtility.UsbConnection;

import java.util.ArrayList;
import java.util.List;

public class PrintViaUSB_Demo_HF_NFC {
	
	public static void main( String[] args )
    {
		// Defaults to one label. A first argument that is missing or fails to parse leaves it at
		// 1, and zero or a negative number makes the loop below run no passes.
		int printnum = 1;
		if ( args != null && args.length > 0 )
		{
			try
			{
				printnum = Integer.parseInt( args[0] );
			}
			catch ( Exception e ) {
				
			}
		}
		
		MitazoPrinter thisprinter = new MitazoPrinter();
		thisprinter.printerinterface = PrinterStyle.RFID_USB;
		thisprinter.printerdpi = 300;
		thisprinter.printSpeed = 4;
		thisprinter.printDarkness = 10;
		
		MitazoLabel thislabel = new MitazoLabel();
		//set the label paper properties
		thislabel.labelwidth = 25;
		thislabel.labelheight =  25;
		thislabel.labelrowgap = 2;

		UsbConnection usbConnection = new UsbConnection();
		boolean connected = usbConnection.Open();
		if ( !connected )
		{
			System.out.println( "Failed to connect to the printer, please check." );
			return;
		}
		
		// One PrintUtility instance serves every pass.
		PrintUtility printoperate = new PrintUtility();
		
		// Passes run from 1 to printnum inclusive. The status checks below use break, which ends
		// the whole batch rather than skipping a single label.
		for ( int pnum = 1 ; pnum <= printnum ; pnum ++ )
		{                                                                          
			//check the printer status
	        int trytimes = 0;
	        int printerstatuscode = 0;
	        printerstatuscode =  usbConnection.getPrinterStatus() ;
	        if( printerstatuscode != 0 )
	        {
	        	// While the code is 0x04 or 0x01, the status is re-read once a second, up to 10
	        	// times. Ten unchanged reads leave trytimes at 10 and stop the batch.
	        	if( printerstatuscode == 0x04 || printerstatuscode == 0x01 )
	        	{
	        		for( trytimes = 0 ; trytimes < 10 ; trytimes ++ )
	        		{
	        			try { Thread.sleep( 1000 ); } catch ( Exception e ){}
	        			printerstatuscode = usbConnection.getPrinterStatus() ;
	        			if( (printerstatuscode == 0x04 || printerstatuscode == 0x01 ) == false )
	        				break;
	        		}
	        		if ( trytimes >= 10 )
	        		{
	        			System.out.println( "Printer status error: " + printerstatuscode );
	        			break;
	        		}
	        	}
	        	else if( printerstatuscode == 0x60 )
	        	{
	        		System.out.println( "The peeler is waiting for the label to be removed." );
	        		// Waits without limit while the code stays 0x60, then carries on with this
	        		// pass.
	        		do
	        		{
	        			try { Thread.sleep( 1000 ); } catch ( Exception e ){}
	        			printerstatuscode = usbConnection.getPrinterStatus() ;
	        		} while( printerstatuscode == 0x60 );
	        	}
	        	else if( printerstatuscode == 0x58 )
	        	{
	        		System.out.println( "The printer is paused. Press the printer's \"PAUSE\" key to resume printing." );
	        		// Waits without limit while the code stays 0x58, then carries on with this
	        		// pass.
	        		do
	        		{
	        			try { Thread.sleep( 1000 ); } catch ( Exception e ){}
	        			printerstatuscode = usbConnection.getPrinterStatus() ;
	        		} while( printerstatuscode == 0x58 );
	        	}
	        	else if( printerstatuscode == 0x51 )
	        	{
	        		System.out.println( "Mainboard hardware fault, please contact after-sales service." );
	    		    break;
	        	}
	        	else if( printerstatuscode == 0x52 )
	        	{
	        		System.out.println( "Ribbon detection error, please check that the ribbon is installed correctly!" );
	    		    break;
	        	}
	        	else if( printerstatuscode == 0x53 )
	        	{
	        		System.out.println( "Label detection error, please check that the labels are installed correctly. After changing to a different label size, run a media calibration manually!" );
	    		    break;
	        	}
	        	else if( printerstatuscode == 0x56 )
	        	{
	        		System.out.println( "Cutter detection error, please check whether the cutter function is enabled!" );
	    		    break;
	        	}
	        	else if( printerstatuscode == 0x59 )
	        	{
	        		System.out.println( "The labels have run out, please load new labels!" );
	    		    break;
	        	}
	        	else if( printerstatuscode == 0x5A )
	        	{
	        		System.out.println( "RFID tag read/write error!" );
	    		    break;
	        	}                          
	        	else if( printerstatuscode == 0x5B || printerstatuscode == 0x5C )
	        	{
	        		System.out.println( "RFID tag signal calibration error!" );
	    		    break;
	        	}
	        	else if( printerstatuscode == 0x78 )
	        	{
	        		System.out.println( "The printer has finished upgrading, please follow the prompts of the upgrade tool." );
	    		    break;
	        	}
	        	else 
	        	{
	        		System.out.println( "Printer status error: " + printerstatuscode );
	        		break;
	        	}
	        }
	        // A wait above can end on a fault code, which stops the batch like the fault branches.
	        if( printerstatuscode != 0 )
	        {
	        	System.out.println( "Printer status error: " + printerstatuscode );
	        	break;
	        }
			
            // The arguments 0x03, 0x01 and 0x01 are passed to readHFTag as given. An empty result
            // or the literal "X" counts as a failed read.
            String tagData = usbConnection.readHFTag( 0x03 , 0x01 , 0x01 );
			if ( tagData.isEmpty() || tagData.equals( "X" ) )
			{
				// For a failed read, W1 followed by CRLF is sent in place of a label.
				String errorpagecommands = "W1\r\n";
				byte[] errorpagebytes = null;
				
				try
				{
					errorpagebytes = errorpagecommands.getBytes( "GB2312" );
				}
				catch( Exception ex )
				{
					System.out.println( ex.getMessage() );
				}
				
				//send the error page command to the printer
				usbConnection.write( errorpagebytes );
				
				// Waits for the feed before the next pass. printDelay is
				// labelheight*1000/(printSpeed*25.4), rounded: 25000/101.6 = 246.06, plus 0.5
				// truncates to 246, so the sleep is 1246 ms. The default of 100 applies only when
				// height or speed is not positive.
				try {
					int printDelay = 100;
					if ( thislabel.labelheight > 0 && thisprinter.printSpeed > 0 )
						printDelay = (int) (((thislabel.labelheight * 1000) / (thisprinter.printSpeed * 25.4f)) + 0.5f);
					Thread.sleep( printDelay + 1000 );
				}
				catch( Exception e )
				{
				}
				
				System.out.println( pnum + " Failed to read the HF tag ID." );
				// continue skips label building for this pass, but the pass still counts toward
				// printnum.
				continue;
			}

			//create label object list
			List<MitazoLabelObject> thislabelobjectlist = new ArrayList<MitazoLabelObject>();
			
			MitazoLabelObject thislabelobject01 = new MitazoLabelObject();
			thislabelobject01.objectName = "truetype";
			thislabelobject01.objectdata = "NFC Test" ;
			thislabelobject01.Xposition = 5;
			thislabelobject01.Yposition = 10;
			thislabelobject01.textfont = "Arial";
			thislabelobject01.fontstyle = 1;
			thislabelobject01.fontsize = 12;
			thislabelobjectlist.add( thislabelobject01 );
			
			//create the NFC write object for the tag
			MitazoLabelObject nfclobject01 = new MitazoLabelObject();
			// The rfiduhf object carries the tag write. RFIDEncodertype 0x03 and HFstartblock 0x04
			// are set only here, while the text object shares the 25 by 25 label.
			nfclobject01.objectName = "rfiduhf";
			nfclobject01.RFIDEncodertype = 0x03;
			nfclobject01.RFIDerrortimes = 1;
			
			nfclobject01.RFIDDatatype = 2;
			// The tag's own read data is appended to the URL query, so each tag receives a link
			// specific to that tag.
			nfclobject01.objectdata = "https://www.example.com/?" + tagData;
			
			nfclobject01.HFstartblock = 0x04;
			thislabelobjectlist.add( nfclobject01 );
			
			// A null command ends the whole batch with break, so Close after the loop still runs.
			byte[] labelcommand =  printoperate.CreateLabelCommand( thisprinter , thislabel , thislabelobjectlist );
			if ( labelcommand == null )
			{
				System.out.println("The generated label data is empty.");
				break;
			}
			
			//send to the printer
			usbConnection.write(labelcommand);  
			
			// The interface is always RFID_USB here. Each pass therefore reads a reply and waits
			// for printing before the next status check.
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
		
		// Closed once, after all passes.
		usbConnection.Close();
    }
}
