/*
 * Holds every setting of one label element (barcode, text, line, rectangle, image and RFID
 * encoding) as public mutable fields, and supports editing that element on screen. Its geometry
 * lives in StartPoint and EndPoint, which are set by the constructor, SetBound or SetLinePoint.
 * GetBound turns those points into a normalized rectangle, and Near, NearPoint and DrawBound
 * hit-test and draw selection handles from it. The objectName prefix ("line", "rectangle", "image"
 * or anything else) chooses which hit test and handle layout apply. The points must be set before
 * the geometry methods are useful: while they are null, GetBound throws, Near returns false and
 * NearPoint returns 0.
 */
package in.mitazo.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Callers read and write every field directly, since there are no getters or setters. The methods
 * below read only objectName, fillRectangle, disallowdrag, HalfGrab, LineWidth and the awt Point
 * and Rectangle fields; no method in this class reads the other fields.
 */
public class MitazoLabelObject implements Serializable {
    public int id = 0;
    /**
     * Its prefix drives behaviour, because Near, NearPoint and DrawBound test startsWith("line"),
     * ("rectangle") and ("image"). The test is case-sensitive, so "Line1" takes the generic
     * eight-handle path. A null name sends those methods into their exception handlers.
     */
    public String objectName = "";
    public float Xposition = 2.0F;
    public float Yposition = 2.0F;

    public BarcodeStyle barcodekind = BarcodeStyle.Code_128_Auto;
    public String datachild_IDs = "";
    /**
     * Created empty for each instance, so callers can add to it without a null check; its
     * ObjectVariable elements are Serializable as well.
     */
    public List<ObjectVariable> Variables = new ArrayList<>();
    public String objectdata = "";
    public float barcodescale = 1.0F;
    public float barcodeheight = 10.0F;
    public float guardlineheight = 0.0F;
    public float barcodeWidth = 0.0F;
    public float barcodetextWidth = 0.0F;
    public int direction = 0;
    public int errorcorrection = 0;
    public int charencoding = 0;
    public int qrversion = 0;
    public int code39widthratio = 3;
    public boolean code39startchar = true;
    public boolean code39checknum = false;
    public int barcodealign = 0;

    //pdf417特殊
    public int pdf417_rows = 0;//行数
    public int pdf417_columns = 0;//列数
    public int pdf417_rows_auto = 3;//行数
    public int pdf417_columns_auto = 1;//列数
    public int datamatrixShape = 0;//Datamatrix形状

