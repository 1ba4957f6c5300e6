/*
 * Loads a label layout from an LSF file, saves a PNG preview of it, fills named variables and
 * prints one copy over USB. LSFDecoder's map supplies the printer, label and object list.
 * CreateLabelImage renders the preview from these before any scaling or variable changes. The
 * interface is then forced to USB and the objects are rescaled if the DPI changed. The command
 * from CreateLabelCommand is written on a connection that a finally block closes.
 */
package in.mitazo.printer.demo;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.LSF.LSFDecoder;
import in.mitazo.printer.PrintUtility;
import in.mitazo.printer.PrinterStyle;
import in.mitazo.printer.UsbUtility.UsbConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class PrintViaUSB_Demo_LSF {
	
	public static void main( String[] args )
    {
		MitazoPrinter thisprinter = new MitazoPrinter();
		
		MitazoLabel thislabel = new MitazoLabel();
		
		List<MitazoLabelObject> thislabelobjectlist = new ArrayList<MitazoLabelObject>();

		PrintUtility printoperate = new PrintUtility();
		
		int printerDpi_old = 0;
		
		LSFDecoder lsfDecoder = new LSFDecoder();
		Map<String, Object> map = lsfDecoder.getLabelObjectList( args.length > 0 ? args[0] : "D:\\35mm2.lsf" );

		//create printer, label and object data
		thisprinter = (MitazoPrinter) map.get("printer");
		// The DPI stored in the file, compared later with the printer's current value.
		printerDpi_old = thisprinter.printerdpi;
		thislabel = (MitazoLabel) map.get("label");
		thislabelobjectlist = (List<MitazoLabelObject>) map.get("labelobjectlist");
		
		if( thislabelobjectlist.size() == 0 )
		{
			System.out.println( "No label objects were created, please check the LSF file." );
			return;
		}
		
		//create a preview image
		Map<String, Object> mapforlabelpage = printoperate.CreateLabelImage( thisprinter , thislabel , thislabelobjectlist );
		
		//get the image
		BufferedImage labelimage = (BufferedImage) mapforlabelpage.get("labelimage");
		
		//save the preview image
		try {
			// A null labelimage just skips saving. A failed save is reported without stopping the
			// print.
			if ( labelimage != null )
			{
				File imageoutputfile = new File( args.length > 1 ? args[1] : "d:/labelpreview.png" );
			    ImageIO.write( labelimage , "png" , imageoutputfile );
			}
		} 
		catch ( IOException e ) {
			System.out.println( "Error saving the preview image: " + e.getMessage() );
		}
		
        // The interface is set after the preview, so only the print path uses it.
        thisprinter.printerinterface = PrinterStyle.USB;

		// Rescaling runs only when the printer's dpi no longer matches the value read from the
		// file.
		if ( printerDpi_old != thisprinter.printerdpi )
		{
			printoperate.SetLabelObjectScale( thisprinter , printerDpi_old , thislabelobjectlist );
		}
		
		//loop print
		for( int pnum = 1 ; pnum <= 1 ; pnum ++ )
		{                                                                          
			System.out.println( "Printing label " + pnum + "" );

			//set label data
			printoperate.setVarValue( thislabelobjectlist , "Product model" , "FM13UF02J" );
			printoperate.setVarValue( thislabelobjectlist , "Package code" , "KJS9525A01" );
			printoperate.setVarValue( thislabelobjectlist , "Batch No." , "AZB21002" );
			printoperate.setVarValue( thislabelobjectlist , "Manufacture date 01" ,  "20210115" );
			printoperate.setVarValue( thislabelobjectlist , "Manufacture date 02" , "2021-01-15" );
			printoperate.setVarValue( thislabelobjectlist , "Quantity" , "150" );
			printoperate.setVarValue( thislabelobjectlist , "Carton No." , "00036" );
			
			byte[] labelcommand =  printoperate.CreateLabelCommand( thisprinter , thislabel , thislabelobjectlist );
			if ( labelcommand == null )
			{
				System.out.println("The generated label data is empty.");
				return;
			}
			
			// The connection opens only after the command is built, so a null command never opens
			// USB.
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
			}
			finally
			{
				// Closing in finally releases the connection even if the write throws. On plain
				// USB there is no reply read and no print wait.
				usbConnection.Close();
			}
		}
    }
}
