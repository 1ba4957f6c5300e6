package in.mitazo.printer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PrintUtilityTest {

    private final PrintUtility utility = new PrintUtility();

    /**
     * Xposition and Yposition are in millimetres; the other fields keep their defaults.
     */
    static MitazoLabelObject object(String name, String data, float x, float y) {
        MitazoLabelObject o = new MitazoLabelObject();
        o.objectName = name;
        o.objectdata = data;
        o.Xposition = x;
        o.Yposition = y;
        return o;
    }

    static MitazoLabelObject barcode(BarcodeStyle kind, String data, float x, float y, float scale) {
        MitazoLabelObject o = object("barcode", data, x, y);
        o.barcodekind = kind;
        o.barcodescale = scale;
        return o;
    }

    /** A 50 x 30 mm label at 203 dpi: a border, text, a QR code, a Code 128 and hidden objects. */
    static List<MitazoLabelObject> sampleObjects() {
        List<MitazoLabelObject> objects = new ArrayList<>();
        MitazoLabelObject border = object("rectangle", "", 0, 0);
        border.startXposition = 1;
        border.startYposition = 1;
        border.endXposition = 49;
        border.endYposition = 29;
        border.lineWidth = 0.5f;
        objects.add(border);
        objects.add(object("truetype", "TEST", 3, 3));
        objects.add(barcode(BarcodeStyle.QR_Code, "12345678", 30, 3, 4));
        MitazoLabelObject code128 = barcode(BarcodeStyle.Code_128_Auto, "12345678", 3, 15, 2);
        code128.barcodeheight = 8;
        objects.add(code128);
        MitazoLabelObject hidden = object("truetype", "HIDDEN", 30, 22);
        hidden.disallowprint = true;
        objects.add(hidden);
        MitazoLabelObject rfid = object("rfiduhf", "77778888", 30, 22);
        rfid.RFIDDatablock = 1;
        objects.add(rfid);
        return objects;
    }

    static MitazoLabel label(float width, float height) {
        MitazoLabel label = new MitazoLabel();
        label.labelwidth = width;
        label.labelheight = height;
        return label;
    }

    /** A filled box from the label's top-left corner to x, y mm. */
    static MitazoLabelObject filledBox(float x, float y) {
        MitazoLabelObject box = object("rectangle", "", 0, 0);
        box.endXposition = x;
        box.endYposition = y;
        box.fillRectangle = true;
        return box;
    }

    /** The newest picture a stand-in printer saved in folder since the given time, waiting up to 30 s. */
    static BufferedImage printedPicture(String folder, long since) throws Exception {
        return ImageIO.read(printedFile(folder, since, ".png"));
    }

    /** The newest file with that ending a stand-in printer saved in folder since the given time, waiting up to 30 s. */
    static File printedFile(String folder, long since, String ending) throws Exception {
        // The folder is polled 300 times, 100 ms apart, which makes up the 30 s. The result is the
        // newest matching file by lastModified.
        for (int wait = 0; wait < 300; wait++) {
            // listFiles gives null while the folder does not exist yet, which counts as nothing
            // printed so far.
            File[] printed = new File(folder).listFiles((dir, name) -> name.endsWith(ending) && new File(dir, name).lastModified() >= since);
            if (printed != null && printed.length > 0) {
                return Arrays.stream(printed).max(Comparator.comparingLong(File::lastModified)).get();
            }
            Thread.sleep(100);
        }
        // fail always throws; its generic return type only lets this line satisfy the File return.
        return fail("the stand-in printer printed nothing in " + folder);
    }

    static boolean black(BufferedImage image, int x, int y) {
        // Masking off the top 8 bits ignores alpha, so only the colour decides whether a dot is
        // black.
        return (image.getRGB(x, y) & 0xFFFFFF) == 0;
    }

    /**
     * The range is half-open: x0 to x1 - 1 and y0 to y1 - 1.
     */
    static int blackCount(BufferedImage image, int x0, int y0, int x1, int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                count += black(image, x, y) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    void labelImageDrawsEachObjectWhereItsPositionsSay() {
        MitazoPrinter printer = new MitazoPrinter();
        BufferedImage image = (BufferedImage) utility.CreateLabelImage(printer, label(50, 30), sampleObjects()).get("labelimage");

        assertEquals(400, image.getWidth());
        assertEquals(240, image.getHeight());
        // The border runs from 1 to 49 mm and from 1 to 29 mm, which is dots 8 and 392 across and
        // 8 and 232 down.
        assertTrue(black(image, 8, 120) && black(image, 392, 120) && black(image, 200, 8) && black(image, 200, 232));
        assertTrue(blackCount(image, 24, 24, 90, 60) > 100, "text at 3,3 mm");
        assertTrue(black(image, 241, 25), "QR finder pattern at 30,3 mm");
        // The QR code starts at 30 mm, dot 240, and 21 modules of 4 dots end at 324, so nothing to
        // the right of that may be black.
        assertEquals(0, blackCount(image, 240 + 21 * 4, 24, 388, 100), "QR is 21 modules of 4 dots");
        // The Code 128 starts 15 mm down, at dot 120, and 8 mm high reaches dot 184, so 180 lies
        // inside its start bar.
        assertTrue(black(image, 24, 121) && black(image, 24, 180), "Code 128 start bar 8 mm high at 3,15 mm");
        // Both the hidden text and the RFID object sit at 30,22 mm, dots 240,176, inside this
        // empty window.
        assertEquals(0, blackCount(image, 230, 170, 390, 230), "disallowprint and RFID objects are not drawn");
    }

    @Test
    void labelCommandHoldsHeaderBitmapTagWriteAndPrintLines() {
        MitazoPrinter printer = new MitazoPrinter();
        printer.printerinterface = PrinterStyle.RFID_USB;
        List<MitazoLabelObject> objects = sampleObjects();
        byte[] command = utility.CreateLabelCommand(printer, label(50, 30), objects);
        BufferedImage image = (BufferedImage) utility.CreateLabelImage(printer, label(50, 30), objects).get("labelimage");

        // q400 and Q240 give the width and height in dots; GW0,0,50,240 sends 240 rows of 50
        // bytes, since 400 dots / 8 is 50.
        String header = "I8,1,001\r\nS40\r\nH10\r\nq400\r\nQ240,16\r\nN\r\nGW0,0,50,240,";
        assertEquals(header, new String(command, 0, header.length(), StandardCharsets.US_ASCII));
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 400; x++) {
                // Bits go most significant first: dot x sits in byte x/8 at shift 7 - x%8. For
                // example, x=10 is in byte 1 at shift 5.
                int bit = (command[header.length() + y * 50 + x / 8] >> (7 - x % 8)) & 1;
                assertEquals(black(image, x, y) ? 1 : 0, bit, "dot " + x + "," + y);
            }
        }
        // After the bitmap, the RFID_USB interface adds an RW write of the RFID object's data to
        // block 1, followed by PR1,1.
        assertEquals("\r\nRW0,1,1,1,\"77778888\"\r\nPR1,1\r\n", tail(command, header.length() + 50 * 240));

        printer.printerinterface = PrinterStyle.USB;
        printer.printnum = 3;
        objects.get(5).ReadIDOnly = true;
        // With a plain USB interface, three copies and the RFID object marked ReadIDOnly, the tail
        // holds only PN3,1 and no tag write.
        assertEquals("\r\nPN3,1\r\n", tail(utility.CreateLabelCommand(printer, label(50, 30), objects), header.length() + 50 * 240));
    }

    static String tail(byte[] command, int from) {
        return new String(command, from, command.length - from, StandardCharsets.UTF_8);
    }

    @Test
    void noCommandWithoutALabel() {
        MitazoPrinter printer = new MitazoPrinter();
        // A zero width or a null object list gives a null command; a negative height gives a map
        // whose labelimage is null.
        assertNull(utility.CreateLabelCommand(printer, label(0, 30), sampleObjects()));
        assertNull(utility.CreateLabelCommand(printer, label(50, 30), null));
        assertNull(utility.CreateLabelImage(printer, label(50, -1), sampleObjects()).get("labelimage"));
    }

    @Test
    void variablesFilledByNamePrintTheirData() {
        MitazoLabelObject rfid = object("rfiduhf", "unused", 0, 0);
        // Variables are given as prompt and data pairs. The first has an empty prompt and fixed
        // text; two share the prompt "Batch No.", and the second of those is disabled below.
        String[][] variables = {{"", "Batch: "}, {"Batch No.", "0"}, {"Batch No.", "0"}, {"Carton No.", "1"}};
        for (String[] v : variables) {
            ObjectVariable variable = new ObjectVariable();
            variable.keyboardprompt = v[0];
            variable.data = v[1];
            rfid.Variables.add(variable);
        }
        rfid.Variables.get(2).enable = false;
        List<MitazoLabelObject> objects = List.of(rfid);

        utility.setVarValue(objects, "Batch No.", "AZB21002");

        // ISO_8859_1 maps every byte to one character, so the binary bitmap cannot break decoding
        // of the text tail.
        String command = new String(utility.CreateLabelCommand(new MitazoPrinter(), label(20, 10), objects), StandardCharsets.ISO_8859_1);
        // The tag data is the enabled variables' data joined in order: "Batch: ", then "AZB21002",
        // then "1"; the disabled variable adds nothing.
        assertTrue(command.contains("RW0,0,1,1,\"Batch: AZB210021\"\r\n"), command.substring(command.length() - 40));
    }

    @Test
    void rescalingKeepsThePrintedSizeOfALayoutSavedAtAnotherDpi() {
        MitazoPrinter printer = new MitazoPrinter();
        List<MitazoLabelObject> objects = List.of(barcode(BarcodeStyle.QR_Code, "12345678", 0, 0, 4));
        BufferedImage saved = (BufferedImage) utility.CreateLabelImage(printer, label(20, 20), objects).get("labelimage");

        // The layout was saved at 203 dpi; rescaling it for 406 doubles each module from 4 to 8
        // dots, and the 20 mm label grows from 160 to 320 dots.
        printer.printerdpi = 406;
        utility.SetLabelObjectScale(printer, 203, objects);
        BufferedImage printed = (BufferedImage) utility.CreateLabelImage(printer, label(20, 20), objects).get("labelimage");

        assertTrue(black(saved, 83, 0) && blackCount(saved, 84, 0, 160, 160) == 0, "21 modules of 4 dots");
        // 21 modules of 8 dots end at dot 168, so dot 167 is the last black column.
        assertTrue(black(printed, 167, 0) && blackCount(printed, 168, 0, 320, 320) == 0, "21 modules of 8 dots");
    }
}
