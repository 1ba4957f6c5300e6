/*
 * Holds a serializable set of label-job settings: printer name, resolution, speed and darkness,
 * label size, gaps, grid, offsets and edges, data-source and login details, and print and copy
 * counts. Every value is a public field with a getter that returns it unchanged, so nothing here
 * is checked or derived and callers may set the fields directly. The defaults describe one 60 by
 * 40 label per page with gaps of 2, no offsets or edges, and a 203 DPI printer.
 */
package in.mitazo.printer.LSF;

import java.io.Serializable;

public class LabelParameter implements Serializable {

    public String printerName = "Printer";

    public String getprinterName() {
        return this.printerName;
    }

    public int printerDPI = 203;

    public int getprinterDPI() {
        return this.printerDPI;
    }

    /**
     * Speed and the darkness below default to 4 and 10. Neither the fields nor the getters limit
     * their range, so any int passes through as it is.
     */
    public int printSpeed = 4;

    public int getprintSpeed() {
        return this.printSpeed;
    }

    /// <summary>
    /// 打印浓度
    /// </summary>
    public int printDarkness = 10;

    public int getprintDarkness() {
        return this.printDarkness;
    }

    /// <summary>
    /// 是否有Gap
    /// </summary>
    public boolean labelhavegap = true;

    public boolean getlabelhavegap() {
        return this.labelhavegap;
    }

    /// <summary>
    /// 页面方向,0=横向,1=竖向
    /// </summary>
    public int pageDirection = 1;

    public int getpageDirection() {
        return this.pageDirection;
    }

    /// <summary>
    /// 标签纸宽度
    /// </summary>
    public float labelwidth = 60;

    public float getlabelwidth() {
        return this.labelwidth;
    }

    /// <summary>
    /// 标签纸高度
    /// </summary>
    public float labelheight = 40;

    public float getlabelheight() {
        return this.labelheight;
    }

    /// <summary>
    /// 列间距
    /// </summary>
    public float labelcolumngap = 2;

    public float getlabelcolumngap() {
        return this.labelcolumngap;
    }

    /// <summary>
    /// 行间距
    /// </summary>
    public float labelrowgap = 2;

    public float getlabelrowgap() {
        return this.labelrowgap;
    }

    /// <summary>
    /// 列数
    /// </summary>
    public int labelcolumnnum = 1;

    /**
     * The column and row counts default to 1, but nothing here rejects 0 or negative values. A
     * size formula of the form count times size plus (count - 1) times gap would then get a
     * negative gap term.
     */
    public int getlabelcolumnnum() {
        return this.labelcolumnnum;
    }

    /// <summary>
    /// 行数
    /// </summary>
    public int labelrownum = 1;

    public int getlabelrownum() {
        return this.labelrownum;
    }

    /// <summary>
    /// x方向偏移
    /// </summary>
    public float leftoffset = 0;

    public float getleftoffset() {
        return this.leftoffset;
    }

    /// <summary>
    /// y方向偏移
    /// </summary>
    public float topoffset = 0;

    public float gettopoffset() {
        return this.topoffset;
    }

    /// <summary>
    /// 标签左边缘，意即最左边的标签左边到纸边界的距离(mm)
    /// </summary>
    public float pageleftedges = 0;

    public float getpageleftedges() {
        return this.pageleftedges;
    }

    /// <summary>
    /// 标签纸右边缘
    /// </summary>
    public float pagerightedges = 0;

    public float getpagerightedges() {
        return this.pagerightedges;
    }

    /// <summary>
    /// 起始打印位置
    /// </summary>
    public int pagestartlocation = 0;

    public int getpagestartlocation() {
        return this.pagestartlocation;
    }

    /// <summary>
    /// 打印顺序
    /// </summary>
    public int pagelabelorder = 0;

    public int getpagelabelorder() {
        return this.pagelabelorder;
    }

    /// <summary>
    /// 标签形状
    /// </summary>
    public int labelshape = 0;

    public int getlabelshape() {
        return this.labelshape;
    }

