/*
 * Prints one label through the Java print system to a printer chosen by its driver name.
 * PrintLabel sizes a Paper from thislabel's edges, label size, gaps and row and column counts,
 * wraps this object in a one-page Book, finds the PrintService by name and runs the job. During
 * the job the print system calls print, which builds the label image from thisprinter, thislabel
 * and labelobjectlist and draws it at the imageable origin. The three public fields must be filled
 * before PrintLabel runs, because print reads them only while the job is running.
 */
package in.mitazo.printer.DriverUtility;

import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.PrintUtility;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.PrinterName;

public class DriverPrintUtility implements Printable {

    public MitazoPrinter thisprinter = new MitazoPrinter();
    public MitazoLabel thislabel = new MitazoLabel();
    public List<MitazoLabelObject> labelobjectlist = new ArrayList<>();

    @Override
    public int print(Graphics gr, PageFormat pageFormat, int pageIndex) throws PrinterException {
        if (pageIndex > 0) {
            //pageindex是页的序号，从0开始，只打印第一页
            return (NO_SUCH_PAGE);
        }
        gr.translate((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY());
        //设置可打印图形的x,y坐标，根据页面参数，这样就可以避免边界超过打印区域
        //生成标签图片
        PrintUtility printoperate = new PrintUtility();
        Map<String, Object> mapforlabelpage = printoperate.CreateLabelImage(this.thisprinter, this.thislabel, this.labelobjectlist);
        // A map without a labelimage entry gives null here, so the page is still reported as
        // existing but comes out blank.
        BufferedImage labelimage = (BufferedImage) mapforlabelpage.get("labelimage");
        if (labelimage != null) {
            // The page is measured in points (72 per inch) and the picture in printer dots.
            gr.drawImage(labelimage, 0, 0, labelimage.getWidth() * 72 / this.thisprinter.printerdpi, labelimage.getHeight() * 72 / this.thisprinter.printerdpi, null);
        }
        return Printable.PAGE_EXISTS;
    }

    public boolean PrintLabel() {

        Book book = new Book();
        PageFormat pf = new PageFormat();

        // Only the value 1 gives portrait; 0 or any other value gives landscape.
        if (thisprinter.pageDirection == 1) {
            pf.setOrientation(PageFormat.PORTRAIT);
        } else {
            pf.setOrientation(PageFormat.LANDSCAPE);
        }

        //毫米转换为点(pt)，1英寸=25.4mm=72pt
        double PageWidth = (this.thislabel.pageleftedges + this.thislabel.pagerightedges + this.thislabel.labelwidth * this.thislabel.labelcolumnnum + this.thislabel.labelcolumngap * (this.thislabel.labelcolumnnum - 1)) * 72 / 25.4;
        // The height has no edge terms. With a 60 by 40 mm label, one row and one column, and zero
        // edges, the width is 60*72/25.4 ≈ 170.08 pt and the height is 40*72/25.4 ≈ 113.39 pt.
        double PageHeight = (this.thislabel.labelheight * this.thislabel.labelrownum + this.thislabel.labelrowgap * (this.thislabel.labelrownum - 1)) * 72 / 25.4;

        Paper p = new Paper();
        p.setSize(PageWidth, PageHeight);
        // The imageable area starts after the page's left edge; print moves its drawing origin
        // to this point.
        p.setImageableArea(this.thislabel.pageleftedges * 72 / 25.4, 0, p.getWidth(), p.getHeight());
        pf.setPaper(p);
        book.append(this, pf, 1);

        String printerName = this.thisprinter.printername;
        HashAttributeSet hs = new HashAttributeSet();
        hs.add(new PrinterName(printerName, null));
        // If no service matches the name, the array is empty and the method returns false before
        // any job is made.
        PrintService[] printService = PrintServiceLookup.lookupPrintServices(null, hs);
        if (printService.length == 0) {
            System.out.println("Incorrect driver name: " + printerName);
            return false;
        }
        // 获得 job 实例
        PrinterJob job = PrinterJob.getPrinterJob();
        try {
            //连接打印机
            job.setPrintService(printService[0]);
            job.setPageable(book);
            job.print();
            return true;
        } catch (PrinterException e) {
            // A print failure is written to the console and the caller gets false.
            e.printStackTrace();
            return false;
        }

    }

}
