/*
 * Job tests of printing through the operating system's print system (job 11). The raw job needs
 * CUPS with the Default queue (stubs/cups/setup-cups.sh) and the stand-in printer on
 * 127.0.0.1:9100 writing to target/printer-out, the picture the PDF queue, as .ci/run sets them
 * up.
 */
package in.mitazo.printer;

import static org.junit.jupiter.api.Assertions.*;

import in.mitazo.printer.DriverUtility.DriverPrintUtility;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class DriverPrintTest {

    @Test
    void rawJobReachesThePrinterThroughTheDefaultQueue() throws Exception {
        long started = System.currentTimeMillis() - 1000;
        byte[] command = new PrintUtility().CreateLabelCommand(new MitazoPrinter(), PrintUtilityTest.label(50, 30), PrintUtilityTest.sampleObjects());
        assertTrue(new PrintUtility().SendToPrinterbyDriver(command, "Default"));
        BufferedImage picture = PrintUtilityTest.printedPicture("target/printer-out", started);
        assertEquals(400, picture.getWidth());
        assertEquals(240, picture.getHeight());
    }

    // Without CUPS no service matches the name; with CUPS the lookup returns one anyway and the
    // print fails. Either way the job was not handed over.
    @Test
    void queueThatDoesNotExistGivesFalse() {
        assertFalse(new PrintUtility().SendToPrinterbyDriver("N\r\nPN1,1\r\n".getBytes(), "NoSuchQueue"));
    }

    @Test
    void pictureIsPrintedAtTheLabelsSizeInPoints() throws Exception {
        DriverPrintUtility driver = new DriverPrintUtility();
        driver.thislabel = PrintUtilityTest.label(50, 30);
        driver.labelobjectlist.addAll(PrintUtilityTest.sampleObjects());
        Paper paper = new Paper();
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
        PageFormat page = new PageFormat();
        page.setPaper(paper);
        BufferedImage sheet = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();

        assertEquals(Printable.PAGE_EXISTS, driver.print(g, page, 0));
        assertEquals(Printable.NO_SUCH_PAGE, driver.print(g, page, 1));
        // The border's right edge lies 49 mm from the left: 139 points.
        assertEquals(0, sheet.getRGB(138, 40) & 0xFFFFFF);
        assertEquals(0xFFFFFF, sheet.getRGB(136, 40) & 0xFFFFFF);
    }

    @Test
    void labelStartsAtThePagesLeftEdge() throws Exception {
        long started = System.currentTimeMillis() - 1000;
        DriverPrintUtility driver = new DriverPrintUtility();
        driver.thisprinter.printername = "PDF";
        driver.thislabel = PrintUtilityTest.label(50, 30);
        driver.labelobjectlist.addAll(PrintUtilityTest.sampleObjects());
        driver.PrintLabel();
        File pdf = PrintUtilityTest.printedFile(System.getProperty("user.home") + "/PDF", started, ".pdf");
        int rendered = 1;
        for (int wait = 0; wait < 30 && rendered != 0; wait++) {
            Thread.sleep(200);
            rendered = new ProcessBuilder("pdftoppm", "-png", "-r", "72", "-aa", "no", "-aaVector", "no",
                    "-singlefile", pdf.getPath(), "target/driver-page").start().waitFor();
        }
        BufferedImage page = ImageIO.read(new File("target/driver-page.png"));
        // The border's left edge lies 1 mm (3 points) from the label's.
        assertTrue(PrintUtilityTest.blackCount(page, 0, 0, 10, page.getHeight()) > 20);
    }
}