    public int baradjustvalue = 0;
    public int textposition = 0;
    public float textoffset = 0.0F;
    public int textalign = 2;
    public boolean textusetemplate = false;
    public String texttemplate = "";
    public String textfont = "黑体";
    public int fontstyle = 0;
    public float fontsize = 8.0F;
    public boolean blackbackground = false;
    public float chargap = 0.0F;
    public float charHZoom = 1.0F;
    public int texttype = 0;
    public int texttextalign = 0;
    public int texttextvalign = 0;
    public float textwidth = 30.0F;
    public int textwidthbeyound = 0;
    public int textmaxline = 0;
    public boolean isverticaltext = false;
    public Color textcolor = Color.black;
    public boolean textoutline = false;
    public int textoutline_lineWidth = 1;
    public int textoutline_lineStyle = 0;
    public Color textoutline_lineColor = Color.black;
    public int linegapindex = 0;
    public float linegap = 0.0F;
    public float circularradius = 2.0F;
    public int textradian = 360;
    public int textstartangle = 0;
    public int rewindingdirection = 0;
    public int literaldirection = 0;
    public int objectclass = 1;
    public int lineclass = 1;
    public int rectangleclass = 0;
    public float cornerRadius = 2.0F;
    public float startXposition = 3.0F;
    public float startYposition = 3.0F;
    public float endXposition = 10.0F;
    public float endYposition = 10.0F;
    public float lineWidth = 0.4F;
    public int lineDashStyle = 0;
    public Color lineColor = Color.black;
    /**
     * Read by Near: a filled rectangle is hit anywhere inside its bound grown by HalfGrab, while
     * an unfilled one is hit only near its outline.
     */
    public boolean fillRectangle = false;
    public String imagename = "";
    public int imagefilesource = 0;
    public String imagefilepath = "";
    /**
     * Unlike the other reference fields, this array starts as null, so readers must check it
     * before use.
     */
    public byte imagedata[];
    public float scale = 1.0F;
    public float hscale = 1.0F;
    public float vscale = 1.0F;
    public boolean aspectRatio = true;
    public boolean imagefixedsize = false;
    public float imagefixedwidth = 0.0F;
    public float imagefixedheight = 0.0F;
    public int BWvalue = 180;
    public int imagekind = 0;
    public boolean processasciicontrolchar = true;
    public boolean transparent = true;
    public boolean disallowprint = false;
    /**
     * DrawBound paints handles gray instead of blue when this is set. The hit-test methods do not
     * read it, so Near and NearPoint still find a locked object.
     */
    public boolean disallowdrag = false;
    public int RFIDEncodertype = 0;
    public int RFIDDatablock = 0;
    public int RFIDDatatype = 1;
    public int RFIDTextencoding = 0;
    public int DataAlignment = 0;
    public int RFIDerrortimes = 1;
    public boolean ReadIDOnly = false;
    public boolean ReadIDOnly_failuePrint = false;
    public boolean ReadIDRepeatedlyReport = true;
    public int ReadIDOnly_type = 0;
    public int ReadIDStringSplit = 0;
    public int ReadIDProcess = 0;
    public int ReadIDTimeout = 3000;
    public boolean ReadIDSave2File = false;
    public String ReadIDSave2File_path = "";
    public String ReadIDSave2FileFormat = "";
    public int RFIDepccontrol = 0;
    public int RFIDusercontrol = 0;
    public int RFIDtidcontrol = 0;
    public int RFIDaccesspwdcontrol = 0;
    public int RFIDkillpwdcontrol = 0;
    public String RFIDaccessnewpwd = "00000000";
    public String RFIDaccessoldpwd = "00000000";
    public boolean usekillpwd = false;
    public String RFIDkillpwd = "00000000";
    public boolean Datalengthdoublewords = false;
    public int RFIDuser0control = 0;
    public int RFIDuser1control = 0;
    public int RFIDuser2control = 0;
    public int RFIDuser3control = 0;
    public int RFIDsecuritycontrol = 0;

    //UHF国军标
    public int RFIDOption = 0;
    public String RFIDgjbreadpwd = "00000000";
    public boolean RFIDgjbresetreadpwd = false;
    public String RFIDgjbnewwritepwd = "00000000";
    public String RFIDgjboldwritepwd = "00000000";
    public boolean RFIDgjbepcencode = false;
    public boolean RFIDgjbuserencode = false;
    public boolean UMFIenable = false;
    public boolean GMenable = false;
    public int GMmodel = 1;
    public String RFIDuser0newreadpwd = "00000000";
    public String RFIDuser1newreadpwd = "00000000";
    public String RFIDuser2newreadpwd = "00000000";
    public String RFIDuser3newreadpwd = "00000000";
    public boolean RFIDuser0resetreadpwd = false;
    public boolean RFIDuser1resetreadpwd = false;
    public boolean RFIDuser2resetreadpwd = false;
    public boolean RFIDuser3resetreadpwd = false;
    public String RFIDuser0oldwritepwd = "00000000";
    public String RFIDuser1oldwritepwd = "00000000";
    public String RFIDuser2oldwritepwd = "00000000";
    public String RFIDuser3oldwritepwd = "00000000";
    public String RFIDuser0newwritepwd = "00000000";
    public String RFIDuser1newwritepwd = "00000000";
    public String RFIDuser2newwritepwd = "00000000";
    public String RFIDuser3newwritepwd = "00000000";

    //HF
    public int HFstartblock = 0; //number of start block
    public int HFmodulepower = 0;
    public boolean HFlocklabel = false;
    public int HFlabeltype = 0;
    public boolean HFreadverifylabel = false;