    /// <summary>
    /// 数据源类型
    /// </summary>
    public int databasetype = 0;

    public int getdatabasetype() {
        return this.databasetype;
    }

    /**
     * Empty by default; the summary above the getter below applies to this field.
     */
    public String databasefilename = "";

    /// <summary>
    /// 数据源文件名
    /// </summary>
    public String getdatabasefilename() {
        return this.databasefilename;
    }

    /// <summary>
    /// Sheet选择
    /// </summary>
    public int sheetselectedindex = -1;

    /**
     * The default here is -1, while Database_INFO starts its sheet index at 0, so code that copies
     * between the two cannot rely on the same unset value.
     */
    public int getsheetselectedindex() {
        return this.sheetselectedindex;
    }

    /// <summary>
    /// 字段名称是否在首行
    /// </summary>
    public boolean isFirstRowColumn = true;

    public boolean getisFirstRowColumn() {
        return this.isFirstRowColumn;
    }

    /// <summary>
    /// 分隔符类型
    /// </summary>
    public int splitsymboltype = 0;

    public int getsplitsymboltype() {
        return this.splitsymboltype;
    }

    /// <summary>
    /// 自定义分隔符
    /// </summary>
    public String splitsymbolstring = "";

    /**
     * The custom delimiter defaults to empty here, unlike the comma default in Database_INFO.
     */
    public String getsplitsymbolstring() {
        return this.splitsymbolstring;
    }

    /**
     * The defaults differ between the two record fields: this one starts at 0, and
     * currentDatabaseRecordIndex below starts at 1.
     */
    public int databaseselectedrowindex = 0;

    public int getdatabaseselectedrowindex() {
        return this.databaseselectedrowindex;
    }

    public String datasourcename = "";

    /// <summary>
    /// 数据库名称
    /// </summary>
    public String getdatasourcename() {
        return this.datasourcename;
    }

    public String loginname = "";

    /// <summary>
    /// 登录名
    /// </summary>
    public String getloginname() {
        return this.loginname;
    }

    public String loginpass = "";

    /// <summary>
    /// 登录密码
    /// </summary>
    public String getloginpass() {
        return this.loginpass;
    }

    public String selectedtablename = "";

    /// <summary>
    /// 选择的Table名称
    /// </summary>
    public String getselectedtablename() {
        return this.selectedtablename;
    }

    /**
     * The label count and the copy count below both default to 1. Zero or negative values are not
     * rejected here.
     */
    public int printnum = 1;

    /// <summary>
    /// 要打印的标签的数量
    /// </summary>
    public int getprintnum() {
        return this.printnum;
    }

    public int copynum = 1;

    /// <summary>
    /// 打印份数
    /// </summary>
    public int getcopynum() {
        return this.copynum;
    }

    public int currentDatabaseRecordIndex = 1;

    public int getcurrentDatabaseRecordIndex() {
        return this.currentDatabaseRecordIndex;
    }

    public boolean renewvar = true;

    public boolean getrenewvar() {
        return this.renewvar;
    }

    /**
     * This flag and databasefield default to false and 0. This class only stores them and hands
     * them back.
     */
    public boolean copynumfromdatabase = false;

    public boolean getcopynumfromdatabase() {
        return this.copynumfromdatabase;
    }

    public int databasefield = 0;

    public int getdatabasefield() {
        return this.databasefield;
    }

    public boolean reverse = false;

    public boolean getreverse() {
        return this.reverse;
    }

    /**
     * The three length fields default to 0 and are plain stored numbers. Nothing in this class
     * keeps them in step with any list or data.
     */
    public int LabelObjectListLength = 0;

    public int getLabelObjectListLength() {
        return this.LabelObjectListLength;
    }

    public int selectedIndexLength = 0;

    public int getselectedIndexLength() {
        return this.selectedIndexLength;
    }

    public int printerdrvdataLength = 0;

    public int getprinterdrvdataLength() {
        return this.printerdrvdataLength;
    }
}
