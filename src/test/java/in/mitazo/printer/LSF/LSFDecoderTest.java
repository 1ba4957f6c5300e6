/*
 * Decodes sample label files with LSFDecoder.getLabelObjectList, whose map holds "printer",
 * "label" and "labelobjectlist" entries that the tests cast back to their types. The parameterized
 * test checks each sample's dpi, speed, size, object kinds and prompts. Other tests feed the
 * decoded objects to PrintUtility to show that setting a variable changes the command and that a
 * new dpi keeps barcodes the same size in millimetres. Further tests load one file four ways, turn
 * a PNG into one image object, and check the defaults for a missing file.
 */
package in.mitazo.printer.LSF;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import in.mitazo.printer.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class LSFDecoderTest {
    /**
     * JUnit 5 creates a new test instance for each method by default, so each test gets its own
     * PrintUtility.
     */
    private final PrintUtility utility = new PrintUtility();

    @SuppressWarnings("unchecked")
    private static List<MitazoLabelObject> objects(Map<String, Object> map) {
        // The cast is unchecked: because generics are erased, a list of another element type
        // passes here and fails only when an element is read.
        return (List<MitazoLabelObject>) map.get("labelobjectlist");
    }

    // Each object's name, place and variables (name=data), so two loads can be compared.
    private static String describe(Map<String, Object> map) {
        // Objects are joined in list order, each as name@x,y followed by its prompt=data pairs, so
        // two loads compare equal only when they have the same objects in the same order.
        return objects(map).stream().map(o -> o.objectName + "@" + o.Xposition + "," + o.Yposition
                + o.Variables.stream().map(v -> v.keyboardprompt + "=" + v.data).collect(Collectors.toList()))
                .collect(Collectors.joining(" "));
    }

    /**
     * Columns are split on ';' because the kinds hold spaces and the names hold commas; unquoted
     * values are trimmed, so " 203" reads as 203.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "35mm2.lsf; 203; 70; 35; rectangle-1 text-2 text-3 text-4 text-5 text-6 text-7 barcode-8:QR_Code;"
                    + " Product model,Package code,Batch No.,Manufacture date 01,Manufacture date 02,Quantity,Carton No.",
            "asset_label.lsf; 300; 100; 50; rectangle-1 text-2 text-3 text-4 text-5 text-6 text-7 barcode-8:Code_128_Auto"
                    + " rfiduhf-9:readonly; name,model,location,department,purchasedate,tid,assetcode",
            "40x40.lsf; 203; 40; 40; rectangle-1 barcode-2:QR_Code text-3 text-4 rfidhf-5; web,code",
            "epc_label.lsf; 600; 60; 30; rectangle-1 text-2 barcode-3:Code_128_Auto rfiduhf-4; epc"})
    void samplesDecodeAsWritten(String file, int dpi, float width, float height, String kinds, String names) {
        Map<String, Object> map = new LSFDecoder().getLabelObjectList("samples/" + file);
        MitazoPrinter printer = (MitazoPrinter) map.get("printer");
        MitazoLabel label = (MitazoLabel) map.get("label");
        assertEquals(dpi, printer.printerdpi);
        assertEquals(4, printer.printSpeed);
        assertEquals(width, label.labelwidth);
        assertEquals(height, label.labelheight);
        // Barcodes add their kind and read-only objects add :readonly, giving entries such as
        // barcode-8:QR_Code or rfiduhf-9:readonly.
        assertEquals(kinds, objects(map).stream().map(o -> o.objectName + (o.objectName.startsWith("barcode") ? ":" + o.barcodekind : "")
                + (o.ReadIDOnly ? ":readonly" : "")).collect(Collectors.joining(" ")));
        // Empty prompts are dropped and the rest go into a set, so order and repeats are ignored
        // in the comparison with the comma-split names.
        Set<String> prompts = objects(map).stream().flatMap(o -> o.Variables.stream())
                .map(v -> v.keyboardprompt).filter(p -> !p.isEmpty()).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList(names.split(","))), prompts);
    }

    @Test
    void setVarValueChangesWhatIsPrinted() {
        Map<String, Object> map = new LSFDecoder().getLabelObjectList("samples/epc_label.lsf");
        MitazoPrinter printer = (MitazoPrinter) map.get("printer");
        MitazoLabel label = (MitazoLabel) map.get("label");
        // ISO-8859-1 maps each byte to one char, so the binary bitmap survives and string
        // positions equal byte positions.
        String before = new String(utility.CreateLabelCommand(printer, label, objects(map)), StandardCharsets.ISO_8859_1);
        utility.setVarValue(objects(map), "epc", "88880003");
        String after = new String(utility.CreateLabelCommand(printer, label, objects(map)), StandardCharsets.ISO_8859_1);
        // Before the change the tag-write line carries the sample's 00000000; after it, the line
        // carries the new value.
        assertTrue(before.endsWith("\r\nRW0,1,0,1,\"00000000\"\r\nPN1,1\r\n"));
        assertTrue(after.endsWith("\r\nRW0,1,0,1,\"88880003\"\r\nPN1,1\r\n"));
        // The bitmap before the tag-write line changes too: the text and the barcode show the value.
        assertNotEquals(before.substring(0, before.lastIndexOf("\r\nRW")), after.substring(0, after.lastIndexOf("\r\nRW")));
    }

    @Test
    void fileBase64DataUriAndHttpGiveTheSameObjects() throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get("samples/35mm2.lsf"));
        String base64 = Base64.getEncoder().encodeToString(bytes);
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/35mm2.lsf", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            LSFDecoder decoder = new LSFDecoder();
            Map<String, Object> fromfile = decoder.getLabelObjectList("samples/35mm2.lsf");
            assertEquals(8, objects(fromfile).size());
            String expected = describe(fromfile);
            assertEquals(expected, describe(decoder.getLabelObjectList(base64)));
            assertEquals(expected, describe(decoder.getLabelObjectList("data:application/octet-stream;base64," + base64)));
            assertEquals(expected, describe(decoder.getLabelObjectList("http://127.0.0.1:" + server.getAddress().getPort() + "/35mm2.lsf")));
        } finally {
            // The server is stopped in finally with no delay, so a failed assertion does not leave
            // it listening.
            server.stop(0);
        }
    }

    @Test
    void pictureFileBecomesOneImageObject(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Path file = Files.write(dir.resolve("logo.png"), png.toByteArray());
        List<MitazoLabelObject> list = objects(new LSFDecoder().getLabelObjectList(file.toString()));
        assertEquals(1, list.size());
        assertEquals("image-1", list.get(0).objectName);
        // The stored image data equals the file's bytes exactly; they are not re-encoded.
        assertArrayEquals(png.toByteArray(), list.get(0).imagedata);
    }

    @Test
    void missingFileGivesDefaultsAndNoObjects() {
        Map<String, Object> map = new LSFDecoder().getLabelObjectList("samples/missing.lsf");
        assertTrue(objects(map).isEmpty());
        // A missing file still yields a printer and a label, with defaults of 203 dpi and 80 mm
        // width.
        assertEquals(203, ((MitazoPrinter) map.get("printer")).printerdpi);
        assertEquals(80f, ((MitazoLabel) map.get("label")).labelwidth);
    }

    // Width and height in mm of what the barcode objects draw.
    private float[] barcodeSize(MitazoPrinter printer, MitazoLabel label, List<MitazoLabelObject> list) {
        List<MitazoLabelObject> barcodes = list.stream().filter(o -> o.objectName.startsWith("barcode")).collect(Collectors.toList());
        BufferedImage image = (BufferedImage) utility.CreateLabelImage(printer, label, barcodes).get("labelimage");
        // The bounds start beyond any pixel; if no pixel is pure black they stay there and the
        // size computed below comes out negative.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Only pure black counts; any pixel with a non-zero RGB value is left out of the
                // box.
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0) {
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
            }
        }
        // At 203 dpi one dot is 25.4 / 203 ≈ 0.125 mm, so a box 200 dots wide measures about 25.0
        // mm.
        float mmperdot = 25.4f / printer.printerdpi;
        return new float[] {(maxX - minX + 1) * mmperdot, (maxY - minY + 1) * mmperdot};
    }

    @Test
    void rescalingFromSavedDpiKeepsBarcodeSizeInMm() {
        Map<String, Object> map = new LSFDecoder().getLabelObjectList("samples/epc_label.lsf");
        MitazoPrinter printer = (MitazoPrinter) map.get("printer");
        MitazoLabel label = (MitazoLabel) map.get("label");
        utility.setVarValue(objects(map), "epc", "88880001");
        float[] saved = barcodeSize(printer, label, objects(map));
        assertTrue(saved[0] > 20 && saved[1] > 10, Arrays.toString(saved));
        // The old dpi is kept because SetLabelObjectScale takes it alongside a printer already set
        // to 300, here moving from the sample's 600 dpi.
        int olddpi = printer.printerdpi;
        printer.printerdpi = 300;
        utility.SetLabelObjectScale(printer, olddpi, objects(map));
        float[] rescaled = barcodeSize(printer, label, objects(map));
        // The 0.1 mm tolerance is a little over one dot at 300 dpi (25.4 / 300 ≈ 0.085 mm).
        assertEquals(saved[0], rescaled[0], 0.1f);
        assertEquals(saved[1], rescaled[1], 0.1f);
    }
}