    //HF14443A
    public boolean Encrypt14443A = false;
    public int Sector14443A = 1;
    public int KEYAB14443A = 0;
    public String KEYAnewpwd = "";
    public String KEYAoldpwd = "FFFFFFFFFFFF";
    public String KEYBnewpwd = "";
    public String KEYBoldpwd = "FFFFFFFFFFFF";
    public boolean Encrypt14443AControl = false;
    public String Encrypt14443AControlvalue = "FF078069";
    //HF15693
    public int Controlarea15693 = 0;
    public String Controlvalue15693 = "00";
    public String Control15693_AFI = "00";
    public String Control15693_DSFID = "00";
    public boolean Control15693_lockblock = false;
    public String Control15693_blocksforlock = "";
    public int Control15693_EAS = 0;
    
    /**
     * Static, so one value is shared by every label object. It sets how far Near grows non-line
     * bounds and half the side of the handle squares DrawBound paints, so 5 gives 10x10 squares.
     * NearPoint does not use it.
     */
    public static int HalfGrab = 5;	// 矩形句柄半径,即用于确定矩形句柄位置的大小

    // 存取拖放相关的数据
    public Point StartPoint;				// 矩形的左上角点
    /**
     * For lines this is handle 2. It stays null until set, and while it is null the geometry
     * methods fail.
     */
    public Point EndPoint;				// 矩形的右下角点
    /**
     * Assigned only by SetBound. The constructor and SetLinePoint leave it alone, and GetBound
     * ignores it and recomputes from the points, so it can fall out of step with them.
     */
    public Rectangle Bound;				// 矩形边界区域

    // 绘图相关的参数
    public int LineWidth;				// 矩形描边的线宽
    /**
     * Likewise separate from the float cornerRadius, and no method here reads it.
     */
    public int CornerRadius;	    // 矩形对象的圆角半径
    /*
     ** 默认构造函数
     */
    public MitazoLabelObject() {
    }

    // 带参数的构造函数,参数为矩形对角线的两个端点,即左上角和右下角点坐标
    public MitazoLabelObject(Point start, Point end) {
        StartPoint = start;
        EndPoint = end;
    }

    /*
     ** 函数说明：设置当前矩形边界区域
     ** 返回值：无
     */
    public void SetBound(Rectangle bound) {
        // Keeps the given rectangle itself as Bound and builds both points anew from it, with
        // Start at the top-left and End at the bottom-right. For example, (10,20, width 30, height
        // 40) gives Start (10,20) and End (40,60). A null bound throws.
        Bound = bound;
        StartPoint = new Point(bound.x, bound.y);
        EndPoint = new Point(bound.x + bound.width, bound.y + bound.height);
    }

    /*
     ** 函数说明：由两个端点计算并返回矩形对象的区域数据
     ** 返回值：边界区域（Rectangle类）
     */
    public Rectangle GetBound() {
        // Takes the smaller coordinate on each axis as left or top and the larger as right or
        // bottom, so the size is never negative. For example, Start (50,40) and End (10,20) give x
        // 10, y 20, width 40, height 20. Throws if either point is null.
        int Left = (StartPoint.x < EndPoint.x) ? StartPoint.x : EndPoint.x;
        int Top = (StartPoint.y < EndPoint.y) ? StartPoint.y : EndPoint.y;
        int Right = (StartPoint.x < EndPoint.x) ? EndPoint.x : StartPoint.x;
        int Bottom = (StartPoint.y < EndPoint.y) ? EndPoint.y : StartPoint.y;

        return new Rectangle(Left, Top, Right - Left, Bottom - Top);
    }

