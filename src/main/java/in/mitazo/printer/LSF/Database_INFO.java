/*
 * Holds serializable data-source settings: file name, sheet, header-row flag, delimiter, and
 * selected and current record indexes. The delimiter defaults to a comma and the current record
 * index starts at 1.
 */
package in.mitazo.printer.LSF;

import java.io.Serializable;

public class Database_INFO implements Serializable {

    //数据源类型
    public int databasetype = 0;
    public String databasefilename = ""; //数据文件名
    public int sheetselectedindex = 0; //当前使用的SHEET位置
    public boolean isFirstRowColumn = true; //是否第一行是字段名
    public int splitsymboltype = 0; //分隔符类型
    public String splitsymbolstring = ","; //分隔符
    public int databaseselectedrowindex = 0; //选中的记录的行号
    public int currentDatabaseRecordIndex = 1; //当前打印的记录号
}
