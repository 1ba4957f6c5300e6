/*
 * Holds label and page layout settings as public mutable fields with defaults: a 60 by 40 mm
 * label, 2 mm row and column gaps, a grid of one row by one column, and zero offsets and page
 * edges. Nothing validates the fields, so negative sizes, gaps or counts are stored exactly as
 * assigned.
 */
package in.mitazo.printer;

public class MitazoLabel {
	
	/**
	 * label  width (mm) - 标签纸宽度
	 */
	public float labelwidth=60;
	
	/**
	 * label height (mm) - 标签高度
	 */
	public float labelheight=40;
	
	/**
	 * label row gap (mm) - 标签行距
	 */
	public float labelrowgap=2;
	
	/**
	 * label column gap (mm) - 标签列距
	 */
	public float labelcolumngap=2;
	
	/**
	 * label row number - 标签行数
	 */
	public int labelrownum=1;
	
	/**
	 * label column number - 标签列数
	 */
	public int labelcolumnnum=1;
	
	/**
	 * label left offset (mm) - 标签左偏移量
	 */
	public float leftoffset=0;
	
	/**
	 * label top offset (mm) - 标签顶部偏移量
	 */
	public float topoffset=0;
	
	/**
	 * page leftedge (mm) - 页面左边距
	 */
	public float pageleftedges=0;
	
	/**
	 * page rightedge (mm) - 页面右边距
	 */
	public float pagerightedges=0;
	
	
	/**
	 * page labelstart location - 首张标签打印位置
	 */
	public int pagestartlocation=0;
	
	/**
	 * page label order - 标签排版顺序
	 */
	public int pagelabelorder=0;
	
	/**
	 * label shape - 标签形状
	 */
	public int labelshape=0;

}
