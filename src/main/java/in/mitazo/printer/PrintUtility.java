/*
 * Turns a label (MitazoPrinter, MitazoLabel and a list of MitazoLabelObject) into a picture and
 * into printer command bytes, fills template variables, rescales layouts saved at another dpi, and
 * talks to printers over the network and through the operating system's printer driver.
 * Positions and sizes are in mm and become dots as mm x dpi / 25.4; font sizes are in points;
 * barcodescale is the module size in dots.
 */
package in.mitazo.printer;

import com.cyririx.api.ZintEncoder;
import com.cyririx.enums.InputMode;
import com.cyririx.enums.SymbologyType;
import com.cyririx.models.ZintSymbol;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.PrinterName;

import uk.org.okapibarcode.backend.Code128;
import uk.org.okapibarcode.backend.Code3Of9;
import uk.org.okapibarcode.backend.Code3Of9Extended;
import uk.org.okapibarcode.backend.Code93;
import uk.org.okapibarcode.backend.DataMatrix;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.Pdf417;
import uk.org.okapibarcode.backend.QrCode;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.Java2DRenderer;

public class PrintUtility {

    /**
     * Draws the label at the printer's dpi. The map's "labelimage" holds the picture (black on
     * white), or is absent when no picture can be made.
     */
    public Map<String, Object> CreateLabelImage(MitazoPrinter thisprinter, MitazoLabel thislabel, List<MitazoLabelObject> labelobjectlist) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (thisprinter == null || thislabel == null || labelobjectlist == null || thisprinter.printerdpi <= 0) {
            return map;
        }
        float dotspermm = thisprinter.printerdpi / 25.4f;
        int width = Math.round(thislabel.labelwidth * dotspermm);
        int height = Math.round(thislabel.labelheight * dotspermm);
        if (width <= 0 || height <= 0) {
            return map;
        }
        BufferedImage labelimage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = labelimage.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        g.translate(thislabel.leftoffset * dotspermm, thislabel.topoffset * dotspermm);
        for (MitazoLabelObject thisobject : labelobjectlist) {
            if (thisobject.disallowprint || thisobject.objectName.startsWith("rfid")) {
                continue;
            }
            AffineTransform saved = g.getTransform();
            try {
                DrawLabelObject(g, thisobject, thisprinter.printerdpi);
            } catch (Exception e) {
                System.out.println("Failed to draw label object " + thisobject.objectName + ": " + e.getMessage());
            }
            g.setTransform(saved);
        }
        g.dispose();
        map.put("labelimage", labelimage);
        return map;
    }

    /**
     * Builds the printer command bytes: the header from the printer and label, the picture from
     * CreateLabelImage as one bitmap line, one tag write line per RFID object and the print line.
     * Returns null when no label can be made.
     */
    public byte[] CreateLabelCommand(MitazoPrinter thisprinter, MitazoLabel thislabel, List<MitazoLabelObject> labelobjectlist) {
        BufferedImage labelimage = (BufferedImage) CreateLabelImage(thisprinter, thislabel, labelobjectlist).get("labelimage");
        if (labelimage == null) {
            return null;
        }
        float dotspermm = thisprinter.printerdpi / 25.4f;
        int gap = thisprinter.labelhavegap ? Math.round(thislabel.labelrowgap * dotspermm) : 0;
        StringBuilder header = new StringBuilder();
        header.append("I8,1,001\r\n");
        header.append("S").append(thisprinter.printSpeed * 10).append("\r\n");
        header.append("H").append(thisprinter.printDarkness).append("\r\n");
        header.append("q").append(labelimage.getWidth()).append("\r\n");
        header.append("Q").append(labelimage.getHeight()).append(",").append(gap).append("\r\n");
        header.append("N\r\n");
        int rowbytes = (labelimage.getWidth() + 7) / 8;
        header.append("GW0,0,").append(rowbytes).append(",").append(labelimage.getHeight()).append(",");

        // TYPE_BYTE_BINARY stores one bit per dot with 1 for white; the printer takes 1 for black.
        byte[] raster = ((DataBufferByte) labelimage.getRaster().getDataBuffer()).getData();
        byte[] bitmap = new byte[raster.length];
        int lastmask = 0xFF << (rowbytes * 8 - labelimage.getWidth());
        for (int i = 0; i < raster.length; i++) {
            bitmap[i] = (byte) ~raster[i];
            if (i % rowbytes == rowbytes - 1) {
                bitmap[i] &= (byte) lastmask;
            }
        }

        StringBuilder tail = new StringBuilder("\r\n");
        for (MitazoLabelObject thisobject : labelobjectlist) {
            if (thisobject.objectName.startsWith("rfid") && !thisobject.ReadIDOnly && !thisobject.disallowprint) {
                int area = thisobject.RFIDEncodertype == 0 ? thisobject.RFIDDatablock : thisobject.HFstartblock;
                tail.append("RW").append(thisobject.RFIDEncodertype).append(",").append(area).append(",")
                        .append(thisobject.RFIDDatatype).append(",").append(thisobject.RFIDerrortimes).append(",\"")
                        .append(GetObjectData(thisobject).replace("\"", "\\\"")).append("\"\r\n");
            }
        }
        String interfacename = thisprinter.printerinterface.name();
        // The RFID and GJB interfaces ask for a reply once the label is printed.
        tail.append(interfacename.startsWith("RFID") || interfacename.startsWith("GJB") ? "PR" : "PN")
                .append(thisprinter.printnum).append(",").append(thisprinter.copynum).append("\r\n");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.toString().getBytes(StandardCharsets.UTF_8));
        out.writeBytes(bitmap);
        out.writeBytes(tail.toString().getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /**
     * Sets every variable named varname (its keyboardprompt) in the objects to value.
     */
    public void setVarValue(List<MitazoLabelObject> labelobjectlist, String varname, String value) {
        for (MitazoLabelObject thisobject : labelobjectlist) {
            for (ObjectVariable thisvariable : thisobject.Variables) {
                if (thisvariable.keyboardprompt.equals(varname)) {
                    thisvariable.data = value;
                }
            }
        }
    }

    /**
     * Rescales what is measured in dots (the barcode module size) from olddpi to the printer's
     * dpi, so the printed size matches the design.
     */
    public void SetLabelObjectScale(MitazoPrinter thisprinter, int olddpi, List<MitazoLabelObject> labelobjectlist) {
        if (olddpi <= 0 || thisprinter.printerdpi <= 0) {
            return;
        }
        float ratio = (float) thisprinter.printerdpi / olddpi;
        for (MitazoLabelObject thisobject : labelobjectlist) {
            thisobject.barcodescale = thisobject.barcodescale * ratio;
        }
    }

    /**
     * Reads the printer's status code over the network (0x30 ready, 0x04 busy, others errors);
     * -1 when the printer cannot be reached.
     */
    public int CheckNetPrinterStatusCode(MitazoPrinter thisprinter) {
        String reply = SendToNetPrinter(thisprinter.printernetip, thisprinter.printernetport, "?S\r\n".getBytes(StandardCharsets.UTF_8));
        return reply == null || reply.isEmpty() ? -1 : reply.charAt(0);
    }

    /**
     * True only when the network printer is ready to print.
     */
    public boolean CheckNetPrinterStatus(MitazoPrinter thisprinter) {
        return CheckNetPrinterStatusCode(thisprinter) == 0x30;
    }

    /**
     * Sends the label command to the network printer and returns its reply text: "Print success"
     * after a PR print line, "" after PN or when the printer cannot be reached.
     */
    public String PrintLabelCommandbyNet(MitazoPrinter thisprinter, byte[] labelcommand) {
        if (labelcommand == null) {
            return "";
        }
        return Objects.toString(SendToNetPrinter(thisprinter.printernetip, thisprinter.printernetport, labelcommand), "");
    }

    /**
     * Feeds one blank label on the network printer; false when the printer cannot be reached.
     */
    public boolean PrintBlankLabelbyNet(MitazoPrinter thisprinter, MitazoLabel thislabel) {
        return SendToNetPrinter(thisprinter.printernetip, thisprinter.printernetport, "W1\r\n".getBytes(StandardCharsets.UTF_8)) != null;
    }

    /**
     * Reads a UHF tag area with UsbConnection.readUHFTag's line; feed is sent as 1 or 0. Returns
     * the tag data, "X0000000" when the printer read nothing, "" when it cannot be reached.
     */
    public String ReadFromPrinterUHFbyNet(MitazoPrinter thisprinter, int area, boolean feed) {
        byte[] command = ("RD" + area + ",1,0," + (feed ? 1 : 0) + "\r\n").getBytes(StandardCharsets.UTF_8);
        return Objects.toString(SendToNetPrinter(thisprinter.printernetip, thisprinter.printernetport, command), "");
    }

    /**
     * Reads an HF tag's UID with UsbConnection.readHFTag's lines and one retry; like readHFTag's
     * pos, feed is not sent. Returns as ReadFromPrinterUHFbyNet does.
     */
    public String ReadFromPrinterHFbyNet(MitazoPrinter thisprinter, int protocol, boolean feed) {
        byte[] command = ("HS2," + Math.max(1, protocol) + ",1,0\r\nHR0,1,0,3,0,1,1\r\n").getBytes(StandardCharsets.UTF_8);
        return Objects.toString(SendToNetPrinter(thisprinter.printernetip, thisprinter.printernetport, command), "");
    }

    /**
     * Reads a GJB tag area with UsbConnection.readGJBTag's line; feed is sent as 1 or 0. Returns as
     * ReadFromPrinterUHFbyNet does.
     */
    public String ReadFromPrinterGJBFbyNet(MitazoPrinter thisprinter, int area, boolean feed) {
        byte[] command = ("RD" + area + ",1,0," + (feed ? 1 : 0) + ",\"00000000\",0,0,0\r\n").getBytes(StandardCharsets.UTF_8);
        return Objects.toString(SendToNetPrinter(thisprinter.printernetip, thisprinter.printernetport, command), "");
    }

    /**
     * Asks the printer at printerip (port 9100) for its dpi; -1 when it cannot be had.
     */
    public int GetPrinterDPIbyNet(String printerip) {
        try {
            return Integer.parseInt(SendToNetPrinter(printerip, 9100, "?D\r\n".getBytes(StandardCharsets.UTF_8)).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Asks the printer at printerip (port 9100) for its name; "" when it cannot be had.
     */
    public String GetPrinterNamebyNet(String printerip) {
        return Objects.toString(SendToNetPrinter(printerip, 9100, "?N\r\n".getBytes(StandardCharsets.UTF_8)), "");
    }

    /**
     * Sends the bytes unchanged to the printer driver of that name.
     */
    public boolean SendToPrinterbyDriver(byte[] labelcommand, String printername) {
        HashAttributeSet hs = new HashAttributeSet();
        hs.add(new PrinterName(printername, null));
        PrintService[] printService = PrintServiceLookup.lookupPrintServices(null, hs);
        if (printService.length == 0) {
            System.out.println("Incorrect driver name: " + printername);
            return false;
        }
        try {
            // With CUPS running, the lookup returns a service even for a queue that does not
            // exist; printing to it then throws a PrintException.
            printService[0].createPrintJob().print(new SimpleDoc(labelcommand, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
            return true;
        } catch (PrintException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Waits until the label has been fed: its height at printSpeed inches per second.
     */
    public void WaitPrintProcess(MitazoPrinter thisprinter, MitazoLabel thislabel) {
        WaitPrintProcess(thisprinter, thislabel, 0);
    }

    /**
     * Waits until the label has been fed, plus the given milliseconds.
     */
    public void WaitPrintProcess(MitazoPrinter thisprinter, MitazoLabel thislabel, int milliseconds) {
        int printDelay = 100;
        if (thislabel.labelheight > 0 && thisprinter.printSpeed > 0) {
            printDelay = (int) (((thislabel.labelheight * 1000) / (thisprinter.printSpeed * 25.4f)) + 0.5f);
        }
        try {
            Thread.sleep(printDelay + Math.max(0, milliseconds));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Connects to the network printer (3 s), sends the command, half-closes and reads the reply
     * until the printer closes (5 s read timeout). Returns null when the printer cannot be reached.
     */
    private String SendToNetPrinter(String printerip, int printerport, byte[] command) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(printerip, printerport), 3000);
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(command);
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println("Network printer " + printerip + ":" + printerport + " error: " + e.getMessage());
            return null;
        }
    }

    /**
     * The text an object prints: its variables' data when it has variables, else objectdata.
     */
    private String GetObjectData(MitazoLabelObject thisobject) {
        if (thisobject.Variables.isEmpty()) {
            return thisobject.objectdata;
        }
        StringBuilder data = new StringBuilder();
        for (ObjectVariable thisvariable : thisobject.Variables) {
            if (thisvariable.enable) {
                data.append(thisvariable.data);
            }
        }
        return data.toString();
    }

    private void DrawLabelObject(Graphics2D g, MitazoLabelObject thisobject, int dpi) throws Exception {
        float dotspermm = dpi / 25.4f;
        int x = Math.round(thisobject.Xposition * dotspermm);
        int y = Math.round(thisobject.Yposition * dotspermm);
        String name = thisobject.objectName;
        if (name.startsWith("line") || name.startsWith("rectangle")) {
            int x1 = Math.round(thisobject.startXposition * dotspermm);
            int y1 = Math.round(thisobject.startYposition * dotspermm);
            int x2 = Math.round(thisobject.endXposition * dotspermm);
            int y2 = Math.round(thisobject.endYposition * dotspermm);
            g.setColor(thisobject.lineColor);
            g.setStroke(new BasicStroke(Math.max(1, Math.round(thisobject.lineWidth * dotspermm))));
            if (name.startsWith("line")) {
                g.drawLine(x1, y1, x2, y2);
            } else if (thisobject.fillRectangle) {
                g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
            } else {
                g.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
            }
            return;
        }
        // Text, barcodes and images turn by quarter turns about their top-left corner.
        g.rotate(Math.toRadians(90 * thisobject.direction), x, y);
        g.translate(x, y);
        if (name.startsWith("truetype") || name.startsWith("text")) {
            DrawText(g, thisobject, dpi);
        } else if (name.startsWith("barcode")) {
            DrawBarcode(g, thisobject, dpi);
        } else if (name.startsWith("image")) {
            DrawImage(g, thisobject, dotspermm);
        }
    }

    private void DrawText(Graphics2D g, MitazoLabelObject thisobject, int dpi) {
        // Font styles 0 normal, 1 bold, 2 italic and 3 bold italic are Java's own style bits.
        Font font = new Font(thisobject.textfont, thisobject.fontstyle & 3, 1)
                .deriveFont(thisobject.fontsize * dpi / 72f);
        if (thisobject.charHZoom > 0 && thisobject.charHZoom != 1) {
            font = font.deriveFont(AffineTransform.getScaleInstance(thisobject.charHZoom, 1));
        }
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();
        int linestep = metrics.getHeight() + Math.round(thisobject.linegap * dpi / 25.4f);
        String[] lines = GetObjectData(thisobject).split("\r?\n");
        int top = 0;
        for (String line : lines) {
            if (thisobject.blackbackground) {
                g.setColor(Color.black);
                g.fillRect(0, top, metrics.stringWidth(line), metrics.getHeight());
                g.setColor(Color.white);
            } else {
                g.setColor(thisobject.textcolor);
            }
            g.drawString(line, 0, top + metrics.getAscent());
            top += linestep;
        }
    }

    private void DrawBarcode(Graphics2D g, MitazoLabelObject thisobject, int dpi) {
        String data = GetObjectData(thisobject);
        int module = Math.max(1, Math.round(thisobject.barcodescale));
        g.setColor(Color.black);
        if (thisobject.barcodekind == BarcodeStyle.GM_Code || thisobject.barcodekind == BarcodeStyle.Hanxin) {
            ZintSymbol symbol = ZintEncoder.create();
            symbol.setSymbology(thisobject.barcodekind == BarcodeStyle.GM_Code ? SymbologyType.GRIDMATRIX : SymbologyType.HANXIN);
            symbol.setInputMode(InputMode.UNICODE_MODE);
            symbol.setOption1(thisobject.errorcorrection + 1);
            symbol.setOption2(thisobject.qrversion);
            int result = ZintEncoder.encode(symbol, data);
            if (result >= 5) {
                throw new IllegalArgumentException(symbol.getErrtxt());
            }
            for (int row = 0; row < symbol.getRows(); row++) {
                for (int col = 0; col < symbol.getWidth(); col++) {
                    if (symbol.isModuleSet(row, col)) {
                        g.fillRect(col * module, row * module, module, module);
                    }
                }
            }
            return;
        }
        Symbol symbol;
        switch (thisobject.barcodekind) {
            case Code_128_A:
                symbol = new Code128(Code128.CodeSet.A);
                break;
            case Code_128_B:
                symbol = new Code128(Code128.CodeSet.B);
                break;
            case Code_128_C:
                symbol = new Code128(Code128.CodeSet.C);
                break;
            case EAN13:
                symbol = new Ean(Ean.Mode.EAN13);
                break;
            case Code_39:
                Code3Of9 code39 = new Code3Of9();
                code39.setModuleWidthRatio(thisobject.code39widthratio);
                code39.setCheckDigit(thisobject.code39checknum ? Code3Of9.CheckDigit.MOD43 : Code3Of9.CheckDigit.NONE);
                symbol = code39;
                break;
            case Code_39_Extended:
                Code3Of9Extended code39ext = new Code3Of9Extended();
                code39ext.setModuleWidthRatio(thisobject.code39widthratio);
                code39ext.setCheckDigit(thisobject.code39checknum ? Code3Of9Extended.CheckDigit.MOD43 : Code3Of9Extended.CheckDigit.NONE);
                symbol = code39ext;
                break;
            case Code_93:
                symbol = new Code93();
                break;
            case QR_Code:
                QrCode qrcode = new QrCode();
                qrcode.setPreferredEccLevel(QrCode.EccLevel.values()[Math.max(0, Math.min(3, thisobject.errorcorrection))]);
                if (thisobject.qrversion > 0) {
                    qrcode.setPreferredVersion(thisobject.qrversion);
                }
                symbol = qrcode;
                break;
            case PDF_417:
                Pdf417 pdf417 = new Pdf417();
                if (thisobject.pdf417_rows > 0) {
                    pdf417.setRows(thisobject.pdf417_rows);
                }
                if (thisobject.pdf417_columns > 0) {
                    pdf417.setDataColumns(thisobject.pdf417_columns);
                }
                symbol = pdf417;
                break;
            case Data_Matrix:
                symbol = new DataMatrix();
                break;
            default:
                symbol = new Code128();
                break;
        }
        symbol.setModuleWidth(1);
        symbol.setQuietZoneHorizontal(0);
        symbol.setQuietZoneVertical(0);
        // The human-readable text goes below (0), above (1) or nowhere (2, a caption of its own).
        symbol.setHumanReadableLocation(thisobject.textposition == 0 ? HumanReadableLocation.BOTTOM
                : thisobject.textposition == 1 ? HumanReadableLocation.TOP : HumanReadableLocation.NONE);
        symbol.setFontName(thisobject.textfont);
        symbol.setFontSize(Math.max(1, Math.round(thisobject.fontsize * dpi / 72f / module)));
        symbol.setBarHeight(Math.max(1, Math.round(thisobject.barcodeheight * dpi / 25.4f / module)));
        symbol.setContent(data);
        new Java2DRenderer(g, module, null, uk.org.okapibarcode.graphics.Color.BLACK).render(symbol);
    }

    private void DrawImage(Graphics2D g, MitazoLabelObject thisobject, float dotspermm) throws Exception {
        BufferedImage picture = null;
        if (thisobject.imagedata != null) {
            picture = ImageIO.read(new ByteArrayInputStream(thisobject.imagedata));
        } else if (!thisobject.imagefilepath.isEmpty()) {
            picture = ImageIO.read(new File(thisobject.imagefilepath));
        }
        if (picture == null) {
            return;
        }
        int width = Math.round(picture.getWidth() * thisobject.scale);
        int height = Math.round(picture.getHeight() * thisobject.scale);
        if (thisobject.imagefixedsize) {
            width = Math.round(thisobject.imagefixedwidth * dotspermm);
            height = Math.round(thisobject.imagefixedheight * dotspermm);
        }
        // Dots darker than the black-and-white threshold print black; the others are white, or
        // leave what lies below them when the image has a transparent background.
        BufferedImage blackwhite = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < picture.getHeight(); py++) {
            for (int px = 0; px < picture.getWidth(); px++) {
                int argb = picture.getRGB(px, py);
                int luminance = (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114) / 1000;
                boolean black = (argb >>> 24) >= 128 && luminance < thisobject.BWvalue;
                blackwhite.setRGB(px, py, black ? 0xFF000000 : thisobject.transparent ? 0 : 0xFFFFFFFF);
            }
        }
        g.drawImage(blackwhite, 0, 0, width, height, null);
    }
}