    /*
     ** 函数说明：判断当前点坐标(x,y)是否位于当前对象内
     ** 返回值：bool型，是-->true，不是-->false
     */
    public boolean Near(int x, int y) {
        // Any exception in the tests, such as from a null objectName or point, is swallowed and
        // reported as not near.
        try{
            boolean Nearornot = false;
            // 当点击位置不面对任何矩形句柄时,即NearPoint(x,y)=0时,进一步判断该点是否靠近直线
            if (this.objectName.startsWith("line") && this.NearPoint(x, y) == 0) {
                // A and B are the line's y and x extents, and C makes the expression zero at both
                // endpoints, so D is the signed perpendicular distance from (x,y) to the infinite
                // line. For example, Start (0,0) and End (10,0) give A 0, B 10, C 0, and the point
                // (5,3) gives D = -30/10 = -3. A zero-length line makes D NaN, every comparison
                // then fails, and the result is false.
                float A = this.EndPoint.y - this.StartPoint.y;
                float B = this.EndPoint.x - this.StartPoint.x;
                float C = B * this.StartPoint.y - A * this.StartPoint.x;
                double D = (A * x - B * y + C) / Math.sqrt(A * A + B * B);
                int lineHalfGrab = this.LineWidth / 2;
                if (lineHalfGrab < 3) lineHalfGrab = 3;
                // The distance test alone accepts points anywhere along the infinite line, so the
                // point must also lie inside the segment's bound grown by the tolerance, which
                // trims the ends.
                if (D >= -lineHalfGrab && D <= lineHalfGrab) {
                    Rectangle tempRect = InflateRect(this.GetBound(), lineHalfGrab);
                    Nearornot = tempRect.contains(x, y);
                } else {
                    Nearornot = false;
                }
            } else if (this.objectName.startsWith("rectangle")) {
                if(this.fillRectangle){
                    Rectangle tempRect = InflateRect(this.GetBound(), HalfGrab);
                    Nearornot = tempRect.contains(x, y);
                }else{
                    int lineHalfGrab = this.LineWidth / 2;
                    if (lineHalfGrab < 3) lineHalfGrab = 3;
                    Rectangle tempRect = this.GetBound();
                    // An unfilled rectangle is hit only in a band of plus or minus lineHalfGrab
                    // around its outline, meaning inside the grown rectangle but not inside the
                    // shrunk one. For example, with bound (10,10,100,50) and tolerance 3, the
                    // point (12,30) lies in (7,7,106,56) but not in (13,13,94,44), so it is a hit.
                    // The point (50,30) lies in both, so it is not. A rectangle narrower than
                    // twice the tolerance gets a negative inner size that contains nothing, so its
                    // whole grown area counts.
                    Rectangle tempRectSmall = InflateRect(tempRect, -lineHalfGrab);
                    Rectangle tempRectBig = InflateRect(tempRect, lineHalfGrab);
                    Nearornot = tempRectBig.contains(x, y) && !tempRectSmall.contains(x, y);
                }
            } else {
                // Images, all other objects, and lines clicked on a handle are hit anywhere inside
                // the bound grown by HalfGrab on every side.
                Rectangle tempRect = InflateRect(this.GetBound(), HalfGrab);
                Nearornot = tempRect.contains(x, y);
            }
            return Nearornot;
        }catch(Exception e){}
        return false;
    }

