/*
 * Turns a label source into printer settings, label geometry, a list of drawable label objects and
 * database-binding details, and returns them together in one map. getLabelObjectList first loads
 * the raw bytes from an HTTP address, a data-URI or Base64 string, or a file path. If the bytes
 * are a picture, it wraps them as a single object; otherwise it walks the label file layout: a
 * zero-terminated text header, a compressed XML parameter block, then a compressed XML object
 * list. Both blocks pass through decompress and then parseXml. The printer, label and database
 * objects start with defaults that the parameter XML overwrites field by field, so any setting not
 * reached keeps its default.
 */
package in.mitazo.printer.LSF;

import in.mitazo.printer.BarcodeStyle;
import in.mitazo.printer.MitazoLabel;
import in.mitazo.printer.MitazoLabelObject;
import in.mitazo.printer.MitazoPrinter;
import in.mitazo.printer.ObjectVariable;
import in.mitazo.printer.PrinterStyle;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Has no fields, so each call builds fresh result objects and nothing carries over from one call
 * to the next.
 */
public class LSFDecoder {
    /**
     * Returns a map with the keys "labelobjectlist", "printer", "label" and "databaseINFO". It
     * returns null in only three cases: the download answers with a status other than 200, the
     * download throws IOException, or the header has no '|' separator. Any other failure is
     * printed, and the map is still returned with the objects parsed so far and defaults for
     * everything else.
     */
    public Map<String, Object> getLabelObjectList(String filename) {
        Map<String, Object> map = new HashMap<String, Object>();
        // These printer defaults stand whenever the source is an image, or when parsing of the
        // parameter block stops before a setting is reached.
        MitazoPrinter thisprinter = new MitazoPrinter();
        //基本参数
        thisprinter.printerinterface = PrinterStyle.USB;
        // The printer name stays "Default" unless the parameter XML holds a non-empty printerName.
        thisprinter.printername = "Default";
        thisprinter.printerdpi = 203;
        thisprinter.printSpeed = 4;
        thisprinter.printDarkness = 10;

        // Label geometry defaults. Fields such as labelcolumngap keep whatever MitazoLabel
        // starts with until the XML sets them.
        MitazoLabel thislabel = new MitazoLabel();
        thislabel.labelwidth = 80;
        thislabel.labelheight = 50;
        thislabel.labelrowgap = 2;

        // Filled in document order. Objects whose parse throws, or whose barcodekind is not one of
        // the recognised spellings, are never added.
        List<MitazoLabelObject> thislabelobjectlist = new ArrayList<MitazoLabelObject>();

        // Written only from the parameter XML. For an image source it is returned exactly as
        // constructed.
        Database_INFO mydatabaseINFO = new Database_INFO(); //数据库绑定信息

        // The outer try has an empty finally. All handling happens in the inner catch, which lets
        // the map below be built after any exception.
        try {
            try {
                //先读整个文件内容到内存
                byte[] filebuf = null;//用于存放读取到的文件内容数据

                //判断是否是URL
                if (filename.toLowerCase().startsWith("http")) {
                    // Any IOException here, a timeout included, ends the call with null rather
                    // than with a defaults map.
                    try {
                        URL url = new URL(filename);
                        HttpURLConnection urlCon = (HttpURLConnection) url
                                .openConnection();
                        urlCon.setConnectTimeout(10000);//设置10秒超时
                        urlCon.setReadTimeout(10000);//设置读数据超时为10秒

                        //响应状态码200=成功
                        int code = urlCon.getResponseCode();
                        // Non-200 answers, redirects included, are not followed further and end
                        // the call with null.
                        if (code != HttpURLConnection.HTTP_OK) {
                            System.out.println("Failed to download the label file, HTTP status code: " + code);
                            return null;
                        }
                        // Reads in 512-byte chunks until read returns -1, so the whole body is in
                        // memory before any parsing starts. The stream is closed on failure too.
                        byte[] buffer = new byte[512];
                        int len = 0;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        try (InputStream inputStream = urlCon.getInputStream()) {
                            while ((len = inputStream.read(buffer)) != -1) {
                                bos.write(buffer, 0, len);
                            }
                        }
                        bos.close();
                        filebuf = bos.toByteArray();

                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    //先判断是不是BASE64
                    //如果是data:开头，去掉最后一个逗号及之前的部分
                    if (filename.startsWith("data:")) {
                        // For "data:image/png;base64,AAAA" only the text after the last comma,
                        // "AAAA", is kept. A data string with no comma keeps its "data:" prefix,
                        // and its colon makes the Base64 decode below throw, so it falls through
                        // to the file branch.
                        if (filename.indexOf(",") != -1) {
                            filename = filename.substring(filename.lastIndexOf(",") + 1);
                        }
                    }
                    //尝试按base64解码
                    try {
                        // The basic decoder throws on any character outside the Base64 alphabet,
                        // such as '.', ':' or '\\'. For a typical file path it throws here,
                        // filebuf stays null and the path branch below runs.
                        filebuf = Base64.getDecoder().decode(filename);
                    } catch (Exception e) {
                    }
                    //不是base64时按文件路径读取
                    if (filebuf == null) {
                        // Reached only when Base64 decoding threw. A missing file throws here, and
                        // the outer catch returns the defaults map.
                        // The length is narrowed to int and the whole file is read into one array,
                        // because every later step indexes filebuf by absolute offset. The file is
                        // closed when reading throws too.
                        try (RandomAccessFile randomFile = new RandomAccessFile(filename, "r")) {
                            int fileLength = (int) randomFile.length();
                            filebuf = new byte[fileLength];
                            randomFile.seek(0);
                            randomFile.read(filebuf, 0, fileLength);
                        }
                    }
                }
                //判断是否是图片
                BufferedImage bufImg = ImageIO.read(new ByteArrayInputStream(filebuf));
                if (bufImg != null) {//是图片
                    //如果是图像，那么就当作一个简单的标签对象来处理
                    MitazoLabelObject thislabelobject = new MitazoLabelObject();
                    // The whole picture becomes one object at position 0,0. No barcodekind, text
                    // or other fields are set on it.
                    thislabelobject.objectName = "image-1";
                    thislabelobject.Xposition = 0;
                    thislabelobject.Yposition = 0;
                    // Holds the raw file bytes. Objects from the XML instead get imagedata decoded
                    // from Base64 further down.
                    thislabelobject.imagedata = filebuf;
                    thislabelobjectlist.add(thislabelobject);
                } else {//LSF标签文件
                    //定义标签属性参数的byte[]的长度
                    int labelparameterbyteLength = 0;
                    // Always points at the next unread byte of the layout: the header, one zero
                    // byte, the parameter block, then the object list block.
                    int filebufindex = 0;//一个索引游标，标注读取到文件哪个位置了
                    //文件头以\0结束，各字段以|分隔
                    int fileheadsize = 0;
                    // Scans for the first zero byte. If the buffer has none, the index runs past
                    // the end and the outer catch returns the defaults map.
                    while (filebuf[fileheadsize] != 0) {
                        fileheadsize++;
                    }
                    //获取到了文件头长度，读取文件头获取标签参数的长度
                    byte[] fileheadbuf = new byte[fileheadsize];
                    System.arraycopy(filebuf, filebufindex, fileheadbuf, 0, fileheadbuf.length);
                    // The +1 skips the terminating zero, so the parameter block starts right after
                    // it.
                    filebufindex += fileheadbuf.length + 1;//跳过fileheadbuf和分割标\0

                    float labelversion = 1;//lsf版本号
                    //解码filehead
                    String fileheadstr = new String(fileheadbuf, "utf-8");
                    // A header with no '|' cannot supply the length and version fields read below,
                    // so the call returns null instead of a map.
                    if (fileheadstr.indexOf("|") == -1)//老版本lsf文件在文件头中没有|信息
                    {
                        System.out.println("LSF file version is too old; open the file in a current LabelSoft version and save it again.");
                        return null;
                    }
                    // The bar is escaped because split takes a regular expression, in which a bare
                    // '|' means alternation.
                    String[] fileheadstrarray = fileheadstr.split("\\|");
                    // Field 3 is hexadecimal, while LabelObjectListLength later is decimal: a
                    // header field "1A0" gives 416 bytes. A header with fewer than four fields
                    // throws an index exception, which the outer catch handles.
                    labelparameterbyteLength = Integer.parseInt(fileheadstrarray[3], 16);//标签参数长度为十六进制数值
                    // Field 1 is parsed as a float, so "6.2" gives 6.2f. Its only use is the
                    // alignment compensation at the end of the method.
                    labelversion = Float.parseFloat(fileheadstrarray[1]);

                    //3.1标签状态参数（包括标签宽度、高度）
                    byte[] labelparameterbyte = new byte[labelparameterbyteLength];
                    // Copies exactly the compressed length the header names. A length that reaches
                    // past the end of the buffer throws, and the outer catch takes over.
                    System.arraycopy(filebuf, filebufindex, labelparameterbyte, 0, labelparameterbyte.length);
                    filebufindex += labelparameterbyte.length;//跳过标签状态参数
                    //解压labelparameterbyte
                    labelparameterbyte = decompress(labelparameterbyte);
                    //获取到标签参数，解析xml标签信息。包括label对象属性和打印机属性信息
                    int LabelObjectListLength = 0;//标签对象列表数据长度
                    //解析xml，再通过子元素的name获取值
                    Document doc = null;//文档初始化为空
                    try {
                        // The decompressed bytes are turned back into text as UTF-8 before
                        // parsing. On a DocumentException the trace is printed and doc stays null,
                        // so getRootElement below throws into the outer catch.
                        doc = parseXml(new String(labelparameterbyte, "utf-8"));
                    } catch (DocumentException e) {
                        e.printStackTrace();
                    }
                    Element rootelement = doc.getRootElement();
                    // Only a root named LabelParameter is read. Under any other root every setting
                    // keeps its default and LabelObjectListLength stays 0.
                    if (rootelement.getName().equals("LabelParameter")) {//标签属性根元素
                        // Elements from here through databasetype are read with no null check, so
                        // each one must be present. A missing one throws, and the outer catch
                        // skips all later settings and the object list. An element with empty text
                        // leaves the default in place.
                        Element element = rootelement.element("LabelObjectListLength");// 标签对象列表长度
                        String value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            // Decimal byte length of the compressed object list, which sits
                            // directly after the parameter block in filebuf.
                            LabelObjectListLength = Integer.parseInt(value);
                        }
                        element = rootelement.element("printerName");//打印机的名称
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thisprinter.printername = value;
                        }
                        element = rootelement.element("printerDPI");//打印机的分辨率
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thisprinter.printerdpi = Integer.parseInt(value);
                        }
                        element = rootelement.element("printSpeed");//打印速度
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thisprinter.printSpeed = Integer.parseInt(value);
                        }
                        element = rootelement.element("printDarkness");//打印浓度
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thisprinter.printDarkness = Integer.parseInt(value);
                        }
                        element = rootelement.element("labelhavegap");///有间隔标签(true),无间隔标签(false)
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            // parseBoolean gives true only for "true" in any letter case; any
                            // other text, "1" included, gives false.
                            thisprinter.labelhavegap = Boolean.parseBoolean(value);
                        }
                        element = rootelement.element("pageDirection");///打印页面的方向
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thisprinter.pageDirection = Integer.parseInt(value);
                        }
                        element = rootelement.element("printnum");///打印数量
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thisprinter.printnum = Integer.parseInt(value);
                        }
                        element = rootelement.element("copynum");///复制数量
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thisprinter.copynum = Integer.parseInt(value);
                        }
                        element = rootelement.element("reverse");///是否反向排版
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thisprinter.reverse = Boolean.parseBoolean(value);
                        }
                        element = rootelement.element("labelwidth");///标签宽度
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            // Geometry values are floats, so "80.5" keeps its fraction.
                            // Integer-typed fields such as labelcolumnnum throw on "2.0".
                            thislabel.labelwidth = Float.parseFloat(value);
                        }
                        element = rootelement.element("labelheight");///标签高度
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thislabel.labelheight = Float.parseFloat(value);
                        }
                        element = rootelement.element("labelcolumngap");///列间距
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thislabel.labelcolumngap = Float.parseFloat(value);
                        }
                        element = rootelement.element("labelrowgap");///行间距
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thislabel.labelrowgap = Float.parseFloat(value);
                        }
                        element = rootelement.element("labelcolumnnum");///列数目
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thislabel.labelcolumnnum = Integer.parseInt(value);
                        }
                        element = rootelement.element("labelrownum");///行数目
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thislabel.labelrownum = Integer.parseInt(value);
                        }
                        element = rootelement.element("leftoffset");///左边偏移量
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thislabel.leftoffset = Float.parseFloat(value);
                        }
                        element = rootelement.element("topoffset");///顶边偏移量
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thislabel.topoffset = Float.parseFloat(value);
                        }
                        element = rootelement.element("pageleftedges");///页左边沿
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thislabel.pageleftedges = Float.parseFloat(value);
                        }
                        element = rootelement.element("pagerightedges");///页右边沿
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thislabel.pagerightedges = Float.parseFloat(value);
                        }
                        element = rootelement.element("labelshape");///标签形状
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            thislabel.labelshape = Integer.parseInt(value);
                        }
                        // databasetype is the last parameter read without a null check; a file
                        // missing it loses the object list through the outer catch.
                        element = rootelement.element("databasetype");///数据库类型
                        value = (String) element.getData();
                        if (value != null && !value.isEmpty()) {
                            mydatabaseINFO.databasetype = Integer.parseInt(value);
                        }
                        // From here on the database elements are checked for null, so label files
                        // without them still parse and mydatabaseINFO keeps its defaults.
                        element = rootelement.element("databasefilename");//数据库文件名
                        if (element != null) {
                            value = (String) element.getData();
                            if (value != null && !value.isEmpty()) {
                                mydatabaseINFO.databasefilename = value;
                            }
                        }
                        element = rootelement.element("sheetselectedindex");//数据表索引
                        if (element != null) {
                            value = (String) element.getData();
                            if (value != null && !value.isEmpty()) {
                                mydatabaseINFO.sheetselectedindex = Integer.parseInt(value);
                            }
                        }
                        element = rootelement.element("isFirstRowColumn");//是否将数据表第一行作为列名
                        if (element != null) {
                            value = (String) element.getData();
                            if (value != null && !value.isEmpty()) {
                                mydatabaseINFO.isFirstRowColumn = Boolean.parseBoolean(value);
                            }
                        }
                        element = rootelement.element("currentDatabaseRecordIndex");//当前绑定的数据库记录索引
                        if (element != null) {
                            value = (String) element.getData();
                            if (value != null && !value.isEmpty()) {
                                mydatabaseINFO.currentDatabaseRecordIndex = Integer.parseInt(value);
                            }
                        }
                    }
                    //3.2标签对象列表
                    byte[] labelobjectlistbyte = new byte[LabelObjectListLength];
                    // The object list starts exactly where the parameter block ended. With
                    // LabelObjectListLength 0, decompress returns null, building the string
                    // throws, and the outer catch returns the map with an empty list.
                    System.arraycopy(filebuf, filebufindex, labelobjectlistbyte, 0, labelobjectlistbyte.length);
                    labelobjectlistbyte = decompress(labelobjectlistbyte);
                    String labelobjectsxml = new String(labelobjectlistbyte, "utf-8");
                    // Cleared so a failed parse below leaves null instead of the parameter
                    // document, and the object loop is then skipped.
                    doc = null;
                    try {
                        // A parse failure is only printed. The list stays empty and the map is
                        // still returned.
                        doc = parseXml(labelobjectsxml);
                    } catch (Exception e) {
                        System.out.println("DocumentHelper.parseText error:" + e.getMessage());
                    }

                    if (doc != null) {
                        // The name of this root is not checked; every direct child counts as one
                        // label object.
                        rootelement = doc.getRootElement();//标签对象列表根元素
                        // dom4j hands back a raw List here, hence the Object loop variable and the
                        // casts on each use.
                        List LabelObjectList = rootelement.elements();//获取根元素下的所有元素
                        for (Object object : LabelObjectList) {
                            // A separate try for each object means one bad object is reported and
                            // skipped while the rest still load. Any element read below without a
                            // null check is required, and its absence throws a
                            // NullPointerException that drops only this object.
                            try {
                                MitazoLabelObject thislabelobject = new MitazoLabelObject();
                                // id must be present and a decimal int; "7" gives 7, and "0x7"
                                // throws and drops the object.
                                thislabelobject.id = Integer.parseInt((String) ((Element) object).element("id").getData());
                                //获取objectname，旧版的truetype对象按text处理
                                String thisobjectName = (String) ((Element) object).element("ObjectName").getData();
                                // Only the prefix changes: "truetype-3" becomes "text-3", which
                                // the compensation at the end matches through startsWith("text").
                                if (thisobjectName.startsWith("truetype")) {//如果是矢量字体变量，修改为文本
                                    thisobjectName = thisobjectName.replace("truetype", "text");
                                }
                                // objectName is kept verbatim apart from that rename; later code
                                // only tests its prefix.
                                thislabelobject.objectName = thisobjectName;
                                //获取Xposition
                                thislabelobject.Xposition = Float.parseFloat((String) ((Element) object).element("Xposition").getData());

                                //获取Yposition
                                thislabelobject.Yposition = Float.parseFloat((String) ((Element) object).element("Yposition").getData());
                                //条形码独有属性，不支持的条码类型跳过该对象
                                String barcodekind = (String) ((Element) object).element("barcodekind").getData();
                                // The barcodekind text must match one of these spellings exactly,
                                // letter case and spaces included. Any other value skips the
                                // object through continue with no message, even for objects that
                                // are not barcodes.
                                if (barcodekind.equals("QR Code(2D)")) {
                                    thislabelobject.barcodekind = BarcodeStyle.QR_Code;
                                } else if (barcodekind.equals("Code 128 Auto")) {
                                    thislabelobject.barcodekind = BarcodeStyle.Code_128_Auto;
                                } else if (barcodekind.equals("Code 128 A")) {
                                    thislabelobject.barcodekind = BarcodeStyle.Code_128_A;
                                } else if (barcodekind.equals("Code 128 B")) {
                                    thislabelobject.barcodekind = BarcodeStyle.Code_128_B;
                                } else if (barcodekind.equals("Code 128 C")) {
                                    thislabelobject.barcodekind = BarcodeStyle.Code_128_C;
                                } else if (barcodekind.equals("EAN-13")) {
                                    thislabelobject.barcodekind = BarcodeStyle.EAN13;
                                } else if (barcodekind.equals("Code 39")) {
                                    thislabelobject.barcodekind = BarcodeStyle.Code_39;
                                } else if (barcodekind.equals("Code 39 Extended")) {
                                    // Only this kind reads the Code 39 settings here. They are
                                    // read again below for every kind, so the final values come
                                    // from the same elements.
                                    thislabelobject.barcodekind = BarcodeStyle.Code_39_Extended;
                                    //code39数据设置
                                    thislabelobject.code39widthratio = Integer.parseInt((String) ((Element) object).element("code39widthratio").getData());
                                    thislabelobject.code39startchar = Boolean.parseBoolean((String) ((Element) object).element("code39startchar").getData());
                                } else if (barcodekind.equals("Code 93")) {
                                    thislabelobject.barcodekind = BarcodeStyle.Code_93;
                                } else if (barcodekind.equals("PDF 417(2D)")) {
                                    thislabelobject.barcodekind = BarcodeStyle.PDF_417;
                                } else if (barcodekind.equals("Data Matrix(2D)")) {
                                    thislabelobject.barcodekind = BarcodeStyle.Data_Matrix;
                                } else if (barcodekind.equals("Grid Matrix(2D)") || barcodekind.equals("GridMatrix(2D)")) {
                                    thislabelobject.barcodekind = BarcodeStyle.GM_Code;
                                } else if (barcodekind.equals("汉信码(2D)")) {
                                    thislabelobject.barcodekind = BarcodeStyle.Hanxin;
                                } else {
                                    // Jumps to the next child, so this object is never added and
                                    // no error is printed.
                                    continue;
                                }

                                //获取对象变量
                                String datachild_IDs = "";
                                // Files without datachild_IDs leave Variables and datachild_IDs at
                                // the MitazoLabelObject defaults.
                                Element datachild_IDsElement = ((Element) object).element("datachild_IDs");
                                //兼容旧版
                                if (datachild_IDsElement != null) {
                                    // Once datachild_IDs is present, a Variables child must exist
                                    // as well, or the object is dropped.
                                    datachild_IDs = (String) datachild_IDsElement.getData();
                                    //获取object的Variables(变量)数据
                                    List<ObjectVariable> objectVariableList = new ArrayList<ObjectVariable>();
                                    Element Variables = ((Element) object).element("Variables");//Variables是对象下的子元素
                                    List Variableobjectlist = Variables.elements();//获取Variables下的所有元素
                                    for (Object Variableobject : Variableobjectlist) {
                                        ObjectVariable objectVariable = new ObjectVariable();
                                        // Every variable needs all of these children except
                                        // enable. A missing child drops the whole object, not just
                                        // this variable.
                                        objectVariable.type = Integer.parseInt((String) ((Element) Variableobject).element("type").getData());
                                        objectVariable.id = Integer.parseInt((String) ((Element) Variableobject).element("id").getData());
                                        objectVariable.status = Integer.parseInt((String) ((Element) Variableobject).element("status").getData());
                                        objectVariable.sharename = (String) ((Element) Variableobject).element("sharename").getData();
                                        objectVariable.sharetimes = Integer.parseInt((String) ((Element) Variableobject).element("sharetimes").getData());
                                        //还原换行和空格的替代字符
                                        String vdata = (String) ((Element) Variableobject).element("data").getData();
                                        // Line breaks and spaces are stored as tokens:
                                        // "A<CR><LF>B<SPACE>C" becomes "A\r\nB C". Other text is
                                        // left as it is.
                                        vdata = vdata.replace("<CR><LF>", "\r\n");
                                        vdata = vdata.replace("<SPACE>", " ");
                                        objectVariable.data = vdata;
                                        objectVariable.serialtype = Integer.parseInt((String) ((Element) Variableobject).element("serialtype").getData());
                                        objectVariable.serialstep = Integer.parseInt((String) ((Element) Variableobject).element("serialstep").getData());
                                        objectVariable.reserverd = Integer.parseInt((String) ((Element) Variableobject).element("reserverd").getData());
                                        objectVariable.fixedlength = Integer.parseInt((String) ((Element) Variableobject).element("fixedlength").getData());
                                        objectVariable.type = Integer.parseInt((String) ((Element) Variableobject).element("type").getData());
                                        objectVariable.serialchars = (String) ((Element) Variableobject).element("serialchars").getData();
                                        //启用状态
                                        Element enableElement = ((Element) Variableobject).element("enable");
                                        // enable is optional; without it the variable keeps
                                        // ObjectVariable's own default.
                                        if (enableElement != null) {
                                            objectVariable.enable = Boolean.parseBoolean((String) enableElement.getData());
                                        }
                                        // databasefield is a decimal index parsed like the others;
                                        // empty text throws.
                                        objectVariable.databasefield = Integer.parseInt((String) ((Element) Variableobject).element("databasefield").getData());
                                        objectVariable.keyboardprompt = (String) ((Element) Variableobject).element("keyboardprompt").getData();
                                        //时间类型变量
                                        objectVariable.datetimetype = Integer.parseInt((String) ((Element) Variableobject).element("datetimetype").getData());
                                        objectVariable.datetimeoffset = Integer.parseInt((String) ((Element) Variableobject).element("datetimeoffset").getData());
                                        //添加到集合中
                                        objectVariableList.add(objectVariable);
                                    }
                                    // Assigned only after every variable parsed, so the object
                                    // never carries a partly built variable list.
                                    thislabelobject.Variables = objectVariableList;
                                    thislabelobject.datachild_IDs = datachild_IDs;
                                }
                                //条形码缩放和高度
                                String barcodescale = (String) ((Element) object).element("barcodescale").getData();
                                String barcodeheight = (String) ((Element) object).element("barcodeheight").getData();

                                // Scale and height are required on every object, whether it is a
                                // barcode or not.
                                thislabelobject.barcodescale = Float.parseFloat(barcodescale);

                                thislabelobject.barcodeheight = Float.parseFloat(barcodeheight);
                                //兼容旧版标签
                                Element thisElement2 = ((Element) object).element("guardlineheight");
                                // These three sizes are optional; older files without them keep
                                // the object's defaults.
                                if (thisElement2 != null) {
                                    thislabelobject.guardlineheight = Float.parseFloat((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("barcodeWidth");
                                if (thisElement2 != null) {
                                    thislabelobject.barcodeWidth = Float.parseFloat((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("barcodetextWidth");
                                if (thisElement2 != null) {
                                    thislabelobject.barcodetextWidth = Float.parseFloat((String) thisElement2.getData());
                                }
                                //1D码和PDF417的方向1和3互换
                                int barcodeDirection = Integer.parseInt((String) ((Element) object).element("direction").getData());
                                // Directions 1 and 3 are swapped unless the kind's string form
                                // contains "2D" and does not contain "PDF 417". This depends on
                                // BarcodeStyle's toString text. A kind whose text contains "2D"
                                // but not "PDF 417" keeps direction 3. Any other kind, PDF 417
                                // included, with direction 3 stores 1. Directions 0 and 2 never
                                // change.
                                if (!(thislabelobject.barcodekind.toString().indexOf("2D") != -1 && thislabelobject.barcodekind.toString().indexOf("PDF 417") == -1)) {
                                    if (barcodeDirection == 3) {
                                        barcodeDirection = 1;
                                    } else if (barcodeDirection == 1) {
                                        barcodeDirection = 3;
                                    }
                                }

                                // Stores the direction after any swap; one direction field serves
                                // every object kind.
                                thislabelobject.direction = barcodeDirection;
                                //获取条形码错误校验参数
                                thislabelobject.errorcorrection = Integer.parseInt((String) ((Element) object).element("errorcorrection").getData());
                                //二维码数据设置
                                thislabelobject.qrversion = Integer.parseInt((String) ((Element) object).element("qrversion").getData());
                                // The QR, character encoding and Code 39 fields are required on
                                // every object, and empty text throws.
                                thislabelobject.charencoding = Integer.parseInt((String) ((Element) object).element("charencoding").getData());
                                thislabelobject.code39widthratio = Integer.parseInt((String) ((Element) object).element("code39widthratio").getData());
                                thislabelobject.code39startchar = Boolean.parseBoolean((String) ((Element) object).element("code39startchar").getData());
                                //兼容以前的lsf标签没有该属性
                                thisElement2 = ((Element) object).element("code39checknum");
                                // code39checknum is optional; files without it leave the default.
                                if (thisElement2 != null) {
                                    thislabelobject.code39checknum = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //条形码对齐
                                thisElement2 = ((Element) object).element("barcodealign");
                                if (thisElement2 != null) {
                                    thislabelobject.barcodealign = Integer.parseInt((String) thisElement2.getData());
                                }
                                //PDF417参数
                                thislabelobject.pdf417_rows = Integer.parseInt((String) ((Element) object).element("pdf417_rows").getData());
                                // Both the row and the column counts are required; the automatic
                                // variants below are optional.
                                thislabelobject.pdf417_columns = Integer.parseInt((String) ((Element) object).element("pdf417_columns").getData());
                                //兼容旧版
                                thisElement2 = ((Element) object).element("pdf417_rows_auto");
                                // The automatic row and column values, datamatrixShape and
                                // baradjustvalue each keep their defaults when absent.
                                if (thisElement2 != null) {
                                    thislabelobject.pdf417_rows_auto = Integer.parseInt((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("pdf417_columns_auto");
                                if (thisElement2 != null) {
                                    thislabelobject.pdf417_columns_auto = Integer.parseInt((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("datamatrixShape");
                                if (thisElement2 != null) {
                                    thislabelobject.datamatrixShape = Integer.parseInt((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("baradjustvalue");
                                if (thisElement2 != null) {
                                    thislabelobject.baradjustvalue = Integer.parseInt((String) thisElement2.getData());
                                }
                                //文本独有属性
                                thislabelobject.textposition = Integer.parseInt((String) ((Element) object).element("textposition").getData());
                                // Text placement fields are required even on image and barcode
                                // objects.
                                thislabelobject.textoffset = Float.parseFloat((String) ((Element) object).element("textoffset").getData());
                                //文本对齐
                                thislabelobject.textalign = Integer.parseInt((String) ((Element) object).element("textalign").getData());
                                // textusetemplate is required, while the template text itself is
                                // optional.
                                thislabelobject.textusetemplate = Boolean.parseBoolean((String) ((Element) object).element("textusetemplate").getData());
                                //要兼容旧版
                                thisElement2 = ((Element) object).element("texttemplate");
                                if (thisElement2 != null) {
                                    thislabelobject.texttemplate = (String) thisElement2.getData();
                                }
                                // The font name is taken as the raw element text, without
                                // trimming.
                                thislabelobject.textfont = (String) ((Element) object).element("textfont").getData();
                                thislabelobject.fontstyle = Integer.parseInt((String) ((Element) object).element("fontstyle").getData());
                                // fontsize is a float, so fractional sizes such as "10.5" are
                                // kept.
                                thislabelobject.fontsize = Float.parseFloat((String) ((Element) object).element("fontsize").getData());
                                //字体黑色背景
                                thislabelobject.blackbackground = Boolean.parseBoolean((String) ((Element) object).element("blackbackground").getData());
                                thislabelobject.chargap = Float.parseFloat((String) ((Element) object).element("chargap").getData());
                                //字符水平缩放
                                thislabelobject.charHZoom = Float.parseFloat((String) ((Element) object).element("charHZoom").getData());

                                //多行文本独有属性
                                //texttype文本类型
                                thislabelobject.texttype = Integer.parseInt((String) ((Element) object).element("texttype").getData());
                                //TEXTBOX文本对齐
                                thislabelobject.texttextalign = Integer.parseInt((String) ((Element) object).element("texttextalign").getData());
                                //多文本垂直对齐
                                thisElement2 = ((Element) object).element("texttextvalign");
                                // Vertical alignment is optional; horizontal alignment just above
                                // is required.
                                if (thisElement2 != null) {
                                    thislabelobject.texttextvalign = Integer.parseInt((String) thisElement2.getData());
                                }
                                // textwidth feeds the Xposition compensation at the end for
                                // centred and right-aligned text boxes.
                                thislabelobject.textwidth = Float.parseFloat((String) ((Element) object).element("textwidth").getData());
                                thislabelobject.textwidthbeyound = Integer.parseInt((String) ((Element) object).element("textwidthbeyound").getData());
                                //需要兼容旧版
                                thisElement2 = ((Element) object).element("textcolorArgb");
                                // ARGB colours are stored as signed decimal ints. Color(argb,
                                // true) takes the top byte as alpha, so "-16777216" (0xFF000000)
                                // gives opaque black. Text that does not fit an int throws and
                                // drops the object.
                                if (thisElement2 != null) {
                                    int argb = Integer.parseInt((String) thisElement2.getData());
                                    thislabelobject.textcolor = new Color(argb, true);
                                }
                                //需要兼容旧版
                                thisElement2 = ((Element) object).element("textmaxline");
                                if (thisElement2 != null) {
                                    thislabelobject.textmaxline = Integer.parseInt((String) thisElement2.getData());
                                }
                                //需要兼容旧版
                                thisElement2 = ((Element) object).element("isverticaltext");
                                // isverticaltext is checked by the compensation at the end; when
                                // absent, the object keeps its default.
                                if (thisElement2 != null) {
                                    thislabelobject.isverticaltext = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                // The outline settings are each optional and independent, so any
                                // subset may be present.
                                thisElement2 = ((Element) object).element("textoutline");
                                if (thisElement2 != null) {
                                    thislabelobject.textoutline = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("textoutline_lineWidth");
                                if (thisElement2 != null) {
                                    thislabelobject.textoutline_lineWidth = Integer.parseInt((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("textoutline_lineStyle");
                                if (thisElement2 != null) {
                                    thislabelobject.textoutline_lineStyle = Integer.parseInt((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("textoutline_lineColorArgb");
                                if (thisElement2 != null) {
                                    int argb = Integer.parseInt((String) thisElement2.getData());
                                    thislabelobject.textoutline_lineColor = new Color(argb, true);
                                }
                                //通用属性
                                //linegapindex//行间距索引
                                thislabelobject.linegapindex = Integer.parseInt((String) ((Element) object).element("linegapindex").getData());
                                // Both the gap index and the gap value are required on every
                                // object.
                                thislabelobject.linegap = Float.parseFloat((String) ((Element) object).element("linegap").getData());
                                //兼容旧版
                                thisElement2 = ((Element) object).element("circularradius");
                                // The radius and the arc-text settings through literaldirection
                                // are all optional.
                                if (thisElement2 != null) {
                                    thislabelobject.circularradius = Float.parseFloat((String) thisElement2.getData());
                                }
                                //圆弧
                                thisElement2 = ((Element) object).element("textradian");
                                if (thisElement2 != null) {
                                    thislabelobject.textradian = Integer.parseInt((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("textstartangle");
                                if (thisElement2 != null) {
                                    thislabelobject.textstartangle = Integer.parseInt((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("rewindingdirection");
                                if (thisElement2 != null) {
                                    thislabelobject.rewindingdirection = Integer.parseInt((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("literaldirection");
                                if (thisElement2 != null) {
                                    thislabelobject.literaldirection = Integer.parseInt((String) thisElement2.getData());
                                }
                                //兼容旧版
                                thisElement2 = ((Element) object).element("objectclass");
                                // objectclass is optional, as is lineclass below.
                                if (thisElement2 != null) {
                                    thislabelobject.objectclass = Integer.parseInt((String) thisElement2.getData());
                                }
                                //线独有属性
                                thisElement2 = ((Element) object).element("lineclass");
                                if (thisElement2 != null) {
                                    thislabelobject.lineclass = Integer.parseInt((String) thisElement2.getData());
                                }
                                //矩形独有属性
                                //rectangleclass矩形类别
                                thislabelobject.rectangleclass = Integer.parseInt((String) ((Element) object).element("rectangleclass").getData());
                                //cornerRadius//圆角矩形半径
                                //需要兼容旧版
                                thisElement2 = ((Element) object).element("cornerRadius");
                                // cornerRadius is optional, while rectangleclass just above is
                                // required.
                                if (thisElement2 != null) {
                                    thislabelobject.cornerRadius = Float.parseFloat((String) thisElement2.getData());
                                }
                                //起点和终点坐标
                                thislabelobject.startXposition = Float.parseFloat((String) ((Element) object).element("startXposition").getData());
                                // All four endpoint coordinates are required, even for objects
                                // that are not lines or rectangles.
                                thislabelobject.startYposition = Float.parseFloat((String) ((Element) object).element("startYposition").getData());
                                thislabelobject.endXposition = Float.parseFloat((String) ((Element) object).element("endXposition").getData());
                                thislabelobject.endYposition = Float.parseFloat((String) ((Element) object).element("endYposition").getData());

                                //通用属性
                                //lineWidth；线宽
                                thislabelobject.lineWidth = Float.parseFloat((String) ((Element) object).element("lineWidth").getData());
                                //lineDashStyle
                                thislabelobject.lineDashStyle = Integer.parseInt((String) ((Element) object).element("lineDashStyle").getData());
                                //颜色
                                thisElement2 = ((Element) object).element("lineColorArgb");
                                // lineColorArgb is optional, while lineWidth and lineDashStyle
                                // above are required.
                                if (thisElement2 != null) {
                                    int argb = Integer.parseInt((String) thisElement2.getData());
                                    thislabelobject.lineColor = new Color(argb, true);
                                }
                                //矩形独有属性
                                //fillRectangle 是否填充
                                thislabelobject.fillRectangle = Boolean.parseBoolean((String) ((Element) object).element("fillRectangle").getData());
                                //图片独有属性
                                //imagename 图片名称
                                thisElement2 = ((Element) object).element("imagename");
                                // The image name, source and path are each optional and copied as
                                // raw text or ints.
                                if (thisElement2 != null) {
                                    thislabelobject.imagename = (String) thisElement2.getData();
                                }
                                //imagefilesource 图片源
                                thisElement2 = ((Element) object).element("imagefilesource");
                                if (thisElement2 != null) {
                                    thislabelobject.imagefilesource = Integer.parseInt((String) thisElement2.getData());
                                }
                                //imagefilepath 图片路径
                                thisElement2 = ((Element) object).element("imagefilepath");
                                if (thisElement2 != null) {
                                    thislabelobject.imagefilepath = (String) thisElement2.getData();
                                }
                                //imagedata 图片数据的base64编码字符串
                                thisElement2 = ((Element) object).element("imagedata");
                                // Holds Base64 text. An empty or missing value leaves imagedata
                                // unset, and text that is not valid Base64 throws and drops the
                                // object.
                                if (thisElement2 != null) {
                                    String imagedatastring = (String) thisElement2.getData();
                                    if (imagedatastring != null && !imagedatastring.isEmpty()) {
                                        thislabelobject.imagedata = Base64.getDecoder().decode(imagedatastring);
                                    }
                                }
                                //缩放
                                thislabelobject.scale = Float.parseFloat((String) ((Element) object).element("scale").getData());
                                // The three scale values are required for every object.
                                thislabelobject.hscale = Float.parseFloat((String) ((Element) object).element("hscale").getData());
                                thislabelobject.vscale = Float.parseFloat((String) ((Element) object).element("vscale").getData());
                                //aspectRatio比例不变，兼容旧版
                                thisElement2 = ((Element) object).element("aspectRatio");
                                // aspectRatio is optional; the fixed-size flag and dimensions
                                // below are required.
                                if (thisElement2 != null) {
                                    thislabelobject.aspectRatio = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //图片固定长宽
                                thislabelobject.imagefixedsize = Boolean.parseBoolean((String) ((Element) object).element("imagefixedsize").getData());
                                thislabelobject.imagefixedwidth = Float.parseFloat((String) ((Element) object).element("imagefixedwidth").getData());
                                thislabelobject.imagefixedheight = Float.parseFloat((String) ((Element) object).element("imagefixedheight").getData());

                                //黑白阈值
                                thisElement2 = ((Element) object).element("BWvalue");
                                // BWvalue and imagekind are optional.
                                if (thisElement2 != null) {
                                    thislabelobject.BWvalue = Integer.parseInt((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("imagekind");
                                if (thisElement2 != null) {
                                    thislabelobject.imagekind = Integer.parseInt((String) thisElement2.getData());
                                }

                                //processasciicontrolchar 是否处理ASCII控制字符
                                thisElement2 = ((Element) object).element("processasciicontrolchar");
                                // Optional; absent flags keep MitazoLabelObject defaults.
                                if (thisElement2 != null) {
                                    thislabelobject.processasciicontrolchar = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //通用属性
                                //transparent；是否透明背景
                                thisElement2 = ((Element) object).element("transparent");
                                // transparent, disallowprint and disallowdrag are each optional.
                                if (thisElement2 != null) {
                                    thislabelobject.transparent = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //disallowprint；是否禁止打印
                                thisElement2 = ((Element) object).element("disallowprint");
                                if (thisElement2 != null) {
                                    thislabelobject.disallowprint = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //disallowdrag；是否禁止拖动
                                thisElement2 = ((Element) object).element("disallowdrag");
                                if (thisElement2 != null) {
                                    thislabelobject.disallowdrag = Boolean.parseBoolean((String) thisElement2.getData());
                                }

                                //RFIDEncodertype RFID编码器类型
                                thislabelobject.RFIDEncodertype = Integer.parseInt((String) ((Element) object).element("RFIDEncodertype").getData());
                                //RFIDDatablock RFID数据块
                                thislabelobject.RFIDDatablock = Integer.parseInt((String) ((Element) object).element("RFIDDatablock").getData());
                                //RFIDDatatype RFID数据类型
                                thislabelobject.RFIDDatatype = Integer.parseInt((String) ((Element) object).element("RFIDDatatype").getData());
                                //RFIDTextencoding RFID文本编码
                                thislabelobject.RFIDTextencoding = Integer.parseInt((String) ((Element) object).element("RFIDTextencoding").getData());
                                //DataAlignment 数据对齐
                                thislabelobject.DataAlignment = Integer.parseInt((String) ((Element) object).element("DataAlignment").getData());
                                //RFIDerrortimes
                                thislabelobject.RFIDerrortimes = Integer.parseInt((String) ((Element) object).element("RFIDerrortimes").getData());
                                //Datalengthdoublewords
                                thislabelobject.Datalengthdoublewords = Boolean.parseBoolean((String) ((Element) object).element("Datalengthdoublewords").getData());
                                //ReadIDOnly
                                thislabelobject.ReadIDOnly = Boolean.parseBoolean((String) ((Element) object).element("ReadIDOnly").getData());
                                //ReadIDOnly_failuePrint
                                thislabelobject.ReadIDOnly_failuePrint = Boolean.parseBoolean((String) ((Element) object).element("ReadIDOnly_failuePrint").getData());
                                //ReadIDRepeatedlyReport
                                thislabelobject.ReadIDRepeatedlyReport = Boolean.parseBoolean((String) ((Element) object).element("ReadIDRepeatedlyReport").getData());
                                //ReadIDTimeout
                                thislabelobject.ReadIDTimeout = Integer.parseInt((String) ((Element) object).element("ReadIDTimeout").getData());
                                //兼容
                                thisElement2 = ((Element) object).element("ReadIDOnly_type");
                                // The RFID fields read above without checks are required. From
                                // here to the end of the object every field is optional and keeps
                                // its default when absent.
                                if (thisElement2 != null) {
                                    thislabelobject.ReadIDOnly_type = Integer.parseInt((String) thisElement2.getData());
                                }
                                //兼容
                                thisElement2 = ((Element) object).element("ReadIDStringSplit");
                                if (thisElement2 != null) {
                                    thislabelobject.ReadIDStringSplit = Integer.parseInt((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("ReadIDProcess");
                                if (thisElement2 != null) {
                                    thislabelobject.ReadIDProcess = Integer.parseInt((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("ReadIDSave2File");
                                if (thisElement2 != null) {
                                    thislabelobject.ReadIDSave2File = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                thisElement2 = ((Element) object).element("ReadIDSave2File_path");
                                if (thisElement2 != null) {
                                    thislabelobject.ReadIDSave2File_path = (String) thisElement2.getData();
                                }
                                thisElement2 = ((Element) object).element("ReadIDSave2FileFormat");
                                if (thisElement2 != null) {
                                    thislabelobject.ReadIDSave2FileFormat = (String) thisElement2.getData();
                                }

                                //RFIDepccontrol
                                thislabelobject.RFIDepccontrol = Integer.parseInt((String) ((Element) object).element("RFIDepccontrol").getData());
                                //RFIDusercontrol
                                thislabelobject.RFIDusercontrol = Integer.parseInt((String) ((Element) object).element("RFIDusercontrol").getData());
                                //RFIDtidcontrol
                                thislabelobject.RFIDtidcontrol = Integer.parseInt((String) ((Element) object).element("RFIDtidcontrol").getData());
                                //RFIDaccesspwdcontrol
                                thislabelobject.RFIDaccesspwdcontrol = Integer.parseInt((String) ((Element) object).element("RFIDaccesspwdcontrol").getData());
                                //RFIDkillpwdcontrol
                                thislabelobject.RFIDkillpwdcontrol = Integer.parseInt((String) ((Element) object).element("RFIDkillpwdcontrol").getData());
                                //RFIDaccessnewpwd
                                thislabelobject.RFIDaccessnewpwd = (String) ((Element) object).element("RFIDaccessnewpwd").getData();
                                //RFIDaccessoldpwd
                                thislabelobject.RFIDaccessoldpwd = (String) ((Element) object).element("RFIDaccessoldpwd").getData();
                                //usekillpwd
                                thislabelobject.usekillpwd = Boolean.parseBoolean((String) ((Element) object).element("usekillpwd").getData());
                                //RFIDkillpwd
                                thislabelobject.RFIDkillpwd = (String) ((Element) object).element("RFIDkillpwd").getData();
                                //RFIDuser0control
                                thisElement2 = ((Element) object).element("RFIDuser0control");
                                // The bank controls, security control and RFIDOption are optional
                                // ints, parsed as decimal.
                                if (thisElement2 != null) {
                                    thislabelobject.RFIDuser0control = Integer.parseInt((String) thisElement2.getData());
                                }
                                //RFIDuser1control
                                thisElement2 = ((Element) object).element("RFIDuser1control");
                                if (thisElement2 != null) {
                                    thislabelobject.RFIDuser1control = Integer.parseInt((String) thisElement2.getData());
                                }
                                //RFIDuser2control
                                thisElement2 = ((Element) object).element("RFIDuser2control");
                                if (thisElement2 != null) {
                                    thislabelobject.RFIDuser2control = Integer.parseInt((String) thisElement2.getData());
                                }
                                //RFIDuser3control
                                thisElement2 = ((Element) object).element("RFIDuser3control");
                                if (thisElement2 != null) {
                                    thislabelobject.RFIDuser3control = Integer.parseInt((String) thisElement2.getData());
                                }
                                //RFIDsecuritycontrol
                                thisElement2 = ((Element) object).element("RFIDsecuritycontrol");
                                if (thisElement2 != null) {
                                    thislabelobject.RFIDsecuritycontrol = Integer.parseInt((String) thisElement2.getData());
                                }
                                //兼容
                                thisElement2 = ((Element) object).element("RFIDOption");
                                if (thisElement2 != null) {
                                    thislabelobject.RFIDOption = Integer.parseInt((String) thisElement2.getData());
                                }
                                //读密码
                                thisElement2 = ((Element) object).element("RFIDgjbreadpwd");
                                if (thisElement2 != null) {
                                    // The RFIDgjb password fields are copied as raw text; they are
                                    // not decoded or checked.
                                    thislabelobject.RFIDgjbreadpwd = (String) thisElement2.getData();
                                }
                                //重置读密码
                                thisElement2 = ((Element) object).element("RFIDgjbresetreadpwd");
                                if (thisElement2 != null) {
                                    thislabelobject.RFIDgjbresetreadpwd = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //写新密码
                                thisElement2 = ((Element) object).element("RFIDgjbnewwritepwd");
                                if (thisElement2 != null) {
                                    thislabelobject.RFIDgjbnewwritepwd = (String) thisElement2.getData();
                                }
                                //写旧密码
                                thisElement2 = ((Element) object).element("RFIDgjboldwritepwd");
                                if (thisElement2 != null) {
                                    thislabelobject.RFIDgjboldwritepwd = (String) thisElement2.getData();
                                }
                                //RFIDgjbepcencode
                                thisElement2 = ((Element) object).element("RFIDgjbepcencode");
                                if (thisElement2 != null) {
                                    thislabelobject.RFIDgjbepcencode = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //RFIDgjbuserencode
                                thisElement2 = ((Element) object).element("RFIDgjbuserencode");
                                if (thisElement2 != null) {
                                    thislabelobject.RFIDgjbuserencode = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //高频 UMFIenable
                                thisElement2 = ((Element) object).element("UMFIenable");
                                if (thisElement2 != null) {
                                    thislabelobject.UMFIenable = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //高频 GMenable
                                thisElement2 = ((Element) object).element("GMenable");
                                if (thisElement2 != null) {
                                    thislabelobject.GMenable = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //高频 GMmodel
                                thisElement2 = ((Element) object).element("GMmodel");
                                if (thisElement2 != null) {
                                    thislabelobject.GMmodel = Integer.parseInt((String) thisElement2.getData());
                                }
                                //高频 HFstartblock
                                thisElement2 = ((Element) object).element("HFstartblock");
                                if (thisElement2 != null) {
                                    thislabelobject.HFstartblock = Integer.parseInt((String) thisElement2.getData());
                                }
                                //高频 HFmodulepower
                                thisElement2 = ((Element) object).element("HFmodulepower");
                                if (thisElement2 != null) {
                                    thislabelobject.HFmodulepower = Integer.parseInt((String) thisElement2.getData());
                                }
                                //高频 HFlocklabel
                                thisElement2 = ((Element) object).element("HFlocklabel");
                                if (thisElement2 != null) {
                                    thislabelobject.HFlocklabel = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //高频 HFlabeltype
                                thisElement2 = ((Element) object).element("HFlabeltype");
                                if (thisElement2 != null) {
                                    thislabelobject.HFlabeltype = Integer.parseInt((String) thisElement2.getData());
                                }
                                //高频 HFreadverifylabel
                                thisElement2 = ((Element) object).element("HFreadverifylabel");
                                if (thisElement2 != null) {
                                    thislabelobject.HFreadverifylabel = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //高频 ISO14443A
                                //Encrypt14443A
                                thisElement2 = ((Element) object).element("Encrypt14443A");
                                // The 14443A settings, keys included, are optional, and key
                                // strings are stored as plain text.
                                if (thisElement2 != null) {
                                    thislabelobject.Encrypt14443A = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //Sector14443A
                                thisElement2 = ((Element) object).element("Sector14443A");
                                if (thisElement2 != null) {
                                    thislabelobject.Sector14443A = Integer.parseInt((String) thisElement2.getData());
                                }
                                //KEYAB14443A
                                thisElement2 = ((Element) object).element("KEYAB14443A");
                                if (thisElement2 != null) {
                                    thislabelobject.KEYAB14443A = Integer.parseInt((String) thisElement2.getData());
                                }
                                //KEYAnewpwd
                                thisElement2 = ((Element) object).element("KEYAnewpwd");
                                if (thisElement2 != null) {
                                    thislabelobject.KEYAnewpwd = (String) thisElement2.getData();
                                }
                                //KEYAoldpwd
                                thisElement2 = ((Element) object).element("KEYAoldpwd");
                                if (thisElement2 != null) {
                                    thislabelobject.KEYAoldpwd = (String) thisElement2.getData();
                                }
                                //KEYBnewpwd
                                thisElement2 = ((Element) object).element("KEYBnewpwd");
                                if (thisElement2 != null) {
                                    thislabelobject.KEYBnewpwd = (String) thisElement2.getData();
                                }
                                //KEYBoldpwd
                                thisElement2 = ((Element) object).element("KEYBoldpwd");
                                if (thisElement2 != null) {
                                    thislabelobject.KEYBoldpwd = (String) thisElement2.getData();
                                }

                                //Encrypt14443AControl
                                thisElement2 = ((Element) object).element("Encrypt14443AControl");
                                if (thisElement2 != null) {
                                    thislabelobject.Encrypt14443AControl = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //Encrypt14443AControlvalue
                                thisElement2 = ((Element) object).element("Encrypt14443AControlvalue");
                                if (thisElement2 != null) {
                                    thislabelobject.Encrypt14443AControlvalue = (String) thisElement2.getData();
                                }

                                //Controlarea15693
                                thisElement2 = ((Element) object).element("Controlarea15693");
                                // The 15693 settings are optional; Controlarea15693 and
                                // Control15693_EAS must be decimal ints when present.
                                if (thisElement2 != null) {
                                    thislabelobject.Controlarea15693 = Integer.parseInt((String) thisElement2.getData());
                                }

                                //Controlvalue15693
                                thisElement2 = ((Element) object).element("Controlvalue15693");
                                if (thisElement2 != null) {
                                    thislabelobject.Controlvalue15693 = (String) thisElement2.getData();
                                }
                                //Control15693_AFI
                                thisElement2 = ((Element) object).element("Control15693_AFI");
                                if (thisElement2 != null) {
                                    thislabelobject.Control15693_AFI = (String) thisElement2.getData();
                                }
                                //Control15693_DSFID
                                thisElement2 = ((Element) object).element("Control15693_DSFID");
                                if (thisElement2 != null) {
                                    thislabelobject.Control15693_DSFID = (String) thisElement2.getData();
                                }
                                //Control15693_lockblock
                                thisElement2 = ((Element) object).element("Control15693_lockblock");
                                if (thisElement2 != null) {
                                    thislabelobject.Control15693_lockblock = Boolean.parseBoolean((String) thisElement2.getData());
                                }
                                //Control15693_blocksforlock
                                thisElement2 = ((Element) object).element("Control15693_blocksforlock");
                                if (thisElement2 != null) {
                                    thislabelobject.Control15693_blocksforlock = (String) thisElement2.getData();
                                }
                                //Control15693_EAS
                                thisElement2 = ((Element) object).element("Control15693_EAS");
                                if (thisElement2 != null) {
                                    thislabelobject.Control15693_EAS = Integer.parseInt((String) thisElement2.getData());
                                }
                                // Added only after every read above succeeded, so the list never
                                // holds a half-filled object.
                                thislabelobjectlist.add(thislabelobject);
                            } catch (Exception objex) {
                                // Prints the message only; the loop goes on with the next child.
                                System.out.println("Error parsing a label object; the object was skipped: " + objex.getMessage());
                            }
                        }
                    }
                    //为保证兼容，文本左右对齐导致位置偏差的问题
                    if (labelversion < 3.51f || (labelversion >= 4.85f && labelversion <= 6.212f)) {
                        // Runs for label versions below 3.51, or from 4.85 to 6.212 inclusive. For
                        // horizontal text boxes (texttype 1), align 1 adds half of textwidth to
                        // Xposition and align 2 adds the full width. With Xposition 10 and
                        // textwidth 30, align 1 gives 25 and align 2 gives 40.
                        for (MitazoLabelObject thisLabelObject : thislabelobjectlist) {
                            // Matches converted truetype objects too. Vertical text, other
                            // texttypes and align 0 keep their position.
                            if (thisLabelObject.objectName.startsWith("text") == true && thisLabelObject.texttype == 1 && thisLabelObject.isverticaltext == false) {
                                if (thisLabelObject.texttextalign == 1) {
                                    thisLabelObject.Xposition = thisLabelObject.Xposition + thisLabelObject.textwidth / 2;
                                } else if (thisLabelObject.texttextalign == 2) {
                                    thisLabelObject.Xposition = thisLabelObject.Xposition + thisLabelObject.textwidth;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Catches every failure not handled earlier; the map is still built from whatever
                // state was reached.
                System.out.println("getLabelObjectList error:" + e.getMessage());
            }
        } finally {
        }
        // Filled even after an exception, so callers can get default printer and label values next
        // to an empty or partial list.
        map.put("labelobjectlist", thislabelobjectlist);
        map.put("printer", thisprinter);
        map.put("label", thislabel);
        //返回数据库设置
        map.put("databaseINFO", mydatabaseINFO);

        return map;
    }

    //解析xml文本，不加载外部实体和外部DTD
    private Document parseXml(String text) throws DocumentException {
        // External general and parameter entities and external DTD loading are turned off, so only
        // the given text is parsed. If the parser rejects a feature, the trace is printed and
        // parsing goes on with the other settings. Malformed XML makes read throw
        // DocumentException, which both callers handle themselves.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        // A StringReader hands over characters that are already decoded, so an encoding
        // declaration inside the XML does not change how the text is read.
        return reader.read(new StringReader(text));
    }


    /**
     * Inflates zlib-format data with a fresh Inflater. Empty input returns null. Input the
     * Inflater rejects comes back unchanged, so an uncompressed block still reaches the XML
     * parser. Any failure outside the inflate loop returns null.
     */
    private byte[] decompress(byte[] data) {
        byte[] output = data;
        // Both callers turn this null into an exception when they build a string from it, which
        // ends parsing in the outer catch.
        if (data.length == 0) {
            return null;
        }
        try {
            Inflater decompresser = new Inflater();
            // The input array is the caller's own, and it is read directly rather than copied
            // here.
            decompresser.reset();
            decompresser.setInput(data);
            // The initial capacity is the compressed size; the stream grows as inflated output
            // passes it.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);

            try {
                byte[] buf = new byte[1024];
                int inflateloopcount = 0;
                //限制解压后的大小和循环次数
                while (!decompresser.finished()) {
                    // Each call fills up to 1024 bytes; count is how many were written, and 0 is
                    // possible.
                    int count = decompresser.inflate(buf);
                    // No output while more input is needed means the stream ended before its end
                    // marker, for example truncated data; the bytes gathered so far are returned.
                    // A stream that asks for a preset dictionary also stops here.
                    if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                        break;
                    } else {
                        bos.write(buf, 0, count);
                        // Stops once output passes 268435456 bytes (2^28), or after 1,000,000
                        // inflate calls, and returns the truncated output rather than failing.
                        if (bos.size() > 268435456 || ++inflateloopcount > 1000000) {
                            break;
                        }
                    }
                }
                output = bos.toByteArray();
            } catch (Exception e) {
                // A DataFormatException or other inflate failure returns the original input bytes.
                output = data;
                e.printStackTrace();
            } finally {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Frees the Inflater's native memory on every path that reaches it, the fallback above
            // included.
            decompresser.end();
            return output;

        } catch (Exception ex) {
            // Only failures outside the inner try reach here, and they yield null.
            return null;
        }
    }
}