    /*
     ** 函数说明：判断当前点坐标位于当前对象的哪个矩形句柄上
     ** 返回值：int型,0：不面对任何句柄,1-8:面对某句柄
     */
    public int NearPoint(int x, int y) {
        // Lines number their handles 1 for StartPoint and 2 for EndPoint. Images use only the
        // corners: 1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left. Other objects add 5 top
        // middle, 6 right middle, 7 bottom middle and 8 left middle. Any exception returns 0.
        try{
            int pos = 0;
            if (this.objectName.startsWith("line")) {
                int lineHalfGrab = this.LineWidth / 2;
                if (lineHalfGrab < 3) lineHalfGrab = 3;
                // Line handles are squares of side 2 × lineHalfGrab centred on each endpoint, so
                // LineWidth 10 gives 10x10. The start is tested first, so where the squares
                // overlap on a short line, 1 wins.
                Rectangle PointNo1 = new Rectangle(StartPoint.x - lineHalfGrab, StartPoint.y - lineHalfGrab, 2 * lineHalfGrab, 2 * lineHalfGrab);
                Rectangle PointNo2 = new Rectangle(EndPoint.x - lineHalfGrab, EndPoint.y - lineHalfGrab, 2 * lineHalfGrab, 2 * lineHalfGrab);
                if (PointNo1.contains(x, y)) {
                    pos = 1;
                } else if (PointNo2.contains(x, y)) {
                    pos = 2;
                } else {
                    pos = 0;
                }
            } else if (this.objectName.startsWith("image")) {
                Rectangle tempRect = GetBound();
                Point PointNo1 = new Point(tempRect.x, tempRect.y);
                Point PointNo2 = new Point(tempRect.x + tempRect.width, tempRect.y);
                Point PointNo3 = new Point(tempRect.x + tempRect.width, tempRect.y + tempRect.height);
                Point PointNo4 = new Point(tempRect.x, tempRect.y + tempRect.height);
                Rectangle PointRect1;
                Rectangle PointRect2;
                Rectangle PointRect3;
                Rectangle PointRect4;
                // The hit squares here are a fixed 6x6 around each corner, independent of HalfGrab
                // and of the squares DrawBound paints.
                PointRect1 = new Rectangle(PointNo1.x - 3, PointNo1.y - 3, 6, 6);
                PointRect2 = new Rectangle(PointNo2.x - 3, PointNo2.y - 3, 6, 6);
                PointRect3 = new Rectangle(PointNo3.x - 3, PointNo3.y - 3, 6, 6);
                PointRect4 = new Rectangle(PointNo4.x - 3, PointNo4.y - 3, 6, 6);
                if (PointRect1.contains(x, y)) {
                    pos = 1;
                } else if (PointRect2.contains(x, y)) {
                    pos = 2;
                } else if (PointRect3.contains(x, y)) {
                    pos = 3;
                } else if (PointRect4.contains(x, y)) {
                    pos = 4;
                } else {
                    pos = 0;
                }
            } else {
                Rectangle tempRect = GetBound();
                Point PointNo1 = new Point(tempRect.x, tempRect.y);
                Point PointNo2 = new Point(tempRect.x + tempRect.width, tempRect.y);
                Point PointNo3 = new Point(tempRect.x + tempRect.width, tempRect.y + tempRect.height);
                Point PointNo4 = new Point(tempRect.x, tempRect.y + tempRect.height);
                // Midpoints use integer division, so an odd width of 7 puts handle 5 at x + 3.
                Point PointNo5 = new Point(tempRect.x + tempRect.width / 2, tempRect.y);
                Point PointNo6 = new Point(tempRect.x + tempRect.width, tempRect.y + tempRect.height / 2);
                Point PointNo7 = new Point(tempRect.x + tempRect.width / 2, tempRect.y + tempRect.height);
                Point PointNo8 = new Point(tempRect.x, tempRect.y + tempRect.height / 2);
                Rectangle PointRect1;
                Rectangle PointRect2;
                Rectangle PointRect3;
                Rectangle PointRect4;
                Rectangle PointRect5;
                Rectangle PointRect6;
                Rectangle PointRect7;
                Rectangle PointRect8;
                PointRect1 = new Rectangle(PointNo1.x - 3, PointNo1.y - 3, 6, 6);
                PointRect2 = new Rectangle(PointNo2.x - 3, PointNo2.y - 3, 6, 6);
                PointRect3 = new Rectangle(PointNo3.x - 3, PointNo3.y - 3, 6, 6);
                PointRect4 = new Rectangle(PointNo4.x - 3, PointNo4.y - 3, 6, 6);
                PointRect5 = new Rectangle(PointNo5.x - 3, PointNo5.y - 3, 6, 6);
                PointRect6 = new Rectangle(PointNo6.x - 3, PointNo6.y - 3, 6, 6);
                PointRect7 = new Rectangle(PointNo7.x - 3, PointNo7.y - 3, 6, 6);
                PointRect8 = new Rectangle(PointNo8.x - 3, PointNo8.y - 3, 6, 6);
                // The squares are checked in order and the first match wins, so where they overlap
                // on a tiny object, the lower number is returned.
                if (PointRect1.contains(x, y)) {
                    pos = 1;
                } else if (PointRect2.contains(x, y)) {
                    pos = 2;
                } else if (PointRect3.contains(x, y)) {
                    pos = 3;
                } else if (PointRect4.contains(x, y)) {
                    pos = 4;
                } else if (PointRect5.contains(x, y)) {
                    pos = 5;
                } else if (PointRect6.contains(x, y)) {
                    pos = 6;
                } else if (PointRect7.contains(x, y)) {
                    pos = 7;
                } else if (PointRect8.contains(x, y)) {
                    pos = 8;
                } else {
                    pos = 0;
                }
            }
            return pos;
        }catch(Exception e){
            return 0;}
    }

    /*
     ** 函数说明：绘制当前对象的矩形句柄
     ** 返回值：无
     */
    public void DrawBound(Graphics2D g, Rectangle BoundRect) {
        // Handles are painted gray when dragging is disallowed and blue otherwise.
        if(disallowdrag)
            g.setColor(Color.gray);
        else
            g.setColor(Color.blue);
        try{
            // Lines take their handles from StartPoint and EndPoint and ignore BoundRect. The
            // other branches use only BoundRect, so the caller chooses which rectangle gets
            // decorated.
            if (this.objectName.startsWith("line")) {
                int lineHalfGrab = this.LineWidth / 2;
                if (lineHalfGrab < 3) lineHalfGrab = 3;
                // These are the same squares NearPoint tests for line endpoints, so what is drawn
                // matches what can be grabbed.
                Rectangle PointNo1 = new Rectangle(StartPoint.x - lineHalfGrab, StartPoint.y - lineHalfGrab, 2 * lineHalfGrab, 2 * lineHalfGrab);
                Rectangle PointNo2 = new Rectangle(EndPoint.x - lineHalfGrab, EndPoint.y - lineHalfGrab, 2 * lineHalfGrab, 2 * lineHalfGrab);
                g.fillRect(PointNo1.x, PointNo1.y, PointNo1.width, PointNo1.height);
                g.fillRect(PointNo2.x, PointNo2.y, PointNo2.width, PointNo2.height);
            } else if (this.objectName.startsWith("image")) {
                Point PointNo1 = new Point(BoundRect.x, BoundRect.y);
                Point PointNo2 = new Point(BoundRect.x + BoundRect.width, BoundRect.y);
                Point PointNo3 = new Point(BoundRect.x + BoundRect.width, BoundRect.y + BoundRect.height);
                Point PointNo4 = new Point(BoundRect.x, BoundRect.y + BoundRect.height);
                Rectangle PointRect1;
                Rectangle PointRect2;
                Rectangle PointRect3;
                Rectangle PointRect4;
                // Each square spans HalfGrab on either side of the corner, giving 10x10 with the
                // default of 5.
                PointRect1 = new Rectangle(PointNo1.x - HalfGrab, PointNo1.y - HalfGrab, 2 * HalfGrab, 2 * HalfGrab);
                PointRect2 = new Rectangle(PointNo2.x - HalfGrab, PointNo2.y - HalfGrab, 2 * HalfGrab, 2 * HalfGrab);
                PointRect3 = new Rectangle(PointNo3.x - HalfGrab, PointNo3.y - HalfGrab, 2 * HalfGrab, 2 * HalfGrab);
                PointRect4 = new Rectangle(PointNo4.x - HalfGrab, PointNo4.y - HalfGrab, 2 * HalfGrab, 2 * HalfGrab);
                g.fillRect(PointRect1.x, PointRect1.y, PointRect1.width, PointRect1.height);
                g.fillRect(PointRect2.x, PointRect2.y, PointRect2.width, PointRect2.height);
                g.fillRect(PointRect3.x, PointRect3.y, PointRect3.width, PointRect3.height);
                g.fillRect(PointRect4.x, PointRect4.y, PointRect4.width, PointRect4.height);
            } else {
                Point PointNo1 = new Point(BoundRect.x, BoundRect.y);
                Point PointNo2 = new Point(BoundRect.x + BoundRect.width, BoundRect.y);
                Point PointNo3 = new Point(BoundRect.x + BoundRect.width, BoundRect.y + BoundRect.height);
                Point PointNo4 = new Point(BoundRect.x, BoundRect.y + BoundRect.height);
                // The four corners and four edge midpoints follow the same 1 to 8 order that
                // NearPoint returns.
                Point PointNo5 = new Point(BoundRect.x + BoundRect.width / 2, BoundRect.y);
                Point PointNo6 = new Point(BoundRect.x + BoundRect.width, BoundRect.y + BoundRect.height / 2);
                Point PointNo7 = new Point(BoundRect.x + BoundRect.width / 2, BoundRect.y + BoundRect.height);
                Point PointNo8 = new Point(BoundRect.x, BoundRect.y + BoundRect.height / 2);
                Rectangle PointRect1;
                Rectangle PointRect2;
                Rectangle PointRect3;
                Rectangle PointRect4;
                Rectangle PointRect5;
                Rectangle PointRect6;
                Rectangle PointRect7;
                Rectangle PointRect8;
                PointRect1 = new Rectangle(PointNo1.x - HalfGrab, PointNo1.y - HalfGrab, 2 * HalfGrab, 2 * HalfGrab);
                PointRect2 = new Rectangle(PointNo2.x - HalfGrab, PointNo2.y - HalfGrab, 2 * HalfGrab, 2 * HalfGrab);
                PointRect3 = new Rectangle(PointNo3.x - HalfGrab, PointNo3.y - HalfGrab, 2 * HalfGrab, 2 * HalfGrab);
                PointRect4 = new Rectangle(PointNo4.x - HalfGrab, PointNo4.y - HalfGrab, 2 * HalfGrab, 2 * HalfGrab);
                PointRect5 = new Rectangle(PointNo5.x - HalfGrab, PointNo5.y - HalfGrab, 2 * HalfGrab, 2 * HalfGrab);
                PointRect6 = new Rectangle(PointNo6.x - HalfGrab, PointNo6.y - HalfGrab, 2 * HalfGrab, 2 * HalfGrab);
                PointRect7 = new Rectangle(PointNo7.x - HalfGrab, PointNo7.y - HalfGrab, 2 * HalfGrab, 2 * HalfGrab);
                PointRect8 = new Rectangle(PointNo8.x - HalfGrab, PointNo8.y - HalfGrab, 2 * HalfGrab, 2 * HalfGrab);
                g.fillRect(PointRect1.x, PointRect1.y, PointRect1.width, PointRect1.height);
                g.fillRect(PointRect2.x, PointRect2.y, PointRect2.width, PointRect2.height);
                g.fillRect(PointRect3.x, PointRect3.y, PointRect3.width, PointRect3.height);
                g.fillRect(PointRect4.x, PointRect4.y, PointRect4.width, PointRect4.height);
                g.fillRect(PointRect5.x, PointRect5.y, PointRect5.width, PointRect5.height);
                g.fillRect(PointRect6.x, PointRect6.y, PointRect6.width, PointRect6.height);
                g.fillRect(PointRect7.x, PointRect7.y, PointRect7.width, PointRect7.height);
                g.fillRect(PointRect8.x, PointRect8.y, PointRect8.width, PointRect8.height);
            }
        }catch(Exception e){}
        finally {
            // Runs whether or not painting failed, so the Graphics always leaves set to black
            // rather than to the caller's earlier colour.
            g.setColor(Color.black);
        }
    }

    /*
     ** 函数说明：改变某一点(由PointNo确定点位置)的位置坐标
     ** 返回值：无
     */
    public void SetLinePoint(int PointNo, Point newPoint) {
        // PointNo follows the line handle numbers from NearPoint: 1 replaces StartPoint, 2
        // replaces EndPoint, and any other value is ignored. The Point is stored without copying,
        // and Bound is not updated.
        switch (PointNo) {
            case 1: {
                StartPoint = newPoint;
                break;
            }
            case 2: {
                EndPoint = newPoint;
                break;
            }
            default:
                break;
        }
        return;
    }

    /**
     * Replaces both endpoints at once, again keeping the given objects and leaving Bound
     * untouched.
     */
    public void SetLinePoint(Point Start, Point End) {
        StartPoint = Start;
        EndPoint = End;
    }

    /*
     ** 函数说明：内部辅助函数,用于扩大(或缩小)指定矩形并返回该矩形
     ** 返回值：类型为矩形对象(Rectangle)
     */
    private Rectangle InflateRect(Rectangle srcRect, int amount) {
        // Grows each side by amount, or shrinks it when amount is negative. For example,
        // (10,10,100,50) with 5 gives (5,5,110,60), and with -3 gives (13,13,94,44).
        return new Rectangle(srcRect.x - amount, srcRect.y - amount,
                srcRect.width + 2 * amount, srcRect.height + 2 * amount);
    }

}
